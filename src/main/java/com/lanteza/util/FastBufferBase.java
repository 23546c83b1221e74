package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries of big-endian numbers (an MP4 sample table): held in memory (setData),
 * or read from a file a block at a time (setRandomAccessReader ... allocateBuffer).
 * entrySize: bytes per entry, dataSize: bytes per number, so an entry holds entrySize/dataSize numbers.
 */
public abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected int totalSize = 0;
	protected byte[] data = null;
	protected byte[] buffer = null;
	protected int bufferStart = -1;
	protected int bufferLen = 0;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		// In-memory data wins: getValue then never touches the buffer or the reader.
		this.totalSize = data.length;
	}

	// the block buffer: whole entries, at least one
	public void allocateBuffer()
	{
		// Rounds down to whole entries, at least one: 65536 with 12-byte entries gives 65532.
		int size = Math.max(entrySize, bufferSize - bufferSize % entrySize);
		// Never larger than the table: a 100-byte table gets a 100-byte buffer.
		buffer = new byte[Math.min(size, Math.max(totalSize, entrySize))];
		bufferStart = -1;
	}

	public int getEntryCount()
	{
		// Trailing bytes short of a full entry do not count.
		return totalSize / entrySize;
	}

	protected synchronized long getValue(int entry, int field)
	{
		// Entry 2, field 1, entrySize 8, dataSize 4 reads bytes 20..23.
		int pos = entry * entrySize + field * dataSize;
		byte[] b = data;
		int o = pos;
		if (b == null)
		{
			// Reloads unless the whole number lies in the loaded block. The load starts at the
			// number's entry, so the block begins on an entry boundary.
			if (bufferStart < 0 || pos < bufferStart || pos + dataSize > bufferStart + bufferLen)
				load(pos - pos % entrySize);
			b = buffer;
			o = pos - bufferStart;
		}
		long value = 0;
		// Big-endian over dataSize bytes: 00 00 01 00 gives 256.
		for (int i = 0; i < dataSize; i++)
			value = (value << 8) | (b[o + i] & 0xff);
		return value;
	}

	private void load(int start)
	{
		int len = Math.min(buffer.length, totalSize - start);
		// Locks the shared reader, so another thread's seek cannot fall between this seek and the
		// reads.
		synchronized (reader)
		{
			reader.seek(readerStartPos + start);
			int off = 0;
			while (off < len)
			{
				int n = reader.read(buffer, off, len - off);
				if (n <= 0)
					break;
				off += n;
			}
		}
		bufferStart = start;
		bufferLen = len;
	}

	public void close()
	{
		data = null;
		buffer = null;
		reader = null;
	}
}
