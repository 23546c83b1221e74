/*
 * Writes one chunk file into a DVR file system. init resolves the chunk's path. open creates any
 * missing parent directories and starts a new file, write passes bytes straight through, and close
 * releases the stream.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a DVR chunk file into the stream store's file system, creating its container directory.
 */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String chunkName = null;
	protected File file = null;
	protected OutputStream out = null;

	public DvrDefaultChunkWriter()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.fileSystem = fileSystem;
		this.chunkName = chunkName;
		this.file = new File(fileSystem.getAbsolutePath(chunkName));
	}

	@Override
	public void open() throws IOException
	{
		close();
		File dir = this.file.getParentFile();
		// mkdirs also returns false for a directory that already exists, so existence is checked
		// first. Only a real failure to create the directory raises the IOException.
		if (dir != null && !dir.exists() && !dir.mkdirs())
			throw new IOException("DvrDefaultChunkWriter.open: cannot create "+dir.getAbsolutePath());
		// A FileOutputStream opened without append truncates an existing chunk file of the same
		// name.
		this.out = new FileOutputStream(this.file);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException
	{
		// open must have been called first, since out is null until then.
		this.out.write(buf, off, len);
	}

	@Override
	public void close() throws IOException
	{
		if (this.out != null)
		{
			// The field is cleared before closing, so a failing close still leaves the writer
			// closed.
			OutputStream closing = this.out;
			this.out = null;
			closing.close();
		}
	}
}
