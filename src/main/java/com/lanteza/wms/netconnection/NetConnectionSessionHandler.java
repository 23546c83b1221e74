/*
 * Serves as the MINA event handler for one net connection's sessions. When a session is created,
 * it attaches a new RtmpSessionInfo and the connection to the session and registers the session
 * with the virtual host. When the session opens, it records the protocol and peer IP and runs a
 * first dispatch with no request. Received messages and idle events share a per-session in-handler
 * counter: a caller that arrives while another is inside queues its message and returns, and the
 * running caller drains that queue. Every dispatch goes through NetConnectionAdapter.service and
 * writes any response. It tells the host about the session opening once, and closes the session
 * when the response asks for it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter {

	/**
	 * Connection this handler serves; its app instance supplies the virtual host, and its idle
	 * handler is optional and checked for null before each use.
	 */
	private INetConnection netConnection = null;
	/**
	 * Cached once at construction and handed to every RtmpResponseMessage built here.
	 */
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf(45 * 55, ""));
		
		// The connection must already have an app instance with a virtual host, or this chained
		// call throws NullPointerException.
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}
	
	/**
	 * Reads the RtmpSessionInfo stored as a session attribute; returns null if nothing is stored
	 * under that key.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(9 + 19, ""));
	}

	/**
	 * The first callback for a session: it stores the state that later callbacks read back, then
	 * adds the session to the virtual host's registry.
	 */
	public void sessionCreated(IoSession session) {
		
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf(56 - -56, ""));
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false,Base64.lastIndexOf(29 * 49, "")); 
		session.setAttribute(JSON.getChars("", 87 - 43), sessionInfo);
		session.setAttribute(Base64.lastIndexOf(37 * 27, ""), netConnection);
		
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}

	/**
	 * Unregisters the session from the virtual host before telling the optional idle handler, so
	 * the handler sees a session that is already gone from the registry.
	 */
	public void sessionClosed(IoSession session) {
		
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionClosed(netConnection, session);
	}

	/**
	 * Records the peer address and protocol, then dispatches with a null request so the adapter
	 * can produce an opening response. The host's session-open notification also fires here,
	 * before the idle handler hears onSessionOpened.
	 */
	public void sessionOpened(IoSession session) {

		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf(-3 - 58, ""));
			
		String ipAddress = Base64.lastIndexOf(94 + 26, "");
		SocketAddress remote = session.getRemoteAddress();
		// Only Internet socket addresses carry an IP; any other address type keeps the default set
		// just above.
		if(remote instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress)remote).getAddress().toString().replace("", "");
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", -42 - 50));
		// Protocol 1 makes dispatchMessage write only the response body and not wait for the write
		// to finish.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		
		RtmpRequestMessage requestMessage = null;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		dispatchMessage(session, sessionInfo, requestMessage, responseMessage);
		
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionOpened(netConnection, session);
	}
	
	/**
	 * The queued object must be an RtmpRequestMessage; any other type throws ClassCastException
	 * here.
	 */
	private final void processRequest(IoSession session, Object message) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 9 + 123));
		RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		dispatchMessage(session, sessionInfo, requestMessage, responseMessage);		
	}
	
	/**
	 * Notifies the idle handler first, then sends the adapter a synthetic type 3 request carrying
	 * the milliseconds since the last read.
	 */
	private final void processIdle(IoSession session)
	{
		
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onIdle(netConnection, session);

		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(59 - 15, ""));
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage requestMessage = null;
		
		requestMessage = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
		requestMessage.setType(3);
		// Worked example: if the clock reads 50,000 and the session last read at 47,500, the
		// request carries 2,500.
		requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
		
		dispatchMessage(session, sessionInfo, requestMessage, responseMessage);
		
	}
	
	/**
	 * Uses the same serialization loop as messageReceived, but starts with a null message, which
	 * the loop treats as an idle pass; the idle status is not consulted.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {

		RtmpSessionInfo sessionInfo = getSessionInfo(session);

		Object message = null;
		boolean processMessageQueue = false;
		
		// The lock on this handler guards both the in-handler counter and the session's message
		// queue.
		synchronized(this)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		// Handles the current item, then, under the lock, either takes the next queued item and
		// loops or decrements the counter and exits. After an idle pass, null entries are skipped
		// until a real message turns up; after a real message, the next entry is taken even when
		// it is null, and it runs as an idle pass.
		do 
		{
			if(message == null)
				processIdle(session);
			else
				processRequest(session, message);
		
			synchronized(this)
			{
				processMessageQueue = message == null;
				
				if (!sessionInfo.isMessageQueueEmpty()) 
				{
					message = sessionInfo.getFirstMessageQueue();
					while (message == null && processMessageQueue && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue();
					
					if(message != null || !processMessageQueue) 
						continue;
					
					sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();
			}
			
			break;
		}
		while(true);
			
	}	

	/**
	 * A message arriving while this session is already inside the handler is queued and handled
	 * later by the thread that is already running.
	 */
	public void messageReceived(IoSession session, Object message) {

		
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		synchronized(this)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		boolean processMessageQueue;
		
		// Same drain loop as in sessionIdle; the counter is decremented only when the queue yields
		// nothing more to handle.
		do 
		{
			
			if(message == null)
				processIdle(session);
			else
				processRequest(session, message);
			
			
			
			synchronized(this)
			{
				processMessageQueue = message == null;
				
				if (!sessionInfo.isMessageQueueEmpty()) 
				{
					message = sessionInfo.getFirstMessageQueue();
					while (message == null && processMessageQueue && !sessionInfo.isMessageQueueEmpty())
						message = sessionInfo.getFirstMessageQueue();
					
					if(message != null || !processMessageQueue) 
						continue;
					
					sessionInfo.decInHandler();
				}
				else
					sessionInfo.decInHandler();
			}
			
			break;
		}
		while(true);
			
	}

	/**
	 * Logs the cause, marks the session info closed with client id -1, and closes the session, the
	 * same teardown dispatchMessage performs on a closing response.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.getChars("", 14 + 54) + cause.toString());
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 29 * 53));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close(); 
	}
	
	/**
	 * The adapter fills responseMessage, and only a positive content length causes a write.
	 * Protocols 1 and 4 write just the body without waiting; any other protocol writes the whole
	 * message and blocks on join until the write completes.
	 */
	private final void dispatchMessage(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(netConnection, requestMessage, responseMessage);
		
		int streamProtocol = sessionInfo.getProtocol();
		if(responseMessage.getContentLength() > 0)
		{	
			if (streamProtocol != 1 && streamProtocol != 4)
				session.write(responseMessage).join();
			else
				session.write(responseMessage.getBody());
		}
		
		// The flag stored on the session info makes the host's session-open notification happen on
		// the first dispatch only.
		if(!rtmpSessionInfo.isDidNotifySessionOpen())
		{			
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			rtmpSessionInfo.setDidNotifySessionOpen(true);
		}
	
		// The response can ask for the connection to end; the session info is then marked closed
		// before the MINA session is closed.
		if (responseMessage.isDidClose()) 
    	{
    		sessionInfo.setOpen(false);
    		sessionInfo.setClosed(true);
    		sessionInfo.setClientId(-1);
    		session.close(); 
    	}		
	}	

}
