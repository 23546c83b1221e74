/*
 * Binds incoming unicast UDP listeners onto a fixed pool of MINA DatagramAcceptors, which are
 * created lazily and all run on the virtual host's transport executor. bind picks an acceptor,
 * builds a fresh acceptor config, wraps the caller's handler in an RTPUDPHandler and binds it. It
 * then records a UnicastIncomingConnection that holds the acceptor's index. unbind uses that index
 * to decrement the acceptor's count and unbinds the address. connectionLock guards the acceptor
 * array, the connection list and both counters, and init must run before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	
	/**
	 * Pairs an acceptor with the number of live connections currently assigned to it.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0; 
		public ConnectorHolder(DatagramAcceptor connector)
		{
			super();
			this.acceptor = connector;
		}
	
		
	}
	
	/**
	 * Static and mutable fill threshold: an acceptor keeps taking connections until it holds this
	 * many, and only then is the next slot considered.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	
	

	private int maxConnectors = -1;
	private ConnectorHolder[] connectors = null;

	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object connectionLock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;


	public UnicastIncoming()
	{
		
	}

	public void init(int maxConnectors,IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		this.connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// Prefers an unused or lightly loaded acceptor, otherwise the least loaded one
	private final int pickConnector()
	{
		// Example with three slots and MINCONNECTIONS 20, counts [20, 25, empty]: index 0 (20 is
		// not below 20) becomes the least loaded, index 1 (25) is skipped, then slot 2 gets a new
		// acceptor and 2 is returned. With counts [20, 25, 22] every slot is full, so the least
		// loaded, index 0, is returned. Ties keep the earlier index because the comparison is
		// strict. This must run under connectionLock because it fills empty slots.
		int connIdx = 0;
		int leastConnections = Integer.MAX_VALUE;
		
		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i]==null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				connIdx = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				connIdx = i;
				break;
			}
			else if (connectors[i].count < leastConnections)
			{
				leastConnections = connectors[i].count;
				connIdx = i;
			}
		}
		
		return connIdx;
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port)
	{
		UnicastIncomingConnection retConn = null;
		try
		{
			synchronized(connectionLock)
			{				
				int connIdx = pickConnector();

				ConnectorHolder holder = connectors[connIdx];
				
				InetSocketAddress addr = null;
				// A null address binds the wildcard address on the given port.
				if (address == null)
					addr = new InetSocketAddress(port);
				else
					addr = new InetSocketAddress(address, port);

				// A new config is built for each bind. The MANUAL thread model leaves event
				// dispatch to the ExecutorFilter appended here, which hands events to the vhost
				// executor.
				DatagramAcceptorConfig dgConfig = new DatagramAcceptorConfig();
				dgConfig.setThreadModel(ThreadModel.MANUAL);
				dgConfig.getFilterChain().addLast(JSON.getChars("", 119 - 80), new ExecutorFilter(new ExecutorExecutor(this.executor)));

				IoSessionConfig sessionConfig = dgConfig.getSessionConfig();
				// Socket options from the datagram config are applied only when one is given and
				// MINA's session config is of the datagram type.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, addr, null);

				boolean bound = false;
				
				// Replaced by the last exception's text, which is logged in the warning when
				// neither bind attempt succeeds.
				String errMsg = JSON.getChars("", 3882 / 873);
				try
				{
					holder.acceptor.bind(addr, handlerAdapter, dgConfig);
					bound = true;
				}
				catch (Exception e)
				{
					errMsg = e.toString();
				}
				
				// Retry on the wildcard address when binding the specific address failed
				if (!bound && addr.getAddress()!=null)
				{
					addr = new InetSocketAddress(addr.getPort());
					// A new adapter is built so that it carries the address actually being bound.
					handlerAdapter = new RTPUDPHandler(messageHandler, addr, null);
					try
					{
						holder.acceptor.bind(addr, handlerAdapter, dgConfig);
						bound = true;
					}
					catch (Exception e)
					{
						errMsg = e.toString();
					}
				}
				

				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", 126 - 9) + addr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf(33 * 59, "") + addr.toString() + Base64.lastIndexOf(88 - 60, "") + errMsg);	
				retConn = new UnicastIncomingConnection(this, holder.acceptor, connIdx, handlerAdapter);
				connections.add(retConn);
				holder.count++;
				connectionCount++;		
			}
		}
		catch (Exception e)
		{
			// Any exception escaping the locked section leaves retConn null, so the caller
			// receives null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.getChars("", 68 + 26), e);
		}
		return retConn;
	}
	
	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{		
		UnicastIncomingConnection conn = null;
		try
		{
			synchronized(connectionLock)
			{				
				// The membership check makes unbinding an unknown or already removed connection a
				// no-op, so the counts are decremented only once per connection.
				if (connection instanceof UnicastIncomingConnection && connections.contains(connection))
				{
					conn = (UnicastIncomingConnection)connection;
					int connIdx = conn.connectorIndex;
					ConnectorHolder holder = connectors[connIdx];
					holder.count--;
					connectionCount--;
					connections.remove(conn);
				}
			
			}
			
			// The acceptor is unbound outside connectionLock, under the connection's own monitor,
			// so other binds and unbinds are not held up by the socket teardown.
			if (conn != null)
			{
				synchronized(conn)
				{
					conn.handlerAdapter.unbind();
					conn.acceptor.unbind(conn.getAddress());
				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(-35 - 1, ""), e);
		}
	}
	
	@Override
	public long getConnectionCount()
	{
		synchronized(connectionLock)
		{
			return connectionCount;
		}
		
	}

}
