/*
 * One item's record in a store. It holds the media length, the paths of its media, properties and
 * block files, and its properties. It also holds a block mask that can be replaced whole or
 * updated for an offset and size.
 */
package com.lanteza.wms.mediacache.model;

import java.util.Properties;

public interface IMediaCacheStoreItem
{
	public void setLength(long length);
	public long length();
	public MediaCacheStore getStore();
	public String getMediaPath();
	public String getPropertiesPath();
	public String getBlockPath();
	public Properties getProperties();
	public void setProperties(Properties props);
	public byte[] getBlockMask();
	public void updateBlockMask(byte[] blockMask, long offset, long size);
	public void setBlockMask(byte[] blockMask);
	public void initMedia(long length);
	public String toString();
}
