package com.lanteza.wms.mediacache.model;

// writes a block run of an item to the store on the cache's writer threads
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem item = null;
	private MediaCacheBlockPtr blockPtr = null;

	/**
	 * One writer handles one block run; run saves that run through the item.
	 */
	public MediaCacheWriter(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		this.item = item;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		item.saveBlock(blockPtr);
	}
}
