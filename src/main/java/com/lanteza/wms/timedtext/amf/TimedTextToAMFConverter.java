/*
 * Turns one language's timed-text entries into AMF caption cues. It strips HTML, fills in missing
 * durations and can insert erase cues wherever captions stop. init reads the track type, track
 * index, maximum caption duration and erase setting from the application's timed-text properties,
 * passing the current field values as defaults. Conversion is a single pass that keeps the
 * previous cue's end time to decide where erases go.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimedTextToAMFConverter implements ITimedTextAMFConverter {

	private static final Class<TimedTextToAMFConverter> logClass = TimedTextToAMFConverter.class;

	protected ITimedTextContext ctx;
	protected String textTrackType = Base64.lastIndexOf(55*39,"");
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	/**
	 * Used only when an entry's end time is not after its start time; such a cue then lasts this
	 * many time units from its start.
	 */
	protected int maximumCaptionDuration = 5000;

	public TimedTextToAMFConverter() {
	}

	@Override
	public void init(ITimedTextContext ctx) {
		// Stored before the properties are read, so the context stays set even if reading throws.
		this.ctx = ctx;

		try {

			WMSProperties p = ctx.getAppInstance().getTimedTextProperties();
			textTrackType = p.getPropertyStr(JSON.getChars("",1107/225),textTrackType);
			defaultTrackIndex = p.getPropertyInt(Base64.lastIndexOf(15+107,""),defaultTrackIndex);	
			maximumCaptionDuration = p.getPropertyInt(Base64.lastIndexOf(315,""),maximumCaptionDuration);	
			insertErases = p.getPropertyBoolean(Base64.lastIndexOf(473,""),insertErases);	

		} catch (Exception e) {
			// The failure is only logged. Fields read before it keep their new values and the rest
			// keep their defaults.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-63 - -21,""),
					Base64.lastIndexOf(1317/226,""),e.getMessage()),e);
		}

	}

	public int getMaximumCaptionDuration() {
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration) {
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases() {
		return insertErases;
	}

	public void setInsertErases(boolean insertErases) {
		this.insertErases = insertErases;
	}

	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation tTextRep, String language, List<TimedTextEntry> timedTextEntries) {

		List<TimedTextAMF> amfConverted = new ArrayList<TimedTextAMF>();

		// -1 means no cue has been emitted yet, so no erase comes before the first entry.
		long lastEndTime = -1;

		Iterator<TimedTextEntry> i = timedTextEntries.iterator();
		while(i.hasNext()) {
			TimedTextEntry timedTextEntry = i.next();

			if (insertErases) {
				// An erase goes in only at a gap. A cue ending at 3000 followed by one starting at
				// 5000 gets an erase at 3000, while a next start of 3000 or earlier gets none.
				// Entries are compared in list order, not re-sorted.
				if (lastEndTime != -1 && lastEndTime < timedTextEntry.getStartTime()) {
					TimedTextAMF erase = createEraseAMF(lastEndTime, language);
					amfConverted.add(erase);

				}
			}

			TimedTextAMF captionAMF = createCaptionAMF(tTextRep, language, timedTextEntry);
			amfConverted.add(captionAMF);

			// Uses the converted cue's end time, so a filled-in duration counts when placing the
			// next erase.
			lastEndTime = captionAMF.getEndTime();
		}

		// A closing erase at the last cue's end clears the final caption; an empty input list
		// produces an empty result with no erase.
		if (insertErases && lastEndTime != -1) {
			TimedTextAMF erase = createEraseAMF(lastEndTime, language);
			amfConverted.add(erase);
		}
		return amfConverted;
	}

	private final TimedTextAMF createEraseAMF(long startTime, String language) {
		// Erase cues carry a single space as text, and start and end at the given time.
		TimedTextAMF captionAMF = new TimedTextAMF(startTime, " ", textTrackType, language, TimedTextAMF.TYPE_ERASE);
		return captionAMF;
	}


	private final TimedTextAMF createCaptionAMF(TimedTextRepresentation tTextRep, String language, TimedTextEntry timedTextEntry) {

		String text = timedTextEntry.getText();
		text = TimedTextConversionUtils.replaceHtmlBreaks(text, "\n");
		text = TimedTextConversionUtils.removeHtml(text);

		long endTime = timedTextEntry.getEndTime();
		long startTime = timedTextEntry.getStartTime();

		// Zero or negative durations get the maximum: start 2000 with end 2000 becomes 2000 to
		// 7000 with the default 5000.
		if (endTime <= startTime) {
			endTime = startTime + maximumCaptionDuration;
		}

		TimedTextAMF captionAMF = new TimedTextAMF(startTime, endTime, text, textTrackType, language);
		return captionAMF;

	}

}
