package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.transport.mpeg2.MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet;

import java.io.IOException;

/**
 * Takes the transport stream packets of one PID (see MPEG2MPTS.startStream).
 */
public interface IMPEG2PacketProcessor
{
	/**
	 * Called once for each packet of the PID, in arrival order.
	 */
	public void processMpeg2Packet(MPEG2Packet packet) throws IOException;

	/**
	 * Switches the handing on of adaptation fields on or off.
	 */
	public void notifyAdaptationHeaders(boolean state);
}
