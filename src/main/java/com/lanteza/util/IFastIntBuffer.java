package com.lanteza.util;

/**
 * A sample table of int numbers, in memory (FastIntDirect) or read from the file as needed (FastIntBuffer).
 */
public interface IFastIntBuffer extends IFastBuffer
{
	/**
	 * entry picks the row, field the number within it.
	 */
	public int get(int entry, int field);
}
