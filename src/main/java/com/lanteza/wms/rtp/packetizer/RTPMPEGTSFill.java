package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for the adaptation field of MPEG-TS packets, one packet long.
 */
public class RTPMPEGTSFill
{
	/**
	 * 188 bytes is one MPEG-TS packet, so any stuffing run that fits in a packet can be copied
	 * from this array.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
