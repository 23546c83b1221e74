/*
 * Runs a thread that repeatedly calls onIdle on each registered client, then sleeps so that each
 * round takes about pollFreq milliseconds. Registration and halt are synchronized on the instance.
 * Each round copies the client list under that lock, so clients can be added or removed while
 * callbacks run. Timing figures from each round are kept for the getters.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100; // default to 100ms
	private int minimumWaitTime = 5; // default to a minimum of 5ms
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();

	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts the rounds whose leftover time fell below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(JSON.getChars("", 262 / 64) + index);
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void halt()
	{
		this.running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		this.idleClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		this.idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return this.minimumWaitTime;
	}

	public void setMinimumWaitTime(int waitTime)
	{
		this.minimumWaitTime = waitTime;
	}

	public int getIndex()
	{
		return this.index;
	}

	public int getLastProcessingTime()
	{
		return this.lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		// Reused every round: it is cleared before being refilled and again before sleeping, so it
		// holds no client references while the thread waits.
		List<IIdleNotify> prevIdleClients = new ArrayList<IIdleNotify>();

		while (true)
		{
			try
			{
				prevIdleClients.clear();
				synchronized (this)
				{
					prevIdleClients.addAll(idleClients);
				}

				long startTime = System.currentTimeMillis();
				for (IIdleNotify idleClient : prevIdleClients)
				{
					if (idleClient == null)
						continue;

					try
					{
						// All clients in one round receive the same start time, taken before the
						// first callback.
						idleClient.onIdle(startTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.getChars("", 101 + 3), e);
					}

					// halt is checked after each client, so a round can stop part way through the
					// list.
					if (!running)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - startTime);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// Example: pollFreq 100 with 30 ms of work gives a 70 ms sleep. With 98 ms of work
				// the result is 2, below a minimum of 5, so the sleep becomes 5 and
				// fellBehindCount rises.
				int waitTime = pollFreq - lastProcessingTime;

				int minWaitTime = getMinimumWaitTime();
				if (waitTime < minWaitTime)
				{
					fellBehindCount++;
					waitTime = minWaitTime;
				}

				if (!running)
					return;

				prevIdleClients.clear();

				if (waitTime > 0)
					sleep(waitTime);

				if (!running)
					return;
			}
			catch (InterruptedException ie)
			{
				// An interrupt is only logged and the loop carries on, so clearing running through
				// halt is what ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.lastIndexOf(-10 - -2, ""), ie);
			}
		}
	}

}
