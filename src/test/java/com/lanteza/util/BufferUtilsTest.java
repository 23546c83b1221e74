/*
 * Checks BufferUtils byte conversions against fixed byte layouts: 3- and 4-byte integers written
 * at offsets, big- and little-endian, reading four bytes as an unsigned long, a long round trip,
 * and hex encoding and decoding.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest
{
	// RTMP chunk header type 0: 3-byte big-endian timestamp, 3-byte length, 1-byte type, 4-byte little-endian stream id
	@Test
	public void rtmpHeaderFieldsRoundTrip()
	{
		byte[] header = new byte[12];
		header[0] = 0x03;
		// 0x0A0B0C is written big-endian as 0A 0B 0C at offsets 1 to 3.
		BufferUtils.intToByteArray(0x0A0B0C, header, 1, 3);
		// 300 is 0x00012C, so the three bytes are 00 01 2C.
		BufferUtils.intToByteArray(300, header, 4, 3);
		header[7] = 0x14;
		// The true flag writes little-endian, so 0x01020304 lands as 04 03 02 01.
		BufferUtils.intToByteArray(0x01020304, header, 8, 4, true);

		assertArrayEquals(new byte[] {0x03, 0x0A, 0x0B, 0x0C, 0x00, 0x01, 0x2C, 0x14, 0x04, 0x03, 0x02, 0x01}, header);
		assertEquals(0x0A0B0C, BufferUtils.byteArrayToInt(header, 1, 3, false));
		assertEquals(300, BufferUtils.byteArrayToInt(header, 4, 3));
		assertEquals(0x01020304, BufferUtils.byteArrayToInt(header, 8, 4, true));
	}

	// extended timestamps and chunk sizes are read as unsigned 32-bit values through the long form
	@Test
	public void fourBytesReadAsLongAreUnsigned()
	{
		byte[] b = BufferUtils.intToByteArray(0xFFFFFFFE);
		assertEquals(4, b.length);
		assertEquals(0xFFFFFFFEL, BufferUtils.byteArrayToLong(b, 0, 4));
		// The int form reads the same bytes as signed, giving -2 where the long form gave
		// 0xFFFFFFFE.
		assertEquals(-2, BufferUtils.byteArrayToInt(b, 0));
		assertEquals(0x0102030405060708L, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(0x0102030405060708L)));
	}

	@Test
	public void hexStringsRoundTrip()
	{
		byte[] data = {0x00, (byte)0xAB, 0x7F, (byte)0x80};
		assertEquals("00AB7F80", BufferUtils.encodeHexString(data));
		// Decoding accepts lowercase digits, while encoding writes uppercase.
		assertArrayEquals(data, BufferUtils.decodeHexString("00ab7f80"));
		assertEquals("AB7F", BufferUtils.encodeHexString(data, 1, 2));
	}
}
