/*
 * Exposes a file database's levels by index, its epoch, version and flags, and a check on times
 * given in seconds.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	public IStatsFileDatabaseLevel getLevel(int levelIndex);

	public void close();

	public boolean isValidSecondsTime(long sTime);

	public long getEpoch();

	public int getVersion();

	public int getFlags();
}
