package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket.PESHeader;

/**
 * Hands the PES data of a audio PID to the stream listener.
 */
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bytesAvailable, PESHeader pesHeader)
	{
		// Passes the current transport packet, the byte count and the header on as they are.
		listener.audioAvailable(currentPacket, bytesAvailable, pesHeader);
	}
}
