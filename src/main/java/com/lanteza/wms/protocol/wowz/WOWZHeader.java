package com.lanteza.wms.protocol.wowz;

/**
 * Header of one message of the server-to-server WOWZ framing. Layout (big endian):
 * flags (1), chunk stream id (2), type (1), size (4), stream id (4), timecode (4, or 8 with
 * FLAG_LONGTIMECODE).
 */
public class WOWZHeader
{
	public static final int FLAG_PROTOCOL = 0x01;
	public static final int FLAG_TIMECODEABS = 0x02;
	public static final int FLAG_LONGTIMECODE = 0x04;

	public byte flags = 0;
	public int cid = 0;
	public int type = 0;
	public int size = 0;
	public int src = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;

	/**
	 * Sets the flags from the fields.
	 */
	public void updateFlags()
	{
		// Rebuilds every flag, so set isProtocol, isTimecodeAbs and timecode first.
		int f = 0;
		if (isProtocol)
			f |= FLAG_PROTOCOL;
		if (isTimecodeAbs)
			f |= FLAG_TIMECODEABS;
		// Timecodes outside the unsigned 32 bit range need the 8 byte field; e.g. 0x100000000 or
		// -1 sets it.
		if (timecode < 0 || timecode > 0xFFFFFFFFL)
			f |= FLAG_LONGTIMECODE;
		flags = (byte)f;
	}

	public String toString()
	{
		return "WOWZHeader[flags:" + flags + " cid:" + cid + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + "]";
	}
}
