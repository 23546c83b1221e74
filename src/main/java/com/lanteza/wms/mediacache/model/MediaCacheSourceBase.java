/*
 * Holds the settings that a media cache source shares with its items and readers: block size,
 * time-to-live bounds, read-ahead switch and threshold, the pass-through flag, descriptive names,
 * class names and properties. loadCacheItem builds an item by reflection from the class named by
 * getBaseClass, binds it to this source, applies an optional length and last-modified time, runs
 * init, and then copies the time-to-live bounds onto it. Any exception or a false result from init
 * yields null. Subclasses decide through canHandle which media names they serve.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * 256 * 1024 gives 262144 bytes per block.
	 */
	private int defaultBlockSize = 256 * 1024;
	/**
	 * 20 * 60000 gives 1,200,000 ms, which is 20 minutes.
	 */
	private long maxTimeToLive = 20 * 60000L;
	/**
	 * One minute, 60,000 ms.
	 */
	private long minTimeToLive = 1 * 60000L;

	private boolean readAhead = true;
	/**
	 * The cached reader passes this value unchanged to isReadAheadTrigger.
	 */
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
    // Public name of the media cache service
	private String name = null;
    private String description = null;
    private String baseClass = null;
    private String readerClass = null;
    private String sourcePath = null;
    
    /**
     * Starts as an empty instance, so getProperties() returns non-null unless setProperties(null)
     * is called.
     */
    private WMSProperties properties = new WMSProperties();
    
    private MediaCache mediaCache = null;
	/**
	 * This per-source counter is updated by the readers alongside the cache-wide counter.
	 */
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
    
	public MediaCacheSourceBase()
    {
    }

	public MediaCachePerformanceCounter getPerformanceCount()
    {
    	return performanceCount;
    }
    
	public String getName()
	{
		return name;
	}
	
	public void setName(String name )
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getSourcePath()
	{
		return sourcePath;
	}
	
	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	public int getDefaultBlockSize() 
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize) 
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getReaderClass()
	{
		return readerClass;
	}
	
	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}
	
	public MediaCache getMediaCache()
	{
		return mediaCache;
	}
    
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long timeToLive)
	{
		this.maxTimeToLive = timeToLive;
	}
	
	/**
	 * Implemented by each concrete source to say whether it serves the given media name.
	 */
	public abstract boolean canHandle(String mediaName);

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaFileKey)
	{
		// The -1 values mean that neither length nor last-modified is applied to the new item.
		return loadCacheItem(mediaName, mediaFileKey, -1l, -1l);
	}

	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaFileKey, long length, long lastModified)
	{
		IMediaCacheItem mediaCacheItem = null;
		
		String mediaCacheItemClassName = getBaseClass();
		
		try
		{
			// An unknown or null class name makes Class.forName throw; the exception lands in the
			// catch, so the method returns null.
			Class mediaCacheItemClass = Class.forName(mediaCacheItemClassName);
        	if (mediaCacheItemClass == null)
    			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(782 / 164, "")+mediaCacheItemClassName);
        	else
        	{
        		// The class needs an accessible no-argument constructor, and the instance must
        		// implement IMediaCacheItem, or the exception path returns null.
        		mediaCacheItem = (IMediaCacheItem)mediaCacheItemClass.newInstance();
        		if (mediaCacheItem == null)
        			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 45 - 12)+mediaCacheItemClassName);
        		else
        		{
        			mediaCacheItem.setMediaCacheSource(this);
        			// A length of 0 is accepted, but a lastModified of 0 is not, so only the -1
        			// defaults skip both.
        			if (length >= 0)
        				mediaCacheItem.setLength(length);
        			if (lastModified > 0)
        				mediaCacheItem.setLastModified(lastModified);
        			// When init returns false the item is dropped and null is returned.
        			if (mediaCacheItem.init(mediaName, mediaFileKey) == false)
        				mediaCacheItem = null;
        			if (mediaCacheItem != null)
        			{
        				// in case the cacheItem was updated by the init, set the cache item values here
            			mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
            			mediaCacheItem.setMinTimeToLive(getMinTimeToLive());
        			}
        		}
        	}
        }	
 		catch (Exception e) 
 		{
 			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(29 * 25, "")+mediaCacheItemClassName+Base64.lastIndexOf(37 * 41, ""), e);
        }
	
		return mediaCacheItem;
	}

	public IMediaCacheItem newCacheItem(String mediaName)
	{
		// A new item has no store key, and its length and last-modified time are left unset.
		return loadCacheItem(mediaName, null);
	}

	public boolean isReadAhead() {
		return readAhead;
	}

	public void setReadAhead(boolean readAhead) {
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold() {
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold) {
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
}
