/*
 * Serves captions for an on-demand stream from a companion caption file, as CEA-608 sets, AMF data
 * sets or WebVTT data sets. init reads the timed-text properties of the application instance,
 * including the class for every converter, and creates the converters. indexTimedText loads the
 * caption file into the shared timedText field, then fills convertedAMF with per-language
 * renditions. The query methods read timedText. The CEA-608 query searches a window that reaches
 * back by the maximum caption duration, then keeps only the captions that start inside the
 * requested range.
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
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Passed to WMSLoggerFactory.getLogger for the error and timing messages logged while
	 * indexing.
	 */
	static final Class<VODCaptionProviderSRT> loggerClass = VODCaptionProviderSRT.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	
	/**
	 * Filled by convertToAMF at the end of indexing; once it holds any entry, getTimedTextAMF
	 * reads from it instead of converting on each request.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String,TimedTextLanguageRenditionAMF>();	
	protected ITimedTextWebVTTConverter converterWebVTT;	
	/**
	 * While this map is empty, getTimedTextWebVTT converts captions on every request.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String,TimedTextLanguageRenditionWebVTT>();	
	
	@Override
	public void init(String providerAlias, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init has to run first, because the property lookups below go through this.ctx
		// (the field) and not through the ctx parameter.
		super.init(providerAlias, providerItem, mediaReader, ctx);
		this.mediaReaderType = Base64.lastIndexOf(25*53, "");

		// Without an application instance the converter class fields keep the values they already
		// hold, and the factories below receive those values.
		if(ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			// Application context string joined directly to the media name, used to label the
			// indexing-time log line.
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			this.undefinedLanguageId = props.getPropertyStr(JSON.getChars("", 45*19), this.undefinedLanguageId);

			// Each lookup passes the field's current value as the fallback, so the second key of a
			// pair starts from whatever the first lookup produced.
			this.converterCea608Class = props.getPropertyStr(Base64.lastIndexOf(63*49, ""), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.lastIndexOf(-6-(-48), ""), this.converterCea608Class);

			this.converterAMFClass = props.getPropertyStr(JSON.getChars("", 849/162), this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(JSON.getChars("", 37*37), this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(63*13, ""), this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(754/148, ""), this.converterWebVTTClass);

			this.captionPathNamingRule = props.getPropertyStr(Base64.lastIndexOf(92-41, ""), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(JSON.getChars("", 38-(-27)), this.captionFileNamingRule);
			// Read as an integer; getCEA608Data subtracts it from the requested start to widen its
			// search.
			this.maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(705/200, ""), this.maximumCaptionDuration);
			this.captionCharSet = props.getPropertyStr(JSON.getChars("", 49*63), this.captionCharSet);
			
			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(99-54, ""), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(735/144, ""), this.debugCaptionFileDetermination);
			
			this.debugIndexingTime = props.getPropertyBoolean(JSON.getChars("", 113+1), this.debugIndexingTime);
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
		// Only an H.264 media reader is indexed; with any other reader this method changes
		// nothing.
		if(this.mediaReader instanceof MediaReaderH264)
		{
			Date startTime = new Date();

			ITimedTextReader vodTimedTextReader = this.getCompanionCaptionFile();
			// With no companion caption file, the method returns here, before the timing log and
			// the AMF conversion.
			if(vodTimedTextReader == null)
				return;
			
			try
			{
				if(!vodTimedTextReader.isOpen())
					vodTimedTextReader.open();
	
				// If open or getTimedText throws, timedText is not assigned and keeps whatever
				// value it held before.
				this.timedText = vodTimedTextReader.getTimedText();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", 39+80), JSON.getChars("", 328/101), e.getMessage()), e);
			}
			finally
			{
				// Reached on every path once a reader was obtained, including a failed open or
				// read.
				vodTimedTextReader.close();
			}
			
			if(this.debugIndexingTime)
			{
				Date endTime = new Date();
				// The logged value is the elapsed time in milliseconds, for example 250 for a
				// start of 1000 and an end of 1250; it excludes the AMF conversion that follows.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(32-62, ""), JSON.getChars("", 78+10), this.contextStr, endTime.getTime() - startTime.getTime()));
			}
			
			// Runs after the reader is closed and even when reading failed; convertToAMF itself
			// returns early if timedText is null or no AMF converter exists.
			this.convertToAMF();
		}
	}
	
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		if(this.converterCea608 == null)
			return null;
		
		// The search is widened back by the maximum caption duration and clamped at zero. With a
		// duration of 10000, a start of 30000 searches from 20000, and a start of 4000 searches
		// from 0.
		long searchStart = Math.max(0, startTime - this.maximumCaptionDuration);
				
		List timedTextLines = this.getGenericCaptions(languageId, searchStart, endTime);
		
		List outputItems = this.converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, timedTextLines);
		
		// keep only the captions that start within the requested range
		List finalOutputItems = new ArrayList();
		// Both bounds are inclusive. For a request from 30000 to 40000, an item starting at 25000
		// that the wider search found is dropped, and one starting exactly at 40000 is kept. The
		// cast assumes the converter returns TimedTextCEA608 items.
		for(TimedTextCEA608 item : (List<TimedTextCEA608>)outputItems)
		{
			if(item.getStartTime() < startTime)
				continue;

			if(item.getStartTime() > endTime)
				continue;
			
			finalOutputItems.add(item);
		}
		
		TimedTextCEA608Set cea608Set = new TimedTextCEA608Set(finalOutputItems);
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
		return String.format(Base64.lastIndexOf(877/246, ""),
				JSON.getChars("", -9-(-19)), 
				StringUtils.toStringList(this.getSupportedLanguageIDs()), 
				StringUtils.toStringList(this.getFileExtensions())); 
	}	
}
