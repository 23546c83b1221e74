package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * Writes bytes of a source straight into an output stream.
 */
public interface IRandomAccessWriter
{
	/**
	 * offset and size pick the source bytes to write; contentType and dts go with them.
	 */
	public int write(IFasterByteArrayOutputStream outputStream, int offset, int size, int contentType, int dts);
}
