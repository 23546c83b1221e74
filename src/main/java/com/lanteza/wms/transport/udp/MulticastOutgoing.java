/*
 * Opens multicast send connections and spreads them over a fixed-size array of shared UDPSender
 * connectors. init must run first, because it sizes that array and takes the executor from the
 * host's thread pool. connect picks a connector with selectConnectorIndex, then opens a socket
 * joined and connected to the group and records the connection. disconnect reverses those counts
 * and closes the socket. The connector array, connection list and counters are changed only under
 * lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A connector serving fewer than this many connections is taken without looking further, so
	 * early connectors fill up to 20 before a new UDPSender is created.
	 */
	public static int MINCONNECTIONS = 20;
	
	/**
	 * count is the number of open connections currently sharing this sender.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender s)
		{
			this.sender = s;
		}
	}
	
	private int maxConnectors = -1;
	private IVHost vHost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
    private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
    private Object lock = new Object();
 
    private long connectionCount = 0;

    /**
     * With maxConnectors 0 the array is empty, so connect fails when indexing slot 0, logs the
     * error and returns null.
     */
    public void init(int maxConnectors, IVHost vHost)
	{
    	this.maxConnectors = maxConnectors;
    	this.connectors = new ConnectorHolder[maxConnectors];

    	this.vHost = vHost;
		this.executor = this.vHost.getTransportThreadPool().getExecutor();
	}

	// picks the first free or lightly used connector, otherwise the least loaded one
	private final int selectConnectorIndex()
	{		
		// Trace with MINCONNECTIONS 20 and slots [20, 25, null]: slot 0 becomes the minimum but is
		// not below 20, slot 1 is skipped, and slot 2 is created and returned. With a full array
		// [30, 22], the least loaded slot, index 1, is returned.
		int minConnectorIndex = 0;
		int minConnections = Integer.MAX_VALUE;
		for(int i=0;i<this.connectors.length;i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new UDPSender(executor));
				minConnectorIndex = i;
				break;
			}
			
			if (this.connectors[i].count < MINCONNECTIONS)
			{
				minConnectorIndex = i;
				break;
			}
			
			if (this.connectors[i].count < minConnections)
			{
				minConnections = this.connectors[i].count;
				minConnectorIndex = i;
			}
		}		
		return minConnectorIndex;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String multicastAddress, int multicastPort)
    {
		MulticastSocket mcsocket = null;
		MulticastOutgoingConnection mconn = null;
		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connectorHolder = this.connectors[connectorIndex];
				
				InetAddress multicastGroup = InetAddress.getByName(multicastAddress);
				// The socket is declared outside the lock block so a partly set up socket can be
				// closed if a later step throws.
				mcsocket = new  MulticastSocket(multicastPort);  

				mcsocket.setTrafficClass(datagramConfig.getTrafficClass());
				mcsocket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
				mcsocket.setSendBufferSize(datagramConfig.getSendBufferSize());
				mcsocket.setReuseAddress(datagramConfig.isReuseAddress());
				mcsocket.setSoTimeout(datagramConfig.getMulticastTimeout());

				mcsocket.joinGroup(multicastGroup);
				// Connecting fixes the destination, so handleSendMessage can send packets that
				// carry no address.
				mcsocket.connect(multicastGroup, multicastPort);

				mconn = new MulticastOutgoingConnection(this, mcsocket, connectorHolder.sender, connectorIndex);
		
				this.connections.add(mconn);
				// Counts change only after every socket step succeeds, so a failed connect leaves
				// them as they were.
				connectorHolder.count++;
				
				connectionCount++;
			}
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.getChars("",-24), e);
		}
	    
	    // On failure, a socket that was already opened is closed so it is not leaked.
	    if (mconn == null)
	    {
	    	if (mcsocket != null)
	    	{
		    	try
		    	{
		    		mcsocket.close();
		    	}
		    	catch (Exception e)
		    	{   		
		    	}
	    	}
	    	mcsocket = null;
	    }
	    
	    return (IUDPTransportOutgoingConnection)mconn;
    }
    
    public void disconnect(IUDPTransportOutgoingConnection connection)
    {
		MulticastSocket mcsocket = null;
		MulticastOutgoingConnection mconn = null;
		try
		{
			synchronized(lock)
			{
				// The membership check keeps a repeated disconnect from decrementing the connector
				// count and the total twice.
				if (connection instanceof MulticastOutgoingConnection && this.connections.contains(connection))
				{
					mconn = (MulticastOutgoingConnection)connection;
					
					int connectorIndex = mconn.connectorIndex;
					connectors[connectorIndex].count--;
					
					connectionCount--;
					
					mcsocket = mconn.socket;

					this.connections.remove(mconn);
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.lastIndexOf(3,""), e);
		}
		
		if (mconn != null)
		{
			// isOpen is cleared under the connection's monitor, which both send methods also hold,
			// so a send in progress finishes before the socket closes and later sends are skipped.
			synchronized(mconn)
			{
				mconn.isOpen = false;
				
				if (mcsocket != null)
				{
					try
			    	{
						mcsocket.close();
			    	}
			    	catch (Exception e)
			    	{   		
			    	}				
				}
				
				mcsocket = null;
			}
		}
    }
    
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}    
}
