/*
 * Pairs a joined group's address and port with its message handler and a private UDPRunner.
 * Datagrams for the group therefore reach the handler one at a time, in arrival order, on whatever
 * executor the caller passes in. It also keeps a synchronized packet counter.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * A multicast group joined by an RTPMulticastListener2, with the handler of its datagrams.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private long packetCount = 0;

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, Object message)
	{
		// The runner is re-pointed only when the caller's executor differs from its current one. A
		// null executor makes the runner call the handler inline on the caller's thread.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, message);
	}

	public synchronized long incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized long getPacketCount()
	{
		return packetCount;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public IUDPMessageHandler getMessageHandler()
	{
		return messageHandler;
	}
}
