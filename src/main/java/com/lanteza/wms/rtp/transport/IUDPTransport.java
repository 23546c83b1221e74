/*
 * Callers bind an address together with a handler for its datagrams, may unbind one address or all
 * of them, and can read per-address packet counts. The remaining accessors carry shared context
 * (the RTP context, multicast time to live and interface, and the logging prefix), which
 * copyContext copies from another transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Binds UDP addresses (unicast or multicast) for RTP and hands their datagrams to a message handler.
 * directionMask: 1 incoming, 2 outgoing.
 */
public interface IUDPTransport
{
	/**
	 * sessionConfig supplies socket options such as buffer sizes. The handler is given
	 * sessionOpened, sessionClosed and each received datagram as IUDPMessageHandler defines them.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler, String localAddr, int localPort, String remoteAddr, int remotePort, int directionMask);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	/**
	 * UDPTransportBase returns 0 for both counts unless a subclass overrides them.
	 */
	public long getReceivedPacketCount(InetSocketAddress address);

	public long getSentPacketCount(InetSocketAddress address);

	public RTPContext getRTPContext();

	public void setRTPContext(RTPContext rtpContext);

	public int getTimeToLive();

	public void setTimeToLive(int timeToLive);

	public InetAddress getMulticastInterfaceAddress();

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);

	public void copyContext(IUDPTransport source);
}
