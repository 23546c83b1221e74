/*
 * Collects one language's captions keyed by start time, so iteration and range queries run in time
 * order. Entries go in through addTimedText, which also records the last entry added. Reads return
 * new lists, so callers can't change the map through them. Map access is synchronized on the
 * rendition itself.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private static final Class<TimedTextLanguageRendition> ownClass = TimedTextLanguageRendition.class;
	
	protected String languageID = null;
	
	//automatically sorted by start time component
	private TreeMap<Long, TimedTextEntry> captionsByStartTime = new TreeMap<Long, TimedTextEntry>(); 
	
	protected WMSProperties properties = new WMSProperties();

	/**
	 * The most recently added entry, not the one with the latest start; clearTimedText resets it,
	 * while removeTimedText leaves it.
	 */
	private TimedTextEntry lastTimedText = null;
	
	public TimedTextLanguageRendition(String language)
	{
		languageID = language;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
		lastTimedText = null;
	}
	
	/**
	 * Null is ignored. An entry whose start time is already present replaces the old one, so at
	 * most one entry exists per start time.
	 */
	public synchronized void addTimedText(TimedTextEntry timedText)
	{
		if (timedText != null)
		{
			captionsByStartTime.put(timedText.getStartTime(), timedText);
			lastTimedText = timedText;
		}
	}

	public synchronized TimedTextEntry removeTimedText(long start)
	{
		return captionsByStartTime.remove(start);
	}
	
	/**
	 * Adds in iteration order, so for equal start times the later element wins; null elements are
	 * skipped.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> timedTextList)
	{
		if (timedTextList == null)
			return;

		for (TimedTextEntry entry : timedTextList)
		{
			addTimedText(entry);
		}
	}
	
	public TimedTextEntry getLastTimedText()
	{
		return lastTimedText;
	}
	public synchronized int getNumberCaptions()
	{
		if(captionsByStartTime == null)
			return 0;
	
		return captionsByStartTime.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(captionsByStartTime.keySet());
		return keys;
	}
	
	/**
	 * Both bounds are inclusive: with entries at 1000, 2000 and 3000, the range 1000..2000 gives
	 * the first two. An exception from the sub-map copy yields an empty list.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		List<TimedTextEntry> list = null;

		try
		{
			TreeMap<Long, TimedTextEntry> submap = TreeMapUtils.subMapCopy(captionsByStartTime, startTime, true, endTime, true);
			
			list = new ArrayList<TimedTextEntry>(submap.values());
		}
		catch(Exception e)
		{
			list = new ArrayList<TimedTextEntry>();
		}

		return list;
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		List<TimedTextEntry> list = new ArrayList<TimedTextEntry>(captionsByStartTime.values());
		return list;
	}

	/**
	 * Looks up the exact key and returns null if no entry starts at that time.
	 */
	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		TimedTextEntry timedText = null;
		if (captionsByStartTime == null || captionsByStartTime.isEmpty())
			return null;
		timedText = captionsByStartTime.get(startTime);
		return timedText;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.getChars("",71-34),JSON.getChars("",480/98),languageID,StringUtils.toStringList(properties));

	}

}
