/*
 * State of one bound receive endpoint: open, and multicast.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
	public boolean isOpen();

	public boolean isMulticast();
}
