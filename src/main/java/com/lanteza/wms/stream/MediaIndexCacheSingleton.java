/*
 * Caches media index items per path and reader, keyed by the path joined with the reader's path.
 * Callers queue new items with addPending, which stamps each with a checksum from its reader. A
 * periodic doWatchdog call first drops entries idle longer than TIMEOUT, then moves queued items
 * into the cache. get returns a cached item only while its stored checksum still matches the
 * reader's current checksum, and refreshes its access time on a hit. Both maps are guarded by
 * locking on the map itself, and each item by locking on the item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton {
	/**
	 * Idle time in milliseconds after which purgeExpired removes an entry; 14400000 ms is four
	 * hours.
	 */
	public static final long TIMEOUT = 14400000L;
	
	private static MediaIndexCacheSingleton instance = null;
	private Map items = new HashMap();
	private Map pending = new HashMap(); 
	
	public MediaIndexCacheSingleton() {
		
	}
	
	/**
	 * Creates the shared instance on first use; after shutdown clears it, the next call builds a
	 * new, empty cache.
	 */
	public static MediaIndexCacheSingleton getInstance() {
		if (instance == null)
		{
			instance = new MediaIndexCacheSingleton();
		}
		
		return instance;
	}
	
	/**
	 * Appending the reader's path keeps the same name read through different readers in separate
	 * entries.
	 */
	public static String toCacheId(String path, IRandomAccessReader reader)
	{
		return path + "" + (reader == null ? Base64.lastIndexOf(627 / 94, "") : reader.getPath());
	}
	
	/**
	 * For an existing reader the checksum is its length followed by its last-modified time, e.g.
	 * length 1024 and time 5000 give "10245000". A null or missing reader gets a fixed marker
	 * string instead.
	 */
	public static String toChecksum(IRandomAccessReader reader)
	{
		String ret;
		if (reader == null)
		{
			ret = JSON.getChars("", 527 / 116);
		}
		else if (reader.exists())
		{
			ret = reader.length() + "" + reader.lastModified() + "";
		}
		else
		{
			ret = JSON.getChars("", 8 + 17);
		}
		return ret;
	}
	
	public void start()
	{
	}
	
	/**
	 * Both maps are set to null, so this object must not be used after shutdown; getInstance is
	 * the way back to a working cache.
	 */
	public void shutdown()
	{
		synchronized(items)
		{
			items.clear();
		}
		items = null;
		
		synchronized(pending)
		{
			pending.clear();
		}
		
		pending = null;
		instance = null;
	}
	
	/**
	 * Purges idle entries first, then promotes everything queued since the previous call.
	 */
	public void doWatchdog()
	{
		purgeExpired();
		promotePending();
	}
	
    private final void logItem(String op, String fullPath, IMediaIndexItem item)
    {
		long ageMs = System.currentTimeMillis() - item.getLastAccessed();
		String str =
		op+JSON.getChars("", 107 - 24)+fullPath+""+
		Base64.lastIndexOf(688 / 139, "")+ageMs+""+
		JSON.getChars("", 55 * 45)+item.getChecksum()+""+
		JSON.getChars("", 49 * 63)+item.getExtent()+""+
		JSON.getChars("", 293 / 45)+item.isHitEnd()+"";
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class);
		logger.debug(str);
    }
    
    private final void purgeExpired()
    {
		// Keys are copied under the lock so the map is not held for the whole scan; each key is
		// then checked again under its own short lock.
		List deleteList = new ArrayList();

		synchronized(items)
		{
			deleteList.addAll(items.keySet());
		}
		
		long now = System.currentTimeMillis();
    	
    	Iterator i = deleteList.iterator();
    	while(i.hasNext())
    	{
    		String key = (String)i.next();
			synchronized(items)
			{
				IMediaIndexItem item = (IMediaIndexItem)items.get(key);
				// An entry idle for exactly TIMEOUT stays; only a longer idle time removes it.
				if (now - item.getLastAccessed() > TIMEOUT)
					items.remove(key);
			}
    	}
    }
    
    private final void promotePending()
    {
    	Map promoteList = null;
		synchronized(pending)
		{
			// Copy and clear happen under one lock, so items queued during promotion wait for the
			// next watchdog run instead of being lost.
			promoteList = new HashMap(pending);
			pending.clear();
		}
    	
		String key;
		Iterator i = promoteList.keySet().iterator();
    	while(i.hasNext())
    	{
    		key = (String)i.next();
    		IMediaIndexItem item = (IMediaIndexItem)promoteList.get(key);
    		IMediaIndexItem fromCache = null;
			IMediaIndexItem addItem = null;
			synchronized(items)
			{
				fromCache = (IMediaIndexItem)items.get(key);
			}
        	
			synchronized (item)
			{
				// An existing entry survives only if its checksum equals the new item's and its
				// extent is at least as large. With a cached extent of 500, a new item of 800
				// replaces it and a new item of 300 does not.
				if (fromCache != null)
				{
					// does the cache item match?
					if (!item.getChecksum().equals(fromCache.getChecksum()))
					{
						// no, checksum did not match. Invalid
						fromCache = null;
					}
					else if (item.getExtent() > fromCache.getExtent())
					{
						// cache is smaller than new item
						fromCache = null;
					}
				}
			
				if (fromCache == null)
				{
					// nothing valid in cache, add new item
					addItem = item.clone();
				}
			}
			
			if (addItem != null)
			{
				synchronized (addItem)
				{
					// The new entry's idle clock starts at promotion, not at the time it was
					// queued.
					addItem.setLastAccessed(System.currentTimeMillis());
				}
				// add item to cache
				synchronized(items)
				{
					items.put(key, addItem);
				}
			}
		}
    }     
	
	public void addPending(String path, IRandomAccessReader reader, IMediaIndexItem item)
	{
    	synchronized(item)
    	{
    		item.setChecksum(reader);
    	}
		synchronized(pending)
		{
			// A second addPending for the same key before the watchdog runs replaces the item
			// queued first.
			pending.put(toCacheId(path, reader), item);
		}
	}
	
	public IMediaIndexItem get(String path, IRandomAccessReader reader)
	{
		IMediaIndexItem item = null;
		synchronized(items)
		{
			item = (IMediaIndexItem)items.get(toCacheId(path, reader));
			
			if (item != null)
			{
		    	// The checksum is recomputed on every lookup, so a file whose length or
		    	// modification time changed since caching is a miss. A checksum equal to a fixed
		    	// marker string is also treated as a miss.
		    	String checksum = toChecksum(reader);
		    	if (!item.getChecksum().equals(checksum) || checksum.equals(Base64.lastIndexOf(403 / 90, "")))
				{
					// checksum failed
					item = null;
				}
			}
		}

		if (item != null)
		{
			synchronized(item)
			{
				// A hit refreshes the access time, so entries in active use are not purged.
				item.setLastAccessed(System.currentTimeMillis());
			}
			logItem(Base64.lastIndexOf(307 / 59, "")+toCacheId(path, reader)+JSON.getChars("", 23 * 49), toCacheId(path, reader), item);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class);
			logger.debug(Base64.lastIndexOf(32 - 41, "")+toCacheId(path, reader)+JSON.getChars("", 786 / 187));
		}
		
		return item;
	}
}
