package com.lanteza.util;

/**
 * A sample table of int numbers held in memory.
 */
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int entry, int field)
	{
		return (int)getValue(entry, field);
	}
}
