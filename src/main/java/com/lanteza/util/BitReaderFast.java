/*
 * Reads bit fields most significant bit first, taking each byte's remaining bits in one step
 * instead of one bit at a time.
 */
package com.lanteza.util;

/**
 * Bit reader that takes whole bytes at a time where it can.
 */
public class BitReaderFast implements IBitReader
{
	private byte[] data = null;
	private int end = 0;
	private int bitPos = 0;

	public BitReaderFast(byte[] data, int offset, int len)
	{
		this.data = data;
		this.end = offset + len;
		this.bitPos = offset * 8;
	}

	public int getInt(int bits)
	{
		int ret = 0;
		while (bits > 0)
		{
			int bitInByte = bitPos & 7;
			// With bitPos 5 and bits 6, it takes the low 3 bits of this byte, then the top 3 bits
			// of the next byte.
			int take = Math.min(bits, 8 - bitInByte);
			int b = (data[bitPos >> 3] & 0xFF) >> (8 - bitInByte - take);
			ret = (ret << take) | (b & ((1 << take) - 1));
			bitPos += take;
			bits -= take;
		}
		return ret;
	}

	public int peekInt(int bits)
	{
		int pos = bitPos;
		int ret = getInt(bits);
		bitPos = pos;
		return ret;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return end * 8 - bitPos;
	}
}
