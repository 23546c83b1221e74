package com.lanteza.wms.amf;

/**
 * An AMF3 ByteArray value (written as AMF3 even inside AMF0 data).
 */
public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}

	public byte[] getBytes()
	{
		// Returns the stored array itself, so changes to it change this value.
		return (byte[])value;
	}
}
