/*
 * Runs a virtual host's watchdog step over and over on its own thread, sleeping intervalMs between
 * steps, until halt is called.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMs = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runs = 0;

	public VHostWatchdog(VHost vhost, int intervalMs)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMs = intervalMs;
	}

	/**
	 * The flag is checked only after each sleep, so the thread can take up to one interval to stop
	 * after halt.
	 */
	synchronized public void halt()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 45 * 51));
		this.running = false;
	}
	
	public long getRunCount()
	{
		return runs;
	}

	/**
	 * Any exception, including an interrupt during sleep, is caught and the loop goes on, so only
	 * halt ends it.
	 */
	@Override
	public void run()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 34 + 51));

		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(54 - 41, "")+this.vhost);

				// Counts every attempt, including those that throw.
				this.runs++;
				if(this.vhost != null)
					this.vhost.doWatchdog();
				
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(18 - -63, "")+this.intervalMs);
				Thread.sleep(this.intervalMs);
				
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 441 / 108)+this.running);
				synchronized(this)
				{
					if(!this.running)
						break;
				}
			}
			catch(Exception e)
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.getChars("", 22 - -52), e);
			}
		}
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(-28 - -32, ""));
	}
}
