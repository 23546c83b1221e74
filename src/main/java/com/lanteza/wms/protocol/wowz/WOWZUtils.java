package com.lanteza.wms.protocol.wowz;

/**
 * Finds the WOWZ protocol version a handshake block announces. A WOWZ peer puts the signature
 * bytes "WOWZ" at offset 4 of its 1536 byte handshake block and its version in the byte after.
 */
public class WOWZUtils
{
	public static final byte[] SIGNATURE = {'W', 'O', 'W', 'Z'};
	public static final int SIGNATURE_OFFSET = 4;

	private static int getVersion(byte[] data, int offset)
	{
		int pos = offset + SIGNATURE_OFFSET;
		// Returns 0 for null, short data or a missing signature. For offset 0 the signature is at
		// 4 to 7 and the version at 8.
		if (data == null || data.length < pos + SIGNATURE.length + 1)
			return 0;
		for (int i = 0; i < SIGNATURE.length; i++)
		{
			if (data[pos + i] != SIGNATURE[i])
				return 0;
		}
		return data[pos + SIGNATURE.length] & 0xFF;
	}

	/**
	 * Marks a handshake block as coming from a WOWZ peer of the given version.
	 */
	public static void setVersion(byte[] data, int offset, int version)
	{
		int pos = offset + SIGNATURE_OFFSET;
		// data must hold at least offset + 9 bytes.
		System.arraycopy(SIGNATURE, 0, data, pos, SIGNATURE.length);
		data[pos + SIGNATURE.length] = (byte)version;
	}

	/**
	 * Client and server mark their blocks at the same place, so both read alike.
	 */
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getVersion(data, offset);
	}

	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getVersion(data, offset);
	}
}
