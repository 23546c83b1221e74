/*
 * Keeps seven running byte totals, each with a synchronized add and a synchronized getter on the
 * same lock. Threads can add at the same time without losing updates, and each total is read
 * whole. Two getters called one after the other may fall on either side of an update, so totals
 * read together need not match.
 */
package com.lanteza.wms.mediacache.model;

// bytes read through the cache, by where they came from and why they missed the store
public class MediaCachePerformanceCounter
{
	/**
	 * Each total starts at 0 and changes only by the amounts passed to its inc method; nothing
	 * resets it.
	 */
	private long readCache = 0;
	private long readSource = 0;
	private long hitStore = 0;
	private long hitPendingWrites = 0;
	private long missNotInCache = 0;
	private long missWriteFull = 0;
	private long missStoreFull = 0;

	public synchronized void incReadCache(long bytes)
	{
		readCache += bytes;
	}

	public synchronized void incReadSource(long bytes)
	{
		readSource += bytes;
	}

	public synchronized void incHitStore(long bytes)
	{
		hitStore += bytes;
	}

	public synchronized void incHitPendingWrites(long bytes)
	{
		hitPendingWrites += bytes;
	}

	public synchronized void incMissNotInCache(long bytes)
	{
		missNotInCache += bytes;
	}

	public synchronized void incMissWriteFull(long bytes)
	{
		missWriteFull += bytes;
	}

	public synchronized void incMissStoreFull(long bytes)
	{
		missStoreFull += bytes;
	}

	public synchronized long getReadCache()
	{
		return readCache;
	}

	public synchronized long getReadSource()
	{
		return readSource;
	}

	public synchronized long getHitStore()
	{
		return hitStore;
	}

	public synchronized long getHitPendingWrites()
	{
		return hitPendingWrites;
	}

	public synchronized long getMissNotInCache()
	{
		return missNotInCache;
	}

	public synchronized long getMissWriteFull()
	{
		return missWriteFull;
	}

	public synchronized long getMissStoreFull()
	{
		return missStoreFull;
	}
}
