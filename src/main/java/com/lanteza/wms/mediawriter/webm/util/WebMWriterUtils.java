/*
 * Writes EBML elements into a WebMWriterOutputStream as an ID, a variable length size, then the
 * value. A group element either gets its size up front via writeGroupStart, or reserves an 8-byte
 * size with pushGroupStart that popGroupStart fills once its content is written.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * EBML (Matroska/WebM) element writing: element IDs, variable length sizes and values.
 */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream os, long id)
	{
		int len = 1;
		// Uses the fewest bytes, one to four, that hold the ID, whose marker bits are already part
		// of the value: 0x1A45DFA3 takes four bytes, 0xA3 takes one.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			os.write((int)(id >>> (8 * i)) & 0xff);
	}

	/**
	 * Size as an EBML variable length integer of len bytes (len 0: the shortest that holds it).
	 */
	public static byte[] encodeSize(long size, int len)
	{
		if (len <= 0)
		{
			len = 1;
			// Grows until the size is below 2^(7*len)-1, since an all-ones value means unknown:
			// 126 fits in one byte as 0xFE, while 127 needs two, written as 0x40 0x7F.
			while (len < 8 && size >= (1L << (7 * len)) - 1)
				len++;
		}
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			b[i] = (byte)(size & 0xff);
			size >>>= 8;
		}
		b[0] |= (byte)(0x80 >> (len - 1));
		return b;
	}

	private static void writeSize(WebMWriterOutputStream os, long size)
	{
		byte[] b = encodeSize(size, 0);
		os.write(b, 0, b.length);
	}

	public static void writeGroupStart(WebMWriterOutputStream os, long id, long size)
	{
		writeId(os, id);
		// sizes above 2^56-2 (the unknown size) take the 8 byte form with all value bits set
		byte[] b = encodeSize(Math.min(size, 0x00FFFFFFFFFFFFFFL), size >= 0x00FFFFFFFFFFFFFFL ? 8 : 0);
		os.write(b, 0, b.length);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream os, long id)
	{
		writeId(os, id);
		int sizeIndex = os.getSize();
		// A zero placeholder of a fixed 8 bytes, so the later overwrite never shifts data written
		// after it; sizeIndex and dataIndex are buffer indices, not stream positions.
		byte[] b = encodeSize(0, 8);
		os.write(b, 0, b.length);
		return new WebMWriterGroupItem(id, sizeIndex, os.getSize());
	}

	public static void popGroupStart(WebMWriterOutputStream os, WebMWriterGroupItem item)
	{
		// The data length is everything written since dataIndex, so all of the group's content,
		// nested groups included, must be written before this call.
		byte[] b = encodeSize(os.getSize() - item.dataIndex, 8);
		os.writeAt(item.sizeIndex, b, 0, b.length);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream os, long id, long value)
	{
		int len = 1;
		// Value 0 still takes one byte; 300 takes two, written as 0x01 0x2C.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(os, id);
		writeSize(os, len);
		for (int i = len - 1; i >= 0; i--)
			os.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream os, long id, int value)
	{
		// Masking reads the int as unsigned: -1 becomes 4294967295 and is written in four bytes.
		writeUnsignedLong(os, id, value & 0xffffffffL);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream os, long id, int value)
	{
		writeUnsignedLong(os, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream os, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(os, id);
		writeSize(os, 8);
		for (int i = 7; i >= 0; i--)
			os.write((int)(bits >>> (8 * i)) & 0xff);
	}

	public static void writeDouble(WebMWriterOutputStream os, long id, int value)
	{
		writeDouble(os, id, (double)value);
	}

	public static void writeString(WebMWriterOutputStream os, long id, String value)
	{
		writeBytes(os, id, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream os, long id, byte[] value)
	{
		writeId(os, id);
		writeSize(os, value.length);
		os.write(value, 0, value.length);
	}

	/**
	 * Random unique id of len bytes (first byte non zero).
	 */
	public static byte[] generateUUID(int len)
	{
		byte[] b = new byte[len];
		random.nextBytes(b);
		if (b[0] == 0)
			b[0] = 1;
		return b;
	}

	/**
	 * Random 8 byte unique id (a track UID).
	 */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
