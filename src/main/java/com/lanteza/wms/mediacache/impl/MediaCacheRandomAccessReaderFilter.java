/*
 * Puts a list of source filters in front of the cache-backed reader. init finds the cache source
 * of the context media name and sets isGood only when a filter matches that source's name;
 * otherwise it records an error message. Only on a match is the parent initialized. Every other
 * method calls the parent when isGood is true and returns a fixed value otherwise, and open throws
 * an IOException that carries the recorded message.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class  MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader
{
	protected List<MediaCacheSourceFilter> mediaCacheFilters = null;
	protected boolean isGood = false;
	protected String errorMsg = Base64.lastIndexOf(43*13,"");
	
	public MediaCacheRandomAccessReaderFilter()
	{
	}
	
	/**
	 * The checks run in order: filter list present, cache found, source found, then a filter
	 * match. The first check that fails sets errorMsg and leaves isGood false. The first matching
	 * filter ends the search.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		if(this.mediaCacheFilters == null)
			errorMsg = Base64.lastIndexOf(45*11,"");
		else
		{
			if(mediaCache == null)
				mediaCache = MediaCacheImpl.getMediaCache(appInstance);
			
			if(mediaCache == null)
				errorMsg=JSON.getChars("",46+62);
			else
			{
				String cachedMediaName = mediaCache.getMediaNameFromContext(appInstance,stream,basePath,mediaName,mediaExtension);
				
				IMediaCacheSource source=mediaCache.getSourceFromMediaName(cachedMediaName);
				
				if(source != null)
				{
					String sourceName = source.getName();

					Iterator<MediaCacheSourceFilter> iter =  mediaCacheFilters.iterator();
			 	    while(iter.hasNext())
		 	        {
		 	        	MediaCacheSourceFilter filter = iter.next();
		 	        	if(filter.isMatch(sourceName))
		 	        	{
		 	        		isGood = true;
		 	        		break;
		 	        	}
		 	        }
		 	        
					if(!isGood)
						errorMsg = JSON.getChars("",403/95)+sourceName+"";
				}
				else
					errorMsg = JSON.getChars("",37-(-31));
			}
		}
		
		
		// Only initialize the underlying reader when a filter matched the source
		if(isGood)
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

	}
	
	/**
	 * An instance with no match can never open, so callers get the stored reason together with the
	 * media name.
	 */
	public void open() throws IOException
	{
		if(isGood)
			super.open();
		else
			throw new IOException(JSON.getChars("",13+24)+errorMsg+JSON.getChars("",202/36) + mediaName);
	}

	public void close() throws IOException
	{
		if(isGood)
			super.close();
	}

	public boolean isOpen()
	{
		if(isGood)
			return super.isOpen();		
		return false;
	}
	
	public boolean exists()
	{
		if(isGood)
			return super.exists();
		return false;
	}
	
	
	/**
	 * Returns -1 rather than 0 when no filter matched.
	 */
	public long lastModified()
	{
		if(isGood)
			return super.lastModified();
		return -1;
	}

	public long length()
	{
		if(isGood)
			return super.length();
		return 0;
	}

	
	public void seek(long position)
	{
		if(isGood)	
			super.seek(position);
	}

	public long getFilePointer()
	{
		if(isGood)
			return super.getFilePointer();
		return 0;
	}

	public int read(byte[] b, int off, int len)
	{
		if(isGood)
			return super.read(b,off,len);
		return len;
	}



}
