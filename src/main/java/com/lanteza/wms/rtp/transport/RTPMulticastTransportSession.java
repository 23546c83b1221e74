/*
 * Forwards each write to the listener given by init. Before init, or after init with null, writes
 * are silently dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Sends datagrams through the multicast socket of an RTPMulticastListener.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		if (listener != null)
			listener.write(data, offset, length, remoteAddress);
	}
}
