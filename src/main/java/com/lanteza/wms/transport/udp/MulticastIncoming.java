/*
 * Manages listeners that receive multicast for one virtual host. init takes an executor from the
 * host's transport thread pool and must run before bind. bind creates a MulticastListener, wraps
 * it in a connection, registers it and starts the listener thread. unbind removes the connection,
 * marks it closed and tells the listener to leave the group and stop. The list of connections and
 * its counter are changed only while holding lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vHost = null;
	private int index = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;

	private long connectionCount = 0;


	public void init(int index, IVHost vHost)
	{
		this.vHost = vHost;
		this.executor = this.vHost.getTransportThreadPool().getExecutor();
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String multicastAddress, int multicastPort)
	{
		MulticastIncomingConnection mconn = null;
		try
		{
			
			// The list and the counter change under one lock, so getConnectionCount always matches
			// the registered connections.
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				listener.bind(datagramConfig, executor, handler, multicastAddress, multicastPort);
				mconn = new MulticastIncomingConnection(this, listener);

				connections.add(mconn);
				
				connectionCount++;
				
				// A daemon listener does not keep the JVM alive, and it is registered before it
				// starts so unbind can find it.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.getChars("",3), e);
		}

		// Returns null when an exception occurs before the connection object is built; the error
		// is logged rather than thrown.
		return mconn;
	}
	
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection mconn = null;
		try
		{
			synchronized(lock)
			{
				// The membership check makes a repeated or foreign unbind a no-op, so the counter
				// is never decremented twice.
				if (connection instanceof MulticastIncomingConnection && connections.contains(connection))
				{
					mconn = (MulticastIncomingConnection)connection;
					
					connectionCount--;

					connections.remove(mconn);
				}
			}
			
			// Closing happens outside lock so other binds are not held up while leaving the group;
			// it runs under the connection's own monitor so isOpen changes together with the
			// listener shutdown.
			if (mconn != null)
			{
				synchronized(mconn)
				{
					mconn.isOpen = false;
					mconn.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(1,""), e);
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
