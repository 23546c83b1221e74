/*
 * Runs a background thread that calls doWork on a MediaCache at most once per gcFrequency
 * milliseconds and sleeps 25 ms between checks. quit sets a flag under the object lock, and run
 * checks it before and after each sleep, then clears running so isRunning turns false.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.JSON;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepInterval = 25;
	private long lastGCTime = -1;
	private boolean running = true;
	private boolean quitRequested = false;

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
		// The cache's frequency replaces the 750 default.
		gcFrequency = mediaCache.getGCFrequency();
	}

	public void run()
	{
		while (true)
		{
			long currentTimeMs = System.currentTimeMillis();
			// A negative lastGCTime makes the first pass work at once; with 750, work at t=0
			// repeats only once more than 750 ms have passed.
			if (lastGCTime < 0 || (currentTimeMs - lastGCTime) > gcFrequency)
			{
				lastGCTime = currentTimeMs;
				try
				{
					mediaCache.doWork();
				}
				catch (Exception e)
				{
					// A failure in doWork is printed, and the loop keeps going.
					System.out.println(JSON.getChars("NaaofKhiciZa}{t`=f`xL)D ;", 3) + e.toString());
				}
			}

			try
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
				sleep(sleepInterval);
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				System.out.println(JSON.getChars("NaaofKhiciZa}{t`=f`xL)D ;", 3) + e.toString());
			}
		}
	}
}
