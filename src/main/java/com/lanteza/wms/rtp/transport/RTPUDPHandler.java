/*
 * Connects Apache MINA datagram sessions to an IUDPMessageHandler. MINA calls sessionCreated,
 * sessionOpened, messageReceived and sessionClosed in turn. Opening a session wraps it in an
 * RTPUDPTransportMinaSession and passes the wrapper to the handler. Each received message goes to
 * the handler with the sender's address and is counted. The handler reference, the current
 * session, the accepting flag and the active-session list are shared state guarded by one lock.
 * Each callback copies the handler under that lock and calls it outside the lock. unbind detaches
 * the handler and hands back the current session for the caller to close.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

/**
 * <p>
 * This class handles the sending and receiving of messages with Apache MINA  
 * </p>
 * 
 */
public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	/**
	 * Becomes null after unbind; from then on, messages and open or close events are no longer
	 * passed on.
	 */
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * Used here only in the first-packet log line.
	 */
	private InetSocketAddress bindAddress = null;
	/**
	 * Guards messageHandler, session, accepting and activeSessions.
	 */
	private Object lock = new Object();
	private boolean debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
	private IoSession session = null;
	/**
	 * Starts true and is set false by unbind or by any session closing, and is never set back, so
	 * after that every new session is rejected.
	 */
	private boolean accepting = true;
	private RTPContext context = null;

	/**
	 * Every created session is added here, including rejected ones, and removed on close;
	 * getActiveSessions returns a copy so callers can close sessions without the lock.
	 */
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext context)
	{
		super();
		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}
		this.bindAddress = bindAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.getChars("", 80 - 77) + messageHandler);
	}

	public InetSocketAddress getBindAddress()
	{
		return bindAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public long incSentPacketCount()
	{
		return sentPacketCount.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession session = null;
		synchronized (lock)
		{
			session = this.session;
		}
		return session;
	}
	
	@Override
	public void sessionCreated(IoSession session) 
    {
		// The kill request is made outside the lock; with a null context, a rejected session is
		// not killed but stays tracked in activeSessions.
		boolean killSession = false;
		synchronized (lock)
		{
			if (accepting)
				this.session = session;
			else
				killSession = true;

			activeSessions.add(session);
		}
		
		if (killSession && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.lastIndexOf(48 - -28, ""));

    }

	@Override
    public void sessionOpened(IoSession session)
    {
		IUDPMessageHandler messageHandler2 = null;
		synchronized (lock)
		{
			messageHandler2 = this.messageHandler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.lastIndexOf(7 * 21, "") + messageHandler2);

		// With no handler (after unbind), no wrapper is built and nobody is notified.
		if (messageHandler2 != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			session.setAttribute(JSON.getChars("", -16 - -6), transportSession);
			messageHandler2.sessionOpened(transportSession);
		}
    }

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.getChars("", 203 / 31));

		IUDPMessageHandler messageHandler2 = null;
		synchronized (lock)
		{
			messageHandler2 = this.messageHandler;
			// Closing any session, even one that is not the current one, stops acceptance and
			// clears the current session.
			accepting = false;
			this.session = null;
			activeSessions.remove(session);
		}

		if (messageHandler2 != null)
		{
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(JSON.getChars("", 11 + 67));
			if (transportSession != null)
				messageHandler2.sessionClosed(transportSession);
		}
	}

	public List<IoSession> getActiveSessions()
	{
		List<IoSession> closeSessions = new ArrayList<IoSession>();
		synchronized (lock)
		{
			closeSessions.addAll(activeSessions);
		}
		return closeSessions;
	}
	
	/**
	 * Clearing the handler first means messages arriving after this point are dropped; the
	 * returned session may be null.
	 */
	public IoSession unbind()
	{
		IoSession session = null;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(JSON.getChars("", 1072 / 200));

		synchronized (lock)
		{
			session = this.session;
			messageHandler = null;
			accepting = false;
			this.session = null;
		}

		return session;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler messageHandler2 = null;
		synchronized (lock)
		{
			messageHandler2 = this.messageHandler;
		}

		if (messageHandler2 != null)
		{
			SocketAddress sockAddr = null;
			// Only a DatagramSessionImpl yields a remote address, and any other session passes
			// null to the handler.
			if (session instanceof DatagramSessionImpl)
				sockAddr = ((DatagramSessionImpl)session).getRemoteAddress();
			messageHandler2.handleMessage(sockAddr, message);

			// Counted only when a handler received the message, and only the first packet is
			// logged.
			long count = receivedPacketCount.incrementAndGet();
			if (count == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.getChars("", -23 - 41) + bindAddress + JSON.getChars("", 90 + 87) + (sockAddr != null ? sockAddr.toString() : Base64.lastIndexOf(1198 / 248, "")));
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(JSON.getChars("", 776 / 221) + cause.toString() + JSON.getChars("", 114 + 115) + (cause.getCause() != null ? cause.getCause().toString() : JSON.getChars("", 16 - 9)));
	}
}
