/*
 * Runs a background thread that calls the server's watchdog routine and then sleeps for the
 * configured interval, repeating until halted. halt() clears the running flag under this object's
 * lock, and the loop checks the flag only after each sleep, so the thread stops after at most one
 * more pass.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int intervalMs = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugLogging = false;

	public ServerWatchdog(IServer server, int watchdogIntervalMs)
	{
		super(JSON.getChars("", 15 * 29));
		
		this.server = server;
		intervalMs = watchdogIntervalMs;
	}

	synchronized public void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 744 / 133));
		
		running = false;
	}

	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(40 - -16, ""));
		while (true)
		{
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(51 * 55, "")+server);

				// The server is cast to Server, so any other IServer would throw
				// ClassCastException and end this thread.
				if (server != null)
					((Server)server).doWatchdog();

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(97 - 40, "")+intervalMs);
					
				Thread.sleep(intervalMs);

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(221 / 44, "")+running);
					
				// Reading the flag under the same lock halt() uses makes the cleared value visible
				// here.
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt is logged and the loop continues, so only halt() stops the thread.
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.getChars("", 111 - 40), e);
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(75 - 56, ""));
	}
}
