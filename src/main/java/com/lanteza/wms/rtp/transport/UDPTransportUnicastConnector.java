package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One MINA datagram connector (with its session recycler) that outgoing unicast RTP addresses of a vhost connect through.
 */
public class UDPTransportUnicastConnector
{
	/**
	 * Set only by newInstance. The connector and recycler are made with the object and are not
	 * connected or configured here.
	 */
	private IVHost vhost = null;
	private DatagramConnector connector = new DatagramConnector();
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Use this rather than the constructor, which leaves the vhost null.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector udpConnector = new UDPTransportUnicastConnector();
		udpConnector.vhost = vhost;
		return udpConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
}
