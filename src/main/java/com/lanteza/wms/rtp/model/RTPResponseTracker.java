package com.lanteza.wms.rtp.model;

/**
 * Tracks the write of one RTSP interleaved response: bytes queued and still to send, packets pending,
 * when sending started and when it completed.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * A time of -1 means not set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds queued bytes; returns the total queued so far.
	 */
	public synchronized long incTotalSize(long len)
	{
		totalSize += len;
		remaining += len;
		return totalSize;
	}

	/**
	 * remaining drops as bytes are written out, while incTotalSize raises both totals.
	 */
	public synchronized void decRemaingSize(long len)
	{
		remaining -= len;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getTotalSize()
	{
		return totalSize;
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

	/**
	 * isComplete stays false until setCompleteTime stores 0 or more.
	 */
	public synchronized boolean isComplete()
	{
		return completeTime >= 0;
	}
}
