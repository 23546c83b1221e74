package com.lanteza.util;

/**
 * Extends a counter of a given bit width (e.g. 32-bit RTP or 33-bit MPEG-TS timestamps) to 64 bits:
 * set() takes the low bits and steps over the wrap-around to the value nearest to the last one.
 */
public class RolloverLong
{
	private long mask = 0;
	private long half = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// bits must be 1 to 63; e.g. 33 bits give mask 2^33 - 1.
		this.mask = (1L << bits) - 1;
		this.half = 1L << (bits - 1);
	}

	public void set(long lowValue)
	{
		lowValue &= mask;
		if (!isSet)
		{
			value = lowValue;
			isSet = true;
			return;
		}
		long diff = lowValue - (value & mask);
		// With 32 bits, last low 4294967280 and new 16 give diff -4294967264, below -half. Adding
		// 4294967296 makes it 32, so value grows by 32 across the wrap.
		if (diff > half)
			diff -= mask + 1;
		else if (diff < -half)
			diff += mask + 1;
		value += diff;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		// highBits must have zero low bits; it replaces everything above mask.
		value = (value & mask) | highBits;
	}

	public long get()
	{
		return value;
	}
}
