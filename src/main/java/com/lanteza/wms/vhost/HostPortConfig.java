/*
 * Carries the socket settings for a host port and copies them onto MINA acceptor and connector
 * configs. It extends SocketSessionConfigImpl, so the session options it copies (reuse address,
 * buffer sizes, traffic class, keep-alive, out-of-band inline, linger, no-delay) come from the
 * inherited getters, while it adds its own backlog, connection timeout and read buffer size.
 * configureSocketAcceptor and configureSocketConnector set their own options, then call
 * applySessionConfig on the nested session config. Old and new values are logged only when debug
 * logging is on, and exceptions are logged rather than passed to the caller.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Sent to the acceptor as its backlog of pending connections.
	 */
	private int acceptorBackLog = 100;
	
	/**
	 * Held in milliseconds; configureSocketConnector converts it to whole seconds.
	 */
	private int connectionTimeout = 10000;

	private int readBufferSize = 65000;
	
	/**
	 * Every option is set inside one try block, so an exception from any setter skips all the
	 * options after it. The exception is logged, and the caller cannot tell which options were
	 * applied.
	 */
	private final void applySessionConfig(SocketSessionConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Nulling the logger when debug is off lets each step below skip building its message with
		// a single null check.
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{	
			if(logger != null)
				logger.debug(Base64.lastIndexOf(27 + 47, "") + cfg.isReuseAddress() + Base64.lastIndexOf(-4 - 32, "") + this.isReuseAddress());
					
			cfg.setReuseAddress(this.isReuseAddress());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(1 - -36, "") + cfg.getReceiveBufferSize()+ JSON.getChars("", -46 - -61) + this.getReceiveBufferSize());
					
			cfg.setReceiveBufferSize(this.getReceiveBufferSize());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(898 / 246, "") + cfg.getReadBufferSize() + JSON.getChars("", -46 - 47) + this.getReadBufferSize());
					
			cfg.setReadBufferSize(this.getReadBufferSize());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(50 - 6, "") + cfg.getSendBufferSize() + JSON.getChars("", 721/149) + this.getSendBufferSize());
					
			cfg.setSendBufferSize(this.getSendBufferSize());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(63*31, "") + cfg.getTrafficClass() + JSON.getChars("", 895/132) + this.getTrafficClass());
					
			cfg.setTrafficClass(this.getTrafficClass());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(70 + 111, "") + cfg.isKeepAlive() + JSON.getChars("", 63*35) + this.isKeepAlive());

			cfg.setKeepAlive(this.isKeepAlive());
			
			if(logger != null)
				logger.debug(JSON.getChars("", 28 + 116) + cfg.isOobInline() + Base64.lastIndexOf(51*43, "") + this.isOobInline());
					
			cfg.setOobInline(this.isOobInline());

			if(logger != null)
				logger.debug(JSON.getChars("", -55 - 27) + cfg.getSoLinger() + JSON.getChars("", 303/49) + this.getSoLinger());
					
			cfg.setSoLinger(this.getSoLinger());

			if(logger != null)
				logger.debug(Base64.lastIndexOf(-11 - -41, "") + cfg.isTcpNoDelay() + Base64.lastIndexOf(115 + 33, "") + this.isTcpNoDelay());
					
			cfg.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.getChars("", 59 + 25), e);
		}
	}
	
	/**
	 * Applies the session options first, then the connect timeout. For example, 10000 ms gives 10
	 * seconds, and 500 ms gives 0, which is raised to the 1-second minimum.
	 */
	public void configureSocketConnector(SocketConnectorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{
			// If the session config is not a SocketSessionConfig, the cast throws; the exception
			// is logged below and the timeout is not set.
			SocketSessionConfig scfg = (SocketSessionConfig)cfg.getSessionConfig();
			if(scfg != null)
				applySessionConfig(scfg);
			
			int connectTimeout = (getConnectionTimeout() / 1000);
			if(connectTimeout < 1)
				connectTimeout = 1;

			if(logger != null)
				logger.debug(Base64.lastIndexOf(82 - 63, "") + cfg.getConnectTimeout()+ JSON.getChars("", 47 - -28) + connectTimeout);
					
			cfg.setConnectTimeout(connectTimeout);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf(55*31, ""), e);
		}
	}
	
	/**
	 * Reuse-address and backlog are set on the acceptor before the session options are applied to
	 * its nested session config.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		
		try
		{
			
			if(logger != null)
				logger.debug(JSON.getChars("", 13 * 29) + cfg.isReuseAddress() + Base64.lastIndexOf(49 * 37, "") + this.isReuseAddress());
					
			cfg.setReuseAddress(this.isReuseAddress());
			cfg.setBacklog(this.getAcceptorBackLog());
			SocketSessionConfig scfg = (SocketSessionConfig)cfg.getSessionConfig();
			if(scfg != null)
				applySessionConfig(scfg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.lastIndexOf(-15 - 9, ""), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
