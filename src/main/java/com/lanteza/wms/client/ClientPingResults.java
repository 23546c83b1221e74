package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pings sent to a client that wait for their answer; one not answered within PING_TIMEOUT
 * milliseconds is reported as failed.
 */
public class ClientPingResults
{
	public static final long PING_TIMEOUT = 12000;

	private static class PingInfo
	{
		long sendTimestamp;
		IModulePingResult result;
	}

	private Map<Integer, PingInfo> pings = new HashMap<Integer, PingInfo>();

	public synchronized void add(long sendTimestamp, int pingId, IModulePingResult result)
	{
		PingInfo info = new PingInfo();
		info.sendTimestamp = sendTimestamp;
		info.result = result;
		// A second ping with the same id replaces the first, which then never reports.
		pings.put(Integer.valueOf(pingId), info);
	}

	/**
	 * Reports the ping's outcome (with the time it took) to its result object.
	 */
	public void handleResult(Client client, int pingId, boolean success)
	{
		PingInfo info = null;
		synchronized (this)
		{
			// Removing under the lock makes each ping report once, even when an answer and a
			// timeout race.
			info = pings.remove(Integer.valueOf(pingId));
		}
		if (info == null || info.result == null)
			return;
		// sendTimestamp counts from the connect time: a ping sent 5000 ms after connect and
		// answered 6200 ms after connect gives 1200.
		long elapsed = (System.currentTimeMillis() - client.getConnectTime()) - info.sendTimestamp;
		info.result.onResult(client, elapsed, pingId, success);
	}

	public void checkPingTimeout(Client client, long timestamp)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		// Ids are collected under the lock and reported outside it, so onResult never runs while
		// this object is locked.
		synchronized (this)
		{
			for (Map.Entry<Integer, PingInfo> entry : pings.entrySet())
			{
				// timestamp must be on the same clock as sendTimestamp, milliseconds since
				// connect. Exactly 12000 ms has not yet timed out.
				if (timestamp - entry.getValue().sendTimestamp > PING_TIMEOUT)
					timedOut.add(entry.getKey());
			}
		}
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
