/*
 * Holds the settings for one media cache store (path, size limit, folder and file counts,
 * write-rate values and extra properties) and copies them onto a MediaCacheStore. Setters fill the
 * fields, and configureMediaCacheStore then writes each one to the store, so values set after that
 * call do not reach a store that is already configured.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * These defaults (16 first-level folders, 16 second-level folders, 1000 files) stay in force
	 * for any count whose setter is never called.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	
	/**
	 * Null until set; MediaCacheImpl.start expands environment variables in this path before a
	 * store is configured from it.
	 */
	private String path = null;
	private long maxSize = 0;
	
	/**
	 * Created eagerly so getProperties never returns null; there is no setter, so callers add
	 * entries to this instance directly.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Builds one line by concatenating a label before each field in turn and ending with
	 * properties.toString(); the trailing + "" leaves the value unchanged.
	 */
	@Override
	public String toString()
	{
		String ret = Base64.lastIndexOf(1005 / 246, "");
    	ret += JSON.getChars("", 11 * 21) + path + JSON.getChars("", 63 * 27);
    	ret += JSON.getChars("", 55 - -20) + maxSize + Base64.lastIndexOf(17 * 29, "");
    	
    	ret += Base64.lastIndexOf(681 / 134, "") + level1FolderCount + Base64.lastIndexOf(2 - -34, "");
    	ret += JSON.getChars("", 36 - -21) + level2FolderCount + JSON.getChars("", 557 / 80);
    	ret += JSON.getChars("", 70 + 36) + fileCount + JSON.getChars("", -6 - 12);
     	ret += Base64.lastIndexOf(11 + 85, "") + writeRate + JSON.getChars("", 17 * 7);
    	ret += Base64.lastIndexOf(-43 - -55, "") + writeRateMaxBucketSize + JSON.getChars("", 1437 / 247);
    	ret += JSON.getChars("", -43 - 62) + writeRateFillFrequency + JSON.getChars("", 379 / 84);
    	
    	ret += JSON.getChars("", 39 * 5) + properties.toString();
    	return ret + "";
	}

	/**
	 * Copies the scalar fields onto the store, then hands this item's properties and the store's
	 * own properties object to WMSProperties.cloneProperties; the store's properties reference
	 * itself is never replaced.
	 */
	public void configureMediaCacheStore(MediaCacheStore mediaCacheStore)
	{
		mediaCacheStore.setPath(path);
		mediaCacheStore.setMaxSize(maxSize);
		
		mediaCacheStore.setLevel1FolderCount(level1FolderCount);
		mediaCacheStore.setLevel2FolderCount(level2FolderCount);
		mediaCacheStore.setFileCount(fileCount);
		
		mediaCacheStore.setWriteRate(writeRate);
		mediaCacheStore.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		mediaCacheStore.setWriteRateFillFrequency(writeRateFillFrequency);
		
		WMSProperties cloneProperties = mediaCacheStore.getProperties();
		WMSProperties.cloneProperties(properties, cloneProperties);
	}
	
	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}

	/**
	 * Setters do no range checks, so zero or negative counts are stored exactly as given.
	 */
	public void setLevel1FolderCount(int storeFolderCount)
	{
		this.level1FolderCount = storeFolderCount;
	}

	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int storeSubFolderCount)
	{
		this.level2FolderCount = storeSubFolderCount;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int storeFileCount)
	{
		this.fileCount = storeFileCount;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFreq)
	{
		this.writeRateFillFrequency = writeRateFreq;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long storeSize)
	{
		this.maxSize = storeSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
