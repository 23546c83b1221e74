/*
 * Writes or appends UTF-8 text to a DVR manifest file through a DVR file system. init resolves the
 * file. setAppend chooses between appending and replacing the file, and it must come before open,
 * which reads the flag. open creates missing parent directories, write passes text through, and
 * close flushes and releases the file.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes (or appends to) a DVR manifest text file in the stream store's file system.
 */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected File file = null;
	/**
	 * Appending is the default, so a writer only replaces the file if setAppend(false) is called
	 * before open.
	 */
	protected boolean append = true;
	protected Writer out = null;

	public DvrDefaultTextWriter()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		this.file = new File(fileSystem.getAbsolutePath(fileName));
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void open() throws IOException
	{
		close();
		File dir = this.file.getParentFile();
		// The existence check comes first because mkdirs returns false for a directory that is
		// already there.
		if (dir != null && !dir.exists() && !dir.mkdirs())
			throw new IOException("DvrDefaultTextWriter.open: cannot create "+dir.getAbsolutePath());
		// When append is false, FileOutputStream truncates the file, so the text written
		// afterwards becomes the whole content.
		this.out = new OutputStreamWriter(new FileOutputStream(this.file, this.append), StandardCharsets.UTF_8);
	}

	@Override
	public void write(String text) throws IOException
	{
		this.out.write(text);
	}

	@Override
	public void close() throws IOException
	{
		if (this.out != null)
		{
			// Closing the OutputStreamWriter flushes its buffered characters to the file. Clearing
			// the field first keeps a failing close from leaving a half-closed writer in use.
			Writer closing = this.out;
			this.out = null;
			closing.close();
		}
	}
}
