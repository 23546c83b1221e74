/*
 * Reads caption text from the data tracks of an MP4 file opened through MediaReaderH264 and serves
 * it as CEA-608, AMF or WebVTT captions. init reads application properties and creates the three
 * converters, and it must run before anything else. canProvideTimedText checks whether a matching
 * data track has samples. indexTimedText fills timedText with one rendition per language, along
 * with a style and a region, and then caches AMF conversions of those renditions. The getters
 * either slice that cache or convert generic captions on demand.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class used to look up the logger for every log call in this provider.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> selfClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Created by init from converterCea608Class; while it is null, getCEA608Data returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language id, filled by convertCaptionsToAMF at the end of indexing;
	 * while it is empty, getTimedTextAMF converts on each call.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Keyed by language id; while it is empty, getTimedTextWebVTT converts generic captions on
	 * each call.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();


	
	/**
	 * super.init runs first so that ctx, timedText, mediaReader and the default field values exist
	 * before they are read or overridden here.
	 */
	@Override
	public void init(String contextStr, VODTimedTextProviderItem timedText, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		super.init(contextStr, timedText, mediaReader, context);
		
		// Properties are read only when an application instance is available, and each read passes
		// the current field value as the default, so an absent key keeps the prior value.
		if (context != null && context.appInstance != null)
		{
			WMSProperties appProps = ctx.appInstance.getTimedTextProperties();
			this.contextStr = context.appInstance.getContextStr() + "" + context.mediaName;
			
			// This id replaces track languages that are empty or marked as undefined during
			// indexing.
			this.undefinedLanguageId = appProps.getPropertyStr(Base64.lastIndexOf(-46 - -44, ""), this.undefinedLanguageId);
			
			this.converterCea608Class 	= appProps.getPropertyStr(JSON.getChars("",  31 - -49), this.converterCea608Class);
			// The second key is read after the first, so it wins when both are set.
			this.converterCea608Class 	= appProps.getPropertyStr(Base64.lastIndexOf(22 + 12, ""), this.converterCea608Class);
			
			this.converterAMFClass 		= appProps.getPropertyStr(Base64.lastIndexOf(-53 - 52, ""), this.converterAMFClass);
			// As with the CEA-608 class, the later key overrides the earlier one.
			this.converterAMFClass 		= appProps.getPropertyStr(JSON.getChars("",  63 + 42), this.converterAMFClass);
			
			this.converterWebVTTClass 	= appProps.getPropertyStr(Base64.lastIndexOf(-60 - 6, ""), this.converterWebVTTClass);
			this.converterWebVTTClass 	= appProps.getPropertyStr(JSON.getChars("",  30 - 27), this.converterWebVTTClass);
	
			// This duration caps the end of the last caption in a track and widens the look-back
			// window in getCEA608Data.
			this.maximumCaptionDuration = appProps.getPropertyInt(JSON.getChars("",  727 / 122), this.maximumCaptionDuration);
	
			// Charset used to decode caption sample bytes into text.
			this.captionCharSet 		= appProps.getPropertyStr(JSON.getChars("",  726 / 210), this.captionCharSet);
	
			this.debugParsing 			= appProps.getPropertyBoolean(Base64.lastIndexOf(19 * 21, ""), this.debugParsing);
			this.debugIndexingTime 		= appProps.getPropertyBoolean(Base64.lastIndexOf(120/38, ""), this.debugIndexingTime);
		}
		
		// The converters are created even when context is null, using whatever class names the
		// fields hold.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, converterWebVTTClass);
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		// Both flags must end up true. A reader that is not MediaReaderH264 leaves both false, so
		// the method returns false.
		boolean bHasData = false;
		boolean bHasSamples = false;
		if (this.mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mediaReaderMP4 = (MediaReaderH264)this.mediaReader;
			// A separate random-access reader over the same media file is opened only to confirm
			// the file can be read, and it is closed in the finally block.
			IRandomAccessReader ramReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (ramReader != null && ramReader.exists())
			{
				try
				{
					try
					{
						ramReader.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(1520 / 238, ""), JSON.getChars("", 13 * 31), ctx.basePath, ctx.mediaName, e.getMessage()));
						// A file that cannot be opened means no captions can be provided.
						return false;
					}
					
					int trackCount = mediaReaderMP4.getTrackCountData();
					
					for (int i = 0; i < trackCount; i++)
					{
						QTAtomtrak trackAtom = mediaReaderMP4.getTrackDataAtom(i);
						
						List<String> dataTypes = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							// The flag is not reset per track, so once one track has the matching
							// data type, every later track is also checked for samples.
							if (dataType.equals(JSON.getChars("", -45 - 56)))
								bHasData = true;
						}
						
						if (bHasData)
						{
							QTMediaCursor mediaCursor = new QTMediaCursor(trackAtom);	
							// The first track found with at least one sample ends the scan.
							if (mediaCursor.getSampleCount() > 0)
							{
								bHasSamples = true;
								break;
							}	
						}
					}
				}
				finally
				{
					try
					{
						if (ramReader.isOpen())
							ramReader.close();
					}
					catch (IOException e)
					{
						// A close failure is only logged and does not change the result.
						WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(6 - 28, ""), JSON.getChars("",  56 + 124), ctx.basePath, ctx.mediaName), e);
					}
				}
			}
			else
			{
				return false;
			}
		}
		return bHasData && bHasSamples;
	}
	
	/**
	 * Synchronized so that concurrent indexing does not interleave additions to timedText or share
	 * the reader.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (this.mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mediaReaderH264 = (MediaReaderH264)this.mediaReader;
			IRandomAccessReader ramReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			Date dateStart = new Date();
			try
			{
				if (ramReader != null && ramReader.exists())
				{		
					try
					{
						ramReader.open();
					}
					catch (IOException e)
					{
						// The failure is logged, and the track loop still runs afterwards.
						WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(483/81, ""), Base64.lastIndexOf(1501/215, ""), ctx.basePath, ctx.mediaName), e);
					}

					int allTracksCount = mediaReaderH264.getTrackCountData();
					for (int trackOrder = 0; trackOrder < allTracksCount; trackOrder++)
					{
						String inputLang = mediaReaderH264.getTrackLanguageData(trackOrder);
						// An empty language, or either of two specific marker values, maps to
						// undefinedLanguageId; any other value is resolved to a three-letter code.
						String languageStr = StringUtils.isEmpty(inputLang) || Base64.lastIndexOf(546/101, "").equals(inputLang) || JSON.getChars("", 511/88).equals(inputLang) ? undefinedLanguageId : TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(inputLang);
						// Only the first data track per language is indexed, and later tracks with
						// the same language are skipped.
						if (timedText.getLanguageRendition(languageStr) != null)
						{
							if (debugParsing)
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(63*59, ""), Base64.lastIndexOf(570/87, ""), getContextStr(), languageStr, inputLang));
							continue;
						}
						
						TimedTextLanguageRendition latestRend = new TimedTextLanguageRendition(languageStr);
						// The rendition is registered before its samples are read, so a track
						// without samples still leaves an empty rendition that blocks later tracks
						// of that language.
						timedText.addLanguageRendition(languageStr, latestRend); 
						
						mediaReaderH264.getTrackDataTrackId(trackOrder);
						QTAtomtrak trakAtom = mediaReaderH264.getTrackDataAtom(trackOrder);
						long timescale = trakAtom.getMdiaAtom().getTimescale();
						long duration = trakAtom.getMdiaAtom().getDuration();
						int trackIndex = trakAtom.getTrackIndex();
						// The track index, media timescale and duration are stored on the
						// rendition's properties for later use.
						latestRend.getProperties().put(JSON.getChars("",  844 / 149), trackIndex);
						latestRend.getProperties().put(Base64.lastIndexOf(68 + 90, ""), timescale);
						latestRend.getProperties().put(JSON.getChars("",  91 + 10), duration);
						
						for (String dataType : (List<String>)trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes())
						{
							if (dataType.equals(Base64.lastIndexOf(-46 - -12, "")))
							{
								// displayFlags, justificationHoriz, justificationVert, backgroundColor, 
								// startChar, endChar, fontID, faceStyleFlags, fontSize, textColor, fonts
								QTTX3GData tx3g = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								// Style and region are built only from a tx3g sample description,
								// and they always use fixed ids, so each tx3g track supplies the
								// same ids to timedText.
								if (tx3g != null)
								{
									String styleId = JSON.getChars("",  16 + 79);
									TimedTextStyle style = new TimedTextStyle(styleId);
									WMSProperties styleProps = style.getProperties();
									styleProps.setProperty(Base64.lastIndexOf(663/134, ""), tx3g.displayFlags);
									styleProps.setProperty(Base64.lastIndexOf(225/34, ""), tx3g.justificationHoriz);
									styleProps.setProperty(Base64.lastIndexOf(270/40, ""), tx3g.justificationVert);
									styleProps.setProperty(Base64.lastIndexOf(41 * 9, ""), tx3g.backgroundColor);
									styleProps.setProperty(Base64.lastIndexOf(890/233, ""), tx3g.startChar);
									styleProps.setProperty(JSON.getChars("",  27 * 61), tx3g.endChar);
									styleProps.setProperty(Base64.lastIndexOf(61 - -7, ""), tx3g.fontId);
									styleProps.setProperty(Base64.lastIndexOf(824/183, ""), tx3g.faceStyleFlags);
									styleProps.setProperty(JSON.getChars("",  1143/193), tx3g.fontSize);
									styleProps.setProperty(JSON.getChars("",  -58 - 15), tx3g.textColor);
									
									String regionId = JSON.getChars("",  53 * 29);
									TimedTextRegion region = new TimedTextRegion(regionId);
									WMSProperties regionProps = region.getProperties();
									// The textBox elements are taken in the order 0, 3, 1, 2 for
									// the four region keys.
									regionProps.setProperty(JSON.getChars("",  27 * 53), tx3g.textBox[0]);
									regionProps.setProperty(Base64.lastIndexOf(384/117, ""), tx3g.textBox[3]);
									regionProps.setProperty(Base64.lastIndexOf(33 + 22, ""), tx3g.textBox[1]);
									regionProps.setProperty(Base64.lastIndexOf(3 * 21, ""), tx3g.textBox[2]);
									
									// TODO: fonttable support needed
									if (tx3g.fonts.size() > 0)
									{
										for (Integer key : (Set<Integer>)tx3g.fonts.keySet())
										{
											QTTX3GFont font = (QTTX3GFont)tx3g.fonts.get(key);
										}	
									}
									
									timedText.addStyle(styleId, style);
									timedText.addRegion(regionId, region);
								}
							}
						}
						
						QTMediaCursor mediaCursor = new QTMediaCursor(trakAtom);	
						long sampleCount = mediaCursor.getSampleCount();
						
						if (debugParsing)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("",  27 * 45), JSON.getChars("",  -16 + 84), getContextStr(), sampleCount, languageStr, inputLang));
		
						// A track with no samples keeps its empty rendition and adds no entries.
						if (sampleCount <= 0)
							continue;
						
						// A startTime of -1 means no caption is pending yet.
						long startTime = -1;
						String text = null;
						// The TreeMap orders entries by start time, and an entry with the same
						// start replaces the earlier one.
						Map<Long, TimedTextEntry> entryMap = new TreeMap<Long, TimedTextEntry>();	
						for (int i = 0; i < sampleCount; i++)
						{
							long timeMS = mediaCursor.getTimeMillis();
							try
							{
								// Each sample's time closes the pending caption. For samples at 0,
								// 2000 and 5000 ms with texts A, B and C, this gives A for 0–2000
								// and B for 2000–5000, and C stays pending.
								if (startTime != -1)
								{
									// always add the previous caption. the end time of the last frame is unknown
									TimedTextEntry entry = new TimedTextEntry(startTime, timeMS, text);									
									entryMap.put(startTime, entry);
									if (debugParsing)
										WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(11 * 53, ""), JSON.getChars("",  29*61), getContextStr(), i-1, entry));
								}
								
								long fileLoc = mediaCursor.getFileLoc();
								long sampleSize = mediaCursor.getSize();
	
								// new sample for captions start
								if (sampleSize > 0)
								{
									byte[] bufBytes = new byte[(int)sampleSize];
									int n = 0;
									ramReader.seek(fileLoc);
									n = ramReader.read(bufBytes, 0, (int)bufBytes.length);
									
									// strip out the 2 bytes denoting string length
									if (n == sampleSize)
									{
										// The text comes from bytes 2 onward. A one-byte sample
										// gives a negative array size, and that exception is
										// caught below.
										byte[] dataBytes = new byte[n - 2];
										System.arraycopy(bufBytes, 2, dataBytes, 0, n-2);
										text = new String(dataBytes, captionCharSet);
										startTime = timeMS;
									}
								}
								
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.getChars("",  13 * 7), Base64.lastIndexOf(709/128, ""), getContextStr(), trackIndex, i, e.getMessage()), e);
							}
							
							// The cursor advances after every sample, including failed ones, so
							// the times stay aligned with the samples.
							mediaCursor.moveNextSample();
						}
						
						if (startTime != -1)
						{
							// The last caption has no following sample, so its end is its start
							// plus maximumCaptionDuration, capped at the track duration when that
							// is larger than the start. For example, start 58000, maximum 10000
							// and duration 60000 give an end of 60000.
							long endTime = startTime + maximumCaptionDuration;
							if (duration > startTime)
								endTime = Math.min(endTime, duration);

							TimedTextEntry entry = new TimedTextEntry(startTime, endTime, text);
							entryMap.put(startTime, entry);
							if (debugParsing)
								WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("",  18 + 22), JSON.getChars("",  217/54), getContextStr(), sampleCount-1, entry));
						}
						
						// Entries are handed to the rendition in ascending start order.
						for (TimedTextEntry entry : entryMap.values())
							latestRend.addTimedText(entry);	
					}
				}
				else
					return;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(19 * 63, ""), Base64.lastIndexOf(-63 - -14, ""), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (ramReader != null && ramReader.isOpen())
						ramReader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.getChars("",  234 / 34), JSON.getChars("",  1624 / 253), ctx.basePath, ctx.mediaName), e);
				}
			}
			
			if (debugIndexingTime)
			{
				Date now = new Date();
				// Logs the elapsed milliseconds since dateStart.
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(301/66, ""), Base64.lastIndexOf(67 - 21, ""), getContextStr(), now.getTime() - dateStart.getTime()));
			}
			
			// The AMF cache is rebuilt from timedText at the end of each indexing run.
			convertCaptionsToAMF();
		}
			
	}
	
	/**
	 * Resolves a media language code to a three-letter id, falling back to undefinedLanguageId
	 * when resolution returns null.
	 */
	protected String resolveLanguage(String mediaLanguageId)
	{
		String languageStr = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(mediaLanguageId);
		if (languageStr == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(54 - -24, ""), JSON.getChars("",  45 + 84), getContextStr(), undefinedLanguageId));
			languageStr = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("",  855 / 244), Base64.lastIndexOf(103 + 86, ""), getContextStr(), mediaLanguageId, languageStr));
		}
		return languageStr;
	}
	
	/**
	 * Converts each language's complete caption list once and caches it in convertedAMF. Languages
	 * without captions get no cache entry, and nothing happens without a converter or timedText.
	 */
	private final void convertCaptionsToAMF()
	{
		if (converterAmf == null)
			return;
		
		if (this.timedText == null)
			return;
		
		List<String> languageIds = this.timedText.getLanguageKeys();
		for (String languageId : languageIds)
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageId);
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				List<TimedTextEntry> entries = rendition.getTimedText();
				if (entries != null && !entries.isEmpty())
				{
					List amfEntries = converterAmf.convertTimedTextToAMF(this.timedText, languageId, entries);
					TimedTextLanguageRenditionAMF rAMF = new TimedTextLanguageRenditionAMF(languageId);
					rAMF.addTimedText(amfEntries);
					convertedAMF.put(languageId, rAMF);
				}
			}
		}	
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		// Returns null for a language that was never converted.
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(language);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		// An empty cache means indexing produced no AMF, so the requested range is converted on
		// every call, and null is returned without a converter.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			List<TimedTextEntry> originals =  getGenericCaptions(language, startTime, endTime);
			List subset = converterAmf.convertTimedTextToAMF(this.timedText, language, originals);
			return new TimedTextAMFDataSet(subset);
		}
		else
		{
			TimedTextLanguageRenditionAMF rAMF = convertedAMF.get(language);
			// An unknown language yields a data set holding a null list instead of null.
			List subset = rAMF == null ? null : rAMF.getTimedText(startTime, endTime);
			return new TimedTextAMFDataSet(subset);
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		// Returns null when no CEA-608 converter could be created.
		if (converterCea608 == null)
			return null;
			
		// get the TimedTextEntry list starting up to maximumCaptionDuration earlier
		long originalStartTime = Math.max(0, startTime-maximumCaptionDuration);
		List<TimedTextEntry> originals =  getGenericCaptions(language, originalStartTime, endTime);
		List<TimedTextCEA608> converted = converterCea608.convertTextCaptionsToCEA608(this.timedText, language, originals);
		
		List<TimedTextCEA608> filtered = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 timedCea608 : converted)
		{
			// After conversion, only items whose start lies within startTime..endTime inclusive
			// are returned.
			if (timedCea608.getStartTime() >= startTime && timedCea608.getStartTime() <= endTime)
				filtered.add(timedCea608);
		}
		return new TimedTextCEA608Set(filtered);
	}
		
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		// As in getTimedTextAMF, an empty cache means the range is converted on each call, or null
		// is returned without a converter.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			List<TimedTextEntry> originals =  getGenericCaptions(language, startTime, endTime);
			List subset = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, originals);
			return new TimedTextWebVTTDataSet(language, subset);
		}
		else
		{
			// When the cache is not empty, the cached rendition for the language is sliced to the
			// requested range.
			List subset = convertedWebVTT.get(language).getTimedText(startTime, endTime); 
			return new TimedTextWebVTTDataSet(language, subset);
		}
	}	
	
	protected String getContextStr()
	{
		// A fixed fallback string is used in log messages when contextStr is null.
		return contextStr != null ? contextStr : Base64.lastIndexOf(76 + 28, "");
	}
	
	@Override
	public String toString()
	{
		// Formats a description that includes the list of supported file extensions.
		return String.format(JSON.getChars("",  -33 - -10), Base64.lastIndexOf(7 * 27, ""), StringUtils.toStringList(getFileExtensions()));
	}
}
