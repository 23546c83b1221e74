/*
 * Keeps push publishing state for each vhost. Profile property maps by name and a counter for map
 * indexes share one lock, and named cross sessions sit under a second lock. doWatchdog drops cross
 * sessions that report themselves invalid, and runs its pass at most once every five seconds
 * however often it is called.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext {
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	/**
	 * Maps are stored and returned as the same objects, not copies, so changes to a returned map
	 * are seen by later readers.
	 */
	private Map<String,HashMap<String,String>> profileData = new HashMap<String,HashMap<String,String>>();
	private Object profileLock = new Object();
	private int mapIndexCounter = 0;
	/**
	 * -1 marks that no pass has run yet, so the first call always prunes.
	 */
	private long lastWatchdogTime = -1;
	
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String,IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();
	
	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public HashMap<String,String> getProfileData(String profileName)
	{
		HashMap<String, String> ret = null;
		synchronized(profileLock)
		{
			ret = profileData.get(profileName);
		}
		return ret;
	}

	public void putProfileData(String profileName, HashMap<String,String> props)
	{
		synchronized(profileLock)
		{
			@SuppressWarnings("unused")
			HashMap<String, String> tmp = null;
			// Replaces any earlier map under the same name.
			tmp = profileData.put(profileName, props);
		}
	}

	public int getNextMapIndex()
	{
		int ret = 0;
		synchronized(profileLock)
		{
			// The pre-increment makes the first index 1, and the lock keeps concurrent callers
			// from getting the same value.
			ret = ++mapIndexCounter;
		}
		return ret;
	}

	public void putCrossSession(String name, IPushPublishCrossSession value)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(name, value);
		}
	}

	public IPushPublishCrossSession getCrossSession(String cName)
	{
		IPushPublishCrossSession session = null;
		
		synchronized(crossSessionLock)
		{
			session = crossSessions.get(cName);
		}
	
		return session;
	}
	
	public IPushPublishCrossSession removeCrossSession(String cName)
	{
		IPushPublishCrossSession session = null;
		
		synchronized(crossSessionLock)
		{
			session = crossSessions.remove(cName);
		}
	
		return session;
	}
	
	public void doWatchdog()
	{
		// remove cross sessions that are no longer valid, at most once every 5s
		try{
			long curTime = System.currentTimeMillis();
			// For example, after a pass at 10000 ms a call at 14000 ms is skipped, since 4000 is
			// not over 5000, and the next pass runs at 15001 ms.
			if (lastWatchdogTime < 0 || ((curTime - lastWatchdogTime ) > 5000))
			{
				lastWatchdogTime = curTime;
				
				synchronized(crossSessionLock)
				{
					Iterator<Map.Entry<String, IPushPublishCrossSession>> iterator = crossSessions.entrySet().iterator();
					while(iterator.hasNext()){
						Map.Entry<String, IPushPublishCrossSession> cEntry = iterator.next();
						IPushPublishCrossSession session = cEntry.getValue();
						//is the session still valid?
						if (!session.isSessionValid())
							iterator.remove();
					}
				}
			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars(CLASSNAME, 153), e);
		}
		
	}

	/**
	 * Returns the monitor that the cross-session methods and the watchdog use. Holding it blocks
	 * them, and because the lock is reentrant the holder can still call them.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}
}
