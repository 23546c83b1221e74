/*
 * Opens outgoing unicast UDP connections on a fixed pool of MINA DatagramConnectors, which are
 * created lazily and share the virtual host's transport executor. connect selects a connector by
 * load, starts an asynchronous connect and records a UnicastOutgoingConnection holding the connect
 * future and the connector index. disconnect reverses that bookkeeping and closes the session.
 * connectionLock guards the connector array, the connection list and both counters, and init must
 * run before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0; 
		public ConnectorHolder(DatagramConnector connector)
		{
			super();
			this.connector = connector;
		}
	
		
	}
	
	/**
	 * Static and mutable fill threshold: a connector keeps taking connections until it holds this
	 * many.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	
	

	private int maxConnectors = -1;
	private ConnectorHolder[] connectors = null;

	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object connectionLock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;


	public UnicastOutgoing()
	{
		
	}

	public void init(int maxConnectors,IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		this.connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// Prefers an unused or lightly loaded connector, otherwise the least loaded one
	private final int pickConnector()
	{
		// The first empty slot gets a new connector; otherwise the first slot below MINCONNECTIONS
		// is used, otherwise the lowest count, with the earliest slot winning ties. For example,
		// with two slots and counts [30, 21], index 0 becomes the least loaded at 30, then index 1
		// replaces it at 21 and is returned.
		int connIdx = 0;
		int leastConnections = Integer.MAX_VALUE;
		
		for(int i=0;i<connectors.length;i++)
		{
			if (connectors[i]==null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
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
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		UnicastOutgoingConnection retConn = null;
		try
		{
			synchronized(connectionLock)
			{				
				int connIdx = pickConnector();

				ConnectorHolder holder = connectors[connIdx];
				
				InetSocketAddress addr = null;
				// A null address means the wildcard address on the given port.
				if (address == null)
					addr = new InetSocketAddress(port);
				else
					addr = new InetSocketAddress(address, port);

				DatagramConnectorConfig dgConfig = new DatagramConnectorConfig();
				dgConfig.setThreadModel(ThreadModel.MANUAL);
				dgConfig.getFilterChain().addLast(JSON.getChars("", 6633 / 1139), new ExecutorFilter(new ExecutorExecutor(this.executor)));
				dgConfig.setSessionRecycler(new ExpiringSessionRecycler(0));

				IoSessionConfig sessionConfig = dgConfig.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				// Built without a message handler; only the target address is set.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, addr, null);

				// The connect is not awaited here. The future is stored on the connection, and its
				// session is fetched at disconnect.
				ConnectFuture connectFuture = holder.connector.connect(addr, handlerAdapter, dgConfig);
				retConn = new UnicastOutgoingConnection(this, holder.connector, connIdx, handlerAdapter, connectFuture);
				connections.add(retConn);
				holder.count++;
				connectionCount++;		
			}
		}
		catch (Exception e)
		{
			// An exception thrown before the bookkeeping skips the count increments, and the
			// caller receives null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(58 - -49, ""), e);
		}
		return retConn;
	}
	
	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session = null;
		UnicastOutgoingConnection conn = null;
		try
		{
			synchronized(connectionLock)
			{				
				// Unknown or already disconnected connections are ignored, so the counts drop only
				// once per connection.
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					conn = (UnicastOutgoingConnection)connection;
					int connIdx = conn.connectorIndex;
					ConnectorHolder holder = connectors[connIdx];
					holder.count--;
					connectionCount--;
					session = conn.connectFuture.getSession();
					connections.remove(conn);
				}
			
			}
			
			// isOpen is cleared under the connection's own monitor, and the session is closed only
			// if the future returned one.
			if (conn != null)
			{
				synchronized(conn)
				{
					conn.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(47 + 6, ""), e);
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
