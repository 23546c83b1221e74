/*
 * Registry of transcoder definitions keyed by name, with lookups by name, plus a maximum number of
 * concurrent transcodes that defaults to 0.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();

	/**
	 * The map itself is returned, so callers add and remove definitions through it.
	 */
	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public List<String> getLiveStreamTranscoderNames()
	{
		// A copy of the names in HashMap order, which is unspecified; changing the copy does not
		// touch the map.
		return new ArrayList<String>(liveStreamTranscoderDefs.keySet());
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String defName)
	{
		// null when no definition has that name.
		return liveStreamTranscoderDefs.get(defName);
	}

	public boolean containsLiveStreamTranscoderDef(String defName)
	{
		return liveStreamTranscoderDefs.containsKey(defName);
	}

	public String toString()
	{
		return "LiveStreamTranscoderList" + liveStreamTranscoderDefs;
	}

	private int maximumConcurrentTranscodes = 0;

	/**
	 * @return the most transcoder sessions the vhost runs at once (0: no limit of its own)
	 */
	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
