/*
 * Holds the settings for one cache source, each starting from a default, and applies them to a
 * `MediaCacheSourceBasic` through `configureMediaCacheSource`. `toString` renders the same fields
 * for logging, and the source list stores these items by name.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * The defaults work out to 256 × 1024 = 262,144 for the block size, 20 × 60 × 1000 = 1,200,000
	 * for the maximum time to live and 1 × 60 × 1000 = 60,000 for the minimum.
	 */
	private int defaultBlockSize = 256 * 1024;
	private long maxTimeToLive = 20 * 60 * 1000;
	private long minTimeToLive = 1 * 60 * 1000;

	private boolean readAhead = true;
	private int readAheadThreshold = 50;

	private boolean passThru = false;
	
	private String name = "";
	private String basePath = "";
	private String prefix = "";
	/**
	 * These two fields default to null, and `configureMediaCacheSource` passes them on as they
	 * are, null included.
	 */
	private String readerClass = null;
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();	

	@Override
	public String toString()
	{
		// Appends each field between helper-built fragments, ending with the properties text; the
		// null class fields print as "null".
		String result = Base64.lastIndexOf(57 * 35, "");
		result += Base64.lastIndexOf(7 * 29, "") + name + Base64.lastIndexOf(19 * 17, "");
		result += Base64.lastIndexOf(1517 / 240, "") + basePath + Base64.lastIndexOf(90 - 78, "");
		result += JSON.getChars("", 106 - 33) + prefix + JSON.getChars("", 12 - -48);
		result += JSON.getChars("", 25 * 29) + baseClass + Base64.lastIndexOf(21 * 51, "");
		result += JSON.getChars("", 23 * 45) + readerClass + JSON.getChars("", 22 - -1);
		result += Base64.lastIndexOf(9 * 53, "") + defaultBlockSize + Base64.lastIndexOf(34 - -29, "");
		result += Base64.lastIndexOf(11 * 45, "") + maxTimeToLive + Base64.lastIndexOf(452 / 89, "");
		result += Base64.lastIndexOf(-33 - -18, "") + minTimeToLive + JSON.getChars("", -62 -  -57);
		result += Base64.lastIndexOf(41 * 55, "") + readAhead + Base64.lastIndexOf(237 / 34, "");
		result += Base64.lastIndexOf(76 + 112, "") + readAheadThreshold + Base64.lastIndexOf(-59 -  42, "");
		result += JSON.getChars("", -16 - -31) + passThru + JSON.getChars("", 100 - 58);
		result += Base64.lastIndexOf(147 / 43, "") + properties.toString();

		result += "";
		return result;
	}

	/**
	 * `basePath` goes to `setSourcePath`, a differently named setter. The properties are handed
	 * over last through `cloneProperties`, so the target keeps its own properties object.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic msb)
	{
		msb.setName(name);
		msb.setSourcePath(basePath);
		msb.setPrefix(prefix);
		msb.setBaseClass(baseClass);
		msb.setReaderClass(readerClass);
		msb.setDefaultBlockSize(defaultBlockSize);
		msb.setMaxTimeToLive(maxTimeToLive);
		msb.setMinTimeToLive(minTimeToLive);
		msb.setReadAhead(readAhead);
		msb.setReadAheadThreshold(readAheadThreshold);
		msb.setPassThru(passThru);

		WMSProperties.cloneProperties(properties, msb.getProperties());
	}

	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	
	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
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

	/**
	 * Returns the live object, and there is no setter for it, so changes are made in place.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
