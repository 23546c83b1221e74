/*
 * Holds one subtitle chunk of a live stream. It keeps the chunk index, a start timecode that stays
 * -1 until set, a duration, and one WebVTT data set per language key. Renditions come back in the
 * order their keys were first added.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class LiveStreamPacketizerWebVTTChunk
{
	private int chunkIndex = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private Map<String, TimedTextWebVTTDataSet> renditions = new LinkedHashMap<String, TimedTextWebVTTDataSet>();

	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Adding a key that is already present replaces its data set but keeps its place in the order.
	 */
	public void addRendition(String languageKey, TimedTextWebVTTDataSet dataSet)
	{
		renditions.put(languageKey, dataSet);
	}

	public TimedTextWebVTTDataSet getRendition(String languageKey)
	{
		return renditions.get(languageKey);
	}

	public Map<String, TimedTextWebVTTDataSet> getRenditions()
	{
		// The map itself is returned, so a caller's changes alter this chunk.
		return renditions;
	}
}
