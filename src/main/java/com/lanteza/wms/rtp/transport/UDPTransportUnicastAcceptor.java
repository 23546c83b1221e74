package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One MINA datagram acceptor (with its session recycler) that incoming unicast RTP addresses of a vhost are bound on.
 */
public class UDPTransportUnicastAcceptor
{
	/**
	 * Set only by newInstance. The acceptor and recycler are made with the object and not bound or
	 * configured here.
	 */
	private IVHost vhost = null;
	private DatagramAcceptor acceptor = new DatagramAcceptor();
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * Use this rather than the constructor, which leaves the vhost null.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor udpAcceptor = new UDPTransportUnicastAcceptor();
		udpAcceptor.vhost = vhost;
		return udpAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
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
