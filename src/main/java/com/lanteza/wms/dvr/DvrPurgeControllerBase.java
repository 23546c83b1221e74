package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Keeps a stream store within its DVR window: as recording moves the current DVR time on, entries
 * that end more than the window before it are purged from the manifest (and their artifacts removed
 * by the store). Purging runs at most once per purge interval of DVR time. A window of 0 keeps everything.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	/**
	 * DVR time in milliseconds that must pass between purges; the first purge cannot happen before
	 * DVR time reaches this value, because lastDvrTimePurgeOccurred starts at 0.
	 */
	public static final long DEFAULT_PURGE_INTERVAL = 10000;

	protected IDvrStreamStore dvrStreamStore = null;

	// window size in seconds
	protected int dvrWindowSize = 0;
	protected long purgeInterval = DEFAULT_PURGE_INTERVAL;

	// DVR times
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;

	// wall clock times (ms)
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public DvrPurgeControllerBase()
	{
	}

	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		// A null store leaves the window at 0, which keeps setCurrentDvrTime from ever purging.
		this.dvrStreamStore = dvrStreamStore;
		if (dvrStreamStore != null)
			this.dvrWindowSize = dvrStreamStore.getDvrStorageWindowSeconds();
	}

	@Override
	public synchronized long getCurrentTime()
	{
		return this.currentDvrTime;
	}

	@Override
	public synchronized long getLastPurgeTime()
	{
		return this.lastPurgeTime;
	}

	public synchronized long getNextPurgeTime()
	{
		return this.nextPurgeTime;
	}

	public int getDvrWindowSize()
	{
		return this.dvrWindowSize;
	}

	@Override
	public void setCurrentDvrTime(long currentDvrTime)
	{
		// The target is worked out under the lock, but purge runs after the lock is released, so
		// the getters are not blocked by store and manifest calls.
		long purgeTarget = -1;
		synchronized(this)
		{
			this.currentDvrTime = currentDvrTime;
			// The window is read again on every update, so a changed store setting takes effect at
			// the next DVR time.
			if (this.dvrStreamStore != null)
				this.dvrWindowSize = this.dvrStreamStore.getDvrStorageWindowSeconds();
			if (this.dvrWindowSize <= 0)
				return;
			// The gate counts DVR time, not wall-clock time.
			if (currentDvrTime - this.lastDvrTimePurgeOccurred < this.purgeInterval)
				return;
			// The window is in seconds and DVR time is in ms. For example, a window of 60 at DVR
			// time 90000 gives a target of 30000. The 1000L keeps the product in long.
			purgeTarget = currentDvrTime - this.dvrWindowSize * 1000L;
			// Until a full window has been recorded, nothing lies outside it.
			if (purgeTarget <= 0)
				return;
			// The bookkeeping is set before purging, so a failed purge is not retried until
			// another interval of DVR time has passed.
			this.lastDvrTimePurgeOccurred = currentDvrTime;
			this.lastPurgeTime = System.currentTimeMillis();
			this.nextPurgeTime = this.lastPurgeTime + this.purgeInterval;
		}
		purge(purgeTarget);
	}

	/**
	 * Purges the entries of the store's manifest that end before the given DVR time.
	 */
	protected void purge(long purgeTarget)
	{
		try
		{
			IDvrManifest manifest = this.dvrStreamStore.getManifest();
			if (manifest == null)
				return;
			DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(purgeTarget);
			if (group != null && !group.isEmpty())
				this.dvrStreamStore.purgeEntries(group);
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller that advances DVR time never sees them.
			WMSLoggerFactory.getLogger(logClass).error("DvrPurgeControllerBase.purge["+this.dvrStreamStore.getContextStr()+"]: "+e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		return "DvrPurgeControllerBase{window:"+dvrWindowSize+", currentDvrTime:"+currentDvrTime+", lastDvrTimePurgeOccurred:"+lastDvrTimePurgeOccurred+", lastPurgeTime:"+lastPurgeTime+", nextPurgeTime:"+nextPurgeTime+"}";
	}
}
