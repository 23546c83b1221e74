package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	/**
	 * Reads a U29: up to three bytes of 7 bits with the high bit as continuation, then a full byte.
	 */
	public static int deserializeInt(ByteBuffer input)
	{
		// Example: bytes 0x81 0x00 give (1 << 7) | 0 = 128.
		int result = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = input.get() & 0xFF;
			result = (result << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return result;
		}
		// The fourth byte adds all 8 bits, making 29 bits. No sign is applied here; AMFData
		// extends it for AMF3 integers.
		return (result << 8) | (input.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream output, int value) throws IOException
	{
		// Keeps 29 bits, so a negative value goes out as its 29-bit two's complement. -1 becomes
		// 0x1FFFFFFF and is written as FF FF FF FF.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			output.write(value);
		else if (value < 0x4000)
		{
			output.write(((value >> 7) & 0x7F) | 0x80);
			output.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			output.write(((value >> 14) & 0x7F) | 0x80);
			output.write(((value >> 7) & 0x7F) | 0x80);
			output.write(value & 0x7F);
		}
		else
		{
			output.write(((value >> 22) & 0x7F) | 0x80);
			output.write(((value >> 15) & 0x7F) | 0x80);
			output.write(((value >> 8) & 0x7F) | 0x80);
			output.write(value & 0xFF);
		}
	}

	/**
	 * Reads an AMF3 string (no marker): inline or a reference into the context's string table.
	 */
	public static String deserializeString(ByteBuffer input, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(input);
		// Low bit 0 means the rest is an index into strings already read.
		if ((ref & 1) == 0)
			return context.getString(ref >> 1);
		int len = ref >> 1;
		// The empty string is never added to the table, matching
		// AMFDataContextSerialize.writeString, which never references it.
		if (len == 0)
			return "";
		byte[] b = new byte[len];
		input.get(b);
		String str = new String(b, StandardCharsets.UTF_8);
		context.addString(str);
		return str;
	}

	/**
	 * Writes an inline AMF3 string (no marker, no reference table).
	 */
	public static void serializeString(DataOutputStream output, String str) throws IOException
	{
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		// The byte length is shifted left with low bit 1 to mark an inline value. "ab" gives 5.
		serializeInt(output, (b.length << 1) | 1);
		output.write(b);
	}

	public static void serializeZeroLengthString(DataOutputStream output) throws IOException
	{
		output.write(0x01);
	}
}
