package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers: 7 bits in each byte, the top bit always 0.
 */
public class ID3V2Utils
{
	/**
	 * Big-endian; bits above 7 * len are dropped, e.g. 257 with len 2 gives 02 01.
	 */
	public static void intToByteArraySafeSync(int value, byte[] b, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			b[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}

	/**
	 * Inverse of the above: 02 01 gives 257, and each top bit is ignored.
	 */
	public static int byteArrayToIntSafeSync(byte[] b, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (b[offset + i] & 0x7f);
		return value;
	}
}
