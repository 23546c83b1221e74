/*
 * Shares one bound UDP socket per local address among many logical transports. A caller gets a
 * UDPTransportShared from getTransport. bind registers that transport's handler on the SharedPort
 * for the address, and it creates and binds the real transport only for the first registrant.
 * unbind removes the handler and tears the socket down once no handler remains. SharedPort fans
 * each received datagram out to every registered handler, each through its own UDPRunner and
 * executor. portLock guards the address map, and init must run before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	
	
	
	
	/**
	 * One registration on a shared port: the handler to call and the UDPRunner, set to the
	 * caller's executor, that dispatches each message to it.
	 */
	class SharedHandler
	{
		UDPTransportShared sharedTransport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler,Executor executor)
		{
			super();
			this.sharedTransport = sharedTransport;
			this.messageHandler = messageHandler;
			runner.setExecutor(executor);
		}
		
	}
	
	
	
	/**
	 * Wraps one real transport bound to one address. It is that transport's message handler and
	 * also the session object handed to every registered handler. Handlers are keyed by their
	 * UDPTransportShared, so a second add for the same transport replaces the first.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession 
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlersByTransport = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the map's values. It is rebuilt under lock on every add or
		 * remove, so handleMessage can iterate without locking.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		

		/**
		 * Iterates the snapshot taken on entry, so handlers added or removed during the loop take
		 * effect from the next datagram.
		 */
		@Override
		public void handleMessage(SocketAddress remoteAddress, Object	message)
		{
			SharedHandler[] handlers = handlerArray.get();
			if (handlers!=null)
			{
				for(int i=0;i<handlers.length;i++)
				{
					handlers[i].runner.handleMessage(remoteAddress,handlers[i].messageHandler, message);
				}
			}
		}
		
		 /**
		  * Callers already hold lock. The map is a plain HashMap, so the order of handlers in the
		  * array, and thus the dispatch order, is unspecified.
		  */
		 private final void refreshHandlerArray()
		 {
			 SharedHandler[] handlers = handlersByTransport.values().toArray(new SharedHandler[0]);
			 handlerArray.set(handlers);
		 }
		
		public void addHandler(UDPTransportShared sharedTransport, IUDPMessageHandler messageHandler,Executor executor)
		{
			synchronized(lock)
			{
				handlersByTransport.put(sharedTransport,new SharedHandler(sharedTransport,messageHandler,executor));
				refreshHandlerArray();
			}
		}

		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlersByTransport.isEmpty();	
			}
		}
		
		/**
		 * Returns null when the transport was not registered; the snapshot is rebuilt in either
		 * case.
		 */
		public SharedHandler removeHandler(UDPTransportShared sharedTransport)
		{
			SharedHandler ret = null;
			synchronized(lock)
			{
				ret = handlersByTransport.remove(sharedTransport);	
				refreshHandlerArray();
			}
			return ret;	
		}
		
		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
		}

		/**
		 * Writes made through the shared port as a session do nothing here.
		 */
		@Override
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
		{
		}
		
	}
	
	
	private UDPPortManager portManager = null;
	/**
	 * Keyed by NetworkUtils.socketAddressToUniqueStr of the bound address, with one SharedPort per
	 * key.
	 */
	private Map<String,SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object portLock = new Object();
	
	public UDPPortSharingManager()
	{
		
	}
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this,isMulticast);
		return transport;
	}
	
	/**
	 * Looking up or creating the port and registering the handler happen in one portLock section.
	 * A concurrent unbind therefore cannot remove a freshly created port before its first handler
	 * is added.
	 */
	public void bind(UDPTransportShared sharedTransport, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
		String addrStr = NetworkUtils.socketAddressToUniqueStr(address);
		

		synchronized(portLock)
		{
			sharedPort = sharedPorts.get(addrStr);
			if (sharedPort==null)
			{
				sharedPort = new SharedPort();
				
				try
				{
					// The shared transport's multicast flag picks the concrete transport. The
					// SharedPort itself is passed as the handler, so every datagram on the socket
					// arrives through its handleMessage.
					if (sharedTransport.isMulticast())
					{
						sharedPort.transport = new RTPMulticastTransport();
					}
					else
					{
						sharedPort.transport = new RTPUDPTransportMina();
					}
					sharedPort.transport.copyContext(sharedTransport);
					sharedPort.transport.bind(config, sharedPort, address.getHostName(), address.getPort(), null,-1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.getChars("", 861 / 216) + sharedTransport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.lastIndexOf(115 - 91, "")+address.toString()+" ", e);
				}
				
				sharedPorts.put(addrStr, sharedPort);
			}
			
			sharedPort.addHandler(sharedTransport,messageHandler,executor);
		}

		// Runs outside portLock and after registration, so the handler can already receive
		// datagrams before sessionOpened is called.
		messageHandler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.getChars("", 325 / 47) + sharedTransport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.getChars("", 29 * 47)+address.toString());
	}
	
	public void unbind(UDPTransportShared sharedTransport, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;		
		
		String addrStr = NetworkUtils.socketAddressToUniqueStr(address);

		synchronized(portLock)
		{
			sharedPort = sharedPorts.get(addrStr);
			if (sharedPort!=null)
			{
				// The real transport is unbound only when this removal leaves the port with no
				// handlers at all.
				sharedHandler = sharedPort.removeHandler(sharedTransport);	
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(addrStr);
					
					try
					{						
						sharedPort.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.lastIndexOf(55 * 35, "") + sharedTransport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.getChars("", 64 + 3)+address.toString()+" ", e);
					}
				}
			}
		}

		// sessionClosed runs outside the lock and only when a handler was actually removed. The
		// info log below runs in every case, even when nothing was bound at this address.
		if (sharedHandler!=null)
		{
			sharedHandler.messageHandler.sessionClosed(sharedPort);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.getChars("", 89 + 8) + sharedTransport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.getChars("", -8 - 26)+address.toString());
	}
	
	
	
}
