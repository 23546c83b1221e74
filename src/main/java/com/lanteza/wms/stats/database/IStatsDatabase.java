/*
 * Declares a stats store typed by its StatsEntry subclass. create takes a filename and a field
 * count. read returns entries of that type for one level and field between two times, while write
 * takes plain StatsEntry arrays.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public void setFilename(String filename);

	public boolean create(String filename, int fieldCount);

	public boolean open();

	public List<T> read(int level, int field, DateTime startTime, DateTime endTime);

	public boolean write(int level, StatsEntry[] statsData);

	public boolean delete(int level, DateTime deleteTime);

	public void close();

	public void setDebugLogging(boolean val);

	public int getRefCount();

	public void dumpDebug();
}
