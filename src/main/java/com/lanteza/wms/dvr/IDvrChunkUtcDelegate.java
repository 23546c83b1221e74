/*
 * Declares how one UTC time is chosen from a general, a video and an audio UTC time, along with
 * the first packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long utcTime, long vUtcTime, long vFirstPacketUtcTime, AMFPacket vFirstPacket, long aUtcTime, long aFirstPacketUtcTime, AMFPacket aFirstPacket);
}
