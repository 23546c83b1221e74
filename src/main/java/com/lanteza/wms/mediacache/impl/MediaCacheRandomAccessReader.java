/*
 * Adapts a media cache entry to the random-access reader interface. init finds the cache for the
 * application and the media name for this context, then acquires a cache reader whose length
 * becomes the read limit. open needs an acquired item that exists; seeks and reads go to the cache
 * reader; close hands the reader back to the cache and clears it so that a later open acquires a
 * new one. Each read adds its byte count to the optional stream and client performance counters.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{

    private IOPerformanceCounter streamIOTracker = null;

    private IOPerformanceCounter clientIOTracker = null;
    
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    
    protected int direction = 1;

    protected MediaCache mediaCache = null;
    private IMediaCacheItem item = null;
    private IMediaCacheReader reader = null;
	private boolean open = false;
	private long readLimit = 0;
	private String contextMediaName = null;

	
	/**
	 * Creates a new instance
	 */
	public MediaCacheRandomAccessReader()
	{
	}
	
	/**
	 * mediaCache is looked up only when it is still null, so a cache set before this call is kept.
	 * If no cache is found, contextMediaName stays null and no reader is acquired.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		if(mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		if(mediaCache != null)
		{
			this.contextMediaName=mediaCache.getMediaNameFromContext(appInstance,stream,basePath,mediaName,mediaExtension);
			acquireItem();
		}
	}

	/**
	 * Leaves item and reader unchanged when the context name is null or the cache returns no
	 * reader. readLimit is taken from the reader length only here.
	 */
	private final void acquireItem()
	{
		if(contextMediaName != null)
		{
			reader = mediaCache.acquireReader(contextMediaName);
			if(reader != null)
			{
				item = reader.getMediaCacheItem();
				readLimit = reader.length();
			}
		}
	}
	
	/**
	 * Acquires again when close has cleared the item or reader, so a closed instance can be
	 * reopened.
	 */
	public void open() throws IOException
	{
		if(item == null || reader == null)
			acquireItem();
		
		if(item == null)
			throw new IOException(JSON.getChars("",1002/178) + mediaName);

		if(!item.exists())
			throw new IOException(JSON.getChars("",-9-30) + mediaName);

		open=true;
	}

	/**
	 * The reader is released only when both item and reader are set; both are cleared in every
	 * case.
	 */
	public void close() throws IOException
	{
		if(item != null && reader != null)
			mediaCache.releaseReader(reader);
		
		item = null;
		reader = null;
		
		open=false;
	}

	public boolean isOpen()
	{
		return open;
	}
	
	public boolean exists()
	{
		return reader != null;
	}

    public String getBasePath()
    {
        return this.basePath;
    }
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	public long lastModified()
	{
		if(reader != null)
			return reader.lastModified();
		else
			return 0;
	}

	public long length()
	{
		if(reader != null)
			return reader.length();
		else
			return 0;
	}

	
	/**
	 * Negative positions are clamped to zero; with no reader the call does nothing.
	 */
	public void seek(long position)
	{
		if(position < 0)
			position = 0;
		if(reader != null)
			reader.seek(position);
	}

	public long getFilePointer()
	{
		if(reader != null)
			return reader.getFilePointer();
		else
			return 0;
	}

	/**
	 * Returns 0 when not open or when no reader is held.
	 */
	public int read(byte[] b, int off, int len)
	{
		if(!isOpen())
			return 0;

		int amountRead = 0;

		if(reader != null)
		{

			// Trims len so a read never passes readLimit: with the pointer at 900, a limit of 1000
			// and len 256, len becomes 100; at a pointer of 1000 len becomes 0 and nothing is
			// read.
			if((reader.getFilePointer() + len) > readLimit)
				len = (int)(readLimit - reader.getFilePointer());

			if(len > 0)
			{
				amountRead = reader.read(b, off, len);
				
	            if (this.streamIOTracker != null)
	                this.streamIOTracker.incrementFileIn(amountRead);

	            if (this.clientIOTracker != null)
	                this.clientIOTracker.incrementFileIn(amountRead);
			}
		}
		return amountRead;
	}
	
    public void setClientIOTracker(IOPerformanceCounter clientIOTracker)
	{
        this.clientIOTracker = clientIOTracker;        
	}

    public void setStreamIOTracker(IOPerformanceCounter streamIOTracker)
	{
        this.streamIOTracker = streamIOTracker;        
	}
    

}
