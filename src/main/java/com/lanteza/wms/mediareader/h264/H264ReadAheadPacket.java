/*
 * Describes one media sample: where it sits in the source file (foffset, size) and, once a
 * read-ahead has run, where its bytes sit in a shared buffer (buffer, boffset).
 * H264ReadAheadRequest creates these packets, fills in the buffer fields and hands them out to
 * callers.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket 
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	/**
	 * Stays -1 until H264ReadAheadRequest.run() places the packet in the shared buffer.
	 */
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type, long sample, long offset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = offset;
		this.size = size;
		this.desc = desc;
	}
	
	/**
	 * Shallow copy: the clone points to the same buffer array, so a caller can swap in its own
	 * buffer without changing the stored packet.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket newPacket = new H264ReadAheadPacket();
		newPacket.type = type;
		newPacket.sample = sample;
		newPacket.foffset = foffset;
		newPacket.size = size;
		newPacket.desc = desc;
		newPacket.boffset = boffset;
		newPacket.isAfterTrigger = isAfterTrigger;
		newPacket.buffer = buffer;
		return newPacket;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}

	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(37 * 7, ""),sample,type,size,foffset,boffset,desc,isAfterTrigger);
	}
}
