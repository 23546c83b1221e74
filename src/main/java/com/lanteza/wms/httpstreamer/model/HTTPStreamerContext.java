/*
 * Per-vhost HTTP streaming context holding the session collection and a random GUID. It registers
 * with the vhost's idle workers in init and unregisters in shutdown. Each onIdle call may hand a
 * single worker to the vhost handler thread pool, which runs the session timeout check. The GUID
 * is also mixed into per-application encryption keys, so regenerating it changes every key derived
 * afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	/**
	 * A single reused instance; its queued flag, read and written under lock, keeps it from being
	 * queued again before the previous run has finished.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean queued = false;
		long idleTime = -1;
		
		public void run()
		{	
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.lastIndexOf(703/131, ""),e);
			}
			
			// The flag is cleared even when checkTimeout throws, so one failed run does not block
			// later idle passes.
			synchronized (lock)
			{
				this.queued = false;
			}
		}
	}
	
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Minimum gap between queued timeout checks, in the same units as the nowMS passed to onIdle.
	 */
	private int minIdleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object lock = new Object();
	private String guid = null;
	
	@NoMBean
	public void doWatchdog()
	{
		HTTPStreamerSessions lSessions = null;
		
		lSessions = sessions;
		if (lSessions != null)
		{
			lSessions.doWatchdog();
		}
	}
	
	public HTTPStreamerContext(IVHost vhost)
	{
		this.vHost = vhost;
		sessions = new HTTPStreamerSessions(vhost);
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(this.guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized(this.guid)
		{
			return this.guid;
		}
	}
	
    /**
     * The key is the MD5 of the GUID, application name, application instance name and key path
     * joined together. Its first 16 bytes are used, which is the whole MD5 digest. The same inputs
     * give the same key until the GUID changes, and the result is null if hashing returns null.
     */
    public byte[] getEncKey(IApplicationInstance appInstance, String encKeyPath)
    {
    	byte[] encKey = null;
	    String router = getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + encKeyPath;
	    byte[] encKeyHash = MD5DigestUtils.generateHashBytes(router);
	    if (encKeyHash != null)
	    {
		    encKey = new byte[16];
		    System.arraycopy(encKeyHash, 0, encKey, 0, encKey.length);
	    }
    	return encKey;
    }
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long nowMS)
	{	
		// Throttles the work: the first call always passes, and later calls pass only once
		// minIdleInterval has elapsed since the last queued run.
		if (lastIdleTime == -1 || ((nowMS - lastIdleTime) >= minIdleInterval))
		{
			boolean doQueue = false;
			
			synchronized (lock)
			{
				if (!idleWorker.queued)
				{
					idleWorker.queued = true;
					idleWorker.idleTime = nowMS;
					doQueue = true;
				}
			}
			
			// The pool is called outside the lock, and lastIdleTime moves only when a run is
			// queued. A call skipped because a run is still pending therefore does not delay the
			// next attempt.
			if (doQueue)
			{
				lastIdleTime = nowMS;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	/**
	 * Must be paired with shutdown, or the vhost keeps calling onIdle on this context.
	 */
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
