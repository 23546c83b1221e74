/*
 * Opens outgoing TCP connections for RTSP work through one shared MINA SocketConnector and returns
 * the resulting IoSession. getInstance hands out a single process-wide instance, guarded by a
 * lock. The connector and its config are built on the first connect, using the reuse-address and
 * keep-alive options that the constructor sets. connect blocks until the attempt ends and returns
 * null if it fails, so callers must check the result.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection {
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		// These options only sit in hostPortConfig until getConnector first builds the socket
		// config and copies them into it.
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}

	public IoSession connect(IoHandlerAdapter ioHandler, String host, int port, int connectTimeout, String mediaCasterAddress)
	{
		IoSession session = null;
    	try 
        {
        	SocketConnector connector = getConnector();
        	// The timeout is written into the one shared config, so each call overwrites the value
        	// left by the call before it.
        	connectorConfig.setConnectTimeout(connectTimeout);
        	
        	ConnectFuture future = null;
        	if (mediaCasterAddress != null)
        	{
	            // Port 0 lets the system pick any free local port, while the connection still
	            // leaves from the given local address.
	            future = connector.connect(
	            			new InetSocketAddress(host, port),
	            			new InetSocketAddress(mediaCasterAddress,0),
	            			ioHandler,
	            			connectorConfig
	            		);
        	}
        	else
        	{
	            future = connector.connect(
	            			new InetSocketAddress(host, port),
	            			ioHandler,
	            			connectorConfig
	            		);   		
        	}
            // join waits for the attempt to finish; getSession then throws RuntimeIOException if
            // it failed, which lands in the catch below.
            future.join();
            session = future.getSession();
        }
        catch (RuntimeIOException e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.getChars("", 710 / 107) + host + "" + port + Base64.lastIndexOf(-62 - 31, ""), e);
        	session = null;
        }	               
        
    	return session;
	}
}
