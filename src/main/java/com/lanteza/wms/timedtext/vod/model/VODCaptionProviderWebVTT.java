/*
 * Serves a video-on-demand asset's captions from a companion caption file as CEA-608, AMF or
 * WebVTT data. init reads timed-text properties and builds one converter per format.
 * indexTimedText must run after it to load the file into the inherited timedText and pre-convert
 * each non-empty language to AMF. The getters read that shared state: CEA-608 is converted per
 * request, AMF comes from the pre-converted map when it has entries, and WebVTT is converted per
 * request while its map is empty. Unlike a reader-type check before loading, indexing here runs
 * for any media reader.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class handed to WMSLoggerFactory for error and timing messages.
	 */
	static final Class<VODCaptionProviderWebVTT> ownerClass = VODCaptionProviderWebVTT.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language id, filled at the end of indexing; while it is empty,
	 * getTimedTextAMF converts on demand.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * WebVTT renditions keyed by language id; while it is empty, getTimedTextWebVTT converts the
	 * requested range on demand.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	/**
	 * Base initialisation runs first; each property read below uses the current value as its
	 * default, so a missing key keeps the inherited setting.
	 */
	@Override
	public void init(String filePath, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		super.init(filePath, providerItem, mediaReader, ctx);
		this.mediaReaderType = Base64.lastIndexOf(118 + 121, "");

		// With no context or application instance, the converters are built from the inherited
		// class names.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			this.undefinedLanguageId = props.getPropertyStr(JSON.getChars("", 868 / 197),this.undefinedLanguageId);

			// The second key defaults to the first key's result, so it takes precedence when both
			// are present; the other paired reads behave alike.
			this.converterCea608Class = props.getPropertyStr(Base64.lastIndexOf(53 * 41, ""),this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(JSON.getChars("", 358 / 79),this.converterCea608Class);

			this.converterAMFClass = props.getPropertyStr(JSON.getChars("", -28 - -52),this.converterAMFClass);
			this.converterAMFClass = props.getPropertyStr(Base64.lastIndexOf(-1 + 8, ""),this.converterAMFClass);

			this.converterWebVTTClass = props.getPropertyStr(JSON.getChars("", 117 + 94),this.converterWebVTTClass);
			this.converterWebVTTClass = props.getPropertyStr(JSON.getChars("", 3 * 11),this.converterWebVTTClass);

			this.captionPathNamingRule = props.getPropertyStr(Base64.lastIndexOf(47 * 27, ""),this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(Base64.lastIndexOf(35 - 9, ""),this.captionFileNamingRule);

			// Pulls back the start of the CEA-608 caption query.
			this.maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(1652 / 247, ""),this.maximumCaptionDuration);

			this.captionCharSet = props.getPropertyStr(Base64.lastIndexOf(21 * 21, ""),this.captionCharSet);

			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(23 * 5, ""),this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(JSON.getChars("", -5 - -48),this.debugCaptionFileDetermination);

			this.debugIndexingTime = props.getPropertyBoolean(JSON.getChars("", 877 / 211),this.debugIndexingTime);
		}

		// Created even without properties; the getters test each converter for null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * Synchronized so that only one thread at a time fills timedText and convertedAMF.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		Date startDate = new Date();

		// A null reader ends indexing before any conversion.
		ITimedTextReader captionFileReader = getCompanionCaptionFile();
		if (captionFileReader == null)
			return;

        try
        {
            // The reader is opened only if needed and is closed in the finally block.
            if (!captionFileReader.isOpen())
                captionFileReader.open();

            // A failed read is caught below, leaving timedText as it was before.
            timedText = captionFileReader.getTimedText();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.getChars("", 908 / 150), Base64.lastIndexOf(-55 - 25, ""), e.getMessage()), e);
        }
        finally
        {
        	// Releases the reader on both success and failure.
        	captionFileReader.close();
        }

		// The logged time stops here, so it excludes the AMF conversion that follows.
		if (debugIndexingTime)
		{
			Date endDate = new Date();
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.getChars("", 59 * 25), Base64.lastIndexOf(31 - -53, ""), contextStr, (endDate.getTime() - startDate.getTime())));
		}

		// Runs after the try block, so it also runs after a failed read, working on whatever
		// timedText holds; it returns at once if that is null.
		convertLanguageRenditionsToAMF();

	}

	/**
	 * Widens the query start by maximumCaptionDuration, clamped at 0, then keeps converted items
	 * whose start lies within the inclusive request range. For example, startTime 15000 and
	 * duration 10000 query from 5000.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endtime)
	{
		if (converterCea608 == null)
			return null;

		List genericCaptions = getGenericCaptions(languageId, Math.max(0L, startTime - this.maximumCaptionDuration), endtime);
		List<TimedTextCEA608> convertedCea608 = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericCaptions);

		List<TimedTextCEA608> filteredCea608 = new ArrayList<TimedTextCEA608>();

		// Only the start time is tested, so items that began before startTime are discarded even
		// if still running.
		for (TimedTextCEA608 cea : convertedCea608)
		{
			if (cea.getStartTime() >= startTime && cea.getStartTime() <= endtime)
			{
				filteredCea608.add(cea);
			}
		}

		return new TimedTextCEA608Set(filteredCea608);
	}

	/**
	 * Converts each language's full caption list once, so AMF range requests later only filter.
	 */
	private final void convertLanguageRenditionsToAMF()
	{
		if (converterAmf == null)
			return;

		if (timedText == null)
			return;

		for (String languageId : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition text = timedText.getLanguageRendition(languageId);
			// Skips languages with no rendition or a caption count of zero or less; they get no
			// map entry.
			if (text == null || text.getNumberCaptions() <= 0)
				continue;

			List captions = text.getTimedText();
			if (captions == null || captions.isEmpty())
				continue;

			List convertedCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
			amfRendition.addTimedText(convertedCaptions);

			// Replaces an earlier rendition for the same language when indexing runs again.
			convertedAMF.put(languageId, amfRendition);
		}
	}

	/**
	 * Null for a language never converted.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;

		return convertedAMF.get(languageId);
	}

	/**
	 * With an empty map, the converter runs on just the requested range; otherwise the stored
	 * rendition is filtered by time.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endtime)
	{
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			//nothing pre-converted: convert the requested range now
			List captions = getGenericCaptions(languageId, startTime, endtime);
			List convertedCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);

			return new TimedTextAMFDataSet(convertedCaptions);
		}
		else
		{
			TimedTextLanguageRenditionAMF amfTimedText = convertedAMF.get(languageId);
			// A language missing from a non-empty map yields a data set with a null list.
			List amfList = amfTimedText == null ? null : amfTimedText.getTimedText(startTime, endtime);
			return new TimedTextAMFDataSet(amfList);
		}
	}
	
	/**
	 * Mirrors getTimedTextAMF, but for WebVTT and keyed on convertedWebVTT.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endtime)
	{
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			//nothing pre-converted: convert the requested range now
			List captions = getGenericCaptions(languageId, startTime, endtime);
			List convertedCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);

			return new TimedTextWebVTTDataSet(languageId,convertedCaptions);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT vttTimedText = convertedWebVTT.get(languageId);
			List amfList = vttTimedText.getTimedText(startTime, endtime);
			return new TimedTextWebVTTDataSet(languageId,amfList);
		}
	}

	/**
	 * Refuses a request whose filename extension is not supported. A missing extension, filename
	 * or request passes on to the companion-file check, which decides.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String filename = ctx.captionRequest.getFilename();
			if (filename != null)
			{
				String extStr = getFileExtension(filename);
				if (extStr != null && !this.supportsFileExtension(extStr))
					return false;
			}
		}

		boolean canProvide = getCompanionCaptionFile() != null;

		return canProvide;
	}

	/**
	 * Formats a description from the supported language IDs and file extensions.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(49 * 39, ""), Base64.lastIndexOf(-25 - 50, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
