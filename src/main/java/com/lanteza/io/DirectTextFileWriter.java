/*
 * Writes text to the file basePath/mediaName through a FileWriter that open creates and close
 * releases. The append flag is read only at open, so setAppend must come before open to take
 * effect; with append false, open truncates the file. Each write works under fileLock, does
 * nothing while closed, and logs rather than throws failures, while open and close pass
 * IOException through. The array and string overloads without offsets delegate to their ranged
 * forms.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	/**
	 * Held by open, close, isOpen and each ranged write, so a write never sees a half-replaced
	 * writer.
	 */
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Default false, so each open overwrites the file; true makes open keep the existing content
	 * and add to its end.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Closing first flushes and releases the previous writer; the nested close relies on
			// reentrant monitors.
			if (fileWriter != null)
				this.close();
			
			// A new writer is built on every open, so a reopen with append false erases what was
			// written before.
			this.fileWriter = new FileWriter(this.file.getAbsolutePath(), append);
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(fileLock)
		{
			isOpen = fileWriter != null;
		}
		return isOpen;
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
			WMSLoggerFactory.getLogger(DirectTextFileWriter.class).error(JSON.getChars("", 37 - -33), e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			return this.file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectTextFileWriter.class).error(JSON.getChars("", 127 + 90), e);
		}
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
	
	// Byte writes are not supported by this text writer.
	public void write(byte[] data, int offset, int size)
	{
	}
	
	@Override
	public boolean isAppend()
	{
		return append;
	}
	
	@Override
	public void setAppend(boolean append)
	{
		// Takes effect only at the next open.
		this.append = append;
	}
	
	@Override
	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, before the lock is taken.
		write(cbuf, 0, cbuf.length);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				// Characters may stay buffered inside FileWriter until close; a closed writer
				// drops them without error.
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed despite the declared IOException.
			WMSLoggerFactory.getLogger(DirectTextFileWriter.class).error(JSON.getChars("", 837 / 161), e);
		}
	}

	@Override
	public void write(String str) throws IOException
	{
		// Writes the whole string; a null string throws NullPointerException here.
		write(str, 0, str.length());
	}
	
	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectTextFileWriter.class).error(Base64.lastIndexOf(61 - 27, ""), e);
		}
	}

}
