/*
 * Declares queuing reads, each a file offset and length with a target buffer and offset, and
 * flushing them. It also holds a reader, a buffer size, a context string and a debug flag.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void addRequest(long offset, int length, byte[] buffer, int off);
	public void flushReads();
	public String getContextStr();
	public void setContextStr(String contextStr);
	public int getBufferSize();
	public void setBufferSize(int bufferSize);
	public void setDebugLog(boolean debugLog);
	public IRandomAccessReader getReader();
	public void setReader(IRandomAccessReader reader);
}
