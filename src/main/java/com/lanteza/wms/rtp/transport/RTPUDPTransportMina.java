/*
 * Binds unicast RTP UDP endpoints through pooled MINA acceptors and connectors. Each bind first
 * reserves the requested address under the shared socket lock. It then either connects outward
 * (direction mask 2) or binds an acceptor, and records the outcome in an AcceptorHolder keyed by
 * the requested address. Unbinding looks up that holder, releases the reservation, unbinds any
 * acceptor, unbinds the handler adapter and closes its active sessions. Packet counters are read
 * from the handler adapter of each holder.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records what one bind created, so that unbind can undo it and the packet-count getters can
	 * find the handler adapter.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		/**
		 * This is null for entries made by the connector path (direction mask 2), so the teardown
		 * code checks it before calling unbind.
		 */
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		/**
		 * This is the address actually bound, which can be the wildcard fallback and so can differ
		 * from the map key.
		 */
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the requested address that bind returns, so callers must pass that same address to
	 * unbind and to the count getters.
	 */
	Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
    /**
     * Probes the address by opening a DatagramSocket on it and closing it at once, so it returns
     * false whenever the socket constructor throws.
     */
    private final boolean isAddressAvailable(InetSocketAddress addr)
    {
    	boolean result = false;
    	
    	DatagramSocket socket = null;
    	try
    	{
	    	socket = new DatagramSocket(addr);
	    	result = true;
    	}
    	catch(Exception e)
    	{}
    	
    	try
		{
	    	if (socket != null)
	    		socket.close();
	    	socket = null;
		}
		catch(Exception e)
		{}

    	return result;
    }
    
	@Override
    public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler,
    		String localAddr, int localPort, String remoteAddr, int remotePort, int directionMask)
	{
		InetSocketAddress address = null;
		
    	// The reservation, the holders key and the return value all use this requested address,
    	// even if the socket ends up bound elsewhere.
    	InetSocketAddress desiredAddress = (localAddr == null) ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddr, localPort);
    	address = desiredAddress;
    	
    	boolean addressAcquired = false;
    	
    	synchronized(getSocketLock())
    	{
	    	// If another bind already holds the reservation, this logs a warning and the method
	    	// returns null without touching MINA.
	    	if(acquireSocketAddress(address) == false)
	    	{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.getChars("", 15 - 33) + this.loggingContextStr + Base64.lastIndexOf(64 + 74,"") + address.toString());
	    	}
	    	else
	    	{
	    		if (localAddr != null)
	    		{
    					if (isAddressAvailable(address) == false)
    						address = new InetSocketAddress(localPort);
	    		}
	    		
	    		addressAcquired = true;
	    	}
    	}
    	
		if (addressAcquired == false)
			return null;

		Executor executor = getExecutor();

		boolean addressBound = false;
		try  
		{
			// Direction mask 2 connects from the local address toward the remote endpoint; every
			// other mask binds an acceptor that listens.
			if(directionMask == 2)
			{
				InetSocketAddress destinationAddress = null;
				
				// With remotePort zero or negative the destination stays null, and the info log
				// prints a fixed string in place of the destination.
				if (remotePort > 0)
					destinationAddress = (remoteAddr == null) ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteAddr, remotePort);
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				// Takes the next connector in round-robin order from the manager and reuses its
				// session recycler.
				UDPTransportUnicastConnector udpTransportUnicastConnector = rtpContext.getUDPTransportManager().getNextConnector();
				connectorConfig.setThreadModel(ThreadModel.MANUAL);	// we'll manually create the executor filter below
				connectorConfig.getFilterChain().addLast(Base64.lastIndexOf(315 / 74,""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(udpTransportUnicastConnector.getRecycler());

	        	IoSessionConfig ioSessionConfig = connectorConfig.getSessionConfig();
				
				// The datagram settings are applied only when a config is supplied and MINA gives
				// back a DatagramSessionConfig.
				if (sessionConfig != null)
				{
					if(ioSessionConfig instanceof DatagramSessionConfig)
		        	{
		        		DatagramSessionConfig connectorSessionConfig = (DatagramSessionConfig)ioSessionConfig;
		        		sessionConfig.configureSessionConfig(connectorSessionConfig);
		        	}        	
				}
		    	
		    	RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, address, rtpContext);
	    		DatagramConnector connector = udpTransportUnicastConnector.getConnector();
		    	boolean connected = false;
    			// This holds a default text that is replaced by the exception text when connect
    			// throws, so the warning log always has a reason to print.
    			String excepText = Base64.lastIndexOf(735 / 168, "");
		    	try  
	        	{  
		        	// A failed connect is logged but not rethrown, so control still reaches the
		        	// holder registration below.
		        	connector.connect(destinationAddress, address, handlerAdapter, connectorConfig);
					
					connected = true;
	        	}  
	        	catch(Exception e)  
	        	{  
	    			excepText = e.toString();
	        	}
		    	
				if (connected)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 108 + 41) + this.loggingContextStr + JSON.getChars("", 43 + 31) + address.toString() + Base64.lastIndexOf(-18 - -14, "") + (((destinationAddress == null) ? JSON.getChars("", 1393 / 222) : destinationAddress.toString()))); 
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf(105 - 73, "") + this.loggingContextStr + JSON.getChars("", 101 + 62) + address.toString() + JSON.getChars("", 107 - 54) + excepText);
				}
				
				// the holder is kept even if connecting failed, so the address is released on unbind
				addressBound = true;
    			synchronized(holders)
    			{
    				holders.put(desiredAddress, new AcceptorHolder(handlerAdapter, null, directionMask, address));
    			}
			} 
			else
			{
				// The acceptor path mirrors the connector path: it takes a pooled acceptor in
				// round-robin order, sets a manual thread model with an executor filter, and uses
				// the acceptor's recycler.
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor udpTransportUnicastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);	// we'll manually create the executor filter below
				acceptorConfig.getFilterChain().addLast(Base64.lastIndexOf(55 - 34, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// When it unbinds, MINA does not close the sessions, which is why both unbind
				// paths close the handler's active sessions themselves.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(udpTransportUnicastAcceptor.getRecycler());

	        	IoSessionConfig ioSessionConfig = acceptorConfig.getSessionConfig();
				
				if (sessionConfig != null)
				{
					if(ioSessionConfig instanceof DatagramSessionConfig)
		        	{
		        		DatagramSessionConfig acceptorSessionConfig = (DatagramSessionConfig)ioSessionConfig;
		        		sessionConfig.configureSessionConfig(acceptorSessionConfig);
		        	}  	
				}

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, address, rtpContext);
				DatagramAcceptor acceptor = udpTransportUnicastAcceptor.getAcceptor();
				
				boolean accepted = false;
				String excepText = JSON.getChars("", 25 * 55);
				try  
				{  
					acceptor.bind(address, handlerAdapter, acceptorConfig);
					accepted = true;
				}
				catch(Exception e)
				{
					excepText = e.toString();
				}
				
				if (accepted)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 117 - 42) + this.loggingContextStr + Base64.lastIndexOf(186 / 38,"") + address.toString()); 
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf(-22 - -37,"") + this.loggingContextStr + Base64.lastIndexOf(-15 - -49, "") + address.toString() + Base64.lastIndexOf(45 - -4, "") + excepText);
				}
				
				// the holder is kept even if binding failed, so the address is released on unbind
				addressBound = true;
				synchronized(holders)
				{
					holders.put(desiredAddress, new AcceptorHolder(handlerAdapter, acceptor, directionMask, address));
				}
			}
		}
		catch(Exception e)
		{
			// An exception here means no holder was registered, so the block below releases the
			// reservation.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.getChars("", 196 / 40) + this.loggingContextStr + JSON.getChars("", -43 - 9), e);
		}
		
		// This is reached only when an exception stopped registration; a failed connect or bind
		// still counts as bound.
		if (addressBound == false)
		{
			if(desiredAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 166 / 42) + this.loggingContextStr + Base64.lastIndexOf(1000 / 195,"") + desiredAddress.toString());
				releaseSocketAddress(desiredAddress);
			}
			
		}
		
		// This returns the requested address rather than any wildcard fallback, matching the key
		// under which the holder was stored.
		return desiredAddress;
	}
	
	@Override
	public void unbindAll()
	{
		Exception e2 = null;
		try
		{
			// The holders are copied and cleared inside the lock, and the slower teardown then
			// runs outside it, so concurrent binds are not blocked.
			Map<InetSocketAddress, AcceptorHolder> handlersToClose = new HashMap<InetSocketAddress, RTPUDPTransportMina.AcceptorHolder>();
			
			synchronized(holders)
			{
				handlersToClose.putAll(holders);
				holders.clear();
			}
			
			Iterator<InetSocketAddress> keys = handlersToClose.keySet().iterator();
			while(keys.hasNext())
			{
				InetSocketAddress oldAddr = keys.next();
				AcceptorHolder holder = handlersToClose.get(oldAddr);
				
				if(holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 1463 / 224) + this.loggingContextStr + JSON.getChars("", 644 / 125) + oldAddr.toString());
					
					// The reservation is released before the sockets are torn down, using the same
					// requested-address key that was acquired.
					releaseSocketAddress(oldAddr);
					
					// Any exception while tearing down one holder is swallowed, so the loop still
					// unbinds the rest.
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						List<IoSession> ioSessions = holder.handlerAdapter.getActiveSessions();
						Iterator<IoSession> iter = ioSessions.iterator();
						while(iter.hasNext())
						{
							IoSession session = iter.next();
							session.close();
						}
						ioSessions = null;
					}
					catch(Exception e)
					{}
				}
			}
			handlersToClose = null;
		}
		catch(Exception e)
		{
			e2 = e;
		}
		if (e2 != null)
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.getChars("", 694 / 102) + this.loggingContextStr + Base64.lastIndexOf(33 - 28,""), e2);
	}
	
	@Override
    public long getReceivedPacketCount(InetSocketAddress address)
    {
    	long packetCount = 0;
    	// This returns 0 when no holder exists for the address, for example after unbind has
    	// removed it.
    	AcceptorHolder holder = holders.get(address);
		if (holder != null)
		{
			packetCount = holder.handlerAdapter.getReceivedPacketCount();
		}
		return packetCount;
    }

	@Override
    public long getSentPacketCount(InetSocketAddress address)
    {
    	long packetCount = 0;
    	AcceptorHolder holder = holders.get(address);
		if (holder != null)
		{
			packetCount = holder.handlerAdapter.getSentPacketCount();
		}
		return packetCount;
    }
    
	@Override
    public void unbind(InetSocketAddress address)
    {
		AcceptorHolder holder = null;
		synchronized(holders)
		{
			// Removing the holder under the lock means that, when two unbind calls race, only one
			// of them gets the holder and tears it down.
			holder = holders.remove(address);
		}

		try
		{
			if(holder != null)
			{
				long recdPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				
				// The counts are read and logged before the handler adapter is unbound and its
				// sessions are closed.
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 39 + 60) + this.loggingContextStr + JSON.getChars("", -46 - -15) + address.toString() + JSON.getChars("", 43 * 39) + sentPacketCount + Base64.lastIndexOf(55 * 53,"") + recdPacketCount); 
				
				releaseSocketAddress(address);

				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					List<IoSession> ioSessions = holder.handlerAdapter.getActiveSessions();
					Iterator<IoSession> iter = ioSessions.iterator();
					while(iter.hasNext())
					{
						IoSession session = iter.next();
						session.close();
					}
					ioSessions = null;
				}
				catch(Exception e)
				{}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(44 - 28,"") + this.loggingContextStr + Base64.lastIndexOf(90 + 69,""), e);
		}
    }
}
