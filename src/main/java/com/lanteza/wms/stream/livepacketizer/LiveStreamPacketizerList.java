/*
 * Registry of packetizer definitions keyed by name in a HashMap. It has no add method, so entries
 * are added through the live map returned by getLiveStreamPacketizerDefs; lookups return null or
 * false for unknown names.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList 
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String,LiveStreamPacketizerItem>();
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() 
	{
		return liveStreamPacketizerDefs;
	}

	/**
	 * A fresh copy in unspecified order, so changing it leaves the map untouched.
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String defName)
	{
		return liveStreamPacketizerDefs.get(defName);
	}

	public boolean containsLiveStreamPacketizerDef(String defName)
	{
		return liveStreamPacketizerDefs.containsKey(defName);
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(196 / 63, ""), liveStreamPacketizerDefs);
	}
}
