package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads EBML elements from a byte range [start, end) of a buffer.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int pos = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		// end is clamped to the array length; start is taken as given.
		this.end = Math.min(end, buffer.length);
		this.pos = start;
	}

	/**
	 * Position relative to the start of the range.
	 */
	public long getFilePointer()
	{
		return pos - start;
	}

	public void seek(long position)
	{
		// Positions are relative to start, like getFilePointer.
		pos = start + (int)position;
	}

	public long length()
	{
		return end - start;
	}

	public int available()
	{
		return end - pos;
	}

	public int read()
	{
		if (pos >= end)
			return -1;
		// Mask to 0..255 so that -1 can only mean the end of the range.
		return buffer[pos++] & 0xff;
	}

	public byte[] readBytes(int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(buffer, pos, b, 0, len);
		pos += len;
		return b;
	}

	/**
	 * Element ID with its length marker kept (as the IDs in WebMConstants); -1 at the end or on a bad marker.
	 */
	public long readId()
	{
		int first = read();
		// A zero byte carries no length marker; both it and the end give -1.
		if (first <= 0)
			return -1;
		// For a byte value this is the length in bytes: 0x1A has 27 leading zeros, giving 4; 0x80
		// gives 1.
		int len = Integer.numberOfLeadingZeros(first) - 23;
		if (len > 4)
			return -1;
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | read();
		return id;
	}

	/**
	 * Variable length size with the marker removed; -1 for the unknown size or a bad marker.
	 */
	public long readSize()
	{
		int first = read();
		if (first <= 0)
			return -1;
		int len = Integer.numberOfLeadingZeros(first) - 23;
		// Drops the marker and the zeros before it: 0x82 with len 1 gives 0x02.
		long value = first & (0xff >> len);
		// All value bits set means unknown size, for example the single byte 0xFF.
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = read();
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | read();
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// 4 bytes are a float, other lengths a double's bits; length 0 gives 0.0.
		if (len == 4)
			return Float.intBitsToFloat((int)bits);
		return Double.longBitsToDouble(bits);
	}
}
