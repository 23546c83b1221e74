package com.lanteza.wms.transcoder.model;

/**
 * A long the native transcoder writes back to its caller.
 */
public class TranscoderLongByReference
{
	public long value = 0;

	/**
	 * Holds 0 until a value is written.
	 */
	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}
}
