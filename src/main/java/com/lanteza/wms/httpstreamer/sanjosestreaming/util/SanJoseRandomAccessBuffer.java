package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/*
 * A growable byte buffer written like a file: a write position, plain writes, and box (atom) sizes written back at a box's start.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		// At least 16 bytes, so a size of 0 or below still gives a usable buffer.
		buffer = new byte[Math.max(size, 16)];
	}

	private final void ensure(int needed)
	{
		if (needed > buffer.length)
		{
			// The buffer at least doubles, which keeps repeated small writes from copying on every
			// call. Only bytes up to length are copied.
			byte[] newBuffer = new byte[Math.max(needed, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return pos;
	}

	/**
	 * Seeking back never shrinks length, so rewriting a header keeps the bytes written after it.
	 */
	public void seek(long newPos)
	{
		pos = (int)newPos;
	}

	public void write(int b)
	{
		ensure(pos + 1);
		buffer[pos++] = (byte)b;
		length = Math.max(length, pos);
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(pos + len);
		System.arraycopy(b, offset, buffer, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	// writes the size of the box that starts at boxStart and ends at the write position into the box's first 4 bytes
	public void writeAtomSize(long boxStart)
	{
		// Call this with the write position at the box's end. A box started at 100 with pos at 140
		// gets the size 40 big-endian in bytes 100 to 103.
		int size = pos - (int)boxStart;
		int start = (int)boxStart;
		buffer[start] = (byte)(size >> 24);
		buffer[start + 1] = (byte)(size >> 16);
		buffer[start + 2] = (byte)(size >> 8);
		buffer[start + 3] = (byte)size;
	}

	public void close()
	{
	}

	/**
	 * Returns bytes up to the furthest write, not the whole capacity.
	 */
	public byte[] toArray()
	{
		byte[] out = new byte[length];
		System.arraycopy(buffer, 0, out, 0, length);
		return out;
	}
}
