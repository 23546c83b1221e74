package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

// reference-counted lock of one database file, holding the file while it is open
public class StatsDatabaseLock
{
	private int refCount = 0;
	private IStatsFileDatabase db = null;

	public int getRefCount()
	{
		return refCount;
	}

	public void incrementRefcount()
	{
		refCount++;
	}

	/**
	 * Returns the count after decrementing, so 0 tells the caller it dropped the last reference.
	 */
	public int decrementRefCount()
	{
		return --refCount;
	}

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}
}
