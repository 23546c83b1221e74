/*
 * State shared by send connections: parent transport plus public open and multicast flags, which
 * the getters return; subclasses supply sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int len);

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}
}
