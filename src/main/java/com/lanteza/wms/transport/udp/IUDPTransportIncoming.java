package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * Receives UDP (unicast or multicast) on bound addresses for a vhost.
 */
public interface IUDPTransportIncoming
{
	public void init(int maxConnectors, IVHost vHost);

	/**
	 * Received datagrams go to handler. Pass the returned connection to unbind to release it.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String address, int port);

	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
