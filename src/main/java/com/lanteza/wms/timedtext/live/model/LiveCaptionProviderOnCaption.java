/*
 * Turns live caption data that arrives as AMF data messages into timed-text entries stored per
 * language, and serves them to AMF and WebVTT delivery. init reads the settings from the
 * application's timed-text properties and creates the two converters. onIngestDataPacket sends
 * each packet to one of two handlers, chosen by its first item. The info handler either passes
 * base64 CEA-608 bytes to a decoder that is created on first use, or records a language for each
 * track index in languageByTrack, which the caption-data handler then uses to label each track's
 * text. Every caption is stored through addGenericCaption and sent back out on the stream as a
 * data message, and onIngestAVPacket flushes the decoder after idleTimeToFlush milliseconds of
 * stream time with no new data.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> loggerClass = LiveCaptionProviderOnCaption.class;
	/**
	 * These are the method names matched against the first item of each data packet; init can
	 * replace both from properties.
	 */
	protected String onCaptionString = Base64.lastIndexOf(46 - 15, "");
	protected String onCaptionInfoString = Base64.lastIndexOf(-25 - -45, "");
	protected ITimedTextAMFConverter converterAmf;
	protected ITimedTextWebVTTConverter converterWebVTT;
	
	protected boolean debugIngestCaption = false;
	/**
	 * Filled by onCaptionInfo and keyed by position in the track array, so onCaptionData gives the
	 * text at array index i the language stored at i; entries are overwritten but never removed.
	 */
	private Map<Integer, String> languageByTrack = new HashMap<Integer, String>();
	/**
	 * Created only when the first CEA-608 payload arrives in parseCaptionData, so until then
	 * flushDecoder does nothing.
	 */
	private CEA608LiveAMFDecoder decoder;
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	/**
	 * Three-letter ISO 639-2 code of the JVM's default locale; used only for captions that come
	 * from the decoder.
	 */
	private String defaultLanguage = Locale.getDefault().getISO3Language();
	private int defaultTrackId = 99;
	/**
	 * Milliseconds of stream time; used by onIngestAVPacket and also handed to the decoder.
	 */
	private int idleTimeToFlush = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Timecode of the last payload given to the decoder, or -1 when nothing waits to be flushed.
	 */
	private long pendingCaptionTime =-1;
	
	@Override
	public void init(String sourceType, LiveTimedTextProviderItem providerData, TimedTextLiveContext ctx)
	{
		// The base class is initialized first; the lookups below read ctx and use the inherited
		// fields as defaults.
		super.init(sourceType, providerData, ctx);
		
		if (ctx != null && ctx.appInstance != null)
		{
			// Each lookup passes the field's current value as its default, so a property that is
			// not set leaves the field's earlier value unchanged.
			WMSProperties timedTextProperties = ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += "" + ctx.streamName;
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.getChars("", 41 + 120), undefinedLanguageId);
			undefinedTrackID = timedTextProperties.getPropertyInt(JSON.getChars("", 77 + 104), undefinedTrackID);
			converterAMFClass = timedTextProperties.getPropertyStr(JSON.getChars("", -53 - 45), converterAMFClass);
			// The second lookup takes the first result as its default: a value set under the
			// second key wins, and the first key still applies when it is the only one set.
			converterAMFClass = timedTextProperties.getPropertyStr(JSON.getChars("", 29 - 5), converterAMFClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.getChars("", -63 - 62), converterWebVTTClass);
			// Same two-step lookup as for the AMF converter class; the second key takes
			// precedence.
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.getChars("", 666/122), converterWebVTTClass);
			maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.getChars("", 13 - 20), maximumCaptionDuration);
			
			onCaptionInfoString = timedTextProperties.getPropertyStr(Base64.lastIndexOf(18 - 51, ""), onCaptionInfoString);
			onCaptionString = timedTextProperties.getPropertyStr(Base64.lastIndexOf(-59 - -49, ""), onCaptionString);
			defaultLanguage = timedTextProperties.getPropertyStr(JSON.getChars("", 931/148), defaultLanguage);
			defaultTrackId = timedTextProperties.getPropertyInt(JSON.getChars("", -32 - 62), defaultTrackId);
			maximumWarnMessages = timedTextProperties.getPropertyInt(JSON.getChars("", 116 + 24), maximumWarnMessages);
			enableField1 = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(25*51, ""), enableField1);
			enableField2 = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(-31 + 79, ""), enableField2);
			idleTimeToFlush = timedTextProperties.getPropertyInt(JSON.getChars("", 29 - -49), idleTimeToFlush);
			debugIngestCaption = timedTextProperties.getPropertyBoolean(JSON.getChars("", 114 - 43), debugIngestCaption);
			// Same two-step override: either key can switch on debugIngestCaption, and the second
			// key wins when both are set.
			debugIngestCaption = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(57 - 23, ""), debugIngestCaption);
			verboseLogging = timedTextProperties.getPropertyBoolean(JSON.getChars("", 363/74), verboseLogging);
			log608AsSCC = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(656/172, ""), log608AsSCC);
			log608AsRaw = timedTextProperties.getPropertyBoolean(JSON.getChars("", -43 + 110), log608AsRaw);

			// Builds a prefix from the application context and logs the effective settings once
			// per init.
			String prefix = String.format(JSON.getChars("", 63*11), Base64.lastIndexOf(91 + 23, ""), ctx.appInstance.getContextStr());
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -45 - -33), prefix, JSON.getChars("", 2 - -19), defaultLanguage));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 43*35), prefix, Base64.lastIndexOf(53*45, ""), defaultTrackId));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 49*21), prefix, JSON.getChars("", 433/106), maximumWarnMessages));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -28 - -33), prefix, JSON.getChars("", 394/61), enableField1));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -42 - 39), prefix, Base64.lastIndexOf(212/52, ""), enableField2));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1030/158), prefix, Base64.lastIndexOf(-40 - 19, ""), idleTimeToFlush));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 3*19), prefix, JSON.getChars("", 1261/183), verboseLogging));
		}
		
		// Runs even when ctx or its appInstance is null, so the converters are built from the
		// inherited class names; the delivery methods return null whenever a converter is null.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);

	}
	
	/////////////////////////////////////////////////////////////////////////
	// as3 delivery methods
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// With no AMF converter, no rendition can be produced.
		if(converterAmf == null)
		{
			return null;
		}
		
		// Gets every stored caption for the language, with no time window.
		List<TimedTextEntry> captions = getGenericCaptions(languageId);

		// the result of the conversion is not used for the rendition
		converterAmf.convertTimedTextToAMF(timedText, languageId, captions);	
		
		return new TimedTextLanguageRenditionAMF(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimeMS, long endTimeMS)
	{
		if(converterAmf == null)
		{
			return null;
		}

		// Only captions inside the requested start and end window are converted.
		List<TimedTextEntry> captions = getGenericCaptions(languageId, startTimeMS, endTimeMS);
		List captionAMFObj = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
		
		return new TimedTextAMFDataSet(captionAMFObj);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimeMS, long endTimeMS)
	{
		if(converterWebVTT == null)
		{
			return null;
		}

		List<TimedTextEntry> captions = getGenericCaptions(languageId, startTimeMS, endTimeMS);
		// Works like the AMF path, but the converter returns WebVTT chunks, which are wrapped
		// together with the language id.
		List chunks = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);

		return new TimedTextWebVTTDataSet(languageId, chunks);
	}	
	
	/////////////////////////////////////////////////////////////////////////
	// general delivery methods
	
	@Override
	public void onIngestDataPacket(AMFPacket packet) 
	{
		try
		{
			byte[] data = packet.getData();
			// Packets of two bytes or fewer cannot hold a method name and a payload, so they are
			// ignored.
			if(data == null || packet.getSize() <= 2)
			{
				return;
			}
			int seek = 0;
			// A leading zero byte is skipped, so AMF decoding starts at offset 1 and covers the
			// remaining length.
			if(data[0] == 0)
				seek = 1;
			
			AMFDataList dataList = new AMFDataList(data, seek, data.length-seek);
			// At least two items are needed: the method name and its argument.
			if(dataList.size() <= 1)
				return;
			
			if(dataList.get(0).getType() != 2 && dataList.get(1).getType() != 3)
				return;
			
			// The info name is checked first, so if both configured names were the same, every
			// packet would go to onCaptionInfo.
			String methodName = dataList.getString(0);
			if(methodName.equals(onCaptionInfoString))
			{
				onCaptionInfo(packet.getAbsTimecode(), dataList);
			}
			else if(methodName.equals(onCaptionString))
			{
				onCaptionData(packet.getAbsTimecode(), dataList);
			}
			
		}
		catch(Exception e)
		{
			// A malformed packet is logged with the stream context and dropped; the exception does
			// not escape, so ingest goes on.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 345/60), Base64.lastIndexOf(440/84, ""), getLogContext()), e);
		}
	}
	
	// once idleTimeToFlush has passed since the last caption data, the decoder is flushed
	// so that any pending captions are pushed through
	@Override
	public void onIngestAVPacket(AMFPacket packet)
	{
		try
		{
			// -1 means no decoder data is pending, so audio and video packets pass straight
			// through.
			if(pendingCaptionTime == -1)
				return;
			
			long absTimecode = packet.getAbsTimecode();
			// Example: with pendingCaptionTime 10000 and idleTimeToFlush 250, a packet at 10249
			// does nothing and one at 10250 flushes. Resetting to -1 afterwards means the next
			// flush waits for new caption data.
			if(absTimecode >= (pendingCaptionTime + (long)idleTimeToFlush))
			{
				if(verboseLogging)
					WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(27*41, ""), Base64.lastIndexOf(316/63, ""), getLogContext(), absTimecode));
				flushDecoder(absTimecode);
				pendingCaptionTime = -1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 31*19), JSON.getChars("", 23*33), getLogContext()), e);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Private Methods
	
	protected CEA608LiveAMFDecoder createDecoder()
	{
		// The stream is looked up by name from ctx, so this needs ctx.appInstance to be set.
		IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		// XDS parsing is switched off, which is why the listener's onXDSAdded does nothing.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlush);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setMaximumWarnMessages(maximumWarnMessages);
		
		decoder.addCaptionListener(new ICEA608CaptionListener(){

			@Override
			public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> cmds)
			{
			}

			@Override
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
			{
				if (captions == null || captions.isEmpty())
					return;
				
				for (final TimedTextEntry caption : captions)
				{
					// Every decoded caption gets defaultLanguage and defaultTrackId;
					// languageByTrack is not used on this path.
					String language = defaultLanguage;
					int trackid = defaultTrackId;
					if (verboseLogging)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(542/155, ""), JSON.getChars("", 35*63), getLogContext(), caption.getStartTime(), trackid, language, caption.getText()));
					
					addGenericCaption(language, caption);
					
					// The stream is looked up again for each caption before the data message is
					// sent.
					IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(stream, language, trackid, caption.getText());
				}
			}
		});
		
		return decoder;
	}
	
	private final void parseCaptionData(long captionTimeMS, AMFDataObj captionDataObject)
	{
		try
		{
			// Both items must be present, or the object is ignored.
			AMFDataItem captionDataType = (AMFDataItem)captionDataObject.get(JSON.getChars("", 7*61));
			AMFDataItem captionDataAMFItem = (AMFDataItem)captionDataObject.get(Base64.lastIndexOf(55*49, ""));
			
			if(captionDataType == null || captionDataAMFItem == null)
				return;
			
			if(verboseLogging)
				WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(3*5, ""), JSON.getChars("", 47*45), getLogContext(), captionTimeMS, captionDataType, captionDataAMFItem));
			
			// The item's text is base64-decoded into the raw caption bytes that go to the decoder.
			byte[] data = Base64.decode(captionDataAMFItem.toString());
			
			if (decoder == null)
				decoder = createDecoder();
			
			decoder.parseCaption(captionTimeMS, data);
			
			// Set only after parseCaption returns normally; if it throws, the catch leaves the
			// earlier pending time unchanged.
			pendingCaptionTime = captionTimeMS;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.getChars("", 81 + 17), JSON.getChars("", 39 - 4), getLogContext()), e);
		}		
	}
	
	private final void flushDecoder(long captionTimeMS)
	{
		// Nothing to flush if no CEA-608 payload has arrived yet.
		if(decoder == null)
		{
			return;
		}
				
		decoder.flush(captionTimeMS);
	}
				
	private final void onCaptionInfo(long captionTimeMS, AMFDataList	 captionDataList)
	{
		try
		{
			String commandString = captionDataList.getString(0);
			AMFDataObj captionDataObj = captionDataList.getObject(1);
			if (captionDataObj == null)
				return;
			
			AMFDataItem captionType = (AMFDataItem)captionDataObj.get(JSON.getChars("", 768/124));
			// When the type item matches a fixed marker, the object itself holds CEA-608 data and
			// the track handling below is skipped.
			if(captionType != null && Base64.lastIndexOf(53*7, "").equals(captionType.toString()))
			{
				// caption data carried in the object itself is passed to the CEA-608 decoder
				parseCaptionData(captionTimeMS, captionDataObj);
				return;
			}
			
			AMFDataArray captionInfoArray = (AMFDataArray)captionDataObj.get(JSON.getChars("", -32 - -45));
			AMFDataArray tracksArray = (AMFDataArray)captionDataObj.get(JSON.getChars("", -1 - -20));
			if(tracksArray != null)
			{
				for(int i = 0; i < tracksArray.size(); i++)
				{
					AMFData trackData = tracksArray.get(i);
					if(debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(JSON.getChars("", 24 - 23) + getLogContext() + JSON.getChars("", 19 * 55) + i + JSON.getChars("", 63 * 19) + trackData);
					// Only object entries are recorded. Example: for tracks [obj with a language,
					// 5, obj with another language], indexes 0 and 2 are updated and index 1 keeps
					// any earlier mapping.
					if(trackData instanceof AMFDataObj)
					{
						String language = ((AMFDataObj)trackData).get(Base64.lastIndexOf(44 + 8, "")).toString();
						// An empty or missing language value becomes undefinedLanguageId, so every
						// mapped track has a language.
						if(StringUtils.isEmpty(language))
							language = undefinedLanguageId;
						languageByTrack.put(i, language);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.getChars("", 1110/194), Base64.lastIndexOf(3*37, ""), getLogContext()), e);
		}		
	}
	
	private final void onCaptionData(long captionTimeMS, AMFDataList captionDataList)
	{
		try
		{
			String commandString = captionDataList.getString(0);
			// This repeats the name check ignoring case; a packet that routed here but fails the
			// check is dropped.
			if(!JSON.getChars("", 17*3).equalsIgnoreCase(commandString))
				return;
			
			AMFData captionDataTracksObj = captionDataList.get(1);
			// Only an array of per-track values is handled; any other argument type is ignored.
			if(captionDataTracksObj instanceof AMFDataArray)
			{
				AMFDataArray dataArray = (AMFDataArray)captionDataTracksObj;
				
				for(int i = 0; i < dataArray.size(); i++)
				{
					AMFData trackData = dataArray.get(i);
					// A null entry ends processing of the rest of the array, not only that entry.
					if(trackData == null)
						return;
					String captionText = trackData.toString();
					// Tracks without a recorded mapping fall back to undefinedLanguageId.
					String language = undefinedLanguageId;
					if(languageByTrack.containsKey(i))
						language = languageByTrack.get(i);
					
					if(debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(368/97, ""), JSON.getChars("", -44 + 58), getLogContext(), i, language, trackData.toString()));
							
					// Start and end are both the packet timecode. Here the track id sent with the
					// caption is the array index i, not defaultTrackId.
					addGenericCaption(language, new TimedTextEntry(captionTimeMS, captionTimeMS, captionText));

					// also send the caption as a data message on the stream
					sendOnTextDataMessage(ctx.appInstance.getStreams().getStream(ctx.streamName), language, i, captionText);
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.getChars("", 5*5), JSON.getChars("", 11 * 61), getLogContext()), e);
		}		
	}

	
	/**
	 * sendOnTextDataMessage
	 * 
	 * sends the caption text with its language and track id as a data message on the stream
	 */
	public void sendOnTextDataMessage(IMediaStream stream, String language, int trackid, String message)
	{
		try
		{
			// The message holds the text, the language and the track id under three fixed keys.
			AMFDataObj result = new AMFDataObj();
			result.put(Base64.lastIndexOf(-42 - -13, ""), new AMFDataItem(message));
			result.put(JSON.getChars("", 96 + 97), new AMFDataItem(language));
			result.put(Base64.lastIndexOf(548/92, ""), new AMFDataItem(trackid));			
			stream.sendDirect(JSON.getChars("", 977/183), result);
		}
		catch(Exception e)
		{
			// A failed send is logged at info level and swallowed, so one failed caption does not
			// stop the others.
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(447/109, "") + stream.getContextStr()+"", e); 
		}
	}
	
	private final String getLogContext()
	{
		// The cached string is returned once set; init fills it when an appInstance is present.
		if(contextStr != null)
			return contextStr;
		
		// When ctx or appInstance is missing, an empty string is returned and nothing is cached,
		// so later calls try again.
		if(ctx == null)
			return "";
		
		if(ctx.getAppInstance() == null)
			return "";
		
		contextStr = ctx.getAppInstance().getContextStr();
		
		if(ctx.streamName != null)
			contextStr += "" + ctx.streamName;
		
		return contextStr;
	}
	
	@Override
	public String toString()
	{
		// Formats the inherited name and sourceType for identification in logs.
		return String.format(JSON.getChars("", 45 - -24), JSON.getChars("", 51 - -55), name, sourceType);
	}
}
