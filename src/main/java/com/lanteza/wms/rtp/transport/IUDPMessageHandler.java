package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Receives the datagrams of a bound UDP address and is told when its transport session opens and closes.
 */
public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);

	/**
	 * remoteAddress may be null; RTPUDPHandler passes null for sessions that are not datagram
	 * sessions.
	 */
	public void handleMessage(SocketAddress remoteAddress, Object message);
}
