package com.lanteza.util;

/**
 * A sample table of one long number per entry; when the numbers ascend (sync samples) findFloor finds one by binary search,
 * narrowed by the first number of each block (generateIndex) so a table read from the file loads one block.
 */
public abstract class FastLongBase extends FastBufferBase implements IFastLongBuffer
{
	private long[] blockFirst = null;
	private int entriesPerBlock = 0;

	public long get(int entry)
	{
		return getValue(entry, 0);
	}

	public void generateIndex()
	{
		// At least 1, so a buffer smaller than one entry still indexes; e.g. 4096 / 8 = 512
		// entries per block.
		entriesPerBlock = Math.max(1, bufferSize / entrySize);
		int count = getEntryCount();
		// Rounds up: 1000 entries at 512 per block need 2 blocks.
		blockFirst = new long[(count + entriesPerBlock - 1) / entriesPerBlock];
		for (int i = 0; i < blockFirst.length; i++)
			blockFirst[i] = get(i * entriesPerBlock);
	}

	// index of the last entry not above value, -1 when all are above
	public int findFloor(long value)
	{
		int lo = 0;
		int hi = getEntryCount() - 1;
		if (blockFirst != null && blockFirst.length > 0)
		{
			int b = 0;
			// Picks the last block whose first entry is not above value. This holds only while
			// entries ascend, and generateIndex must run again after they change.
			while (b + 1 < blockFirst.length && blockFirst[b + 1] <= value)
				b++;
			lo = b * entriesPerBlock;
			// Keeps the last block from running past the final entry.
			hi = Math.min(hi, lo + entriesPerBlock - 1);
		}
		int result = -1;
		while (lo <= hi)
		{
			// The unsigned shift keeps lo + hi from overflowing into a negative index.
			int mid = (lo + hi) >>> 1;
			if (get(mid) <= value)
			{
				result = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return result;
	}
}
