/*
 * Stores one level of a file-backed time series as a fixed-capacity ring buffer of rows. Each row
 * slot has a 4-byte time entry, and in each of tableCount data tables it holds fieldCount fields
 * of bytesPerField bytes. readLevel walks the level's sub-atoms, recording file offsets for the
 * time table, time index and data tables, and loads the header counters. writeLevelEmpty lays out
 * the same atoms for a new level. writeRow fills the slot after the newest row, overwriting the
 * oldest once full, and rewrites the header, while lookups map logical rows (0 = oldest) to
 * physical slots through ringHead.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	/**
	 * Supplies the seconds/db-time conversions and the path used in log messages.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Positioned file handle shared by every method, so each read or write seeks to its target
	 * first rather than relying on where the last call left the pointer.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;
	

	private int version = 0;				// X 0-3: version
	private int flags = 0;					// X 4-7: flags 

	protected int levelIndex = 0; 			// - 8-11: level index
	
	private int rowCountMax = 0; 			// X 12-15: number of records
	private int fieldCount = 0; 			// X 16-19: number of fields in a record
	private int tableCount = 0; 			// X 20-23: number of data tables
	/**
	 * Stays 3 until readHeader or the setter replaces it; one row in one table takes fieldCount *
	 * bytesPerField bytes.
	 */
	private int bytesPerField = 3; 			// X 24-27: bytes per field 
	private int timeIncrement = 0; 			// X 28-31: seconds between records
	
	/**
	 * Stays 0 while the ring is filling and only advances once rowCountCurrent has reached
	 * rowCountMax.
	 */
	private int ringHead = 0; 				// X 32-35: head (physical row number of oldest data in the ring buffer)
	private int rowCountCurrent = 0; 		// X 36-39: current row count (0-nRows)
	/**
	 * Every timeIndexFactor-th physical slot also gets its time written to the index table; with
	 * 1000 rows and a factor of 10 that table has 101 entries.
	 */
	private int timeIndexFactor = 10; 		// X 40-43: factor to divide by for index table
	/**
	 * writeRow accepts only times strictly greater than this; deleteRows sets it to -1 when no
	 * rows remain.
	 */
	private long lastDbTime = 0; 	        // X 44-51: latest timestamp
	
	/**
	 * Padding written after the header fields by writeHeader and counted in getSizeHeader.
	 */
	private int headerPadding = 40; 		// L 52-n: padding
	
	/**
	 * Captured by readHeader; writeRow and deleteRows seek here before writeHeaderData, which
	 * writes wherever the file pointer is.
	 */
	private long headerPointer = 0;			// file pointer to start of header fields
	
	private long tableTimePointer = 0; 					// file pointer to time table
	private long tableTimeIndexPointer = 0; 			// file pointer to index table
	
	/**
	 * One file offset per data table, allocated by init once tableCount is known and filled in
	 * atom order by readTableData.
	 */
	private long[] tableDataPointers = null; 			// file pointer to data tables

	/**
	 * Scratch buffer for encoding one row, reused for every table and every write.
	 */
	private byte[] rowBuffer = null;
	private byte[] headerBuffer = null;

	/**
	 * Cached copy of the whole time table at 4 bytes per slot; while null, readRowTime seeks the
	 * file for each entry instead.
	 */
	private byte[] timeTableBuffer = null;
	private byte[] timeIndexBuffer = null;

	private static boolean debugEnabled = false;
	
	@Override
	public int getLevelIndex()
	{
		return levelIndex;
	}
	
	@Override
	public void dropIndexData()
	{
		headerBuffer = null;
		rowBuffer = null;
		
		timeTableBuffer = null;
		timeIndexBuffer = null;
	}
	
	/**
	 * Binary search over logical rows, which are in time order because writeRow only accepts
	 * increasing times. It returns the logical row on an exact match, else -(insertion point + 1).
	 * Example: times 10, 20, 30 and t = 25 ends with low = 2 and returns -3.
	 */
	private final int findRow(long t)					// get logical row number by time
	{
		int low = 0;
		int high = rowCountCurrent - 1;
		int mid;
		long mt;
		while (low <= high) 							// binary search for row
		{
			// The unsigned shift keeps the midpoint correct even if low + high overflows.
			mid = (low + high) >>> 1;
			mt = readRowTime(toPhysicalRow(mid));
			if (mt < t)
				low = mid + 1;
			else if (mt > t)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}
	
	@Override
	public boolean findTime(long t, StatsFileDatabaseTime settime)
	{
		boolean ret = false;
		settime.row = -1;
		settime.time = -1;
		if (rowCountCurrent > 0 && database.isValidSecondsTime(t))
		{
			long mt = database.secondsToDBTime(t);

			// Loading the table first lets the repeated probes of the binary search read memory
			// instead of seeking the file.
			loadTimeTable();

			// The newest row is checked first so a time past it returns false before searching.
			long lastTime = readRowTime(toPhysicalRow(rowCountCurrent-1));
			if (mt == lastTime) {
				settime.row = rowCountCurrent-1;
				settime.time = database.dbTimeToSeconds(lastTime);
				ret = true;
			} else if (mt > lastTime) {
				return ret;
			}
			
			int row = findRow(mt);
			if (row < 0) {
				// The insertion point is the first row with a later time.
				row = -row - 1; //convert to before value if !exact
			}
			settime.row = row;
			settime.time = database.dbTimeToSeconds(readRowTime(toPhysicalRow(settime.row)));
			logDebug(Severity.getChars(43 * 7, "") + t + Severity.getChars(148 / 46, "") + levelIndex + Severity.getChars(-22 - -61, "") + settime.row + Severity.getChars(10 - 3, "") + settime.time + " " + database.path);
			ret = true;
		}
		return ret;
	}
	
	@Override
	public boolean getFirstTime(StatsFileDatabaseTime settime)
	{
		boolean ret = false;
		settime.row = -1;
		settime.time = -1;
		if (rowCountCurrent > 0)
		{
			settime.row = 0;
			settime.time = database.dbTimeToSeconds(readRowTime(settime.row));
			logDebug(Severity.getChars(37 * 59, "") + levelIndex + Severity.getChars(123 + 3, "") + settime.row + Utils.indexOf("", 724 / 133) + settime.time + " " + database.path);
			ret = true;
		}
		return ret;
	}

	@Override
	public long getLastWriteTime()
	{
		// After all rows are deleted this is the conversion of -1, since deleteRows resets
		// lastDbTime.
		long t = database.dbTimeToSeconds(lastDbTime);
		logDebug(Utils.indexOf("", -64 - 54) + levelIndex + Utils.indexOf("", 122 + 50) + t + " " + database.path);
		return t;
	}
	
	@Override
	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}
	
	@Override
	public boolean deleteRows(int row)
	{
		boolean ret = false;
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			rowCountCurrent = row; 			
			if (rowCountCurrent <= 0)
			{
				lastDbTime = -1;
			}
			else
			{
				// lastDbTime must follow the new last row so the next writeRow compares its time
				// against the kept data.
				lastDbTime = readRowTime(toPhysicalRow(rowCountCurrent-1));
			}
			// The header is persisted at once so the on-disk row count matches the truncation.
			storageContext.seek(getHeaderPointer());
			writeHeaderData();
			
			logDebug(Utils.indexOf("", 63 + 118) + row + Severity.getChars(580 / 173, "") + levelIndex + " " + database.path);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean getLastTime(StatsFileDatabaseTime settime)
	{
		boolean ret = false;
		settime.row = -1;
		settime.time = -1;
		if (rowCountCurrent > 0)
		{
			if (rowCountCurrent < rowCountMax)
			{
				settime.row = rowCountCurrent-1;
			}
			else
			{
				if (ringHead == 0)
					settime.row = rowCountMax-1;
				else
					settime.row = ringHead-1;
			}
			settime.time = database.dbTimeToSeconds(readRowTime(settime.row));
			logDebug(Severity.getChars(137 / 45, "") + levelIndex + Severity.getChars(125 - 28, "") + settime.time + " " + database.path);
			
			ret = true;
		}
		return ret;
	}
	
	@Override
	public boolean getTime(int row, StatsFileDatabaseTime settime)
	{
		boolean ret = false;
		settime.row = -1;
		settime.time = -1;
		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			settime.row = row;
			settime.time = database.dbTimeToSeconds(readRowTime(settime.row));
			logDebug(Severity.getChars(61 * 5, "") + row + Severity.getChars(72 + 91, "") + levelIndex + Severity.getChars(61 * 35, "") + settime.row + Severity.getChars(31 * 19, "") + settime.time + " " + database.path);
			ret = true;
		}
		return ret;
	}

	@Override
	public int getTimes(int row, int getRowCount, long[] times)
	{
		int nRows = 0;
		if (row < rowCountCurrent)
		{
			if (getRowCount < 0 || row + getRowCount >= rowCountCurrent)
			{
				getRowCount = rowCountCurrent - row; 
			}		
			if (getRowCount > 0 && getRowCount <= times.length)
			{
				loadTimeTable();
				int physicalRow = -1;
				long dbTime = 0;
				for(int i = 0; i < getRowCount; i++)
				{
					physicalRow = toPhysicalRow(row + i);
					dbTime = readRowTime(physicalRow);
					times[i] = database.dbTimeToSeconds(dbTime);
					if (i == 0) {
						logDebug(Utils.indexOf("", 51 * 19) + row + Severity.getChars(63 * 27, "") + getRowCount + Utils.indexOf("", 396 / 71) + levelIndex + Utils.indexOf("", -56 - 27) + physicalRow + Utils.indexOf("", 1115 / 238) + dbTime + Severity.getChars(590 / 121, "")  + times[i] + " " + database.path);				
					}
					nRows++;
				}
			}
		}
		return nRows;
	}
	
	private final long readRowTime(int row)
	{
		long time = -1;
		if (timeTableBuffer != null)
			time = BufferUtils.byteArrayToLong(timeTableBuffer, (int)getTimeIndexEntryPointer(row, false), 4); 		
		else
		{
			try
			{
				storageContext.seek(getTimeEntryPointer(row));
				time = storageContext.readLong(4);
			}
			catch (Exception e)
			{
				logError(Severity.getChars(12 - -12, "") + row + Utils.indexOf("", 93 + 100) + levelIndex + " " + database.path, e);
			}
		}
		return time;
	}

	private final int toPhysicalRow(int logicalRow)			
	{
		if (logicalRow >= rowCountCurrent)
			return -1;
		return (logicalRow + ringHead)%rowCountMax;
	}

	private final boolean loadTimeTable()
	{
		boolean ret = false;
		if (timeTableBuffer == null)
		{
			timeTableBuffer = new byte[4 * rowCountMax];

			try
			{
				storageContext.seek(getTimeEntryPointer(0));
				storageContext.read(timeTableBuffer);
			}
			catch (Exception e)
			{
				logError(Utils.indexOf("", 8 - 45) + levelIndex + " " + database.path, e);
			}
			
			ret = true;
		}
		return ret;
	}

	private final void dropTimeTable()
	{
		timeTableBuffer = null;
	}

	private final void dropTimeIndex()
	{
		timeIndexBuffer = null;
	}

	protected void init()													// allocate data table pointers
	{
		tableDataPointers = new long[tableCount];	
	}

	@Override
	public int getRowStorageSize()
	{
		return fieldCount * bytesPerField;
	}
	
	protected void readHeader()
	{
		headerPointer = storageContext.getFilePointer();
		try 
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			
			int n = 0;
			version = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			flags = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			levelIndex = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			rowCountMax = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			fieldCount = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			tableCount = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			bytesPerField = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			timeIncrement = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			ringHead = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			rowCountCurrent = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			timeIndexFactor = (int) BufferUtils.byteArrayToInt(headerBuffer, n, 4);
			n+=4;
			lastDbTime = (long) BufferUtils.byteArrayToLong(headerBuffer, n, 8);
			n+=8;
	
			// init reallocates tableDataPointers, so any readTableData call must come after the
			// header atom has been read.
			init();
		}
		catch (Exception e)
		{
			logError(Severity.getChars(52 - -62, "") + levelIndex + " " + database.path, e);
		}
	}

	protected void writeHeaderData()	// for updates to part of header, or updates to existing level
	{
		try 
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			
			int n = 0;
			BufferUtils.intToByteArray(version, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(flags, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(ringHead, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, n, 4);
			n+=4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, n, 4);
			n+=4;
			BufferUtils.longToByteArray(lastDbTime, headerBuffer, n, 8);
			n+=8;
			
			storageContext.write(headerBuffer, 0, n);
		}
		catch (Exception e)
		{
			logError(Severity.getChars(18 + 75, "") + levelIndex + " " + database.path, e);
		}

	}
	
	// for writing new level
	protected void writeHeader()						// call seek(posLevel + atom header size) before calling
	{
		// The atom written is 8 header bytes + 52 field bytes + 40 padding bytes = 100, matching
		// getSizeHeader.
		int sizeHeader = getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.indexOf("", 59 * 21), sizeHeader);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Severity.getChars(22 + 46, "") + levelIndex + " " + database.path, e);
		}
	}
	
	public static int getSizeHeaderFields()				// get size of header fields without padding or atom header
	{
		int nBytes = 0;
		nBytes += 4; // version
		nBytes += 4; // flags
		nBytes += 4; // id / levelIndex
		nBytes += 4; // rowCount (max)
		nBytes += 4; // fieldCount
		nBytes += 4; // tableCount
		nBytes += 4; // bytesPerField
		nBytes += 4; // timeIncrement
		nBytes += 4; // ringHead
		nBytes += 4; // rowCountCurrent
		nBytes += 4; // timeIndexFactor
		nBytes += 8; // lastTime
		return nBytes;
	}
	
	protected int getSizeHeader()
	{
		int nBytes = 0;
		// The 8 bytes are the atom header written by writeAtom ahead of the fields.
		nBytes += 8;
		nBytes += getSizeHeaderFields();
		nBytes += headerPadding;
		return nBytes; 
	}
	
	
	protected void readTableTimeIndex()
	{															
		// Only the offset is kept; index entries are written in place by writeRow.
		tableTimeIndexPointer = storageContext.getFilePointer(); // get pointer to index table
	}

	protected void writeEmptyTableTimeIndex()
	{
		int sizeTableTimeIndex = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.indexOf("", -32 + 58), sizeTableTimeIndex);
			// The size includes the 8-byte atom header already written, so only the rest is
			// padded.
			storageContext.writePadding(sizeTableTimeIndex-8);
		}
		catch (Exception e)
		{
			logError(Utils.indexOf("", 25 * 53) + levelIndex + " " + database.path, e);
		}
	}
	
	protected int getSizeTableTimeIndex()
	{
		int nBytes = 0;
		nBytes += 8;										// atom header
		// Example: rowCountMax 1000 and factor 10 give 8 + 4 * 101 = 412 bytes. A factor of 0
		// throws ArithmeticException here.
		nBytes += 4 * ((rowCountMax/timeIndexFactor) + 1);	// time index table
		return nBytes;
	}
	
	protected void readTableTime()
	{
		// Records the offset just past this atom's header; entries are read later through
		// loadTimeTable or readRowTime.
		tableTimePointer = storageContext.getFilePointer(); // get pointer to time table
	}

	protected void writeEmptyTableTime()
	{
		int sizeTableTime = getSizeTableTime();

		try 
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(32 + 76, ""), sizeTableTime);
			storageContext.writePadding(sizeTableTime-8);
		}
		catch (Exception e)
		{
			logError(Utils.indexOf("", 1079 / 224) + levelIndex + " " + database.path, e);
		}
	}

	protected int getSizeTableTime()
	{
		int nBytes = 0;
		nBytes += 8;										// atom header
		nBytes += 4 * rowCountMax;							// time table
		return nBytes;
	}
	
	protected void readTableData(int tableIndex)
	{
		// Data tables are indexed in the order their atoms appear in the file.
		tableDataPointers[tableIndex] = storageContext.getFilePointer();
	}

	protected void writeEmptyTableData()
	{
		int sizeTableData = getSizeTableData();
		
		try 
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.indexOf("", 62 + 33), sizeTableData);
			storageContext.writePadding(sizeTableData-8);
		}
		catch (Exception e)
		{
			logError(Utils.indexOf("", -38 - -28) + levelIndex + " " + database.path, e);
		}
	}
	
	protected int getSizeTableData()
	{
		int nBytes = 0;
		nBytes += 8;											// atom header
		// Size of one data table, e.g. 1000 rows × 8 fields × 3 bytes = 24000 plus the 8-byte
		// header.
		nBytes += (rowCountMax * fieldCount * bytesPerField);	// field table
		return nBytes;
	}
	
	protected void writeLevelEmpty()
	{
		int sizeLevel = getSize();
		
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.indexOf("", 50 - 10), sizeLevel);
		
		writeHeader();

		writeEmptyTableTime();
		writeEmptyTableTimeIndex();

		for(int i = 0; i < tableCount; i++)
		{
			writeEmptyTableData();
		}
	}
	
	protected int getSize()
	{
		int nBytes = 0;
		nBytes += 8;
		nBytes += getSizeHeader();
		nBytes += getSizeTableTime();
		nBytes += getSizeTableTimeIndex();
		nBytes += tableCount * getSizeTableData();
		return nBytes;
	}
	
	protected long readLevel(StatsFileDatabaseAtomHeader atomLevel)
	{
		long posLevelStart = storageContext.getFilePointer();	
		StatsFileDatabaseAtomHeader atom = null;
		long posStart = -1;
		int n = 0;
		
		while(true)
		{
			atom = StatsFileDatabaseUtils.readAtom(storageContext);
			if (atom == null)
				break;
			posStart = storageContext.getFilePointer();
			
			if (Utils.indexOf("", 109 - 47).equals(atom.atomId))
			{	
				readHeader();
			}
			else if (Utils.indexOf("", 25 * 59).equals(atom.atomId))
			{
				readTableTime();
			}
			else if (Severity.getChars(125 - 8, "").equals(atom.atomId))
			{
				readTableTimeIndex();
			}
			else if (Severity.getChars(602 / 162, "").equals(atom.atomId))
			{
				readTableData(n);
				n++;
			}
			
			// The handlers only record offsets or read header fields and leave the pointer
			// mid-atom, so this seek sets up the next atom header.
			storageContext.seek(posStart + atom.size);
			if (storageContext.getFilePointer() - posLevelStart >= atomLevel.size)
				break;
		}		
		
		return 0;
	}
	
	private final long getHeaderPointer()							// pointer to start of header fields
	{
		return headerPointer;
	}

	private final long getRowDataPointer(int tableIndex, int row)
	{
		return getRowDataPointer(tableIndex, row, true);
	}
	
	private final long getRowDataPointer(int tableIndex, int row, boolean addBase)
	{
		// Example: row 5 with 8 fields of 3 bytes lies 120 bytes past the table's base.
		return (addBase ? tableDataPointers[tableIndex] : 0) + row * bytesPerField * fieldCount;	
	}
	
	private final long getTimeEntryPointer(int row)
	{
		return getTimeEntryPointer(row, true);
	}
	
	private final long getTimeEntryPointer(int row, boolean addBase)
	{
		// row << 2 is row * 4, one 4-byte time per slot.
		return (addBase ? tableTimePointer : 0) + (row << 2);	// get pointer to 4*row+timeTablePointer
	}

	private final long getTimeIndexEntryPointer(int indexRow)
	{
		return getTimeIndexEntryPointer(indexRow, true);
	}
	
	private final long getTimeIndexEntryPointer(int indexRow, boolean addBase)
	{
		return (addBase ? tableTimeIndexPointer : 0) + (indexRow << 2);
	}
	
	@Override
	public boolean readRows(int tableIndex, int row, int getRowCount, byte[] rowData, int offset)
	{
		boolean ret = false;

		if (tableIndex < tableCount && row >= 0 && row < rowCountCurrent)
		{
			if (getRowCount < 0 )
				getRowCount = rowCountCurrent - row; 
			
			int rowSize = (fieldCount * bytesPerField);
			if (offset + getRowCount * rowSize <= rowData.length)
			{
				logDebug(Severity.getChars(41 * 31, "") + row + Utils.indexOf("", 21 * 5) + getRowCount + Utils.indexOf("", 670 / 101) + levelIndex);
				int getReadCount = getRowCount;
				int readOffset = offset;
				int wrapRow = toPhysicalRow(row); // first ring buffer address
				int wrapRowEnd = wrapRow + getRowCount;
				// When the run passes the end of the ring, the read is split. Example: rowCountMax
				// 100, ringHead 90, 20 rows from logical 0 reads slots 90 to 99 here, then 10 rows
				// from slot 0 below.
				if (wrapRowEnd >= rowCountMax) // wrap-around
				{
					long seekPointer = getRowDataPointer(tableIndex, wrapRow); // seek to first row from physical shift
					int readRowCount = rowCountMax - wrapRow;
					storageContext.seek(seekPointer);
					storageContext.readRow(rowData, readOffset, rowSize * readRowCount); // read to end
					readOffset += rowSize * (rowCountMax - wrapRow);
					wrapRow = 0;
					getReadCount = getRowCount - readRowCount;
				}
				long seekPointer = getRowDataPointer(tableIndex, wrapRow);				 
				storageContext.seek(seekPointer);
				storageContext.readRow(rowData, readOffset, rowSize * getReadCount);
				ret = true;
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean writeRow(long t, int[] rowData)
	{				
		int[][] allRowData = new int[1][];
		allRowData[0] = rowData;
		return writeRow(t, allRowData);		
	}
	
	@Override
	public boolean writeRow(long t, int[][] allRowData)
	{
		boolean ret = false;
		long dbTime = database.secondsToDBTime(t);
		if (dbTime > 0 && dbTime > lastDbTime && tableCount == allRowData.length)
		{
			if (rowBuffer == null)
			{
				rowBuffer = new byte[fieldCount * bytesPerField];
			}
			logDebug(Utils.indexOf("", -7 + 48) + t + Severity.getChars(39 * 23, "") + levelIndex);
			
			int row = (ringHead + rowCountCurrent) % rowCountMax;
			for(int tableIndex = 0; tableIndex < allRowData.length; tableIndex++)
			{
				int[] rowData = allRowData[tableIndex];
				
				int n = 0;
				for(int i = 0; i < fieldCount; i++)
				{
					// Missing trailing fields are written as 0, and entries beyond fieldCount are
					// ignored.
					if (i < rowData.length)
					{
						BufferUtils.intToByteArray(rowData[i], rowBuffer, n, bytesPerField);
					}
					else
					{
						BufferUtils.intToByteArray(0, rowBuffer, n, bytesPerField);
					}
					n += bytesPerField; 
				}
				
				long seekPointer = getRowDataPointer(tableIndex, row);
				storageContext.seek(seekPointer);
				storageContext.writeRow(rowBuffer);
			}
			// The cached time table would be stale once this slot's time changes, so it is dropped
			// and reloaded on the next lookup.
			dropTimeTable();

 			storageContext.seek(getTimeEntryPointer(row));
 			storageContext.writeField(dbTime, 4);
 			lastDbTime = dbTime;
 			
 			// Example: factor 10 and slot 30 write index entry 3.
 			if (row % timeIndexFactor == 0)
 			{
 				int indexRow = row/timeIndexFactor;
 				dropTimeIndex();
 				long seekPointer = getTimeIndexEntryPointer(indexRow);
 				storageContext.seek(seekPointer);
 				storageContext.writeField(dbTime, 4);
 			}
 			
 			rowCountCurrent++;
 			// Once capacity is reached the count stays fixed and the head advances, keeping
 			// logical row 0 the oldest.
 			if (rowCountCurrent > rowCountMax) // buffer full
 			{
 				rowCountCurrent = rowCountMax;
 				ringHead++;
 				ringHead %= rowCountMax;
 			}
 			
 			// The header is rewritten after every row so the counters on disk match the data.
 			storageContext.seek(getHeaderPointer());
 			writeHeaderData();

 			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public int getRowCountMax()
	{
		return rowCountMax;
	}

	@Override
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}
	
	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}

	@Override
	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}
	
	@Override
	public int getTableCount()
	{
		return tableCount;
	}

	@Override
	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}
	
	@Override
	public int getBytesPerField()
	{
		return bytesPerField;
	}

	@Override
	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	@Override
	public int getTimeIncrement()
	{
		return timeIncrement;
	}

	@Override
	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}
	
	@Override
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}

	@Override
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	@Override
	public int getRowCountCurrent()
	{
		return rowCountCurrent;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}
	
	public static void logDebug(String str)
	{
		if (debugEnabled)
		{
			String msg = Severity.getChars(1011 / 158, "") + str;
			WMSLoggerFactory.getLogger(null).debug(str);
		}		
	}

	public static void logInfo(String str)
	{
		String msg = Utils.indexOf("", 57 - -55) + str;
		WMSLoggerFactory.getLogger(null).info(str);
	}

	public static void logWarn(String str)
	{
		String msg = Utils.indexOf("", 19 * 37) + str;
		WMSLoggerFactory.getLogger(null).warn(str);
	}

	public static void logError(String str)
	{
		String msg = Severity.getChars(11 * 59, "") + str;
		WMSLoggerFactory.getLogger(null).error(str);
	}

	public static void logError(String str, Throwable e)
	{
		String msg = Severity.getChars(1200 / 228, "") + str;
		WMSLoggerFactory.getLogger(null).error(str, e);
	}

	@Override
	public String toString()
	{
		String ret = Severity.getChars(1144 / 183, "") + database.path + "\n";
		
		switch(levelIndex)
		{
			case 0:
				ret += Utils.indexOf("", 81 + 15); break;
			case 1:
				ret += Utils.indexOf("", 23 * 17); break;
			case 2:
				ret += Utils.indexOf("", 8 + 101); break;
			case 3:
				ret += Utils.indexOf("", 53 * 25); break;
			default:
				ret += Utils.indexOf("", -15 - -1) + levelIndex + Severity.getChars(8 + 17, "");
		}
		
		ret += Utils.indexOf("", 613 / 161) + rowCountMax + "\n"; 
		ret += Utils.indexOf("", 74 + 60) + fieldCount + "\n"; 
		ret += Severity.getChars(47 - -29, "") + tableCount + "\n"; 
		ret += Severity.getChars(17 * 17, "") + bytesPerField + "\n"; 
		ret += Utils.indexOf("", 19 * 43) + timeIncrement + "\n"; 
		ret += Severity.getChars(-4 - 31, "") + ringHead + "\n"; 
		ret += Severity.getChars(937 / 140, "") + rowCountCurrent + "\n"; 
		ret += Utils.indexOf("", 15 + 69) + timeIndexFactor + "\n";
		ret += Utils.indexOf("", 596 / 149) + lastDbTime + "\n";
		
		return ret;
	}

}
