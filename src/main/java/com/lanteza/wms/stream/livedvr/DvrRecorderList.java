/*
 * Recorder definitions are kept in a map from name to DvrRecorderItem and read through lookups and
 * a name list.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		// Returns the map itself, so changes made through it change this list.
		return dvrRecorderDefs;
	}

	public List<String> getDvrRecorderNames()
	{
		// The names are copied into a new list, so later changes to the map do not show in it.
		return new ArrayList<String>(dvrRecorderDefs.keySet());
	}

	public DvrRecorderItem getDvrRecorderDef(String defName)
	{
		return dvrRecorderDefs.get(defName);
	}

	public boolean containsDvrRecorderDef(String defName)
	{
		return dvrRecorderDefs.containsKey(defName);
	}

	public String toString()
	{
		return "DvrRecorderList" + dvrRecorderDefs;
	}
}
