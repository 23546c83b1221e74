/*
 * Configuration and factory for one origin of cached media. It holds a name and description, base
 * and reader class names, a source path, a default block size and properties. It also holds
 * time-to-live bounds, read-ahead and pass-through switches, the owning MediaCache and a
 * performance counter. It creates new cache items by name or loads them from a store item, with or
 * without a known length and last-modified time. canHandle tells whether a media name belongs to
 * it.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheSource
{
	public MediaCachePerformanceCounter getPerformanceCount();
	public String getName();
	public void setName(String name);
	public String getDescription();
	public void setDescription(String description);
	public String getBaseClass();
	public void setBaseClass(String baseClass);
	public String getSourcePath();
	public void setSourcePath(String sourcePath);
	public int getDefaultBlockSize();
	public void setDefaultBlockSize(int defaultBlockSize);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public String getReaderClass();
	public void setReaderClass(String readerClass);
	public MediaCache getMediaCache();
	public void setMediaCache(MediaCache mediaCache);
	public long getMinTimeToLive();
	public void setMinTimeToLive(long minTimeToLive);
	public long getMaxTimeToLive();
	public void setMaxTimeToLive(long timeToLive);
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaFileKey);
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaFileKey, long length, long lastModified);
	public IMediaCacheItem newCacheItem(String mediaName);
	public boolean isReadAhead();
	public void setReadAhead(boolean readAhead);
	public int getReadAheadThreshold();
	public void setReadAheadThreshold(int readAheadThreshold);
	public boolean isPassThru();
	public void setPassThru(boolean passThru);
	public boolean canHandle(String mediaName);
}
