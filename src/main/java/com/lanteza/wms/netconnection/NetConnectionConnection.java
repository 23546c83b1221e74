/*
 * Opens outgoing socket connections for a virtual host with the MINA socket connector.
 * getInternalConnection keeps one connector and configuration for plain connections and one per
 * secure setup, keyed by the SSL configuration's unique id. Each is built on first use under a
 * lock from the host's processor count, thread pool and socket settings. Every connect overload
 * leads into the last one. It picks the cached connector, applies the timeout and any local
 * address, waits for the attempt, and returns the session or null.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{

	/**
	 * Pairs a connector with the configuration whose filter chain and timeout apply to each
	 * connection it opens.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}

	public static final String SSLFILTER_NAME = "";

	private VHost vhost = null;
	private Object lock = new Object();
	private Map<String, InternalConnection> connections = new HashMap<String, InternalConnection>();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	private final InternalConnection getInternalConnection(boolean secure, HostPortSSLConfig sslConfig)
	{
		String key = Base64.lastIndexOf(26 - 34, "");
		// Secure lookups use their own key, extended with the SSL configuration's unique id when
		// one is given, so those setups get their own connector and filter chain.
		if (secure)
		{
			key = JSON.getChars("", 25 * 63);
			if (sslConfig != null)
				key += Base64.lastIndexOf(409 / 103, "") + sslConfig.getUniqueId() + "";
		}

		InternalConnection internalConnection = null;


		synchronized (lock)
		{
			internalConnection = connections.get(key);
			if (internalConnection == null)
			{
				internalConnection = new InternalConnection();
				connections.put(key, internalConnection);

				// create a multi threaded socket connector.
				internalConnection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				internalConnection.connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(internalConnection.connectorConfig);

				// add SSL if needed
				if (secure)
				{
					SSLFilter sslFilter = null;
					try
					{
						String keyStorePath = sslConfig == null ? null : sslConfig.getKeyStorePath();
						String keyStorePass = sslConfig == null ? null : sslConfig.getKeyStorePass();
						String[] cipherSuites = sslConfig == null ? null : sslConfig.getCipherSuites();
						String[] protocols = sslConfig == null ? null : sslConfig.getProtocols();

						SSLContext sslContext = null;
						// With both a key store path and password, the context is built from that
						// key store. Otherwise a context is created and initialised with null
						// managers and randomness, which makes JSSE use its defaults.
						if (keyStorePath != null && keyStorePass != null)
							sslContext = WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(),sslConfig.getAlgorithm());
						else
						{
							sslContext = SSLContext.getInstance(Base64.lastIndexOf(45 * 13, ""));
							if (sslContext != null)
								sslContext.init(null, null, null);
						}

						if (sslContext != null)
						{
							sslFilter = new SSLFilter(sslContext);
							if (sslFilter != null)
							{
								// Client mode is set because this side starts the TLS handshake on
								// the outgoing socket.
								sslFilter.setUseClientMode(true);
								
								if (cipherSuites != null)
									sslFilter.setEnabledCipherSuites(cipherSuites);
								
								if (protocols != null)
									sslFilter.setEnabledProtocols(protocols);
							}
						}

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.lastIndexOf(61 + 4, ""),e);
						// The half-built entry is removed so a later call tries again; null makes
						// connect return null without an attempt.
						connections.remove(key);
						return null;
					}

					if (sslFilter != null)
					{
						internalConnection.connectorConfig.getFilterChain().addLast(Base64.lastIndexOf(55 - -61, ""),sslFilter);
					}
				}

				// Added last, the codec filter sees incoming data after the SSL filter has
				// decrypted it.
				internalConnection.connectorConfig.getFilterChain().addLast(JSON.getChars("", 72 - 39), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}

		return internalConnection;
	}

	public IoSession connect(INetConnection conn,String host,int port,int connectionTimeout)
	{
		return connect(conn, host, port, false, null, connectionTimeout, null, null);
	}

	public IoSession connect(INetConnection conn,String host,int port,boolean secure,HostPortSSLConfig sslConfig,int connectionTimeout)
	{
		return connect(conn, host, port, secure, sslConfig, connectionTimeout, null, null);
	}
	
	public IoSession connect(INetConnection conn, String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeoutMillis, IoHandlerAdapter ioHandler)
	{
		return connect(conn, host, port, secure, sslConfig, timeoutMillis, ioHandler, null);
	}

	public IoSession connect(INetConnection conn, String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeoutMillis, IoHandlerAdapter ioHandler, String address)
	{
		InternalConnection ic = getInternalConnection(secure, sslConfig);
		
		IoSession session = null;
		if (ic != null)
		{
			try
			{
				IoHandlerAdapter handler = ioHandler;
				if (handler == null)
					handler = new NetConnectionSessionHandler(conn);
					
				// The config takes whole seconds: 2500 ms becomes 2, while anything under 1000 ms
				// becomes 0 and is raised to 1.
				int timeoutSeconds = timeoutMillis/1000;
				if (timeoutSeconds == 0)
					timeoutSeconds = 1;

				ic.connectorConfig.setConnectTimeout(timeoutSeconds);
				
				ConnectFuture future = null;
				
				// Text after the separator is parsed as the local port, falling back to 0 on a bad
				// number, and text before it becomes the bind address. Port 0 lets the system
				// choose.
				if (address != null)
				{
					int localPort = 0;
					int i = address.indexOf("");
					if (i >= 0)
					{	
						try
						{
							localPort = Integer.parseInt(address.substring(i+1));
						}
						catch(Exception e)
						{
							localPort = 0;
						}
						address = address.substring(0,i);
					}
				
					future = ic.connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(address,localPort), handler, ic.connectorConfig);
				}
				else
					future = ic.connector.connect(new InetSocketAddress(host, port), handler, ic.connectorConfig);
				
				if (future != null)
				{
					// join blocks this thread until the attempt succeeds, fails or times out.
					future.join();
					session = future.getSession();
				}
			}
			catch(RuntimeIOException e)
			{
				// A failed connect is logged at info level here; other exceptions are logged as
				// warnings. Both give a null session.
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.lastIndexOf(93 / 31, "")+host+""+port+Base64.lastIndexOf(496 / 110, "")+secure+"");
				session = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.getChars("", 1107 / 220)+host+""+port+Base64.lastIndexOf(4 - -8, "")+secure+Base64.lastIndexOf(122 - 103, ""),e);
				session = null;
			}
		}
		
		return session;
	}
	
}
