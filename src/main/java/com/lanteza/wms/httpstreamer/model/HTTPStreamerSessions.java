/*
 * Keeps sessions in a map guarded by one lock object, which getLock hands out, together with a map
 * from HTTP origin id to session id. Listeners sit in their own list, guarded by the list itself.
 * Session ids come from the server-wide client id generator and go back to it when a session is
 * removed. checkTimeout and doWatchdog pick sessions under the lock and shut them down after
 * releasing it. shutdownSession removes first and then calls listeners, the application instance,
 * its modules, the session itself, and finally its shutdown.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * The HTTP streamer sessions of a virtual host, by session id. Sessions that time out or are no longer
 * active are shut down here.
 */
public class HTTPStreamerSessions
{
	private IVHost vhost = null;
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private List<IHTTPSessionNotify> sessionListeners = new ArrayList<IHTTPSessionNotify>();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public Object getLock()
	{
		return lock;
	}

	private RandomIdGenerator getIdGenerator()
	{
		return Server.getInstance().getClientIdGenerator();
	}

	/*
	 * A new session id: the id asked for when it is a number not in use, else the next free client id.
	 */
	public String getNextSessionId(String sessionId)
	{
		RandomIdGenerator idGenerator = getIdGenerator();
		if (sessionId != null)
		{
			try
			{
				// A negative result means the requested id could not be taken. That case, and
				// non-numeric text, fall through to the next free id.
				int id = idGenerator.tryToGetId(Integer.parseInt(sessionId));
				if (id >= 0)
					return String.valueOf(id);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return String.valueOf(idGenerator.getNextId());
	}

	private void releaseSessionId(String sessionId)
	{
		try
		{
			// Non-numeric ids are not handed back to the generator.
			getIdGenerator().releaseId(Integer.parseInt(sessionId));
		}
		catch (NumberFormatException e)
		{
		}
	}

	/*
	 * Requests that reach us through an HTTP origin share one session per origin id.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized (lock)
		{
			// Each origin id gets one session id, reserved on first sight before any session
			// exists. Later calls return the same id.
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		return getSession(sessionId, false);
	}

	public IHTTPStreamerSession getSession(String sessionId, boolean touch)
	{
		if (sessionId == null)
			return null;

		IHTTPStreamerSession session = null;
		synchronized (lock)
		{
			session = sessions.get(sessionId);
		}
		// Touching with the current time happens outside the lock, to keep the lock short.
		if (session != null && touch)
			session.touch(System.currentTimeMillis());
		return session;
	}

	public void addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			// A session with the same id replaces the earlier one.
			sessions.put(session.getSessionId(), session);
		}
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		String sessionId = session.getSessionId();
		IHTTPStreamerSession removed = null;
		synchronized (lock)
		{
			removed = sessions.remove(sessionId);
			if (session.isHTTPOrigin())
				httpOriginIds.values().remove(sessionId);
		}
		// The id goes back only when this call removed the session, so removing it twice releases
		// it once.
		if (removed != null)
			releaseSessionId(sessionId);
		return removed;
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized (lock)
		{
			// A copy is returned so callers can iterate without holding the lock.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public int getSessionCount()
	{
		synchronized (lock)
		{
			return sessions.size();
		}
	}

	public void addSessionListener(IHTTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	private List<IHTTPSessionNotify> getSessionListeners()
	{
		synchronized (sessionListeners)
		{
			// Notifying from a copy lets listeners be added or removed during a callback. A
			// listener that throws stops the ones after it.
			return new ArrayList<IHTTPSessionNotify>(sessionListeners);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		IApplicationInstance appInstance = session.getAppInstance();
		for (IHTTPSessionNotify listener : getSessionListeners())
			listener.notifyHTTPSessionCreate(appInstance, session);
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		IApplicationInstance appInstance = session.getAppInstance();
		for (IHTTPSessionNotify listener : getSessionListeners())
			listener.notifyHTTPSessionDestroy(appInstance, session);
	}

	/*
	 * Shuts down the sessions whose time is up (called from the vhost idle workers).
	 */
	public void checkTimeout(long cts)
	{
		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			Iterator<IHTTPStreamerSession> iter = sessions.values().iterator();
			while (iter.hasNext())
			{
				IHTTPStreamerSession session = iter.next();
				// Sessions are only picked here. They are shut down after the lock is released, so
				// callbacks and shutdown do not run while holding it.
				if (session.isTimeout(cts))
					timedOut.add(session);
			}
		}

		for (IHTTPStreamerSession session : timedOut)
			shutdownSession(session);
	}

	/*
	 * Shuts down the sessions that were rejected or ended (no longer active).
	 */
	public void doWatchdog()
	{
		List<IHTTPStreamerSession> inactive = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			for (IHTTPStreamerSession session : sessions.values())
			{
				if (!session.isActive())
					inactive.add(session);
			}
		}

		for (IHTTPStreamerSession session : inactive)
			shutdownSession(session);
	}

	public void shutdownSession(IHTTPStreamerSession session)
	{
		// Removing first makes a second call for the same session return here, so each session is
		// torn down once.
		if (removeSession(session) == null)
			return;

		// Each step has its own try, so a failing callback is logged and the later steps still
		// run.
		IApplicationInstance appInstance = session.getAppInstance();
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession[notifySessionDestroy]: " + session.getSessionId(), e);
		}

		if (appInstance != null)
		{
			try
			{
				appInstance.notifyHTTPSessionDestroy(session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession[appInstance.notifyHTTPSessionDestroy]: " + session.getSessionId(), e);
			}

			try
			{
				appInstance.getModFunctions().onHTTPSessionDestroy(session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession[onHTTPSessionDestroy]: " + session.getSessionId(), e);
			}
		}

		// A session that is itself a listener is told of its own destruction directly.
		if (session instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)session).notifyHTTPSessionDestroy(appInstance, session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession[notifyHTTPSessionDestroy]: " + session.getSessionId(), e);
			}
		}

		try
		{
			// Base sessions run shutdownLocked before shutdown. Both share one try, so if
			// shutdownLocked throws, shutdown is skipped.
			if (session instanceof HTTPStreamerSessionBase)
				((HTTPStreamerSessionBase)session).shutdownLocked();
			session.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.shutdownSession[shutdown]: " + session.getSessionId(), e);
		}
	}
}
