/*
 * Tracks the network sessions of one virtual host, each wrapped in a holder that carries its start
 * time and, once identified, its client, protocol code and idle handler. A session is added when
 * it connects and is identified later through notifySessionOpen, which registers a
 * protocol-specific idle handler with the host's idle workers. removeSession unregisters that
 * handler again. Changes to the map run under its lock, while the sweep and statistics methods
 * copy the map under that lock and then inspect each session outside it, so session calls never
 * block adds and removes.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, so a second addSession for the same session replaces its
	 * holder and resets its start time.
	 */
	private Map<Object, VHostSessionHolder> sessions = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}

	/**
	 * The cast throws ClassCastException for anything that is not a BaseIoSession; the start time
	 * recorded here is what getUnidentifiedSessions measures against.
	 */
	synchronized public void addSession(Object session)
	{
		VHostSessionHolder holder = new VHostSessionHolder();
		holder.session = (BaseIoSession)session;
		holder.vhost = this.vhost;
		holder.startTime = System.currentTimeMillis();
		sessions.put(session, holder);
	}

	/**
	 * Returns sessions that have no idle handler and either were marked opened (negative start
	 * time) or have waited longer than timeout milliseconds since addSession. For example, a
	 * session added at 10,000 and checked at 25,000 with a timeout of 10,000 has waited 15,000 and
	 * is returned. Returns null rather than an empty list when nothing qualifies.
	 */
	public List<Object> getUnidentifiedSessions(int timeout)
	{
		List<Object> result = null;

		// The holders are copied under the lock so the scan below runs without holding it.
		List<VHostSessionHolder> holders = new ArrayList<VHostSessionHolder>();
		synchronized(this)
		{
			holders.addAll(this.sessions.values());
		}

		long now = System.currentTimeMillis();
		for(VHostSessionHolder holder : holders)
		{
			if (holder.idleNotify != null)
				continue;
	
			// a negative start time marks a session that was opened without an idle handler
			long elapsedTime = now - holder.startTime;
			if (holder.startTime < 0 || elapsedTime > timeout)
			{
				if (result == null)
					result = new ArrayList<Object>();
				result.add(holder.session);
			}
		}
		return result;
	}

	/**
	 * An unknown session is ignored, so a repeated remove has no effect.
	 */
	synchronized public void removeSession(Object session)
	{
		VHostSessionHolder holder = sessions.remove(session);
		if (holder != null)
		{
			if (holder.idleNotify != null)
				vhost.getIdleWorkers().unregisterIdleClient(holder.idleNotify);
		}
	}
	
	/**
	 * Does nothing for an unknown session or one that already has an idle handler, so only the
	 * first call per session takes effect.
	 */
	synchronized public void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder holder = sessions.get(session);
		if (holder != null)
		{
			if (holder.idleNotify != null)
				return;

			// The negative start time ends the timeout check. If the protocol code matches no case
			// below, idleNotify stays null and getUnidentifiedSessions reports the session on its
			// next sweep.
			holder.startTime = -1;

			IIdleNotify idleNotify = null;
			switch(protocol)
			{
				case 1:
				case 4:
					idleNotify = new VHostSessionIdleRTMP(holder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(holder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(holder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(holder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(holder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(holder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(holder);
					break;
			}
			
			// The three fields are written together under the holder's own lock, so code that
			// synchronizes on the holder sees client, protocol and handler as one consistent set.
			synchronized(holder)
			{
				holder.client = (Client)client;
				holder.protocol = protocol;
				holder.idleNotify = idleNotify;
			}
			
			// Registration comes after the fields are set, so the idle workers never receive a
			// handler whose holder still lacks its client.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}
	
	/**
	 * Returns a copy, so callers may iterate it while sessions come and go.
	 */
	synchronized public List<Object> getSessions()
	{
		ArrayList<Object> sessionList = new ArrayList<Object>(sessions.keySet());
		return sessionList;
	}

	/**
	 * Returns the largest count of bytes queued for writing on any one session, or 0 when there
	 * are no sessions.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		ArrayList<Object> sessionList = null;
		
		long messageBytesWaiting = 0;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				int b = session.getScheduledWriteBytes();
				
				if (b > messageBytesWaiting)
				{
					messageBytesWaiting = b;					
				}
			}
		}
		return messageBytesWaiting;
	}

	/**
	 * Reports the client id of the session with the most bytes queued for writing, read from a
	 * session attribute. The id stays 0 when no session has queued bytes and is reset to 0 when
	 * the busiest session so far lacks the attribute. On a tie the first session seen is kept,
	 * because only a strictly larger count replaces it.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		ArrayList<Object> sessionList = null;
		
		int clientId = 0;
		long messageBytesWaiting = 0;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				int b = session.getScheduledWriteBytes();
				if (b > messageBytesWaiting)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(41 * 35, ""));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
					messageBytesWaiting = b;					
				}
			}
		}
		return clientId;
	}

	/**
	 * Returns the largest count of received bytes waiting on any one session.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		ArrayList<Object> sessionList = null;
		
		long messageBytesWaiting = 0;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				long b = session.getMessageBytesWaiting();
				
				if (b > messageBytesWaiting)
				{
					messageBytesWaiting = b;					
				}
			}
		}
		return messageBytesWaiting;
	}


	/**
	 * Counts sessions with at least one queued write request, whereas getScheduledWriteRequests
	 * sums the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		ArrayList<Object> sessionList = null;
		
		long scheduledWriteSessions = 0L;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				if (session.getScheduledWriteRequests() > 0)
					scheduledWriteSessions += 1L;					
			}
		}
		return scheduledWriteSessions;
	}
	
	public long getScheduledWriteRequests()
	{
		ArrayList<Object> sessionList = null;
		
		long scheduledWriteRequests = 0L;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				scheduledWriteRequests += (long)session.getScheduledWriteRequests();					
			}
		}
		return scheduledWriteRequests;
	}
	
	/**
	 * The per-session int counts are summed into a long, so the total can exceed the int range.
	 */
	public long getScheduledWriteBytes()
	{
		ArrayList<Object> sessionList = null;
		
		long scheduledWriteBytes = 0L;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				scheduledWriteBytes += (long)session.getScheduledWriteBytes();					
			}
		}
		return scheduledWriteBytes;
	}

	/**
	 * Returns the total of received bytes waiting across all sessions.
	 */
	public long getWaitingReadBytes()
	{
		ArrayList<Object> sessionList = null;
		
		long messageBytesWaiting = 0;

		synchronized(this)
		{
			sessionList = new ArrayList<Object>(sessions.keySet());
		}
		if (sessionList != null)
		{
			for(Object obj : sessionList)
			{
				IoSession session = (IoSession)obj;
				messageBytesWaiting += session.getMessageBytesWaiting();
			}
		}
		return messageBytesWaiting;
	}
}
