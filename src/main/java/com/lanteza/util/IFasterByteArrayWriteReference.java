package com.lanteza.util;

/**
 * An output stream that can take a byte array by reference instead of copying it.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * With byReference, the array must stay unchanged until the output is used.
	 */
	public void write(byte[] b, int off, int len, boolean byReference);
}
