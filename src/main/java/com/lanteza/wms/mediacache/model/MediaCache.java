/*
 * Keeps a map of media cache items backed by pluggable sources and on-disk stores, hands out
 * readers on those items, and runs a writer pool and a read-ahead pool. acquireReader creates an
 * item on first use through the source that matches the media name, and other callers for the same
 * name wait on a placeholder until the item exists. gc, reached through doWork, evicts inactive
 * items oldest first and deletes their store files, honouring time-to-live limits and flush
 * requests. itemsLock guards the item map and sources, storesLock the stores, gcLock serialises
 * eviction and executorLock the pool references. Configuration setters must run before init, and
 * init before submitWrite or submitReadAhead.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	private int gcFrequency = 10000;
	/**
	 * Thread count for the writer pool, read only in init, so a change made after init has no
	 * effect on the running pool.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Byte limit handed to the write request tracker in init; 200 * 1024 * 1024 fits in int range
	 * before it is widened to long.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024; // 200MB
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024; // 100MB
	private String contextMapperClassStr = null;
	private WMSProperties properties = new WMSProperties();
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();
	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;
	/**
	 * Maps media name to its item; a key mapped to null marks a name whose item acquireReader is
	 * still creating, and other readers of that name wait on it.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	/**
	 * Guards cacheItems and sources, and is also the monitor that acquireReader waits on and
	 * notifies.
	 */
	private Object itemsLock = new Object();
	private Object gcLock = new Object();
	private Object storesLock = new Object();
	private Object executorLock = new Object();
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	private List<IMediaCacheSourceNotify> sourceNotifyListeners = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeNotifyListeners = new ArrayList<IMediaCacheStoreNotify>();
	private IMediaCacheContextMapper contextMapper = null;
	/**
	 * Media names waiting for gc to purge them; guarded by synchronising on the set itself.
	 */
	private Set<String> flushRequests = new HashSet<String>();
	
	public void init()
	{
		initContextMapper();
		
		synchronized(executorLock)
		{
			// Fixed-size pools with unbounded queues: core equals max, so the 3000 ms keep-alive
			// retires no threads, and extra tasks queue instead of being rejected.
			writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		// Each tracker takes the limit as it stands at this point, so calling setMaxPending...
		// after init does not change it.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(JSON.getChars("", 53 * 51));

		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(Base64.lastIndexOf(-33 - -43, ""));

		// Each flag is read from properties with its current field value as the default, so a
		// missing key keeps the value set by a setter or the initialiser.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.lastIndexOf(43 * 41, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(Base64.lastIndexOf(56 - 26, ""), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.getChars("", 60 - -42), urlEscapeStreamNameAll);
	}
	
	private void initContextMapper()
	{
		// The class needs a public no-argument constructor. If loading or instantiating it fails,
		// the error is logged and the mapper stays null, so getMediaNameFromContext uses built-in
		// naming. If only its init fails, the instance stays set.
		if (contextMapperClassStr != null)
		{
			try
			{
				Class<?> contextMapperClass = Class.forName(contextMapperClassStr);
				if (contextMapperClass != null)
				{
					contextMapper = (IMediaCacheContextMapper)contextMapperClass.newInstance();
					contextMapper.init(this);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(839 / 137, ""), e);
			}
		}
	}
	
	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	/**
	 * Sources are announced destroyed first, then stores shut down and are announced destroyed,
	 * then the pools stop; shutdown rather than shutdownNow lets tasks already queued still run.
	 */
	public void shutdown()
	{
		for(String sourceName : getSourceNames())
			notifySourceDestroy(getSource(sourceName));
		
		try
		{
			stores.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -15 - 28), e);
		}
		
		for(MediaCacheStore store : getStores())
			notifyStoreDestroy(store);
		
		synchronized(executorLock)
		{
			try
			{
				if (writerExecutor != null)
					writerExecutor.shutdown();
				
				if (readAheadExecutor != null)
	                readAheadExecutor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 63 * 19), e);
			}
			
			// With the references null, later submitWrite and submitReadAhead calls find no
			// executor and queue nothing.
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}

	/**
	 * The executor reference is copied under executorLock and used outside it; before init or
	 * after shutdown the reference is null and the write is dropped without error.
	 */
	public void submitWrite(IMediaCacheItem item, MediaCacheBlockPtr blockPtr)
	{
		MediaCacheWriter writer = new MediaCacheWriter(item, blockPtr);

		ThreadPoolExecutor executor = null;

		synchronized(executorLock)
		{
			executor = writerExecutor;
		}

		if (writer != null && executor != null)
			executor.execute(writer);
	}

	/**
	 * Same pattern as submitWrite, using the read-ahead pool.
	 */
	public void submitReadAhead(IMediaCacheItem item)
	{
		MediaCacheReadAhead readAhead = new MediaCacheReadAhead(item);

		ThreadPoolExecutor executor = null;

		synchronized(executorLock)
		{
			executor = readAheadExecutor;
		}

		if (readAhead != null && executor != null)
			executor.execute(readAhead);
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Static, so the count is shared by every MediaCache instance in the JVM, and getOpenFileCount
	 * reports that shared value.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();
	
	public int getOpenFileCount()
	{
		return openFileCount.get();
	}
	
	public int getItemCount()
	{
		int itemCount = 0;
		
		synchronized (itemsLock)
		{
			itemCount = cacheItems.size();
		}

		return itemCount;
	}
	
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> sl = new ArrayList<String>();
		
		synchronized (itemsLock)
		{
			sl.addAll(cacheItems.keySet());
		}
		
		return sl;
	}
	
	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		boolean exists = false;
		
		synchronized (itemsLock)
		{
			IMediaCacheItem cacheItem = cacheItems.get(mediaName);
			
			if (cacheItem != null)
				exists = true;
		}
		
		return exists;
	}
	
	/**
	 * Lookup errors are logged and give null, the same result as no matching source.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource cacheSource = null;
		
		try
		{
			cacheSource = sources.getSource(mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -56 - -25) + mediaName + JSON.getChars("", 1316 / 218), e);
		}
		
		return cacheSource;
	}
	
	/**
	 * Called from acquireReader's creating path after the name was reserved. On success the
	 * placeholder is replaced by the item; if no source matches or the source returns null, the
	 * name is removed so waiting readers stop waiting.
	 */
	private final IMediaCacheItem createItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;
		
		try
		{
			IMediaCacheSource cacheSource = sources.getSource(mediaName);
			if (cacheSource == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(45 - 3, "") + mediaName + Base64.lastIndexOf(9 + 73, ""));
			else
				cacheItem = cacheSource.newCacheItem(mediaName);
			
			synchronized (itemsLock)
			{
				if (cacheItem != null)
					cacheItems.put(mediaName, cacheItem);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 95 + 76), e);
		}
		
		return cacheItem;
	}
	
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader reader = null;
		MediaCacheItemBase cacheItem = null;
		boolean createNew = false;
		
		synchronized (itemsLock)
		{
			cacheItem = (MediaCacheItemBase) cacheItems.get(mediaName);
			if (cacheItem != null)
			{
				reader = cacheItem.acquireReader();
			}
			else if (!cacheItems.containsKey(mediaName))
			{
				// reserve the name so other callers wait for this one to create the item
				createNew = true;
				cacheItems.put(mediaName, null);
			}
		}
		
		if (cacheItem == null)
		{
			if (!createNew)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(667 / 114, "") + mediaName + JSON.getChars("", 39 * 37));
				boolean isAvail = false;
				int itemWaitCount = 0;
				// Loops only while the name is still reserved; if the key was removed because
				// creation failed, it exits with no reader.
				while (true)
				{
					synchronized (itemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							cacheItem = (MediaCacheItemBase) cacheItems.get(mediaName);
							if (cacheItem == null)
							{
								try
								{
									// The timed wait lets the loop recheck within 250 ms even if a
									// notifyAll is missed.
									itemsLock.wait(250);
								}
								catch (Exception e)
								{
								}
								
								itemWaitCount++;
								continue;
							}
							reader = cacheItem.acquireReader();
							isAvail = true;
						}
					}
					
					if (isAvail)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.getChars("", -27 - -26) + mediaName + "" + itemWaitCount + Base64.lastIndexOf(43 - -27, "") + reader);
					}
					else
					{
						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(104 - 53, "") + mediaName + "" + itemWaitCount + JSON.getChars("", 122 + 125));
					}
					break;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(49 - 63, "") + mediaName + Base64.lastIndexOf(24 + 22, ""));
				// The returned item is not used; the map is reread under the lock, which also
				// covers the item having been replaced or removed in the meantime.
				cacheItem = (MediaCacheItemBase) createItem(mediaName);
				
				synchronized (itemsLock)
				{
					cacheItem = (MediaCacheItemBase) cacheItems.get(mediaName);
					if (cacheItem != null)
					{
						reader = cacheItem.acquireReader();
					}
					// Wakes every waiter whether or not creation worked, so each sees either the
					// item or the removed key.
					itemsLock.notifyAll();
				}
			}
		}

		// open runs outside itemsLock, so other lookups are not held up while it runs; the method
		// returns null when no item could be made.
		if (reader != null)
			reader.open();
		
		return reader;
	}
	
	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		boolean wasFree = false;
		MediaCacheItemBase cacheItem = null;
		
		synchronized(itemsLock)
		{
			cacheItem = (MediaCacheItemBase)reader.getMediaCacheItem();
		}
		
		if (cacheItem != null)
		{
			cacheItem.closeReader(reader);
			
			synchronized(itemsLock)
			{
				wasFree = cacheItem.releaseReader(reader);
			}
		}
		
		return wasFree;
	}
	
	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;
		
		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		
		return cacheItem;
	}

	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}

		// Listeners are told only after storesLock is released.
		notifyStoreCreate(store);
	}
	
	public void addSource(String sourceName, IMediaCacheSource source)
	{
		synchronized(itemsLock)
		{
			// The source is linked back to this cache before it can be found by name.
			source.setMediaCache(this);
			sources.addSource(sourceName, source);
		}
		
		notifySourceCreate(source);
	}
	
	@NoMBean
	public IMediaCacheSource getSource(String sourceName)
	{
		IMediaCacheSource sourceItem = null;
		
		synchronized(itemsLock)
		{
			sourceItem = sources.getSourceByName(sourceName);
		}
		
		return sourceItem;
	}
	
	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> sourceNames = null;
		
		synchronized(itemsLock)
		{
			sourceNames = sources.getSourceNames();
		}
		
		return sourceNames;
	}
	
	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> stores = null;
		
		synchronized(storesLock)
		{
			stores = this.stores.getStores();
		}
		
		return stores;
	}
	
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long requiredSize)
	{
		IMediaCacheStoreItem item = null;
		
		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(requiredSize);
			if (store != null)
				item = store.getNextItem(requiredSize);
		}
		
		return item;
	}
	
	/**
	 * Deletes every file each store passes to its traverser while holding itemsLock throughout.
	 * The item map is left as it is, and a failed delete is ignored.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> stores = null;
		
		synchronized(storesLock)
		{
			stores = this.stores.getStores();
		}
		
		synchronized(itemsLock)
		{
			for(MediaCacheStore store : stores)
			{
				class DeleteFilesTraverser implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					
					public DeleteFilesTraverser(MediaCacheStore store)
					{
						this.store = store;
					}

					public void onFile(File storeFile)
					{
						try
						{
							if (storeFile.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(31 * 49, "") + storeFile.getAbsolutePath());
								storeFile.delete();
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				
				store.traverseFiles(new DeleteFilesTraverser(store));
			}
		}
	}
	
	public void loadStores()
	{
		loadStores(false);
	}
	
	/**
	 * Rebuilds cache items from every store's saved items. An item is kept only if it has
	 * properties and a media-name property, its name is not already cached, a source matches it,
	 * and that source loads it; otherwise it is deleted from the store. The store list is copied
	 * under storesLock, and the walk runs under itemsLock.
	 */
	public void loadStores(boolean skipTimes)
	{
		List<MediaCacheStore> stores = null;
		
		synchronized(storesLock)
		{
			stores = this.stores.getStores();
		}
		
		synchronized(itemsLock)
		{
			for(MediaCacheStore store : stores)
			{
				class LoadItemsTraverser implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean skipTimes = true;
					
					public LoadItemsTraverser(MediaCacheStore store, boolean skipTimes)
					{
						this.store = store;
						this.skipTimes = skipTimes;
					}
					
					public void onItem(IMediaCacheStoreItem item)
					{
						boolean isAdded = false;
						
						Properties props = item.getProperties();
						if (props == null)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(208 / 61, ""));
						}
						else
						{
							String mediaName = props.getProperty(JSON.getChars("", 41 - -10));
							if (mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(43 * 55, ""));
							}
							else
							{
								// -1 means unknown; the source receives it when skipTimes is set,
								// when a value is missing, or when a value fails to parse.
								long lastAccessTime = -1;
								long lastModificationTime = -1;
								if (!skipTimes)
								{
									String _lastAccessTime = props.getProperty(Base64.lastIndexOf(20 + 77, ""));
									if (_lastAccessTime != null)
									{
										try
										{
											lastAccessTime = Long.parseLong(_lastAccessTime);
										}
										catch (Exception e)
										{
											lastAccessTime = -1;
										}
									}
									
									String _lastModificationTime = props.getProperty(Base64.lastIndexOf(-32 + 94, ""));
									if (_lastModificationTime != null)
									{
										try
										{
											lastModificationTime = Long.parseLong(_lastModificationTime);
										}
										catch (Exception e)
										{
											lastModificationTime = -1;
										}
									}
								}
								
								// A name already in the map wins, and the stored duplicate is
								// deleted below.
								if (cacheItems.containsKey(mediaName))
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(60 + 92, "")+mediaName+JSON.getChars("", 1179 / 253));
								}
								else
								{
									IMediaCacheSource source = sources.getSource(mediaName);
									if (source == null)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 583 / 128)+mediaName+JSON.getChars("", 99 + 41));
									}
									else
									{
										IMediaCacheItem cacheItem = source.loadCacheItem(mediaName, item, lastAccessTime, lastModificationTime);
										if (cacheItem == null)
										{
											WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 1278 / 191)+mediaName+JSON.getChars("", 1418 / 218));
										}
										else
										{
											cacheItem.lock();
											cacheItem.unlock();
											
											WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 196 / 31)+mediaName+JSON.getChars("", 94 + 3));
											cacheItems.put(mediaName, cacheItem);
											
											long itemLength = cacheItem.length();
											// The store is told the item's length as loaded, so
											// its size accounting matches what the item reports.
											store.putItem(item, itemLength);
											isAdded = true;
										}
									}
								}
							}
						}
						
						// Reached for every rejected item, including one with no properties or no
						// media name.
						if (!isAdded)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 56 - 6)+item);
							store.deleteItem(item);
						}
					}
				}
				
				store.traverseItems(new LoadItemsTraverser(store, skipTimes));
			}
		}
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	/**
	 * Only triggers gc; gcFrequency is not consulted here.
	 */
	public void doWork()
	{
		gc();
	}
	
	/**
	 * Closes and drops each cached item, then deletes and removes its store entry, holding gcLock
	 * so it cannot interleave with gc. Names come from a copy, so items added after that copy was
	 * taken are kept.
	 */
	public void clearAll()
	{
		List<String> itemNames = cacheItemNames();
		
		MediaCacheStore store = null;
		
		synchronized(gcLock)
		{
			for(String mediaName : itemNames)
			{
				IMediaCacheItem cacheItem = cacheItems.get(mediaName);
				if (cacheItem == null)
					continue;

				String _mediaName = cacheItem.getMediaName();
				IMediaCacheStoreItem storeItem = cacheItem.getStoreItem();
				if (storeItem != null)
					store = storeItem.getStore();
				
				cacheItem.close();
				
				cacheItems.remove(_mediaName);
				
				WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 53 * 47)+_mediaName+Base64.lastIndexOf(1049 / 236, "")+(storeItem != null ? storeItem.length() : 0));
				
				if (storeItem != null && store != null)
				{
					long storeSize = storeItem.length();
					store.deleteItem(storeItem);
        			store.removeItem(storeItem);
				}
			}
		}
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	/**
	 * The value is only used when init creates the write tracker.
	 */
	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	
	public void addStoreListener(IMediaCacheStoreNotify listener)
	{
		synchronized(storeNotifyListeners)
		{
			storeNotifyListeners.add(listener);
		}
	}
	
	public boolean removeStoreListener(IMediaCacheStoreNotify listener)
	{
		boolean isRemoved = false;
		
		synchronized(storeNotifyListeners)
		{
			isRemoved = storeNotifyListeners.remove(listener);
		}
		
		return isRemoved;
	}
	
	private final void notifyStoreCreate(MediaCacheStore store)
	{
		// Listeners are copied under the list's lock and called outside it, so a listener can add
		// or remove listeners during the callback without a concurrent modification error.
		List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
		
		synchronized(storeNotifyListeners)
		{
			listeners.addAll(storeNotifyListeners);
		}
		
		for(IMediaCacheStoreNotify listener : listeners)
		{
			listener.onMediaCacheStoreCreate(store);
		}
	}
	
	private final void notifyStoreDestroy(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
		
		synchronized(storeNotifyListeners)
		{
			listeners.addAll(storeNotifyListeners);
		}
		
		for(IMediaCacheStoreNotify listener : listeners)
		{
			listener.onMediaCacheStoreDestory(store);
		}
	}
	
	public void addSourceListener(IMediaCacheSourceNotify listener)
	{
		synchronized(sourceNotifyListeners)
		{
			sourceNotifyListeners.add(listener);
		}
	}
	
	public boolean removeSourceListener(IMediaCacheSourceNotify listener)
	{
		boolean isRemoved = false;
		
		synchronized(sourceNotifyListeners)
		{
			isRemoved = sourceNotifyListeners.remove(listener);
		}
		
		return isRemoved;
	}

	private final void notifySourceCreate(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
		
		synchronized(sourceNotifyListeners)
		{
			listeners.addAll(sourceNotifyListeners);
		}
		
		for(IMediaCacheSourceNotify listener : listeners)
		{
			listener.onMediaCacheSourceCreate(source);
		}
	}
	
	private final void notifySourceDestroy(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
		
		synchronized(sourceNotifyListeners)
		{
			listeners.addAll(sourceNotifyListeners);
		}
		
		for(IMediaCacheSourceNotify listener : listeners)
		{
			listener.onMediaCacheSourceDestory(source);
		}
	}

	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean isFlushed = false;
		
		String defaultStreamProtocol = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";

		if (streamName != null)
		{
			String srcStreamName = streamName;
			
			// Resolves the play alias first and returns false if the alias resolves to null. The
			// resolved name is then split into name and extension, with
			// MediaStream.BASE_STREAM_EXT as the default extension.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			
			if (streamName == null)
				return isFlushed;
			
			String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamName, defaultStreamProtocol);
			streamName = decodedStreamName[0];
			streamExt = decodedStreamName[1];
			
			boolean definstToken = false;
			if (streamName.indexOf(Base64.lastIndexOf(1223 / 197, "")) >= 0)
				definstToken = true;
			
			int s = streamName.indexOf("");
			if (!definstToken && s >= 0)
			{
				streamName.substring(s + 1);
				streamName = streamName.substring(0, s);
			}

			isFlushed = flushItemFromCache(streamName);
		}

		return isFlushed;
	}
	
	/**
	 * Only records the request, and only for a name that has a non-null item; gc purges that item
	 * on its next pass whatever its release time. Returns true when recorded, even if the name was
	 * already pending.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean isFlushed = false;
		
		IMediaCacheItem cacheItem = null;
		
		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		
		if (cacheItem != null)
		{
			synchronized(flushRequests)
			{
				flushRequests.add(mediaName);
				isFlushed = true;
			}
		}
		
		return isFlushed;
	}
	
	/**
	 * Takes copies of the item names and pending flushes and sorts inactive items by last release.
	 * It purges items past their time-to-live, or items that must go to free room for active items
	 * not yet in a store, and deletes their store files. Finally it offers store items to those
	 * active items. gcLock is held for the whole pass, and itemsLock plus each item's write lock
	 * are taken item by item.
	 */
	public void gc()
	{
		WMSLogger logger = null;
		
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		
		if (logger != null)
			logger.info(JSON.getChars("", 25 * 7));

		List<String> itemNames = cacheItemNames();
		
		// Copied so later steps need not hold the set's lock; the copy stays null when nothing is
		// pending.
		Set<String> _flushRequests = null;
		
		synchronized(flushRequests)
		{
			if (flushRequests.size() > 0)
			{
				_flushRequests = new HashSet<String>();
				_flushRequests.addAll(flushRequests);
			}
		}
		
		// Writes a diagnostic entry for each pending flush, only when debug logging is on.
		if (logger != null && _flushRequests != null)
		{
			for(String _streamFlush : _flushRequests)
			{
				IMediaCacheItem cacheItem = null;
				
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(_streamFlush);
				}
				
				MediaCacheItemInfo itemInfo = null;
				if (cacheItem != null)
					itemInfo = cacheItem.getInfo();
				
				String msgItem = "" + JSON.getChars("", 63 + 50) + _streamFlush;
				msgItem += JSON.getChars("", 57 * 29) + (cacheItem != null ? true : false);
				if (itemInfo != null)
				{
					msgItem += Base64.lastIndexOf(772 / 251, "") + itemInfo.isActive();
					msgItem += JSON.getChars("", 61 * 51) + itemInfo.isInStore();
					msgItem += Base64.lastIndexOf(277 / 66, "") + itemInfo.getLength();
					msgItem += Base64.lastIndexOf(294 / 91, "") + itemInfo.getLastRelease();
					msgItem += Base64.lastIndexOf(26 - 10, "") + itemInfo.getReaderSize();
					msgItem += Base64.lastIndexOf(112 - 28, "") + itemInfo.getPendingWriteCount();
					msgItem += Base64.lastIndexOf(47 * 47, "") + itemInfo.getPendingReadAheadCount();
				}
				
				logger.info(Base64.lastIndexOf(-61 - 35, "") + msgItem);
			}
		}
		
		
		long fileCacheSizeFreed = 0;
		int itemPurgedCount = 0;
		
		synchronized(gcLock)
		{
			// inactive items sorted by last release time, oldest first
			SortedMap<Long, List<IMediaCacheItem>> activeCacheItemsSorted = new TreeMap<Long, List<IMediaCacheItem>>();
			
			long freeFileCacheSize = 0;
			long totalCachedItems = 0;
			
			List<String> activeItemsNotInStore = new ArrayList<String>();
			
			for (String mediaName : itemNames)
			{
				IMediaCacheItem cacheItem = null;
				
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}
				
				if (cacheItem == null)
					continue;

				MediaCacheItemInfo itemInfo = cacheItem.getInfo();

				if (itemInfo.isActive())
				{
					// Active items are never evicted. Those not yet in a store add their length to
					// freeFileCacheSize, the number of bytes this pass tries to free.
					if (!itemInfo.isInStore())
					{
						freeFileCacheSize += itemInfo.getLength();
						activeItemsNotInStore.add(mediaName);
					}
					continue;
				}
				
				long lastRelease = itemInfo.getLastRelease();
				// A pending flush forces the key to 0, so the item sorts first and is purged
				// without time-to-live checks.
				if (_flushRequests != null && _flushRequests.contains(cacheItem.getMediaName()))
					lastRelease = 0;
				
				Long oLastRelease = new Long(lastRelease);
				
				List<IMediaCacheItem> itemsWithSameRelease = activeCacheItemsSorted.get(oLastRelease);
				if (itemsWithSameRelease == null)
				{
					itemsWithSameRelease = new ArrayList<IMediaCacheItem>();
					activeCacheItemsSorted.put(oLastRelease, itemsWithSameRelease);
				}
				itemsWithSameRelease.add(cacheItem);
				
				totalCachedItems++;
			}
		
			long now = System.currentTimeMillis();
			
			List<Long> keys = new ArrayList<Long>(activeCacheItemsSorted.keySet());
			for(Long key : keys)
			{			
				long itemLastRelease = key;
				
				for(IMediaCacheItem cacheItem : activeCacheItemsSorted.get(key))
				{
					WMSReadWriteLock syncLock = cacheItem.getSyncLock();
					
					String mediaName = cacheItem.getMediaName();
					
					boolean purge = false;
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore store = null;
					
					synchronized(itemsLock)
					{
						// Skips items removed since the copy of names was taken, for example by
						// clearAll.
						if (!cacheItems.containsKey(mediaName))
							continue;

						// The item's write lock is held while the item is judged and closed, and
						// is released in finally even if that throws.
						syncLock.writeLock().lock();
						
						try
						{
							MediaCacheItemInfo itemInfo = cacheItem.getInfo();
							
							long minTimeToLive = itemInfo.getMinTimeToLive();
							long maxTimeToLive = itemInfo.getMaxTimeToLive();
							
							String shouldPurge = JSON.getChars("", 47 * 33);
							
							// Checked again under the lock because the item may have become active
							// since the first pass.
							if (itemInfo.isActive())
							{
								shouldPurge += JSON.getChars("", 670 / 161);
							}
							else if (itemLastRelease <= 0)
							{
								shouldPurge = "";
								purge = true;
							}
							else 
							{
								long timeUnused = itemInfo.getLastRelease();

								long tdiff = now - timeUnused;
								// An item is kept while unused for less than minTimeToLive.
								// Otherwise it is purged if maxTimeToLive is non-zero and has
								// passed, or if bytes freed so far are below the target. For
								// example, with a target of 300, minTTL 10 s and maxTTL 0, and
								// every item idle 20 s with a store entry: a 200-byte item is
								// purged (0 < 300), a 150-byte item is purged (200 < 300), and the
								// next is kept (350 >= 300).
								if (tdiff < minTimeToLive)
								{
									shouldPurge += JSON.getChars("", 30 + 73);
								}
								else if ((maxTimeToLive != 0 && ((now - timeUnused) >= maxTimeToLive)) || fileCacheSizeFreed < freeFileCacheSize)
								{
									shouldPurge = "";
									purge = true;
								}
								else
								{
									shouldPurge += JSON.getChars("", 39 * 45)+(now - timeUnused)+""+maxTimeToLive+Base64.lastIndexOf(42 - 55, "")+fileCacheSizeFreed+""+freeFileCacheSize+"";
								}
							}
						
							if (purge)
							{
								storeItem = cacheItem.getStoreItem();
								if (storeItem != null)
									store = storeItem.getStore();
								cacheItem.close();
								
								WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(44 - -19, "")+itemPurgedCount+JSON.getChars("", 11 * 63)+mediaName + (storeItem == null ? JSON.getChars("", 15 * 25) : JSON.getChars("", 467 / 82)+ (storeItem.getMediaPath()) +JSON.getChars("", -51 - 60)+(storeItem.length())));
								itemPurgedCount++;
							}
							else
							{
								if (logger != null)
									logger.info(JSON.getChars("", 317 / 71)+itemPurgedCount+Base64.lastIndexOf(37 * 29, "")+mediaName + (storeItem == null ? Base64.lastIndexOf(964 / 214, "") : Base64.lastIndexOf(35 - 13, "")+ (storeItem.getMediaPath()) +JSON.getChars("", -23 - 14)+(storeItem.length())));
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(108 - 92, ""), e);
						}
						finally
						{
							syncLock.writeLock().unlock();
						}
					
						// Removed from the map under itemsLock after the write lock is released;
						// file deletion follows outside itemsLock.
						if (purge)
							cacheItems.remove(mediaName);
					}
					
					// Only purges that have a store entry add to fileCacheSizeFreed and clear a
					// pending flush; an item purged without one keeps its flush request in place.
					if (storeItem != null && store != null)
					{
						long storeSize = storeItem.length();
						store.deleteItem(storeItem);
	        			store.removeItem(storeItem);
	        			
	        			fileCacheSizeFreed += storeSize;
	        			
	        			boolean isFlushRequested = false;
	        			synchronized(flushRequests)
	        			{
	        				isFlushRequested = flushRequests.remove(mediaName);
	        			}
	        			
	        			if (logger != null && isFlushRequested)
	        				logger.info(Base64.lastIndexOf(14 + 40, "") + mediaName);
					}
				}
			}
			
			for(String mediaName : activeItemsNotInStore)
			{
				IMediaCacheItem cacheItem = null;
				
				synchronized(itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}
				
				if (cacheItem == null)
					continue;
				
				// Runs after the purge loop, whose byte target was these items' total length, and
				// asks each active item not yet in a store for its store item with the flag set.
				cacheItem.getStoreItem(true);
			}
		}
		
		if (logger != null)
			logger.info(Base64.lastIndexOf(51 + 125, ""));
		
		return;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	/**
	 * The value is only used when init creates the read-ahead tracker.
	 */
	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	/**
	 * Trims the name and turns a blank one into null, so initContextMapper skips loading.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;
	}
	
	/**
	 * init replaces a mapper set here only when a class name is set and that class loads and
	 * instantiates.
	 */
	public void setContextMapper(IMediaCacheContextMapper mapper)
	{
		this.contextMapper = mapper;
	}
	
	private final String addExtensionIfNeeded(String streamName, String fileExt)
	{
		int s = streamName.lastIndexOf("");
		int fileExtPostion = streamName.lastIndexOf("");

		boolean addExtension = false;
		if (fileExtPostion < 0)
			addExtension = true;
		else if (s >= 0 && fileExtPostion < s)
			addExtension = true;

		if (addExtension)
		{
			streamName += "" + fileExt;
		}

		return streamName;
	}
	
	private boolean addFileExtensionIfNeeded = true;
 	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	
	/**
	 * When a mapper is set, its answer is used as it is. Otherwise the extension step runs first,
	 * then full URL encoding, which takes precedence over replacing only spaces.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String fileName, String finalFileName, String defaultFileExt)
	{
		String mediaName = finalFileName;
		
		if (contextMapper != null)
		{
			mediaName = contextMapper.getMediaNameFromContext(appInstance, stream, fileName, finalFileName, defaultFileExt);
		}
		else
		{
			if (addFileExtensionIfNeeded)
				mediaName = addExtensionIfNeeded(mediaName, defaultFileExt);
			
			if (urlEscapeStreamNameAll)
				mediaName = HTTPStreamerUtils.urlEncode(mediaName);
			else if (urlEscapeStreamNameSpaces)
				mediaName = mediaName.replace(" ", JSON.getChars("", -39 + 116));
		}

		return mediaName;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Takes effect only if set before init builds the pools.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	/**
	 * Values set here before init are only defaults, which properties read in init can override.
	 */
	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	/**
	 * Read by init for the trackers and on every gc call for verbose logging, so changing it later
	 * affects gc but not the trackers.
	 */
	private boolean debugLog = false;
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

}
