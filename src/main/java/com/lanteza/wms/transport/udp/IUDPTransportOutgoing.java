package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * Sends UDP (unicast or multicast) to connected addresses for a vhost.
 */
public interface IUDPTransportOutgoing
{
	public void init(int maxConnectors, IVHost vHost);

	/**
	 * Returns the connection to send through. Pass it to disconnect when done.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
