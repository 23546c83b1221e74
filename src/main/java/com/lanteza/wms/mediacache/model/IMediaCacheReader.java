/*
 * File-like, random-access reader over a cached item: open, seek, read into a buffer, report
 * length, modification time and position, then close. It can also carry an opaque object for its
 * caller.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheReader
{
	public void open();
	public void close();
	public long length();
	public long lastModified();
	public int read(byte[] buf, int off, int len);
	public IMediaCacheItem getMediaCacheItem();
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public void seek(long pos);
	public long getFilePointer();
	public Object getOpaqueObject();
	public void setOpaqueObject(Object opaqueObject);
}
