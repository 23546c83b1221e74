package com.lanteza.util;

/**
 * A sample table of int numbers read from the file a block at a time.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	/**
	 * Reads one field of one entry through the shared base; the cast narrows the value to int.
	 */
	public int get(int entry, int field)
	{
		return (int)getValue(entry, field);
	}
}
