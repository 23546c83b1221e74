/*
 * Sends datagrams for one multicast connection. sendMessage passes the bytes and this connection,
 * as an IUDPSender, to a UDPSender it shares with other connections. handleSendMessage writes a
 * datagram through the connected socket. Both methods are synchronized and check isOpen, which
 * MulticastOutgoing.disconnect clears under the same monitor before closing the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	/**
	 * The slot in the parent's connector array; disconnect uses it to lower that connector's
	 * count.
	 */
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
		
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender senderThread, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = senderThread;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}
	
	public synchronized void handleSendMessage(byte[] messageBuffer, int bufferOffset, int bufferBytes) 
	{
		try
		{
			if (isOpen)
			{      
				// The packet has no address; the socket's connected group and port supply the
				// destination.
				DatagramPacket dp = new DatagramPacket(messageBuffer, bufferOffset, bufferBytes);
				socket.send(dp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.lastIndexOf(48,""), e);
		}
	}
	
	public synchronized void sendMessage(byte[] messageBuffer, int bufferOffset, int bufferBytes)
	{
		try
		{
			if (isOpen)
			{
				this.sender.handleMessage(this, messageBuffer, bufferOffset, bufferBytes);
			}
		}
		catch( Exception e )
		{
			// Failures are logged, not thrown, so a caller never learns that a message was
			// dropped.
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.lastIndexOf(53,""), e);
		}
	}
}
