/*
 * Maps definition names to MediaCasterItem entries in a HashMap, so name order is unspecified.
 * getMediaCasterDefs returns the live map itself, the only way to change entries here;
 * getMediaCasterNames copies the keys, and unknown names look up as null.
 */
package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public List<String> getMediaCasterNames()
	{
		return new ArrayList<String>(mediaCasterDefs.keySet());
	}

	public MediaCasterItem getMediaCasterDef(String defName)
	{
		return mediaCasterDefs.get(defName);
	}

	public boolean containsMediaCasterDef(String defName)
	{
		return mediaCasterDefs.containsKey(defName);
	}

	public String toString()
	{
		return "MediaCasterList" + mediaCasterDefs;
	}
}
