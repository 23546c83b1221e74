/*
 * Reads characters from the file basePath/mediaName through a FileReader that open creates and
 * close releases. init builds the path directly from the two names, without the media stream's
 * lookup. read and ready work on the reader under fileLock and return 0 or false while it is
 * closed. Unlike lastModified and length, which log and return 0, they pass IOException to the
 * caller.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	/**
	 * Serializes open, read, ready, close and isOpen, so the reader cannot be replaced or closed
	 * during a read.
	 */
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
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
			if (fileReader != null)
				this.close();
			// FileReader decodes with the platform default charset, so the file's encoding must
			// match it.
			fileReader = new FileReader(file);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// Returns 0 when closed; only an open reader returns -1 at end of stream, so callers
			// must check isOpen to tell the two cases apart.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, off, len);
		}
	}
	
	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// Cleared so a later open starts a fresh reader and isOpen reports false.
			fileReader = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(fileLock)
		{
			isOpen = fileReader != null;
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
			WMSLoggerFactory.getLogger(DirectTextFileReader.class).error(JSON.getChars("", 505 / 129), e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// File size in bytes, not characters; 0 if it cannot be read.
			return this.file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectTextFileReader.class).error(JSON.getChars("", -36 - 18), e);
		}
		return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
}
