/*
 * Shares one RTPMulticastListener2 thread among every bind on the same port, with each bind adding
 * its interface host address and handler to that listener. Lookup and creation in the port-keyed
 * map happen under the map's lock. Only the call that creates a listener starts its thread. unbind
 * removes one address and stops the listener once the count it returns reaches zero. unbindAll
 * empties the map under the lock and then stops each listener outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	public RTPMulticastTransport2()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String hostname, int port, String altHostname, int altPort, int sessionType)
	{
		InetSocketAddress addr = null;
		try
		{

			java.util.concurrent.Executor executor = getExecutor();

			if (hostname == null)
				addr = new InetSocketAddress(port);
			else
				addr = new InetSocketAddress(hostname, port);

			// For a null hostname this is the wildcard host address; an unresolved hostname leaves
			// getAddress() null, so this throws into the catch with addr already set.
			String interfaceAddress = addr.getAddress().getHostAddress();

			Integer key = new Integer(port);
			boolean newListener = false;

			MulticastListener multicastListener = null;
			// Doing get-or-create atomically means two concurrent binds on one port cannot create
			// two listeners.
			synchronized (listeners)
			{
				multicastListener = listeners.get(key);
				if (multicastListener == null)
				{
					multicastListener = new MulticastListener(addr, new RTPMulticastListener2(config, port, executor));
					listeners.put(key, multicastListener);
					newListener = true;
				}
			}

			multicastListener.listener.bind(interfaceAddress, messageHandler);

			// Later binds on the same port only add an address to the thread that is already
			// running.
			if (newListener)
			{
				multicastListener.listener.setDaemon(true);
				multicastListener.listener.start();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.lastIndexOf(50 - 31, ""), e);
		}
		return addr;
	}

	public void unbindAll()
	{
		try
		{
			List<MulticastListener> multicastListeners = new ArrayList<MulticastListener>();
			// Taking a snapshot and clearing under the lock lets the listeners be stopped without
			// holding the map lock.
			synchronized (listeners)
			{
				multicastListeners.addAll(listeners.values());
				listeners.clear();
			}
			Iterator<MulticastListener> itr = multicastListeners.iterator();
			while (itr.hasNext())
			{
				MulticastListener multicastListener = itr.next();
				multicastListener.listener.unbindAll();
				multicastListener.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.getChars("", 21 + 3), e);
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			int port = socketAddress.getPort();
			Integer key = new Integer(port);
			MulticastListener multicastListener = null;
			synchronized (listeners)
			{
				multicastListener = listeners.get(key);
				if (multicastListener != null)
				{
					// The returned count is taken as the number of addresses still bound; at 0 the
					// thread quits and the port entry is dropped, so a later bind on that port
					// creates a fresh listener.
					int count = multicastListener.listener.unbind(socketAddress.getAddress().getHostAddress());
					if (count == 0)
					{
						multicastListener.listener.quit();
						listeners.remove(key);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.getChars("", 31 + 116), e);
		}
	}
}
