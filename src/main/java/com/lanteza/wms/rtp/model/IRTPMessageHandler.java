package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

/**
 * Handles one RTP or RTCP packet of a track (from UDP or interleaved in RTSP).
 */
public interface IRTPMessageHandler
{
	/**
	 * The packet is the len bytes of buffer that start at offset.
	 */
	public void handleMessage(SocketAddress socketAddress, byte[] buffer, int offset, int len);
}
