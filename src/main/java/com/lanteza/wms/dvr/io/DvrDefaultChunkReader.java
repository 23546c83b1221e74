/*
 * Reads one chunk file from a DVR file system. init resolves the chunk name to a File through the
 * file system. open creates a stream on that file, read fills buffers from it, and close releases
 * it. length reports the file's size on disk, whatever has been read so far.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a DVR chunk file from the stream store's file system.
 */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem = null;
	protected String chunkName = null;
	protected File file = null;
	protected InputStream in = null;

	public DvrDefaultChunkReader()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.fileSystem = fileSystem;
		this.chunkName = chunkName;
		// init must run before open or length, since both use this File.
		this.file = new File(fileSystem.getAbsolutePath(chunkName));
	}

	@Override
	public String getMediaName()
	{
		return this.chunkName;
	}

	@Override
	public void open() throws IOException
	{
		// Closing first means a second open restarts at the beginning of the file and does not
		// keep the earlier stream.
		close();
		this.in = new FileInputStream(this.file);
	}

	@Override
	public long length()
	{
		return this.file.length();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException
	{
		// InputStream.read may return fewer bytes than asked, so this loops until len is reached
		// or the stream ends. With 100 bytes asked and 60 left, it returns 60, and the next call
		// returns 0. The stream must be open.
		int total = 0;
		while (total < len)
		{
			int count = this.in.read(buf, off + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		return total;
	}

	@Override
	public void close() throws IOException
	{
		if (this.in != null)
		{
			// The field is cleared before closing, so even if close throws, the reader counts as
			// closed and a later close does nothing.
			InputStream closing = this.in;
			this.in = null;
			closing.close();
		}
	}
}
