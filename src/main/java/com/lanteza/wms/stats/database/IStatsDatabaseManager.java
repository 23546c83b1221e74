/*
 * Declares access to stats databases at four scopes: application (by vhost and application name),
 * vhost, server and machine. Each scope has a get and a delete. There is also a storage root
 * setting and storage checks.
 */
package com.lanteza.wms.stats.database;

@SuppressWarnings("rawtypes")
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String rootDir);

	public boolean isStorageAvailable();

	public void checkStorage();

	public IStatsDatabase applicationGetDatabase(String vhostName, String appName);

	public IStatsDatabase vhostGetDatabase(String vhostName);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhostName);

	public void applicationDeleteDatabase(String vhostName, String appName);

	public void setDebugLogging(boolean debugEnabled);
}
