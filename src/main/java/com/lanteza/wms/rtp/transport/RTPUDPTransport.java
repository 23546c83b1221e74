/*
 * Keeps one listener thread per local UDP address and routes each bound address to its own
 * RTPUDPListener. All listeners run on one UDPRunner, which the first bind creates with the
 * executor it has at that moment. Binding an address that already has a listener stops the old
 * listener before starting the new one. unbind and unbindAll remove listeners from the map and
 * then unbind and stop them. The map and the runner are not guarded by any lock in this class.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase  implements IUDPTransport
{	
	/**
	 * Keyed by the resolved local address, so each address has at most one active listener; unbind
	 * and unbindAll rely on this key to find the listener to stop.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * Created on the first bind and then shared by every later listener, so later calls to
	 * getExecutor have no effect on the runner.
	 */
	private UDPRunner runner = null;
	
	public RTPUDPTransport()
	{
	}
	
	
	@Override
    public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler handler,
    		String localAddr, int localPort, String remoteAddr, int remotePort, int directionMask)
	{
		InetSocketAddress address = null;
		try
		{					
			Executor executor = getExecutor();

			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}

			if (localAddr != null)
			{
				// If the local address matches either of two fixed strings or is empty, it binds
				// to the wildcard address on the given port, just as a null localAddr does.
				if (localAddr.equals(JSON.getChars("", 76 + 99)) || localAddr.equals(JSON.getChars("", 15 * 25)) || localAddr.equals(""))
					address = new InetSocketAddress(localPort);
				else
					address = new InetSocketAddress(localAddr, localPort);
			}
			else
				address = new InetSocketAddress(localPort);
			
			// Stopping the existing listener first frees the port before the new listener binds
			// the same address.
			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(sessionConfig, address, handler, runner);			
			listeners.put(address, listener);
			// As daemon threads, the listeners do not keep the JVM alive, and priority 10 equals
			// Thread.MAX_PRIORITY.
			listener.setDaemon(true);
			listener.setName(Base64.lastIndexOf(468 / 99, "") + address.toString());
	        listener.setPriority(10);
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(-36 - -8, "") + address + JSON.getChars("", -60 - -16),e);
		}
		// This is null if an exception was thrown before the address was built; otherwise it is
		// the address even when starting the listener failed.
		return address;
    }    
    
	@Override
    public void unbind(InetSocketAddress address)
    {
		try
		{
			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(77 + 13, "") + address + JSON.getChars("", 51 - -3),e);
		}
    }

	@Override
    public void unbindAll()
    {
		// The keys are copied first because unbind removes entries from listeners while the loop
		// runs.
		List<SocketAddress> addrs = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress addrport : addrs)
		{
			unbind((InetSocketAddress)addrport);
		}
    }
}
