/*
 * Keeps the WebVTT cues of one language in a map ordered by start time in milliseconds, with every
 * method except the language getter and toString synchronized on the instance. List results are
 * new lists, so callers can change them without touching the stored cues.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> logClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	/**
	 * A cue whose start time matches an existing key replaces that cue.
	 */
	private TreeMap<Long, TimedTextWebVTT> captions = new TreeMap<Long, TimedTextWebVTT>();
	
	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID=languageID;
	}
		
	public String getLanguageID()
	{
		return languageID;
	}
	
	public synchronized int getNumberCaptions()
	{
		if (captions == null)
		{
			return 0;
		}
		return captions.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(captions.keySet());
		return keys;
	}
	
	public synchronized void clearTimedText()
	{
		captions.clear();
	}
	
	public synchronized void addTimedText(TimedTextWebVTT text)
	{
		if (text != null)
		{
			captions.put(text.getStartTime(), text);
		}
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{
		// Both bounds are inclusive and apply to start times only: a range of 1000 to 2000 returns
		// cues starting at 1000 and at 2000, even if the latter ends later.
		TreeMap<Long, TimedTextWebVTT> sub =  TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<TimedTextWebVTT>(sub.values()); //extract value list from filtered map
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captions.values());
	}
	

	public synchronized TimedTextWebVTT getTimedText(long startTime)
	{
		TimedTextWebVTT vtt = null;
		if (captions != null && !captions.isEmpty())
		{
			vtt = captions.get(startTime);
		}
		return vtt;
	}
	
	public synchronized void removeTimedText(long startTime)
	{
		captions.remove(startTime);
	}
	
	public synchronized void addTimedText(Collection<TimedTextWebVTT> timedText)
	{
		if (timedText == null)
		{
			return;
		}
		
		for (TimedTextWebVTT ttt : timedText)
		{
			// Null entries in the collection are ignored by the single-cue overload.
			addTimedText(ttt);
		}
	}
	
	public synchronized long getDuration()		
	{
		if (captions == null || captions.isEmpty())
		{
			return 0L;
		}
		
		// The cue with the latest start decides, so cues 0–9000 and 5000–6000 give 6000, not 9000.
		Long lastStartTime = captions.lastKey();
		TimedTextWebVTT vtt = captions.get(lastStartTime);
		if (vtt == null)
		{
			return 0L;
		}
		
		return vtt.getEndTime();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 12 - 61), Base64.lastIndexOf(-12 - 7, ""), languageID);
	}
}
