package com.lanteza.io;

/**
 * Result of an HTTP request: the whole response (header then content) in buffer.
 */
public class HTTPByteReaderResult
{
	/**
	 * Content starts at headerLength in buffer and runs contentLength bytes.
	 */
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
	public int status = 500;
	public int retries = 0;

	public HTTPByteReaderResult()
	{
	}
}
