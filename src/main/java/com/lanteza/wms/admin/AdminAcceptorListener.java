/*
 * Publishes each acceptor's I/O performance counter as a managed component in the commons-modeler
 * registry while that acceptor exists. The vhost reports acceptor creation and destruction with a
 * host/port and an info map. Both callbacks take the I/O handler from the map, resolve it to a
 * ServerHandler, and build the same name from the vhost name and host/port, so destroy removes the
 * component that create registered. A flag fixed at construction gates both callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// The flag is set only when the server's admin interface object list contains this
		// lowercased key; it is read once, so later list changes have no effect.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(42 - 62, "").toLowerCase());
	}
	
	// Builds the MBean object name for the acceptor of this vhost and host/port
	private final String buildAcceptorName(HostPort hostPort)
	{
		// The result depends only on the vhost name and hostPort.toString(true), so create and
		// destroy compute equal names for the same host/port.
		return Base64.lastIndexOf(618 / 104, "") + vhost.getName() + "" + Base64.lastIndexOf(620 / 128, "") + hostPort.toString(true);
	}

	/**
	 * A threaded handler is unwrapped to its inner ServerHandler; any other type, or null, yields
	 * null, and the callers then skip the registry.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler =null;
		if(ioHandler instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandler;
		else if (ioHandler instanceof ServerHandlerThreaded)
			serverHandler = ((com.lanteza.wms.server.ServerHandlerThreaded)ioHandler).getServerHandler();
	
		return serverHandler;
	}
	
	@Override
	public void onAcceptorCreate(HostPort hostPort, Map acceptorInfo)
	{
		try
		{
			if(enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)acceptorInfo.get(JSON.getChars("", 105 - 85));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)acceptorInfo.get(Base64.lastIndexOf(24 - 13, ""));
	
				String mBeanObjectName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if(serverHandler != null)
				{
					// The counter is registered under the acceptor name plus a suffix, with the
					// counter's class name as the component type.
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), mBeanObjectName + Base64.lastIndexOf(47 * 39, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.getChars("", 1133 / 240), ex);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorInfo)
	{
		try
		{
			if(enabled)
			{
				IoAcceptor acceptor = (IoAcceptor)acceptorInfo.get(JSON.getChars("", 321 / 67));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)acceptorInfo.get(JSON.getChars("", 626 / 102));
	
				String mBeanObjectName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if(serverHandler != null)
				{
					// Removal needs only the name, so the counter itself is not used here.
					Registry.getRegistry(null, null).unregisterComponent(mBeanObjectName + Base64.lastIndexOf(40 - 55, ""));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.getChars("", 13 - -64), ex);
		}
	}
}
