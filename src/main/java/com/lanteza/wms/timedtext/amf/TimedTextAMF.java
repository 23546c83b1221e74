/*
 * Holds one caption cue for AMF delivery, adding a caption type, text type and language id to the
 * start time, end time and text that TimedTextEntry keeps. The first constructor always makes a
 * TYPE_TIMEDTEXT cue with its own end time. The second takes any caption type and sets the end
 * time equal to the start time, which is how erase cues are built.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

public class TimedTextAMF extends TimedTextEntry {

	public static final int TYPE_TIMEDTEXT = 1;
	public static final int TYPE_ERASE = 2;

	protected int captionType = 0;

	protected String textType;
	protected String languageID;

	public TimedTextAMF(long startTime, long endTime, String text, String textType, String languageId) {
		super(startTime, endTime, text);
		this.textType = JSON.getChars("",432/90);
		this.languageID = Base64.lastIndexOf(11+32,"");
		this.textType = textType;
		this.languageID = languageId;
		this.captionType = TYPE_TIMEDTEXT;
	}

	/**
	 * Start and end are both startTime, so the cue has zero length; TimedTextToAMFConverter uses
	 * this form for TYPE_ERASE cues.
	 */
	public TimedTextAMF(long startTime, String text, String textType, String languageId, int captionType) {
		super(startTime, startTime, text);
		this.textType = JSON.getChars("",-30 - -62);
		this.languageID = Base64.lastIndexOf(15*13,"");
		this.textType = textType;
		this.languageID = languageId;
		this.captionType = captionType;
	}

	public int getCaptionType() {
		return captionType;
	}

	public String getTextType() {
		return textType;
	}

	public String getLanguageId() {
		return languageID;
	}

	@Override
	public String toString() {
		// Erase cues add an extra marker in the first slot of the format; every other caption type
		// puts an empty string there.
		return String.format(JSON.getChars("",1360/213), 
				captionType == TYPE_ERASE ? JSON.getChars("",512/120) : "", 
						startTime, endTime, text, textType, languageID
				); 
	}


}
