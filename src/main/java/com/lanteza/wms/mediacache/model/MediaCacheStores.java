/*
 * Holds the list of MediaCacheStore instances and chooses which one receives a new item by picking
 * the least-full store. Changes to the list and copies of it lock on the list itself, and
 * getStores returns a snapshot copy that callers can iterate without that lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores
{
	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
    
	public void add(MediaCacheStore store)
	{
		synchronized(stores)
		{
			stores.add(store);
		}
	}

	public void clear()
	{
		synchronized(stores)
		{
			stores.clear();
		}
	}

	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> result = new ArrayList<MediaCacheStore>();
		
		synchronized(stores)
		{
			result.addAll(stores);
		}
		
		return result;
	}
	
	/**
	 * Stops each store's throttler; a failure from one store is logged and the rest are still shut
	 * down.
	 */
	public void shutdown()
	{
		for(MediaCacheStore store : stores)
		{
			try
			{
				store.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.getChars("", 765 / 222), e);
			}
		}
	}
	
	/**
	 * Returns the store with the lowest percent full for estimatedSize, with the first store
	 * winning ties. A store at 100 percent is never chosen, so the result is null when every store
	 * is full or the list is empty.
	 */
	public MediaCacheStore getNextStore(long estimatedSize)
    {
		MediaCacheStore result = null;
		
		synchronized(stores)
		{
	        int minPercent = 100;
	        for(MediaCacheStore store : stores)
	        {
	        	if (store.getPercentFull(estimatedSize) < minPercent)
	        	{
	        		minPercent = store.getPercentFull(estimatedSize);
	        		result = store;
	        	}
	        }
		}
        return result;
    }
}
