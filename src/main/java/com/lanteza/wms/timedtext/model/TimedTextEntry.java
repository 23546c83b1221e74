/*
 * Holds one caption: start and end times, optional text, an optional binary payload with a type
 * tag, id, style and region references, and a property set. id and properties are read and written
 * under a per-entry lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	private static final Class<TimedTextEntry> ownClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;
	
	protected long startTime;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData;
	protected int binaryType;
	
	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();

	
	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}
	
	/**
	 * Binary data and type are kept only for a non-null, non-empty array, which is stored as
	 * given; otherwise binaryData stays null and binaryType stays BINARY_TYPE_NONE.
	 */
	public TimedTextEntry(long startTime, long endTime, String text, int binaryType, byte[] binaryData)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		if ((binaryData != null) && (binaryData.length > 0))
		{
			this.binaryData = binaryData;
			this.binaryType = binaryType;
		}
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}
	
	public String getText()
	{
		return this.text;
	}
	public int getBinaryType()
	{
		return this.binaryType;
	}
	public byte[] getBinaryData()
	{
		return this.binaryData;
	}
	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}
	
	/**
	 * Returns the same monitor that getProperties, getId and setId hold; style and region
	 * references are read and written without it.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public String getId()
	{
		synchronized(lock)
		{
			return this.id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}

	/**
	 * Counts only the characters of the text, giving 0 when it is null; binary data adds nothing.
	 */
	public long getSampleSize()
	{
		long extraSize = 0L;
		if(text != null)
			extraSize = text.length();
		return extraSize;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(93-44,"")
		, Base64.lastIndexOf(61*55,"")
		, this.startTime
		, this.endTime
		, this.styleRef
		, this.regionRef
		, this.binaryType
		, this.text);
	}
}
