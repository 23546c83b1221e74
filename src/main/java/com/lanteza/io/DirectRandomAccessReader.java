/*
 * Reads bytes from a media file found through the media stream, using one random-access handle
 * that open creates and close releases. init must run first to fix the path. open, seek, read and
 * getFilePointer then share the handle under randomFileLock, and each returns 0 or does nothing
 * while the handle is null. read loops until the request is filled or the file end is reached,
 * then passes the byte count to up to two optional performance counters and to the read
 * statistics. Failures are logged and swallowed, except in open and close, which throw
 * IOException.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every method that touches randomFile synchronizes on this lock, so the handle cannot be
	 * closed or replaced during a single read or seek on it.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Only stored and returned through getDirecton and setDirecton; read and seek do not consult
	 * it.
	 */
	protected int direction = 1;
	/**
	 * Set after the first failed seek and never cleared, so only one seek error is logged per
	 * instance.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	/**
	 * Counts read calls since the last open or close; readBytes, by contrast, is never reset and
	 * totals bytes across opens.
	 */
	protected long readCount = 0;
	protected long readBytes = 0;
	
	public DirectRandomAccessReader()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Resolves the file through the stream's lookup, passing its query string; exists,
		// lastModified and length dereference file, so init must come before them.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		long filePointer = 0;
		try
		{
			synchronized(randomFileLock)
			{
				// Returns 0 while no handle is open or when the position cannot be read.
				if (randomFile != null)
					filePointer = randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.getChars("", 45 * 21), e);
		}
		
		return filePointer;

	}

	@Override
	public void seek(long offset)
	{
		try
		{
			// Negative offsets are clamped, so seek(-10) moves to position 0.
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
				String errorInfo = Base64.lastIndexOf(-41 - 50, "");
				Throwable cause = e;
				if (cause!=null)
				{
					// Only the top stack frame is reported: its class, method, source file and
					// line are appended after the exception text.
					StackTraceElement[] traceElements = cause.getStackTrace();
					if (traceElements != null && traceElements.length > 0)
						errorInfo = traceElements[0].getClassName() + "" + traceElements[0].getMethodName() + "" + traceElements[0].getFileName() + "" + traceElements[0].getLineNumber()+"";
					errorInfo = cause.toString() + JSON.getChars("", 32 + 106) + errorInfo+"";
				}
				
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(44 - 27, "") +mediaName+""+errorInfo+Base64.lastIndexOf(40 - 7, ""), e);
				
				sentSeekError = true;
			}
		}
	}

	@Override
	public int read(byte[] data, int offset, int size)
	{
		long filePointer = 0;
		long fileLength = 0;
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					// Position and length are captured once, before the loop, and bound how far it
					// reads; a closed handle leaves both at 0, so the call returns 0.
					filePointer = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}
			}
			
			// Empty or unopened files return 0 without counting a read.
			if (fileLength <= 0)
				return 0;
			
			int readOffset = 0;
			int length = size;
			
			// Repeats until size bytes are read or the captured end is reached. For example, size
			// 100 at position 120 of a 150-byte file reads 30 bytes; 120 + 30 is not below 150, so
			// the loop stops and returns 30.
			do
			{
				int bytesRead = 0;

				// The lock is taken per chunk rather than for the whole loop, so another thread's
				// seek or close can fall between chunks; after a close the next chunk reads
				// nothing and the loop ends.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						bytesRead = randomFile.read(data, offset + readOffset, length);
				}
				
				// A result of 0 or -1 ends the loop, so the return value can be less than size.
				if (bytesRead <= 0)
					break;
				
				readOffset += bytesRead;
				length -= bytesRead;
				
			}while(length > 0 && filePointer + readOffset < fileLength);

			// Both counters and readBytes get the real byte count, which is 0 if the first chunk
			// read nothing.
			if (streamIOPerformanceCounter != null)
			{
				streamIOPerformanceCounter.incrementFileIn(readOffset);
			}
			
			if (clientIOPerformanceCounter != null)
			{
				clientIOPerformanceCounter.incrementFileIn(readOffset);
			}
			
			// Rises for every call that passes the empty-file check, even one that returned no
			// bytes.
			readCount++;
			readBytes+=readOffset;
			
			return readOffset;
		}
		catch(Exception e)
		{
			// A failure is reported as 0 bytes read, which looks the same as end of file to the
			// caller.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.getChars("", 27 * 25), e);
		}
		
		return 0;
	}

	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the previous handle first; Java monitors are reentrant, so calling
			// close while holding the lock does not deadlock.
			if (randomFile != null)
				close();
			
			// Each open builds a new handle on fullPath rather than reusing the File from init,
			// and restarts the read count.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
			readCount = 0;
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Cleared even when already null, so isOpen reports false afterwards.
			randomFile = null;
			
			readCount = 0;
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
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	@Override
	public boolean exists()
	{
		// exists, lastModified and length query the File from init, not the open handle, so they
		// work without open.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(63 * 7, ""), e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Returns the on-disk size, or 0 if it cannot be read.
			return this.file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.lastIndexOf(5 + 50, ""), e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}
	
	@Override
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}
	
	@Override
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

	public long getReadCount()
	{
		return readCount;
	}
	
	public long getReadBytes()
	{
		return readBytes;
	}

}
