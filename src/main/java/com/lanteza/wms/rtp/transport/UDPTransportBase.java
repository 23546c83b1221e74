package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * What the UDP transports share: the RTP context of the vhost (socket address bookkeeping, transport thread pool),
 * multicast time to live and interface, and the logging context.
 */
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	/**
	 * Multicast time to live unless set; copyContext carries it to derived transports.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
	/**
	 * Used only when there is no RTP context.
	 */
	private Object localSocketLock = new Object();

	@Override
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	@Override
	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	@Override
	public int getTimeToLive()
	{
		return timeToLive;
	}

	@Override
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	@Override
	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	@Override
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	@Override
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	@Override
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	/**
	 * Copies references, so both transports share one RTP context and lock on the same object.
	 */
	@Override
	public void copyContext(IUDPTransport source)
	{
		this.rtpContext = source.getRTPContext();
		this.timeToLive = source.getTimeToLive();
		this.multicastInterfaceAddress = source.getMulticastInterfaceAddress();
		this.loggingContextStr = source.getLoggingContextStr();
	}

	/**
	 * Transports that don't count packets per address report none.
	 */
	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	/**
	 * With an RTP context, every transport of that context locks on one object. Without one, each
	 * transport locks on its own.
	 */
	protected Object getSocketLock()
	{
		return rtpContext != null ? rtpContext.getLock() : localSocketLock;
	}

	/**
	 * Without an RTP context every address counts as acquired and released; with one the context
	 * decides.
	 */
	protected boolean acquireSocketAddress(SocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(SocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(address);
	}

	/**
	 * The vhost's transport thread pool; null (run in the caller's thread) without an RTP context.
	 */
	protected Executor getExecutor()
	{
		// Null when there is no context or the context has no vhost.
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		return vhost == null ? null : vhost.getTransportThreadPool().getExecutor();
	}
}
