/*
 * Base for transcoder workers that run as Runnable tasks on demand. init wires the worker to a
 * live stream transcoder and its sessions, and it chooses between the virtual host's handler
 * thread pool and a private single-thread executor. runIfNeeded asks the subclass whether work is
 * waiting and schedules this object only while the running flag is clear. A shared lock guards the
 * running flag, active flag and frame counter, and destroy shuts down the private executor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	protected Object lock = new Object(); 
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
    protected boolean active = true;
    protected long frameCount = 0;
    protected String contextStr = Base64.lastIndexOf(951 / 161, "");
	protected boolean useVHostThreadPool = false;
	
	public TranscoderWorkerBase()
	{
	}

	@Override
	public String getContextStr()
	{
		return contextStr;
	}

	// to implement
	abstract protected boolean isWorkWaiting();
	
	/**
	 * Must run before runIfNeeded: it reads a boolean property that selects the vhost handler
	 * pool, and it caches the session, native session and native object from the transcoder.
	 */
	public void init(final LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(Base64.lastIndexOf(1123 / 163, ""), useVHostThreadPool);
		if(useVHostThreadPool)
		{
			threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.lastIndexOf(859 / 150, "")+liveStreamTranscoder.getContextStr()+JSON.getChars("", 1 + 9));
		}
		
		transcodingSession = liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if(transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	/**
	 * When the subclass reports waiting work, it sets isRunning and hands this object to the vhost
	 * pool if init chose it, otherwise to a single-thread executor created on first need. While
	 * isRunning stays true, further calls return at once.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if(isRunning)
				return;
			
			if(isWorkWaiting())
			{
				isRunning = true;
				if(threadPoolVHost != null)
				{
					threadPoolVHost.execute(this);
				}
				else
				{
					if(threadPool == null)
						threadPool = Executors.newSingleThreadExecutor();
					threadPool.submit(this);
				}
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized (lock)
		{
			this.active = active;
		}
	}

	/**
	 * Clears active and returns whether a run was scheduled, so the caller can tell whether work
	 * may still be in progress.
	 */
	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			
			return isRunning;
		}
	}
	
	/**
	 * Only the private executor is shut down; the vhost handler pool is left running, and failures
	 * are logged at info level.
	 */
	@Override
	public void destroy()
	{
		try
		{
			synchronized (lock)
			{
				if (threadPool != null)
				{
					threadPool.shutdown();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.lastIndexOf(458 / 100, ""));
		}
	}

	/**
	 * Returns the count before incrementing, so the first call returns 0.
	 */
	public long incFrameCount()
	{
		synchronized(lock)
		{
			return this.frameCount++;
		}
	}

	@Override
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return this.frameCount;
		}
	}

	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}

	/**
	 * True once any frame has been counted.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		synchronized (lock)
		{
			return frameCount > 0;
		}
	}
	
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	
}
