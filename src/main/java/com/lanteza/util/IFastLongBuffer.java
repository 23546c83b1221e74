package com.lanteza.util;

/**
 * A sample table of one long number per entry (chunk offsets, sync samples), in memory (FastLongDirect) or read from the file as needed (FastLongBuffer).
 */
public interface IFastLongBuffer extends IFastBuffer
{
	public long get(int entry);
	/**
	 * Call after the entries are set. Without it, findFloor searches all entries.
	 */
	public void generateIndex();
	public int findFloor(long value);
}
