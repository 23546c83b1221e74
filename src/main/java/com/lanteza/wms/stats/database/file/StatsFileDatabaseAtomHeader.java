package com.lanteza.wms.stats.database.file;

// header of an atom of the stats file: id, size of its body and where the body starts
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	/**
	 * A long so that bodies at any offset in a large file can be reached.
	 */
	public long filePointer = 0;
}
