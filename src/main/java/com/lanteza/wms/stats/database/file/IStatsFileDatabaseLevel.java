/*
 * Declares one level of a file database, where rows of fields are read per table. The layout is
 * set by the row limit, field count, table count, bytes per field, time increment and time index
 * factor.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();

	public void dropIndexData();

	/**
	 * findTime, getFirstTime, getLastTime and getTime each take a StatsFileDatabaseTime to hold a
	 * row and its time, and each returns a boolean.
	 */
	public boolean findTime(long t, StatsFileDatabaseTime settime);

	public boolean getFirstTime(StatsFileDatabaseTime settime);

	public boolean getLastTime(StatsFileDatabaseTime settime);

	public boolean getTime(int row, StatsFileDatabaseTime settime);

	public int getTimes(int row, int getRowCount, long[] times);

	public long getLastWriteTime();

	public boolean deleteRowsAll();

	public boolean deleteRows(int row);

	public int getRowStorageSize();

	/**
	 * Reads getRowCount rows of table tableIndex, starting at row, into the byte array rowData at
	 * offset.
	 */
	public boolean readRows(int tableIndex, int row, int getRowCount, byte[] rowData, int offset);

	public boolean writeRow(long t, int[] rowData);

	public boolean writeRow(long t, int[][] allRowData);

	public int getRowCountMax();

	public void setRowCountMax(int rowCountMax);

	public int getFieldCount();

	public void setFieldCount(int fieldCount);

	public int getTableCount();

	public void setTableCount(int tableCount);

	public int getBytesPerField();

	public void setBytesPerField(int bytesPerField);

	public int getTimeIncrement();

	public void setTimeIncrement(int timeIncrement);

	public int getTimeIndexFactor();

	public void setTimeIndexFactor(int timeIndexFactor);

	public int getRowCountCurrent();

	public int getVersion();

	public int getFlags();
}
