/*
 * Keeps source config items in a `HashMap` keyed by name and logs them one line per entry.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class MediaCacheConfigSourceList
{
	Map<String, MediaCacheConfigSourceItem> sourceItems = new HashMap<String, MediaCacheConfigSourceItem>();

	public Map<String, MediaCacheConfigSourceItem> getItems()
	{
		return sourceItems;
	}

	/**
	 * A second put with the same name replaces the earlier item.
	 */
	public void putSource(String name, MediaCacheConfigSourceItem item)
	{
		sourceItems.put(name, item);
	}
	
	/**
	 * Returns null when no item has that name.
	 */
	public MediaCacheConfigSourceItem getSource(String name)
	{
		return sourceItems.get(name);
	}

	public boolean containsKey(String name)
	{
		return sourceItems.containsKey(name);
	}
	
	/**
	 * Entries are logged in `HashMap` iteration order, each as the key, a fragment and the item
	 * text, wrapped in braces.
	 */
	public void log()
		{
			for (String key : sourceItems.keySet())
			{
				MediaCacheConfigSourceItem item = sourceItems.get(key);
				WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info("{"+key+Base64.lastIndexOf(5 * 23, "") + item.toString() + "}");
			}
	    	
		}

}
