/*
 * Keeps a transcoder session's data encodes in a map keyed by encode name, all guarded by one
 * lock. addEncodeSession creates and registers an entry, getEncode looks one up, and getEncodes
 * returns a snapshot list.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data side of a transcoder session: the lock the data encoders and sort adders work under
 * and each destination's data encode.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSession getSession()
	{
		return session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String encodeName)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode data = new TranscoderSessionDataEncode(encodeName);
			// Adding a name that is already present replaces the earlier entry, and the new object
			// is returned.
			encodeSessions.put(encodeName, data);
			return data;
		}
	}

	public TranscoderSessionDataEncode getEncode(String encodeName)
	{
		synchronized(lock)
		{
			// Returns null for a name that was never added.
			return encodeSessions.get(encodeName);
		}
	}

	public List<TranscoderSessionDataEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Copies the values so callers can iterate without holding the lock while other
			// threads add entries.
			return new ArrayList<TranscoderSessionDataEncode>(encodeSessions.values());
		}
	}
}
