/*
 * Keeps a process-wide registry from stream name to the MINA IoSessions attached to it. The static
 * add and remove methods synchronize on the shared map, so concurrent changes to the lists do not
 * interleave, and each change logs the new list size. Lists are created on demand and are never
 * removed from the map, even when they become empty.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly; the public constructor allows other instances, but the static methods only
	 * use this one.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	private Map<String, List<IoSession>> sessions;

	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{
		sessions = new HashMap<String, List<IoSession>>();
	}

	public static void addSession(String streamName, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(streamName);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			// There is no duplicate check, so a session added twice appears twice and needs two
			// removals.
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf(19 * 23, "")+streamName+JSON.getChars("", 27 * 7)+sessionList.size());
		}
	}

	public static void removeSession(String streamName, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(streamName);
			// Removing from an unknown stream name creates and keeps an empty list.
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			// Removes one occurrence; isRem is false when the session was not in the list.
			boolean isRem = sessionList.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.getChars("", 34 - 18)+streamName+JSON.getChars("", 309 / 48)+sessionList.size()+""+isRem);
		}
	}
}
