package com.lanteza.wms.mediawriter.webm;

/**
 * Growable byte buffer that the EBML writer (WebMWriterUtils) writes to. The position is the stream offset
 * of the next byte: the start position (setPosition) plus the bytes written.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int size = 0;
	private long startPosition = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, so a zero or negative initialSize still gives a usable buffer.
		buffer = new byte[Math.max(16, initialSize)];
	}

	public void setPosition(int position)
	{
		// Anchors the given position to the bytes already written. With 10 bytes written,
		// setPosition(100) sets the start to 90, and getPosition then advances with each write.
		this.startPosition = position - size;
	}

	public long getPosition()
	{
		return startPosition + size;
	}

	public int getSize()
	{
		return size;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[size++] = (byte)b;
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(len);
		System.arraycopy(b, offset, buffer, size, len);
		size += len;
	}

	/**
	 * Overwrites bytes already written, at an index of the buffer.
	 */
	public void writeAt(int index, byte[] b, int offset, int len)
	{
		// Does not grow the buffer or change size. The range must lie within bytes already written
		// to count.
		System.arraycopy(b, offset, buffer, index, len);
	}

	/**
	 * The written bytes: a copy of exactly that length, or the internal buffer itself when copy is false.
	 */
	public byte[] getBuffer(boolean copy)
	{
		// The uncopied buffer holds getSize() valid bytes, and is no longer the live buffer once a
		// later write grows it.
		if (!copy)
			return buffer;
		byte[] ret = new byte[size];
		System.arraycopy(buffer, 0, ret, 0, size);
		return ret;
	}

	private void ensure(int len)
	{
		if (size + len > buffer.length)
		{
			// Doubling keeps repeated small writes from copying on every call. It grows at least
			// to size + len.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, size + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, size);
			buffer = newBuffer;
		}
	}
}
