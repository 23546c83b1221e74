/*
 * Lookup of DVR store definitions keyed by name.
 */
package com.lanteza.wms.dvr.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The DVR store definitions of a vhost, by name.
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	/**
	 * This is the live map, not a copy, so callers add and remove definitions through it.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public List<String> getDvrStoreNames()
	{
		// Returns a copy of the names, so changing the list does not change the map.
		return new ArrayList<String>(dvrStoreDefs.keySet());
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// A null name returns null before the map is queried, and HashMap would otherwise allow a
		// null key.
		return name == null ? null : dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return name != null && dvrStoreDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrStoreList{"+dvrStoreDefs+"}";
	}
}
