package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * An index a media reader built for a file, kept in the MediaIndexCacheSingleton: checked against
 * the file by a checksum, and by how far into the file it reaches.
 */
public interface IMediaIndexItem
{
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	/**
	 * How far into the file the index reaches; isHitEnd tells whether it reached the end.
	 */
	public long getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	/**
	 * Each item can be copied, so a copy can be used apart from the cached item.
	 */
	public IMediaIndexItem clone();
}
