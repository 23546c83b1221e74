/*
 * Serves captions for an on-demand stream from a companion caption file, as CEA-608 sets, AMF data
 * sets or WebVTT data sets. init reads the application instance's timed-text properties and
 * creates one converter for each output format. indexTimedText then loads the caption file into
 * the shared timedText field and builds per-language AMF renditions in convertedAMF. The query
 * methods read timedText, and the AMF query switches to the prebuilt renditions once any exist.
 * init is expected to run before the other methods, since it creates the converters they check.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSCC extends VODTimedTextProviderBase  implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Passed to WMSLoggerFactory.getLogger for the error and timing messages logged while
	 * indexing.
	 */
	static final Class<VODCaptionProviderSCC> loggerClass = VODCaptionProviderSCC.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	
	/**
	 * Filled by convertToAMF during indexing, keyed by language id; once it holds any entry,
	 * getTimedTextAMF reads from it instead of converting on each request.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();	
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * While this map is empty, getTimedTextWebVTT converts captions on every request.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();	
	
	public VODCaptionProviderSCC()
	{
		super();
		// In this provider the CEA-608 converter class is set only here; init reads no property
		// for it, so this value is what the CEA-608 factory receives.
		this.converterCea608Class = JSON.getChars("", 72+20);
	}

	@Override
	public void init(String providerAlias, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init has to run first, because the property lookups below go through this.ctx
		// (the field) and not through the ctx parameter.
		super.init(providerAlias, providerItem, mediaReader, ctx);
		this.mediaReaderType = JSON.getChars("", 325/89);

		// Without an application instance there are no properties to read, so the converters are
		// created from the field values already held.
		if(ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			// Application context string joined directly to the media name, used to label the
			// indexing-time log line.
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			this.undefinedLanguageId = props.getPropertyStr(Base64.lastIndexOf(113-91, ""), this.undefinedLanguageId);

			// Each lookup passes the field's current value as the fallback, so the second key of a
			// pair starts from whatever the first lookup produced.
			this.converterAMFClass = props.getPropertyStr(Base64.lastIndexOf(-12-(-25), ""), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(Base64.lastIndexOf(115+30, ""), this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(36-(-60), ""), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(1163/207, ""), this.converterWebVTTClass);

			this.captionPathNamingRule = props.getPropertyStr(Base64.lastIndexOf(51*37, ""), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(Base64.lastIndexOf(27+126, ""), this.captionFileNamingRule);
			
			this.maximumCaptionDuration = props.getPropertyInt(JSON.getChars("", -19-(-49)), this.maximumCaptionDuration);

			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(55-28, ""), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.getChars("", 55-36), this.debugCaptionFileDetermination);

			this.captionCharSet = props.getPropertyStr(Base64.lastIndexOf(-27-16, ""), this.captionCharSet);
			
			this.debugIndexingTime = props.getPropertyBoolean(Base64.lastIndexOf(602/94, ""), this.debugIndexingTime);
		}
		
		// Created after the property reads so that configured class names take effect; each query
		// method checks its converter for null before using it.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, this.converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, this.converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, this.converterWebVTTClass);
	}
	
	/**
	 * synchronized so that two indexing runs on one provider cannot interleave their writes to
	 * timedText and convertedAMF.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		// Only an H.264 media reader is indexed; with any other reader this method changes nothing
		// and logs nothing.
		if(this.mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();

			ITimedTextReader vodTimedTextReader = this.getCompanionCaptionFile();
			// No companion caption file was found, so the method returns before the try block and
			// before any timing log.
			if(vodTimedTextReader == null)
				return;
			
			try
			{
				// The reader is opened only if it is not already open, so a reader that comes back
				// open is used as it is.
				if(!vodTimedTextReader.isOpen())
					vodTimedTextReader.open();
	
				this.timedText = vodTimedTextReader.getTimedText();
				
				// AMF conversion runs inside the try block, so an exception during conversion is
				// logged the same way as a read failure.
				if(this.timedText != null)
				{
					this.convertToAMF();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(49*55, ""), JSON.getChars("", -38-31), e.getMessage()), e);
			}
			finally
			{
				// Reached on every path once a reader was obtained, including a failed open or
				// read.
				vodTimedTextReader.close();
			}
			
			if(this.debugIndexingTime)
			{
				// The logged value is the elapsed time in milliseconds; for example, a start of
				// 1000 and an end of 1250 log 250.
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 49+58), Base64.lastIndexOf(1651/239, ""), this.contextStr, endTime.getTime() - startTime.getTime()));
			}
		}
	}
	
	/**
	 * Converts on every call the captions that getGenericCaptions returns for the range; unlike
	 * the SRT provider, the search range is not widened and the results are not filtered.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if(this.converterCea608 == null)
			return null;
		
		List timedTextLines = this.getGenericCaptions(languageId, startTime, endTime);
		
		List outputItems = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, timedTextLines);
		TimedTextCEA608Set cea608Set = new TimedTextCEA608Set(outputItems);
		return cea608Set;
	}
	
	
	/**
	 * Builds one AMF rendition for each language that has at least one caption line; a language
	 * with none gets no entry, and put replaces any earlier entry for the same language.
	 */
	private final void convertToAMF()
	{
		if(this.converterAmf == null)
			return;

		if(this.timedText == null)
			return;

		for(String languageId : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = this.timedText.getLanguageRendition(languageId);
			if(rendition != null && rendition.getNumberCaptions() > 0)
			{
				List timedTextLines = rendition.getTimedText();
				if(timedTextLines != null && !timedTextLines.isEmpty())
				{
					List amfItems = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedTextLines);
					TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
					amfRendition.addTimedText(amfItems);
					this.convertedAMF.put(languageId, amfRendition);
				}
			}
		}
	}
		
	/**
	 * Returns the rendition built during indexing, or null for a language that had no captions.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if(this.convertedAMF == null)
			return null;
		
		return this.convertedAMF.get(languageId);
	}
	
	/**
	 * The branch depends on whether the map is empty as a whole, not on the requested language.
	 * For example, if indexing built only "eng", a request for "fra" returns a data set built from
	 * a null list instead of converting on demand.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		if(this.convertedAMF.isEmpty())
		{
			if(this.converterAmf == null)
				return null;
			
			List timedTextLines = this.getGenericCaptions(languageId, startTime, endTime);
			
			List outputItems = this.converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedTextLines);
			TimedTextAMFDataSet amfSet = new TimedTextAMFDataSet(outputItems);
			return amfSet;
		}
		else
		{
			TimedTextLanguageRenditionAMF amfRendition = this.convertedAMF.get(languageId);
			List outputItems = amfRendition == null ? null : amfRendition.getTimedText(startTime, endTime);
			TimedTextAMFDataSet amfSet = new TimedTextAMFDataSet(outputItems);
			return amfSet;
		}
	}
	
	/**
	 * Passes the language id into the data set as well as into the conversion.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{
		if(this.convertedWebVTT.isEmpty())
		{
			if(this.converterWebVTT == null)
				return null;
			
			List timedTextLines = this.getGenericCaptions(languageId, startTime, endTime);
			
			List outputItems = this.converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, timedTextLines);
			TimedTextWebVTTDataSet webVTTSet = new TimedTextWebVTTDataSet(languageId, outputItems);
			return webVTTSet;
		}
		else
		{
			List outputItems = this.convertedWebVTT.get(languageId).getTimedText(startTime, endTime);
			TimedTextWebVTTDataSet webVTTSet = new TimedTextWebVTTDataSet(languageId, outputItems);
			return webVTTSet;
		}
	}
	
	/**
	 * A requested file name whose extension is not supported rules this provider out without a
	 * file search; a missing file name or extension falls through to the companion-file check.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		if(this.ctx != null && this.ctx.captionRequest != null)
		{
			String filename = this.ctx.captionRequest.getFilename();
			if(filename != null)
			{
				String fext = this.getFileExtension(filename);
				if(fext != null && !this.supportsFileExtension(fext))
					return false;
			}
		}
		
		// if we can find a valid caption file then we say that we can provide captions
		return this.getCompanionCaptionFile() != null;
	}
	
	/**
	 * Labels the provider with its supported language ids and file extensions, each turned into a
	 * list string by StringUtils.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 28+105),
				Base64.lastIndexOf(-58+59, ""), 
				StringUtils.toStringList(this.getSupportedLanguageIDs()), 
				StringUtils.toStringList(this.getFileExtensions())); 
	}	
}
