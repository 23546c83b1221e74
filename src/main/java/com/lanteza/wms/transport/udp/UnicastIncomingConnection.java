/*
 * Unicast receive binding: its parent transport, the MINA DatagramAcceptor, the index of the
 * connector it uses and the RTPUDPHandler adapter. isOpen is a public field starting true, and
 * isMulticast always returns false.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import java.net.SocketAddress;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	public boolean isOpen = true;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The address the handler was bound with.
	 */
	public SocketAddress getAddress()
	{
		// Read from the adapter on each call; this class stores no address of its own.
		return handlerAdapter.getBindAddress();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return false;
	}
}
