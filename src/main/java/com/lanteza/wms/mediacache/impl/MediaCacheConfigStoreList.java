/*
 * Ordered list of store configuration items, filled by addItem and logged one info line per item,
 * with each item's toString wrapped in braces.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheConfigStoreList
{
	/**
	 * getItems returns this same list, so items added through it also show up in log.
	 */
	List<MediaCacheConfigStoreItem> storeItems = new ArrayList<MediaCacheConfigStoreItem>();

	public List<MediaCacheConfigStoreItem> getItems()
	{
		return storeItems;
	}

	public void addItem(MediaCacheConfigStoreItem item)
	{
		storeItems.add(item);
	}

	public void log()
	{
		for (MediaCacheConfigStoreItem item : storeItems)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
