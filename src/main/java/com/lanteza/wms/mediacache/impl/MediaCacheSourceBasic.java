/*
 * A cache source that accepts a request path when that path begins with its prefix. It also keeps
 * a map from path to per-source info, which is guarded by locking on the map itself. Changes to
 * that map are reported to registered listeners. Listener calls run outside any lock, on a copy of
 * the listener list.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String prefix = null;
	/**
	 * Path to info map. It is also the monitor returned by getPerSourceInfoLock, so outside code
	 * that synchronizes on it excludes the get, add and remove calls below.
	 */
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	public MediaCacheSourceBasic()
	{
		super();
	}
	
	@Override
	public boolean canHandle(String sourcePath)
	{		
		// The prefix must be set before this is called, because startsWith throws on a null
		// argument. For example, with prefix "vod/", the path "vod/a.mp4" is accepted and "live/a"
		// is rejected.
		boolean ret = sourcePath.startsWith(prefix);
		// an empty prefix matches every source path
		if (!ret && prefix.length() == 0)
		{
			ret = true;
		}

		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(Base64.lastIndexOf(93, "") + getName() + Base64.lastIndexOf(5, "") + ret + Base64.lastIndexOf(111, "") + sourcePath + JSON.getChars("", 25) + prefix);
		return ret;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}

	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String path)
	{
		IMediaCacheSourceBasicPerSourceInfo ret = null;
		synchronized (perSourceInfos)
		{
			ret = perSourceInfos.get(path);
		}
		return ret;
	}

	/**
	 * Adding a path that is already present replaces its entry and fires only an add notification.
	 * Listeners are notified after the lock is released.
	 */
	public void addPerSourceInfo(String path, IMediaCacheSourceBasicPerSourceInfo info)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(path, info);
		}
		notifyPerSourceListenerAdd(info);
	}

	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String path)
	{
		IMediaCacheSourceBasicPerSourceInfo ret = null;
		
		synchronized (perSourceInfos)
		{
			ret = perSourceInfos.remove(path);
		}
		// Listeners hear about a removal only when the path was actually present.
		if (ret != null)
		{
			notifyPerSourceListenerRemove(ret);
		}
		return ret;
	}
	
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized (perSourceInfoListeners)
		{
			// Copying under the lock lets the callbacks run without holding it. A listener can
			// then add or remove listeners during a callback without disturbing this iteration.
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoAdd(info);
		}
	}

	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> listeners = null;
		synchronized (perSourceInfoListeners)
		{
			listeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : listeners)
		{
			listener.onPerSourceInfoRemove(info);
		}
	}

	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized (perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}
	}

	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized (perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}
	}
}
