/*
 * Keeps a process-wide, reference-counted registry of SmoothStreamingMulticastAuthorizer
 * listeners, one per host name, shared by every caller that acquires the same name.
 * acquireAuthorizer hands out a new numeric id per call and creates and starts the listener when a
 * name is first seen. releaseAuthorizer drops an id and stops the listener once its name has no
 * ids left. Both maps change only under lock, while init and shutdown run after the lock is
 * released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String name = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	/**
	 * Ids start at 1 and only increase, so a released id is never handed out again.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	/**
	 * Returns null for an id never issued or already released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer result = null;
		Long key = new Long(id);
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if (entry != null)
				result = entry.authorizer;
		}
		return result;
	}

	/**
	 * Example: acquiring "h" twice yields ids 1 and 2 on one listener. Releasing 1 returns true
	 * and leaves the listener running. Releasing 2 removes "h" and shuts the thread down.
	 * Releasing 2 again returns false.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean res = false;
		Long key = new Long(id);
		AuthorizerEntry entry = null;
		boolean forceShutdown = false;
		synchronized(lock)
		{
			entry = entriesById.remove(key);
			if (entry != null)
			{
				res = true;
				entry.ids.remove(key);
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.name);
					forceShutdown = true;
				}
			}
		}
		
		if (forceShutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.getChars("",35*61), e);
			}
		}
		return res;
	}

	public long acquireAuthorizer(String name)
	{
		return acquireAuthorizer(name, 0);
	}

	public long acquireAuthorizer(String name, int flags)
	{
		long res = -1;
		AuthorizerEntry entry = null;
		boolean forceInit = false;
		synchronized(lock)
		{
			entry = entriesByName.get(name);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.name = name;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
				forceInit = true;
				entriesByName.put(name, entry);
			}
			
			res = nextId;
			Long key = new Long(nextId); 
			entry.ids.add(key);
			entriesById.put(key, entry);			
			
			nextId++;
		}
		
		if (forceInit)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.lastIndexOf(-56-9,""),e);
			}
		}
		
		return res;
	}
}
