package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder; isDoubleRateGetFrame marks the second pass over a
 * packet when de-interlacing doubles the frame rate.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	/**
	 * Starts false. A holder for the first pass over a packet keeps it false.
	 */
	public boolean isDoubleRateGetFrame = false;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
