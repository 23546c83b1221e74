package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

/**
 * One STUN attribute (RFC 5389): 16-bit type, 16-bit length and the value padded to a multiple of four bytes.
 */
public class STUNMessageAttribute
{
	protected int type = 0;
	protected byte[] value = null;

	public STUNMessageAttribute(int type)
	{
		this.type = type;
	}

	public STUNMessageAttribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	public int getValueLength()
	{
		return value == null ? 0 : value.length;
	}

	/**
	 * Serialized length: header plus padded value.
	 */
	public int getLength()
	{
		// The value length is rounded up to a multiple of four: a 5-byte value gives 4 + 8 = 12.
		return 4 + ((getValueLength() + 3) & ~3);
	}

	/**
	 * Writes the attribute at pos; returns the position after it.
	 */
	public int serialize(byte[] buf, int pos)
	{
		BufferUtils.longToByteArray(type, buf, pos, 2);
		// The length field holds the unpadded value length.
		BufferUtils.longToByteArray(getValueLength(), buf, pos + 2, 2);
		if (value != null)
			System.arraycopy(value, 0, buf, pos + 4, value.length);
		// The returned position includes the padding.
		return pos + getLength();
	}
}
