/*
 * Holds one time mapping that ties a DVR time to a packet timecode and a UTC timecode, with an
 * optional name, and writes or reads it as a binary record. serialize and deserialize use the same
 * field order, so a record written at pos is read back from the same pos. Both return the position
 * just past the record.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;
		
	public TimeMapRecord()
	{		
	}
	
	public TimeMapRecord(long dt, long pt, long gt)
	{
		dvrTime = dt;
		packetTimecode = pt;
		utcTimecode = gt;
	}
	
	public TimeMapRecord(long dt, long pt, long gt, String n)
	{
		this(dt,pt,gt);		
		name = n;
	}
	
	/**
	 * Compares the three times and the reserved field; the name is not compared.
	 */
	public boolean equals(TimeMapRecord other)
	{
		if ((dvrTime == other.dvrTime) && (packetTimecode == other.packetTimecode) && (reserved == other.reserved) && (utcTimecode == other.utcTimecode))
			return true;
		
		return false;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + reserved);
		result = (int) (prime * result + utcTimecode);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * One type byte, four 8-byte longs and a 4-byte length make 37 bytes, plus the name's length:
	 * a 6-character name gives 43.
	 */
	public int getSerializeSize()
	{
		int rslt = 0;
		rslt++;									// entry type
		rslt += (4*8);							// dvr timecode + pt timecode + reserved + utc timecode 
		rslt += 4;								// name length
		rslt += (name != null) ? name.length() : 0;
		return rslt;
	}
	
	public int serialize(byte[] outbuf, int pos)
	{
		// outbuf needs room for getSerializeSize bytes from pos; the first byte is the entry type
		// 0x01.
		outbuf[pos++] = (byte)1;
		
		BufferUtils.longToByteArray(dvrTime, outbuf, pos, 8);
		pos+=8;
		
		BufferUtils.longToByteArray(packetTimecode, outbuf, pos, 8);
		pos+=8;
		
		BufferUtils.longToByteArray(reserved, outbuf, pos, 8);
		pos+=8;
		
		BufferUtils.longToByteArray(utcTimecode, outbuf, pos, 8);
		pos+=8;
		
		// A null name is written as length 0 with no name bytes after it.
		int len = (name != null) ? name.length() : 0;
		
		BufferUtils.intToByteArray(len, outbuf, pos, 4);
		pos+=4;
		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, outbuf, pos, len);
			pos+=len;
		}
		

		return pos;
	}
	
	public int deserialize(byte[] inbuf, int pos, int length)
	{
		// The type byte is read past but not checked.
		byte eType = inbuf[pos++];

		dvrTime = BufferUtils.byteArrayToLong(inbuf, pos, 8);
		pos+=8;
		
		packetTimecode = BufferUtils.byteArrayToLong(inbuf, pos, 8);
		pos+=8;
		
		reserved = BufferUtils.byteArrayToLong(inbuf, pos, 8);
		pos+=8;
		
		utcTimecode = BufferUtils.byteArrayToLong(inbuf, pos,8);
		pos+=8;
		
		int len = BufferUtils.byteArrayToInt(inbuf, pos, 4);
		pos+=4;

		// With a length of 0 no name is read, and name keeps its current value.
		if (len > 0)
		{
			byte[] namearray = new byte[len];
			System.arraycopy(inbuf, pos, namearray, 0, len);
			name = new String(namearray);
			pos+=len;
		}
		
		return pos;
	}
	
	public String toString()
	{
		return String.format(JSON.getChars("", -42 - 18),dvrTime,utcTimecode,packetTimecode);
	}
}
