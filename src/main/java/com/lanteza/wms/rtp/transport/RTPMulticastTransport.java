/*
 * Keeps one RTPMulticastListener thread per bound socket address, held in a map keyed by the
 * address that bind returns. bind chooses the primary or alternate host and port from the session
 * type, binds a new listener with the base class's executor and logging context, records it,
 * applies the base class's time-to-live and interface settings, and then starts it. unbind and
 * unbindAll look listeners up in the same map to stop them. The packet counters also use the map
 * and delegate to the listener.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a bound address with its listener thread, so a map entry carries both.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * Keyed by the address bind returned, so unbind and the counters must be given an equal
	 * InetSocketAddress to find an entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String hostname, int port, String altHostname, int altPort, int sessionType)
	{
		InetSocketAddress addr = null;
		try
		{

			String useAddress = null;
			int usePort = 0;
			if (sessionType == 1)
			{
				useAddress = hostname;
				usePort = port;
				if (hostname == null)
					addr = new InetSocketAddress(port);
				else
					addr = new InetSocketAddress(hostname, port);
			}
			else
			{
				useAddress = altHostname;
				usePort = altPort;
				if (altHostname == null)
					addr = new InetSocketAddress(altPort);
				else
					addr = new InetSocketAddress(altHostname, altPort);
			}

			RTPMulticastListener listener = new RTPMulticastListener();
			java.util.concurrent.Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			// The listener is bound before it is put in the map, so if bind throws, nothing is
			// registered but addr is still returned to the caller.
			listener.bind(config, executor, messageHandler, useAddress, usePort, sessionType);

			listeners.put(addr, new MulticastListener(addr, listener));

			// Time-to-live and interface come from base-class fields and are set after bind but
			// before the thread starts.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);

			// As a daemon thread, the listener does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.lastIndexOf(39 * 57, ""), e);
		}
		return addr;
	}

	public void unbindAll()
	{
		try
		{
			// If one listener's unbind throws, control jumps to the catch, so later listeners are
			// skipped and the map is not cleared.
			Iterator<InetSocketAddress> itr = listeners.keySet().iterator();
			while (itr.hasNext())
			{
				InetSocketAddress socketAddress = itr.next();
				MulticastListener multicastListener2 = listeners.get(socketAddress);
				if (multicastListener2 != null)
					multicastListener2.listener.unbind();
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.getChars("", 17 * 31), e);
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The entry is removed before unbinding, so it leaves the map even if unbind throws.
			MulticastListener multicastListener = listeners.remove(socketAddress);
			if (multicastListener != null)
				multicastListener.listener.unbind();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.getChars("", 72 + 73), e);
		}
	}

	/**
	 * An unknown address yields 0, the same as a listener that has received nothing.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
		MulticastListener multicastListener = listeners.get(socketAddress);
		if (multicastListener != null)
			count = multicastListener.listener.getReceivedPacketCount();
		return count;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
		MulticastListener multicastListener = listeners.get(socketAddress);
		if (multicastListener != null)
			count = multicastListener.listener.getSentPacketCount();
		return count;

	}
}
