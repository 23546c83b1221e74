package com.lanteza.wms.mediacache.model;

// reads the next blocks of an item ahead of its readers on the cache's read-ahead threads
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem item = null;

	/**
	 * Only holds the item; all the work is done in item.readAhead().
	 */
	public MediaCacheReadAhead(IMediaCacheItem item)
	{
		this.item = item;
	}

	public void run()
	{
		item.readAhead();
	}
}
