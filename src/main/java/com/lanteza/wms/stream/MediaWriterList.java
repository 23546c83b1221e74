/*
 * Registry of media writer definitions, keyed by definition name and backed by a HashMap.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		// Returns the live map rather than a copy, so entries put through it show up in every
		// lookup below.
		return mediaWriterDefs;
	}

	public List<String> getMediaWriterNames()
	{
		// Builds a new list from the key set, in HashMap order, which is unspecified. Editing the
		// list leaves the map unchanged.
		return new ArrayList<String>(mediaWriterDefs.keySet());
	}

	public MediaWriterItem getMediaWriterDef(String defName)
	{
		// Returns null when no definition has that name.
		return mediaWriterDefs.get(defName);
	}

	public boolean containsMediaWriterDef(String defName)
	{
		return mediaWriterDefs.containsKey(defName);
	}

	public String toString()
	{
		return "MediaWriterList" + mediaWriterDefs;
	}
}
