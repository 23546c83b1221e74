/*
 * Registry of media reader definitions, keyed by definition name and backed by a HashMap.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		// Returns the live map rather than a copy, so entries put through it show up in every
		// lookup below.
		return mediaReaderDefs;
	}

	public List<String> getMediaReaderNames()
	{
		// Builds a new list from the key set, in HashMap order, which is unspecified. Editing the
		// list leaves the map unchanged.
		return new ArrayList<String>(mediaReaderDefs.keySet());
	}

	public MediaReaderItem getMediaReaderDef(String defName)
	{
		// Returns null when no definition has that name.
		return mediaReaderDefs.get(defName);
	}

	public boolean containsMediaReaderDef(String defName)
	{
		return mediaReaderDefs.containsKey(defName);
	}

	public String toString()
	{
		return "MediaReaderList" + mediaReaderDefs;
	}
}
