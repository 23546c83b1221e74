/*
 * Keeps mutable reader state for subclasses: the cache item, an opaque caller object, and a
 * position that seek stores with no bounds check and getFilePointer returns as is.
 */
package com.lanteza.wms.mediacache.model;

// a reader's item and read position
public abstract class MediaCacheReaderBase
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0L;
	protected Object opaqueObject = null;

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
