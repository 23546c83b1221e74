package com.lanteza.wms.logging;

// Keeps a repeating log message down to one per interval: doLog() answers true at most once an interval.
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 5000;

	private long interval = DEFAULT_INTERVAL;
	/**
	 * -1 means nothing has been logged yet, so the first doLog() returns true.
	 */
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// Example: with interval 5000 and a log at t=1000, doLog() is true again from t=6000.
		if (this.lastLogTime < 0 || now - this.lastLogTime >= this.interval)
		{
			this.lastLogTime = now;
			return true;
		}
		return false;
	}
}
