package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	private String filePath = null;
	private boolean fileExists=false;
	private int retryCount=3;

	
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock=new Object();
		public boolean isClose = false;
		public boolean isOpen()
		{
			boolean isOpen = false;
			synchronized(mediaLock)
			{
				if(mediaFile != null)
					isOpen = true;
			}
			return isOpen;
		}
		
		public Object getLock()
		{
			return mediaLock;
		}
		
		public File getFile()
		{
			IMediaCacheSource source = MediaCacheItemFileImpl.this.getMediaCacheSource();
			MediaCacheSourceBasic basicSource = null;
			if(source instanceof MediaCacheSourceBasic)
				basicSource = (MediaCacheSourceBasic)source;

			String rootPath = source.getSourcePath();
			String prefix = basicSource==null ? "" : basicSource.getPrefix();
			
			String newFilePath = MediaCacheItemFileImpl.this.filePath;          	    	
			if (rootPath != null && rootPath.length() > 0)
				newFilePath = rootPath + newFilePath.substring(prefix.length());

			return new File(newFilePath);
		}
		
		public void open(File inFile)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",14 - -44)+inFile.getAbsolutePath());
			synchronized(mediaLock)
			{
				if(mediaFile != null)
				{
					closeInternal();
				}
				try
				{
					mediaFile = new WowzaRandomAccessFile(inFile,"");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("",12+28)+inFile+JSON.getChars("",94+91),e);
				}
			}
					
		}
		
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if(mediaFile != null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(297/84,""),e);
					}
				}
				mediaFile = null;
			}
		
		}
		
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}
		
		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if(isClose)
					closeInternal();
			}
		}
		
		public long read(long offset, byte[] b, long readOffset, long len)
		{
			long totalReads=0;
            int remaining = (int) len;
            int readoutsize=-1;
			synchronized(mediaLock)
			{					
				if(!(mediaFile == null))
				{		
					try
					{
						mediaFile.seek(offset);
					}
					catch(Exception e){return totalReads;}
					do
					{
						readoutsize=-1;
						try
						{
							readoutsize = mediaFile.read(b, (int) (readOffset+totalReads), remaining);
						}
						catch(Exception e){readoutsize = -1;}
						if(readoutsize<=0)
							break;
						else
						{
							totalReads += readoutsize;
							remaining -= readoutsize;
						}
					}
					while(remaining > 0);
				}
			}
			return totalReads;
		}
	}
	
	/**
	 * Creates a new instance 
	 */
	public MediaCacheItemFileImpl()
	{
	}
	
	/**
	 * Implements the IMediaCacheItem.init method.
	 * @param filePath The path to the file relative to the cache source.
	 * @param storeItem The MediaCacheStoreItem that was used the create the MediaCacheItemBase object.
	 * @return Boolean value that indicates the result. A return value of true means the init was successful. A return value of false means the init was not sucessful.
	 */
	public boolean init(String filePath, IMediaCacheStoreItem storeItem)
	{
		this.filePath = filePath;
		
		boolean isInit = false;
		IMediaCacheSource source = this.getMediaCacheSource();
		MediaCacheSourceBasic basicSource = null;
		if(source instanceof MediaCacheSourceBasic)
			basicSource = (MediaCacheSourceBasic)source;
		
		WMSProperties props = source.getProperties();
		if(props != null)
        	retryCount = props.getPropertyInt(JSON.getChars("",31*5),retryCount);

		String rootPath = source.getSourcePath();
		String prefix = basicSource==null ? "" : basicSource.getPrefix();
		
		String newFilePath = filePath;
          	    	
        if (rootPath != null && rootPath.length() > 0)
            newFilePath = rootPath + newFilePath.substring(prefix.length());
    
        WMSLoggerFactory.getLogger(null).debug(JSON.getChars("",19*33)+newFilePath);
		
        
		File inFile = new File(newFilePath);
		RandomAccessFile mediaFile = null;
		try
		{
			mediaFile = new WowzaRandomAccessFile(inFile,"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("",1076/193)+inFile+JSON.getChars("",41*47),e);
		}
		
		
		length=-1;
		lastModified=-1;
		
		if(mediaFile != null)
		{
			length = inFile.length();
			lastModified = inFile.lastModified();
			fileExists=true;
			isInit = true;
		}
		
		if(mediaFile != null)
		{
			try
			{
				mediaFile.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("",24 - -59)+inFile+JSON.getChars("",1231/182),e);
			}
		}
		
		boolean returnValue = super.init(filePath, storeItem);
		if(!isInit)
			returnValue = false;
		
		return returnValue;
	}
	
	/**
	 * Implements the exists method. This method should return true if the media cache object exists in the cache, or false, if it does not.
	 * @return Boolean value that indicates the result. A return value of true means the file exists. A return value of false means the file does not exist.
	 */
	public boolean exists()
	{
		return fileExists;
	}
	
	/**
	 * Creates a reader to read the media cache object. A unique reader is required for each media cache object to be read.
	 * @return IMediaCacheReader object that is associated with this media cache object.
	 */
	public IMediaCacheReader acquireReader()
	{
    	IMediaCacheReader reader = super.acquireReader();
    	reader.setOpaqueObject(new ReaderData());
		return reader;
	}
	
	/**
	 * Release the reader and closes the file held by it.
	 * @param reader IMediaCacheReader object that is being released.
	 * @return Boolean value that indicates the result. A return value of true means the release was successful. A return value of false means the release was not sucessful.
	 */
	public boolean releaseReader(IMediaCacheReader reader)
	{
		ReaderData readerData = (ReaderData)reader.getOpaqueObject();
		if(readerData != null)
			readerData.close();
		return super.releaseReader(reader);
	}
	
	/**
	 * Reads the media cache object from offset for reqLen number of bytes. This method works with the acquireReader method of this class.
	 * @param context MediaCacheReadContext object that is associated with this read operation. The getReader method of the MediaCacheReadContext object is used to retrieve the reader that is associated with this 
	 * read request. 
	 * @param offset The offset to perform the read.
	 * @param reqLen The number of bytes that should be read.
	 * @return MediaCacheReadResult object that contains the requested read. The len is -1 if an error occurred.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext context, long offset, long reqLen)
	{
		MediaCacheReadResult results = new MediaCacheReadResult();
		results.buffer = new byte[(int)reqLen];
		results.len = read(context, offset, results.buffer, 0, reqLen);
		return results;
	}

	/**
	 * Reads the media cache object from offset for len number of bytes. This method works with the acquireReader method of this class.
	 * @param context MediaCacheReadContext object that is associated with this read operation. The getReader method of the MediaCacheReadContext object is used to retrieve the reader that is associated with this 
	 * read request. 
	 * @param offset The offset to perform the read.
	 * @param b The buffer that should receive the read data.
	 * @param readOffset The offset into the receiving buffer to begin writing.
	 * @param len The number of bytes that should be read.
	 * @return number of bytes read. Return -1 if an error was encountered.
	 */
	public long read(MediaCacheReadContext context, long offset, byte[] b, long readOffset, long len)
	{
        long readResult=-1;
        try
        {
                long totalReads=0;
                IMediaCacheReader reader = context.getReader();
                if(reader != null)
                {
            		ReaderData readerData = (ReaderData)reader.getOpaqueObject();
            		if(readerData != null)
            		{
            			File inFile = readerData.getFile();
            			if(inFile != null)
            			{
							synchronized(readerData.getLock())
							{
								if(!readerData.isOpen())
                					readerData.open(inFile);
								if(readerData.isOpen())
								{
					                for (int i = 0; i < retryCount; i++)
					                {
					                	try
					                	{
					                		totalReads = readerData.read(offset, b, readOffset, len);
					                	}
					                	catch(Exception e)
					                	{
					                		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(5*7,"")+filePath+Base64.lastIndexOf(60+25,"")+offset+Base64.lastIndexOf(532/168,"")+len+Base64.lastIndexOf(79-21,"")+i+Base64.lastIndexOf(67-13,"")+e.toString());
					                	}
					                    if (totalReads >= len)
					                        break;
					                }
								}
								
								readerData.closeIfClose();
								readResult = totalReads;
							}
            			}
            		}
                }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-28-15,"")+filePath+Base64.lastIndexOf(41 - -60,""),e);
        }
			
		return readResult;
	}
}
