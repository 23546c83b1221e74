/*
 * Reads bit fields, most significant bit first, from a slice of a byte array. bitPos counts bits
 * from the start of the array, beginning at offset*8. remaining and count give the bits left
 * before the slice end and the bits used since its start.
 */
package com.lanteza.util;

/**
 * Reads big-endian (most significant bit first) bit fields from a byte array. Counts are in bits.
 */
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected int start = 0;
	protected int end = 0;
	protected int bitPos = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.start = offset;
		this.end = offset + len;
		this.bitPos = offset * 8;
	}

	public int getBit()
	{
		// bitPos 10 reads byte 1 and shifts right by 5, taking its third bit from the top.
		int b = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return b;
	}

	public int getInt(int bits)
	{
		int ret = 0;
		for (int i = 0; i < bits; i++)
			ret = (ret << 1) | getBit();
		return ret;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Two's complement: for 4 bits, 1110 reads as 14, the sign bit is set, so the result is 14
		// - 16 = -2.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= 1 << bits;
		return value;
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

	/**
	 * Unsigned Exp-Golomb code ue(v).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0)
			leadingZeros++;
		// Bits 00111: two zeros, then the 1 is used up, then getInt(2) reads 3, so the result is
		// (1<<2) - 1 + 3 = 6.
		return (1 << leadingZeros) - 1 + getInt(leadingZeros);
	}

	public int remaining()
	{
		return end * 8 - bitPos;
	}

	public int count()
	{
		return bitPos - start * 8;
	}
}
