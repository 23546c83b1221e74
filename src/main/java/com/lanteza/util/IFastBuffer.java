package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A sample table of fixed size entries: set up in memory (setData) or to be read from a file as needed
 * (setRandomAccessReader, setRandomAccessReaderStartPos, setTotalSize, setBufferSize, allocateBuffer).
 */
public interface IFastBuffer
{
	public void setName(String name);
	public String getName();
	/**
	 * Bytes per entry. bufferSize bytes make one block read from the file.
	 */
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader reader);
	public void setRandomAccessReaderStartPos(long pos);
	public void setTotalSize(int totalSize);
	public void allocateBuffer();
	public void setData(byte[] data);
	public int getEntryCount();
	public void close();
}
