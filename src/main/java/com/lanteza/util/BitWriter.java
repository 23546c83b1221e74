package com.lanteza.util;

/**
 * Writes big-endian (most significant bit first) bit fields into a byte array.
 */
public class BitWriter
{
	private byte[] data = null;
	private int bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	public void putInt(int bits, int value)
	{
		// Most significant of the low `bits` bits first.
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			// Each bit is set or cleared, so bits already in the array are overwritten.
			if (((value >> i) & 1) != 0)
				data[index] |= (byte)(1 << shift);
			else
				data[index] &= (byte)~(1 << shift);
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}
}
