/*
 * Adapter whose write forwards to the RTPUDPListener set by init. It does nothing while no
 * listener is set.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Sends datagrams through the socket of an RTPUDPListener.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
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
