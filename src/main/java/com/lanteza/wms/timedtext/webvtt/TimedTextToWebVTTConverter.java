package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link TimedTextEntry} lists to {@link TimedTextWebVTT} entries.
 */
public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private final static Class<TimedTextToWebVTTConverter> converterClass = TimedTextToWebVTTConverter.class;
	
	/** 
	 * Maximum Caption Duration: used as the caption duration when a caption's end time is not after its start time
	 */
	protected int maximumCaptionDuration = 5000;
	
	/** Insert erase entries (a single space) after captions */
	protected boolean insertErases = false;

	/** Timed Text Context **/
	protected ITimedTextContext ctx = null;
		
	/**
	 * Initialize converter from the timed text properties of the context's application instance
	 * 
	 * @param ctx
	 */
	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties props = ctx.getAppInstance().getTimedTextProperties();

				// Use maximum Duration when End Date is invalid
				this.maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(3 * 33, ""), this.maximumCaptionDuration);

				// Place erases in between entries
				this.insertErases = props.getPropertyBoolean(JSON.getChars("", 45 * 7), this.insertErases);
			}
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(converterClass);
			logger.warn(String.format(JSON.getChars("", -24 - -56), Base64.lastIndexOf(66 + 9, ""), ex.getMessage()), ex);
		}
	}
	
	/**
	 * Get Maximum Caption Duration
	 * @return
	 */
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	/**
	 * Set Maximum Duration
	 * @param maximumCaptionDuration
	 */
	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}	
	
	/**
	 * Should this module insert Erases
	 * @return
	 */
	public boolean shouldInsertErases()
	{
		return insertErases;
	}
	
	public void setInsertErases(boolean shouldInsertErases)
	{
		this.insertErases = shouldInsertErases;
	}

	
	private final TimedTextWebVTT createEraseEntry(long prevCaptionEnd, String languageID)
	{
		long eraseTime = prevCaptionEnd;
		return new TimedTextWebVTT(eraseTime, eraseTime, " ");
	}
	/**
	 * Converts a {@link TimedTextEntry} into a {@link TimedTextWebVTT} entry, turning HTML breaks into newlines and removing HTML.
	 * 
	 * @param timedText
	 * @param languageID
	 * @param timedTextEntry
	 * @return a {@code TimedTextWebVTT}
	 */
	private final TimedTextWebVTT createCue(TimedTextRepresentation timedText, String languageID, TimedTextEntry timedTextEntry)
	{
		String payload = TimedTextConversionUtils.removeHtml(
				TimedTextConversionUtils.replaceHtmlBreaks(timedTextEntry.getText(), "\n"));
		long end = timedTextEntry.getEndTime();
		long begin = timedTextEntry.getStartTime();

		if (end <= begin)
			end = begin + this.maximumCaptionDuration;
		
		return new TimedTextWebVTT(begin, end, payload);	
	}

	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String languageID, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextWebVTT> results = new ArrayList<TimedTextWebVTT>();

		long previousCaptionEnd = -1; // -1 means there is no previous entry yet
		for (TimedTextEntry timedTextEntry : timedTextEntries)
		{
			// Insert an erase at the previous caption's end when there is a gap before this caption
			if (this.insertErases && previousCaptionEnd != -1 && previousCaptionEnd  < timedTextEntry.getStartTime())
			{
				results.add(createEraseEntry(previousCaptionEnd, languageID));				
			}
			
			TimedTextWebVTT webvtt = createCue(timedText, languageID, timedTextEntry);
			results.add(webvtt);
			
			previousCaptionEnd = webvtt.getEndTime();
		}
		
		// if there are Inserted Erases make sure we have an erase at the end
		if (this.insertErases && previousCaptionEnd != -1)		
			results.add(createEraseEntry(previousCaptionEnd, languageID));

		return results;
	}
}
