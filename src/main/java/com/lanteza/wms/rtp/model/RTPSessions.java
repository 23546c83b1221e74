/*
 * Keeps a per-virtual-host registry of RTP sessions keyed by session id, and announces session
 * create and destroy events to registered listeners, the application instance and its module
 * functions. Ids come from the server-wide client id generator, and removing a session here hands
 * its id back to that generator. The session map and the listener list are each guarded by
 * synchronizing on the collection itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions {
	/**
	 * Keyed by each session's getSessionId value. Every read and write synchronizes on this map.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
    private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	
	
	public RTPSessions(IVHost vHost){
		this.vHost = vHost;
	}

    /**
     * Only produces an id and does not reserve a map entry; a generated 42 becomes the string
     * "42".
     */
    public String getNextSessionId() {
    	return Server.getInstance().getClientIdGenerator().getNextId() + "";
    }
    
    /**
     * Returns a copy taken under the lock, so later adds or removals do not show up in the
     * returned list.
     */
    public List<String> getSessionIds() {
    	List<String> sessionIds = new ArrayList<String>();
    	synchronized (sessions) {
			sessionIds.addAll(sessions.keySet());
		}
    	
    	return sessionIds;
    }

    /**
     * Ids that fail to parse, such as "abc" or null, leave idInt at -1 and are silently skipped,
     * as are negative numbers; only values of 0 or more go back to the generator.
     */
    public void releaseSessionId(String id) {
    	int idInt = -1;
    	try{
    		idInt = Integer.parseInt(id);
    	}catch(Exception e){}
    	
    	if(idInt >= 0)
    		Server.getInstance().getClientIdGenerator().releaseId(idInt);
    }
    
    public RTPSession getSession(String id) {
    	RTPSession session = null;
    	synchronized (sessions) {
			session = sessions.get(id);
		}
    	
		return session;
	}

    /**
     * The id is released even when no session was mapped under it, in which case this returns
     * null. The release happens outside the map lock.
     */
    public RTPSession removeSession(String id) {
    	RTPSession session = null;
    	synchronized (sessions) {
			session = sessions.remove(id);
		}
    	
    	releaseSessionId(id);
    	
		return session;
	}

    public RTPSession removeSession(RTPSession session) {
    	RTPSession removedSession = null;
    	synchronized (sessions) {
    		removedSession = sessions.remove(session.getSessionId());
		}
    	
    	releaseSessionId(session.getSessionId());
    	
		return removedSession;
	}
	
	/**
	 * The vHost is set before the put, inside the lock. A session whose id is already present
	 * replaces the earlier entry without notice.
	 */
	public RTPSession addSession(RTPSession session) {
		synchronized (sessions) {
			session.setVHost(vHost);
			sessions.put(session.getSessionId(),session);
		}
		return session;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener) {
		synchronized (sessionListeners) {
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify listener) {
		synchronized (sessionListeners) {
			sessionListeners.remove(listener);
		}
	}

    /**
     * Each of the three steps has its own try/catch, so a failure is logged and the later steps
     * still run. The order is this registry's listeners, then the application instance, then its
     * module functions.
     */
    public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session) {
        try
        {
        	notifySessionCreate(session);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(663 / 207, ""), e);
        }

        try
        {
        	appInstance.notifyRTPSessionCreate(session);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(5 - -28, ""), e);
        }

        try
        {
        	appInstance.getModFunctions().onRTPSessionCreate(session);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.getChars("", 704 / 195), e);
        }
    }

    /**
     * Only notifies; it neither removes the session from the map nor releases its id.
     */
    public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session) {
        try
        {
        	notifySessionDestroy(session);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(63 * 21, ""), e);
        }

        try
        {
        	appInstance.notifyRTPSessionDestroy(session);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(427 / 72, ""), e);
        }

        try
        {
        	appInstance.getModFunctions().onRTPSessionDestroy(session);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.getChars("", 39 * 9), e);
        }

    }

    /**
     * Listeners are copied under the lock and called outside it, so a callback may add or remove
     * listeners. An exception from one listener stops the rest and propagates; the two-argument
     * overload catches it.
     */
    public void notifySessionCreate(RTPSession session) {
        ArrayList<IRTPSessionNotify> listeners = null;

    	synchronized (sessionListeners) {
    		listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

    	for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionCreate(session);
		}
    }
    
    public void notifySessionDestroy(RTPSession session) {
        ArrayList<IRTPSessionNotify> listeners = null;

    	synchronized (sessionListeners) {
    		listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
    	
    	for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionDestroy(session);
		}
    }
}
