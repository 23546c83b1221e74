package com.lanteza.wms.stats.database.file;

// a row of a level and its time (seconds since 1970), filled in by the level's time look-ups
public class StatsFileDatabaseTime
{
	/**
	 * Both fields at -1 mean nothing has been filled in yet.
	 */
	public int row = -1;
	public long time = -1;
}
