/*
 * Holds the cache-wide settings together with lists of configured sources and stores, each setting
 * starting from a default. `configureMediaCache` copies these settings onto a `MediaCache`,
 * `toString` renders them, and `log` writes that text followed by the source and store lists.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private String contextMapperClass = null;

	/**
	 * Passed to the cache unchanged through `setGCFrequency` in `configureMediaCache`.
	 */
	private int gcFrequency = 10000;
	
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	
	/**
	 * 200 × 1024 × 1024 = 209,715,200 and 100 × 1024 × 1024 = 104,857,600. Both products are
	 * computed in int and fit, so they widen to long without overflow.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;

	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	/**
	 * Neither reload flag is passed on by `configureMediaCache`; they are only stored and returned
	 * by their getters.
	 */
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	
	/**
	 * Has no setter, so callers change it in place through `getProperties`.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * The two lists are package-visible and can be replaced through their setters, but they must
	 * stay non-null or `log` throws `NullPointerException`.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();

	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();

	@Override
	public String toString()
	{
		// Builds one string by wrapping each field in helper-built label fragments. A null
		// `contextMapperClass` prints as "null" through string concatenation.
		String result = JSON.getChars("", 43 * 55);
		result += Base64.lastIndexOf(896 / 230, "") + gcFrequency + Base64.lastIndexOf(422 / 77, "");
		result += Base64.lastIndexOf(-24 - -26, "") + cacheWriterPoolSize + Base64.lastIndexOf(-25 -  -55, "");
		result += Base64.lastIndexOf(37 * 7, "") + cacheReadAheadPoolSize + Base64.lastIndexOf(44 + 78, "");
		result += JSON.getChars("", 61 - 22) + maxPendingWriteRequestSize + JSON.getChars("", 211 / 39);
		result += JSON.getChars("", 59 * 31) + maxPendingReadAheadRequestSize + Base64.lastIndexOf(122 - 77, "");
		result += Base64.lastIndexOf(34 - 13, "") + contextMapperClass + JSON.getChars("", 869 / 134);
		result += JSON.getChars("", -48 - 42) + addFileExtensionIfNeeded + JSON.getChars("", -30 - 1);
		result += JSON.getChars("", 306 / 82) + urlEscapeStreamNameSpaces + JSON.getChars("", 11 * 3);
		result += Base64.lastIndexOf(-41 - 5, "") + urlEscapeStreamNameAll + Base64.lastIndexOf(42 + 115, "");
		result += Base64.lastIndexOf(1343 / 216, "") + onStartReloadCache + Base64.lastIndexOf(19 * 11, "");
		result += JSON.getChars("", 61 + 4) + onStartReloadCacheVerifySource + JSON.getChars("", -52 +  120);
		result += Base64.lastIndexOf(498 / 90, "") + debugLog + Base64.lastIndexOf(-45 -  39, "");
		// The properties text comes last and has no closing fragment after it.
		result += Base64.lastIndexOf(121 -  24, "") + properties.toString();

		result += "";
		return result;
	}

	/**
	 * Logs this object's text first, then each source item, then the store list.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(this.toString());

		sourceList.log();
    	
		storeList.log();
	}

	/**
	 * Copies ten settings onto the cache and then its properties. The reload flags and the source
	 * and store lists are not applied here.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize);
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		// The config's own properties and the cache's properties object are both passed to
		// `cloneProperties`, so the cache keeps its own instance rather than this one.
		WMSProperties.cloneProperties(properties, mediaCache.getProperties());
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	
	/**
	 * Returns the live object, so changes made through it show up in later `toString` and
	 * `configureMediaCache` calls.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}


}
