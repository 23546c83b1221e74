/*
 * Writes bytes to a media file found through the media stream, using one random-access handle that
 * open creates and close releases. init fixes the path and file. seek, write and getFilePointer
 * then act on the handle under randomFileLock and quietly do nothing while it is null. Failures in
 * those calls are logged and swallowed, while open and close pass IOException to the caller.
 * exists, lastModified and length read the File from init and do not depend on the handle.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards randomFile in every method that touches the handle, including isOpen.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Latches after the first failed seek so repeated failures log only once per instance; it is
	 * never reset.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Resolves the target file through the stream's lookup with its query string; open,
		// exists, lastModified and length rely on fullPath and file, so init comes first.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		// Reports 0 when closed or on failure, the same value as the start of the file.
		long filePointer = 0;
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					filePointer = randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessWriter.class).error(Base64.lastIndexOf(32 - 25, ""), e);
		}
		
		return filePointer;
	}

	@Override
	public void seek(long offset)
	{
		try
		{
			// Negative offsets become 0.
			if (offset < 0)
				offset = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(offset);
			}
		}
		catch(Exception e)
		{
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(DirectRandomAccessWriter.class).error(Base64.lastIndexOf(-4 - 38, "") +mediaName+ JSON.getChars("", 744 / 166), e);
				sentSeekError = true;
			}
		}
	}

	@Override
	public void write(byte[] data, int offset, int size)
	{
		try
		{
			// The whole write runs under the lock, so writes from different threads do not
			// interleave inside one call; a closed writer drops the data without error.
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(data, offset, size);
			}
		}
		catch(Exception e)
		{
			// Write failures are logged only; the caller gets no signal.
			WMSLoggerFactory.getLogger(DirectRandomAccessWriter.class).error(JSON.getChars("", 858 / 157), e);
		}
	}

	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the current handle first; the nested close does not deadlock
			// because Java monitors are reentrant.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), JSON.getChars("", 937 / 235));
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Nulled even when no handle was open, so isOpen is false afterwards.
			randomFile = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(randomFileLock)
		{
			isOpen = randomFile != null;
		}
		return isOpen;
	}

	@Override
	public int getDirecton()
	{
		// direction is only stored and returned; seek and write ignore it.
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	@Override
	public String getBasePath()
	{
		return this.basePath;
	}

	@Override
	public String getMediaName()
	{
		return this.mediaName;
	}

	@Override
	public boolean exists()
	{
		// Queries the File from init, so it works before open.
		return this.file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return this.file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessWriter.class).error(JSON.getChars("", 524 / 121), e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Returns 0 on failure, the same as for an empty or missing file.
			return this.file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessWriter.class).error(Base64.lastIndexOf(121 - 34, ""), e);
		}
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
	
	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}
}
