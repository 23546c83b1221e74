/*
 * Tracks the total size of pending requests against a ceiling, with one lock guarding the count so
 * concurrent callers see a consistent value. Callers reserve size with incPendingRequestSizeIfOK
 * (checked) or incPendingRequestSize (unchecked) and release it with decPendingRequestSize, which
 * logs the total, ceiling and percentage used when debug logging is on.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	private long maxSize = 200*1024*1024;
	private Object lock = new Object();
	private long pendingRequestSize = 0;
	private boolean debugLog = false;
	private String contextStr = Base64.lastIndexOf(45+114,"");
	/**
	 * A value of -1 means nothing has been logged yet, so the first eligible decrement logs.
	 */
	private long lastLogTime = -1;
	
	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * Check and add happen under one lock, so two callers cannot both pass on the same headroom.
	 * Example: max 100, pending 80; v=30 gives 110 and is refused with no change, v=20 gives 100
	 * and is accepted.
	 */
	public boolean incPendingRequestSizeIfOK(long v)
	{
		boolean rc = false;
		synchronized(lock)
		{
			if (pendingRequestSize+v <= maxSize)
			{
				pendingRequestSize += v;
				rc = true;
			}
		}
		return rc;
	}

	
	/**
	 * Adds without checking the ceiling, so the total can exceed maxSize; returns the new total.
	 */
	public long incPendingRequestSize(long v)
	{
		long rc = 0;
		synchronized(lock)
		{
			pendingRequestSize += v;
			rc = pendingRequestSize;
		}
		return rc;
	}
	
	public long decPendingRequestSize(long v)
	{
		long rc = 0;
		long curTime = -1;
		
		// The clock is read only with debug logging on; otherwise curTime stays -1, which fails
		// the log test below.
		if (debugLog)
			curTime = System.currentTimeMillis();
		
		boolean log = false;
		
		synchronized(lock)
		{
			// Nothing stops the total going below zero if more is released than was added.
			pendingRequestSize -= v;
			rc = pendingRequestSize;
			
			// with debug logging on, log at most once every 5 seconds
			if (curTime > 0 && (lastLogTime < 0 || curTime-lastLogTime > 5000))
			{
				log = true;
				lastLogTime = curTime;
			}
		}
		
		// Logging runs outside the lock so other callers are not held while it writes.
		if (log)
		{
			// The percentage uses integer division, e.g. 150 pending of 200 gives 75.
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(7-19,"")+contextStr+Base64.lastIndexOf(27-11,"")+rc+Base64.lastIndexOf(15*55,"")+maxSize+Base64.lastIndexOf(768/196,"")+((rc*100)/maxSize)+"");
		}
		
		
		return rc;
	}
	
	public long getPendingRequestSize()
	{
		long rc = 0;
		synchronized(lock)
		{
			rc = pendingRequestSize;
		}
		return rc;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public String getContextStr() {
		return contextStr;
	}

	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}

}
