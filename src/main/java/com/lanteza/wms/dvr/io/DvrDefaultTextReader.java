/*
 * Reads a DVR manifest text file through a DVR file system. open loads and decodes the whole file
 * at once. read then copies characters out of memory, and close discards them. exists and length
 * work without opening the file.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a DVR manifest text file from the stream store's file system. open() reads the whole file,
 * so length() then gives its length in characters.
 */
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected File file = null;
	protected char[] content = null;
	protected int position = 0;

	public DvrDefaultTextReader()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String fileName)
	{
		this.file = new File(fileSystem.getAbsolutePath(fileName));
	}

	@Override
	public boolean exists()
	{
		return this.file.isFile();
	}

	@Override
	public void open() throws IOException
	{
		// The file is decoded as UTF-8, matching the text writer, and reopening resets the read
		// position to the start.
		this.content = new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8).toCharArray();
		this.position = 0;
	}

	@Override
	public long length()
	{
		// When the file is not open, this gives the size in bytes. When it is open, it gives the
		// count of decoded characters, and the two differ for multi-byte text: a file holding only
		// "é" is 2 bytes but 1 character.
		return this.content == null ? this.file.length() : this.content.length;
	}

	@Override
	public int read(char[] buf, int off, int len) throws IOException
	{
		if (this.content == null)
			throw new IOException("DvrDefaultTextReader.read: not open: "+this.file);
		// The count is limited to what is left. With 10 characters, position 8 and len 5, two are
		// copied, and the next call returns 0, not -1, at the end.
		int count = Math.min(len, this.content.length - this.position);
		if (count <= 0)
			return 0;
		System.arraycopy(this.content, this.position, buf, off, count);
		this.position += count;
		return count;
	}

	@Override
	public void close() throws IOException
	{
		// After close, read throws until open is called again. length goes back to the file's size
		// in bytes.
		this.content = null;
		this.position = 0;
	}
}
