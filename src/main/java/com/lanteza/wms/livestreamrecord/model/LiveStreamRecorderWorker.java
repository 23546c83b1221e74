/*
 * Runs a recorder's work loop on its own thread, with a pause of WORK_INTERVAL between passes.
 * Another thread stops it with quit(), then polls running() to learn when workStop() has finished.
 * The shutdown path in finally runs whether the loop ends normally or through an exception.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The recording thread of a live stream recorder: calls the recorder's work() until told to quit,
 * then lets it close its output with workStop().
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final Class<LiveStreamRecorderWorker> logClass = LiveStreamRecorderWorker.class;

	/**
	 * Pause in milliseconds between two work() calls.
	 */
	public static final long WORK_INTERVAL = 50;

	private ILiveStreamRecord recorder = null;
	/**
	 * Both flags are volatile because quit() and running() are called from other threads than the
	 * one that runs the loop.
	 */
	private volatile boolean quit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void quit()
	{
		this.quit = true;
		// The interrupt cuts a pending sleep short, so the loop sees quit without waiting out the
		// interval.
		this.interrupt();
	}

	public boolean running()
	{
		return this.running;
	}

	@Override
	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				// Checked again after work() so a quit that arrives during work skips the sleep.
				if (quit)
					break;
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run: "+e.toString(), e);
		}
		finally
		{
			// workStop() runs even after an exception in the loop. running turns false only after
			// it returns, so running() == false means the output has been closed.
			try
			{
				recorder.workStop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run[workStop]: "+e.toString(), e);
			}
			running = false;
		}
	}
}
