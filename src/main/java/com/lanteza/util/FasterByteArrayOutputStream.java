/*
 * Collects output bytes as an ordered list of segments, each a slice of an array. Copying writes
 * fill blocks this stream owns through the tail segment. Reference writes append the caller's
 * slice as its own segment and close the tail. size is the total across all segments, so
 * toByteArray allocates once and joins the segments in order. encrypt starts from encryptedSize,
 * so calling it after each batch of writes encrypts each byte once, and reset clears that progress
 * too.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Byte output held as a list of segments: copied writes fill blocks of blockSize bytes,
 * writes by reference keep the caller's array (it must stay unchanged until the stream is sent).
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	/**
	 * One piece of the output: len bytes of buffer starting at offset; reference marks a slice of
	 * a caller's array rather than a block this stream allocated.
	 */
	static class Segment
	{
		byte[] buffer;
		int offset;
		int len;
		boolean reference;

		Segment(byte[] buffer, int offset, int len, boolean reference)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
			this.reference = reference;
		}
	}

	private List<Segment> segments = new ArrayList<Segment>();
	/**
	 * The owned block that copying writes append to, or null when the next copy must open a new
	 * block: at first, after reset and after a reference write.
	 */
	private Segment tail = null;
	private int blockSize = 4096;
	private int size = 0;
	/**
	 * Number of leading bytes already passed through encrypt; only bytes beyond it are encrypted
	 * on the next call.
	 */
	private int encryptedSize = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public void write(int b)
	{
		// Owned blocks start at offset 0, so len is both the next write position and the fill
		// level; the block is full when len reaches the array length.
		if (tail == null || tail.len >= tail.buffer.length)
		{
			tail = new Segment(new byte[blockSize], 0, 0, false);
			segments.add(tail);
		}
		tail.buffer[tail.len++] = (byte)b;
		size++;
	}

	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			if (tail == null || tail.len >= tail.buffer.length)
			{
				// When no block has room, a write larger than blockSize gets one block of its own
				// length; for example, a 10000-byte write with blockSize 4096 lands in a single
				// 10000-byte segment.
				tail = new Segment(new byte[Math.max(blockSize, len)], 0, 0, false);
				segments.add(tail);
			}
			int n = Math.min(len, tail.buffer.length - tail.len);
			System.arraycopy(b, off, tail.buffer, tail.len, n);
			tail.len += n;
			size += n;
			off += n;
			len -= n;
		}
	}

	public void write(byte[] b, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		segments.add(new Segment(b, off, len, true));
		// Dropping the tail keeps later copied bytes after the referenced slice; appending to the
		// old block would put them before it.
		tail = null;
		size += len;
	}

	public int write(byte[] b, int off, int len, int offset, int contentType, int dts)
	{
		write(b, off, len);
		return len;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		segments.clear();
		tail = null;
		size = 0;
		encryptedSize = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (Segment segment : segments)
		{
			System.arraycopy(segment.buffer, segment.offset, ret, pos, segment.len);
			pos += segment.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(segments.size());
		for (Segment segment : segments)
			ret.add(ByteBuffer.wrap(segment.buffer, segment.offset, segment.len));
		return ret;
	}

	/**
	 * Encrypts, in order, the bytes written since the last call (arrays held by reference are copied first).
	 */
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean doEncrypt)
	{
		if (!doEncrypt || rtmpEncrypt == null)
			return;
		int pos = 0;
		for (Segment segment : segments)
		{
			int end = pos + segment.len;
			if (end > encryptedSize)
			{
				// A referenced slice is copied into a new owned array before it is encrypted, so
				// the caller's array is not changed in place.
				if (segment.reference)
				{
					byte[] copy = new byte[segment.len];
					System.arraycopy(segment.buffer, segment.offset, copy, 0, segment.len);
					segment.buffer = copy;
					segment.offset = 0;
					segment.reference = false;
				}
				// skip is how far into this segment encryption already reached. Example: 10 bytes
				// are encrypted, then 6 more are written into the same block; pos is 0, end is 16
				// and skip is 10, so bytes 10 to 15 are encrypted.
				int skip = Math.max(0, encryptedSize - pos);
				rtmpEncrypt.encrypt(segment.buffer, segment.offset + skip, segment.len - skip);
			}
			pos = end;
		}
		encryptedSize = size;
	}
}
