/*
 * Keeps a cache of fetched Verimatrix keys indexed by position id strings and fills it in two
 * ways: getKey requests a missing key synchronously, and preFetchKey queues requests that this
 * runnable works through on the thread pool. The cache, the queue and the isRunning and active
 * flags are shared and read or written under lock. runIfNeeded sets isRunning before submitting,
 * and run clears it just before exiting, so at most one run is scheduled at a time. trim evicts
 * entries idle longer than trimTimeout. init must come first, because the other methods
 * dereference module and threadPool.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment run is submitted until it decides to exit; prevents a second worker
	 * being scheduled.
	 */
	protected boolean isRunning = false;
	/**
	 * Cleared by deactivate and never set back here; once false, nothing new is scheduled, run
	 * stops at its next check and trim returns.
	 */
	protected boolean active = true;
	
	protected Object lock = new Object();
	
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	/**
	 * Pending prefetch requests, taken from the front in arrival order; duplicates are rejected
	 * through VerimatrixResource.equals.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String,VerimatrixResource> resourceList = new HashMap<String,VerimatrixResource>();

	/**
	 * 600000 ms, i.e. ten minutes of no access before trim drops an entry.
	 */
	protected int trimTimeout = 60000 * 10;
	
	public VerimatrixPreFetchRunner()
	{
	}
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource if present, otherwise requests the key synchronously and caches
	 * it when good. It yields null when the server for that type is unavailable, the key is not
	 * good or the request throws. A cache hit here does not update lastAccessTime, so only
	 * preFetchKey refreshes an entry's age for trim.
	 */
	public VerimatrixResource getKey(String streamName, long position, String appName, int resourceType)
	{
		VerimatrixResource res = null;
		
		String positionID = VerimatrixResource.getPositionId(streamName, position, appName, resourceType);
		
		// try to fetch it from cache
		if (res == null)
		{
			synchronized(lock)
			{
				res = resourceList.get(positionID);
			}
			if (res != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.getChars("", 53 - 30)+positionID);
			}
		}
		
		// request it synchronously
		if (res == null)
		{
			try
			{
				boolean serverAvailable = module.isServerAvailable(resourceType);
				if (serverAvailable)
				{
					VerimatrixKeyResponse keyResponse = null;
					
					// Any type other than smooth or cupertino uses the mpegdash server settings;
					// each type uses its own request timeout.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, appName, position, resourceType);
					}
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, appName, position, resourceType);
					}
					else
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, appName, position, resourceType);
					}
					
					if (keyResponse.isGoodKey())
					{
						res = new VerimatrixResource(streamName, position, appName, resourceType);
						res.key = keyResponse.key;
						res.location = keyResponse.location;
						res.locationBase = keyResponse.locationBase;
						res.lastAccessTime = System.currentTimeMillis();
						// Only smooth keys get keyId and the license URLs here; entries filled by
						// run never carry them.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							res.keyId = keyResponse.keyId;
							res.laUrl = keyResponse.laurl;
							res.laUserUrl = keyResponse.lauurl;
						}
						// Replaces any entry stored for the same id in the meantime, for example
						// by a concurrent prefetch.
						synchronized(lock)
						{
							resourceList.put(positionID, res);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.getChars("", -12 - -36), e);
			}	
			if (res != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.getChars("", 105 - 38)+positionID+Base64.lastIndexOf(507 / 82, "")+BufferUtils.encodeHexString(res.key));
			}
		}
		
		if (res == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.getChars("", 9 - 22)+positionID);
		}
		
		return res;
	}
	
	public void preFetchKey(String streamName, long position, String appName, int resourceType)
	{
		preFetchKey(new VerimatrixResource(streamName, position, appName, resourceType));
	}
	
	/**
	 * A cached entry just gets its access time refreshed, which keeps it from being trimmed.
	 * Otherwise the request is queued unless an equal one is already waiting. runIfNeeded is
	 * called while lock is held, which works because Java monitors are reentrant.
	 */
	public void preFetchKey(VerimatrixResource resourceRequest)
	{
		String positionId = resourceRequest.getPositionId();
		long nowTime = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource res = resourceList.get(positionId);
			if (res != null)
			{
				res.lastAccessTime = nowTime;				
			}
			else
			{
				if (!fetchQueue.contains(resourceRequest))
					fetchQueue.add(resourceRequest);
			}
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		boolean isRunningTest = false;
		synchronized(lock)
		{
			isRunningTest = isRunning;
		}
		return isRunningTest;
	}
	
	/**
	 * Schedules run only when active, not already running and the queue is non-empty; the check
	 * and the flag set happen under one lock so two callers cannot both submit.
	 */
	protected void runIfNeeded()
	{
	    synchronized(lock) 
	    {
		    if (active && !isRunning && isWorkWaiting()) 
		    {
		    	isRunning = true;
		    	threadPool.execute(this);
		    }
	    }
	}
	
	public boolean isWorkWaiting()
	{
		boolean res = false;
		synchronized(lock)
		{
			res = fetchQueue.size() > 0;
		}
		return res;
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the cached entries under lock, then checks each one under a short lock so that
	 * logging happens outside it. With the default timeout, an entry last accessed 700000 ms
	 * before nowTime is removed, while one at 500000 ms stays. If the runner is deactivated
	 * partway through, it stops immediately.
	 */
	public void trim()
	{
		List<VerimatrixResource> cachedResourceList = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			cachedResourceList.addAll(resourceList.values());
		}
		long nowTime = System.currentTimeMillis();
		for(VerimatrixResource res : cachedResourceList)
		{
			String positionId = res.getPositionId();
			boolean isRemoved = false;
			synchronized(lock)
			{
				if (nowTime-res.lastAccessTime > trimTimeout)
				{
					isRemoved = true;
					resourceList.remove(positionId);
				}
				if (!active)
					return;
			}
			if (isRemoved == true)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.getChars("", 24 + 85)+positionId);
			}
		}
	}
	
	/**
	 * The first pass has no request and goes straight to the queue. Each later pass fetches one
	 * dequeued request with module.pingTimeout and stores the request object itself in the cache.
	 * A failed or unavailable fetch is dropped, not requeued, and a later getKey will request it
	 * synchronously.
	 */
	@Override
	public void run()
	{
		VerimatrixResource request = null;
		for(;;)
		{
			try
			{
				if (request != null)
				{
					if (module.isServerAvailable(request.resourceType))
					{
						VerimatrixKeyResponse keyResponse = null;
						
						if (request.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, request.streamName, request.appName, request.position, request.resourceType);
						}
						else if (request.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						{
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, request.streamName, request.appName, request.position, request.resourceType);
						}
						else
						{
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, request.streamName, request.appName, request.position, request.resourceType);
						}
						
						if (keyResponse.isGoodKey())
						{
							String positionId = request.getPositionId();
							request.key = keyResponse.key;
							request.location = keyResponse.location;
							request.locationBase = keyResponse.locationBase;
							request.lastAccessTime = System.currentTimeMillis();
							synchronized(lock)
							{
								resourceList.put(positionId, request);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.getChars("", 29 * 41), e);
			}
			
			// Seeing an empty queue and clearing isRunning happen in one locked step, and
			// preFetchKey enqueues under the same lock. An item queued just after this point
			// therefore finds isRunning false and triggers a new run.
			synchronized(lock)
			{
				if (!active)
				{
					isRunning = false;
					break;
				}
				
				if (fetchQueue.size() > 0)
					request = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}
	}
}
