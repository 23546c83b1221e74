package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket.PESHeader;

/**
 * Hands the PES data of a video PID to the stream listener.
 */
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bytesAvailable, PESHeader pesHeader)
	{
		// Passes the current transport packet, the byte count and the header on as they are.
		listener.videoAvailable(currentPacket, bytesAvailable, pesHeader);
	}
}
