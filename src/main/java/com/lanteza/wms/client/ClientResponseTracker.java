package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows one response to a client through the socket writes: the bytes queued (size), the
 * bytes still to write (remaining), the write requests still open, when sending started and
 * ended, and what the players attached to it (info by key).
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds to both totals. With 3000 bytes queued and 1800 written, remaining is 1200 and getSent
	 * returns 1800.
	 */
	public synchronized long incTotalSize(int bytes)
	{
		size += bytes;
		remaining += bytes;
		return size;
	}

	/**
	 * Only remaining shrinks, so size stays the total ever queued.
	 */
	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	/**
	 * Both fields are read under one lock, so the difference never mixes two updates.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
