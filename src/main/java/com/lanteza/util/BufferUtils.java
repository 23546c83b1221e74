/*
 * Converts numbers to and from byte arrays and converts bytes to strings and hex. Every int and
 * short helper goes through the long routines, and endianness chooses only the order in which
 * bytes are visited.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Integer and string encoding on byte arrays: big-endian unless littleEndian is set, hex strings.
 */
public class BufferUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		intToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		intToByteArray(value, b, offset, len, false);
	}

	/**
	 * The int is widened to long with its sign, so a negative value with len 6 fills the two high
	 * bytes with 0xFF.
	 */
	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, b, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Each step stores the low byte and shifts it out. Big-endian fills from the end:
			// 0x0102 with len 2 gives b[offset] = 0x01 and b[offset+1] = 0x02.
			int pos = littleEndian ? offset + i : offset + len - 1 - i;
			b[pos] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0, b.length, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits of the value built, so four bytes 0xFF give -1.
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] b, int offset)
	{
		return byteArrayToShort(b, offset, 2);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, b.length, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Each byte is shifted in below the earlier ones; with len above 8, the earliest bytes
			// shift out of the long.
			int pos = littleEndian ? offset + len - 1 - i : offset + i;
			value = (value << 8) | (b[pos] & 0xFF);
		}
		return value;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// The mask turns the signed short into 0..65535: 0xFFFF gives 65535, not -1.
		return buffer.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	/**
	 * UTF-8 unless a charset name is given.
	 */
	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		return new String(b, offset, len, StandardCharsets.UTF_8);
	}

	public static String byteArrayToString(byte[] b, int offset, int len, String charsetName)
	{
		return new String(b, offset, len, Charset.forName(charsetName));
	}

	/**
	 * Compares only the prefix's length; a null array on either side gives false.
	 */
	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// Masking after the shift drops the sign bits, so byte -1 prints as "FF".
			sb.append(HEX[(b[i] >> 4) & 0x0F]);
			sb.append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// Each byte takes two chars, so an odd last char is ignored: "ABC" gives the single byte
		// 0xAB.
		int len = str.length() / 2;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return b;
	}
}
