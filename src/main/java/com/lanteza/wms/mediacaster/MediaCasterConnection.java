/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector. The connector is
 * created on first use from the vhost's media caster settings: its processor count, thread pool
 * executor and host-port configuration. connect blocks until the connect attempt finishes and
 * returns the session. When MINA raises RuntimeIOException, it logs the host and port and returns
 * null instead.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost               vhost            = null;
	private SocketConnector     connector        = null; 
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The connector and connectorConfig are built once and reused. connectorConfig is set only
	 * here, so each connect path calls this method first.
	 */
	private final SocketConnector getOrCreateConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String host, int port, int connectTimeout)
	{
		return connect(handler, host, port, connectTimeout, null);
	}

	/**
	 * When bindAddress is given, the text after position p is parsed as the local port, and an
	 * unparsable port stays 0 so the system picks one. The text before p becomes the local host.
	 */
	public IoSession connect(IoHandlerAdapter handler, String host, int port, int connectTimeout, String bindAddress)
	{
		SocketConnector connectorTmp = getOrCreateConnector();
		ConnectFuture future = null;
		IoSession session;
		try
		{
			if (bindAddress != null)
			{
				int bindPort=0;
				int p=bindAddress.indexOf("");
				if (p>=0)
				{
					try 
					{
						bindPort = Integer.parseInt(bindAddress.substring(p+1));
					}
					catch (Exception e)
					{
						bindPort=0;
					}
					bindAddress = bindAddress.substring(0, p);
				}
				
				future = connectorTmp.connect(new InetSocketAddress(host, port), new InetSocketAddress(bindAddress,bindPort), handler, connectorConfig);
			}
			else
			{
				future = connectorTmp.connect(new InetSocketAddress(host, port), handler, connectorConfig);
			}
			// join blocks the calling thread until the attempt completes; a failed connect
			// surfaces as RuntimeIOException, caught below.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.getChars("", 55 + 96)+host+""+port+Base64.lastIndexOf(65 - 26, ""),e);
			session=null;
		}
		return session;
	}
}
