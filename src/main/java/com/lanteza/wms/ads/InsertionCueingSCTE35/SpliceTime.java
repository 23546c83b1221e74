package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

/*
 * SCTE-35 splice_time(): time_specified_flag, then a 33-bit pts_time when the flag is set.
 */
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = SpliceCommand.INVALID;

	public SpliceTime(ByteBuffer bb)
	{
		int b = bb.get() & 0xFF;
		timeSpecified = ((b & 0x80) == 0x80);
		if (timeSpecified)
		{
			// The low bit of the first byte is bit 32 of the 33-bit PTS. 0x81 then 0x00000000
			// gives 4294967296. With the flag clear, only one byte is consumed.
			ptsTime = (long)(b & 0x01) << 32;
			ptsTime |= bb.getInt() & 0xFFFFFFFFL;
		}
	}

	public String toString()
	{
		return timeSpecified ? "pts_time=" + ptsTime : "pts_time=unspecified";
	}
}
