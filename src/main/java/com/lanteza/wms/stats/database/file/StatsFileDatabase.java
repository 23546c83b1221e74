/*
 * Reads and writes one statistics file laid out as a signature, a header atom and one atom per
 * level, through a RandomAccessFile held in a storage context. openDatabase opens an existing file
 * and walks its atoms to rebuild the levels. writeEmptyDatabase recreates the file from the levels
 * registered with putLevel, so levels must be put first. Times are stored as second offsets from a
 * fixed epoch, and isValidSecondsTime accepts only times after the epoch whose offset fits a
 * signed 32-bit int.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Levels keyed by index; a repeated index replaces the earlier level.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	/**
	 * Keeps putLevel call order, which is the order writeLevels writes in.
	 */
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	
	// Header
	private int version = 0;
	private int flags = 0;
	
	// Time
	private long epoch = 1341360000L;
	
	// Header Padding.
	private int padding = 40;
	
	// IO
	private StatsFileDatabaseStorageContext storageContext = null;
	
	/**
	 * Fixed default, replaced by openDatabase and writeEmptyDatabase.
	 */
	protected String path = Severity.getChars(29 * 13, "");
	
	/**
	 * Returns null if the file is missing or opening throws. readLevels logs its own errors, so a
	 * malformed file still yields a database holding the levels read before the error.
	 */
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase db = null;
		
		logDebug(Severity.getChars(43 * 25, "") + path + "");
		
		RandomAccessFile file = null;
		File fileObj = new File(path);

		if (fileObj.exists())
		{
			try
			{
				file = new RandomAccessFile(fileObj, Severity.getChars(402 / 94, ""));
	
				StatsFileDatabase newDb = new StatsFileDatabase();
				newDb.storageContext = new StatsFileDatabaseStorageContext();
				newDb.storageContext.setFileIO(file);
				newDb.path = path;
				newDb.readLevels();
				
				logDebug(Utils.indexOf("", 572 / 101) + path + Severity.getChars(15 * 43, ""));

				db = newDb;
				// The new database now owns the handle; nulling the local variable stops the
				// cleanup below from closing it. On failure the handle is still set and is closed
				// there.
				file = null;
			} 
			catch (Exception e) 
			{ 
				logError(Severity.getChars(7 * 13, "") + path + Utils.indexOf("", 33 * 39), e); 
			}
		}
		
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (Exception e) 
			{
				logError(Utils.indexOf("", 49 - 36) + path + Severity.getChars(-43 - -1, ""), e);
			}
		}
		
		return db;
	}
	
	/**
	 * storageContext is cleared only after a successful close; if close throws, the context is
	 * kept. The debug message is logged even when nothing was open.
	 */
	public void close()
	{
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				storageContext = null;
			} 
			catch (Exception e) 
			{ 
				logError(Severity.getChars(17 * 3, "") + path + " ", e); 
			}
		}
		
		logDebug(Severity.getChars(45 * 57, "") + path);
	}
	
	/**
	 * Removes any existing file, then writes the signature, header and empty levels into a new
	 * one. Returns true only when that write completes, and the handle is closed before returning
	 * in either case.
	 */
	public boolean writeEmptyDatabase(String path)
	{
		boolean theResult = false;
		this.path = path; 
		RandomAccessFile file = null;
		File fileObj = new File(path);

		if (fileObj.exists())
		{
			try
			{
				fileObj.delete();
			} 
			catch (Exception e) 
			{
				logError(Severity.getChars(103 - 76, "") + path + Severity.getChars(17 * 47, ""), e);
			}
		}
		
		// Checked again because File.delete can fail without throwing; a file that cannot be
		// deleted makes the method return false.
		if (!fileObj.exists())
		{
			try
			{
				file = new RandomAccessFile(fileObj, Utils.indexOf("", -60 - -63));
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(file);
				writeLevels();
				theResult = true;
			}
			catch (Exception e) 
			{
				logError(Utils.indexOf("", 1396 / 232) + path + Severity.getChars(1218 / 183, ""), e);
			}
		}
		
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (Exception e) 
			{
				logError(Severity.getChars(53 * 59, "") + path + Utils.indexOf("", 26 + 21), e);
			}
		}
		
		return theResult;
	}
	
	/**
	 * Returns null for an index that was never put.
	 */
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(Integer.valueOf(levelIndex));
	}
	
	/**
	 * Stamps the index into the level, so the level and the map key agree.
	 */
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer index = Integer.valueOf(levelIndex);
		level.levelIndex = levelIndex;
		levels.put(index, level);
		levelIndexes.add(index);
	}
	
	/**
	 * Each level is bound to this database and context before its empty form is written; an index
	 * with no map entry is skipped.
	 */
	private final void writeLevels()
		throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, Utils.indexOf("", 36 + 78), 0);
		writeHeader();
		for(int levelIndex : levelIndexes)
		{
			StatsFileDatabaseLevel level = levels.get(Integer.valueOf(levelIndex));
			if (level == null)
				continue;

			level.database = this;
			level.storageContext = storageContext;
			level.writeLevelEmpty();
		}
	}
	
	/**
	 * With epoch 1341360000, the accepted range is 1341360001 up to 3488843647 (epoch plus
	 * 2147483647); the epoch itself is rejected.
	 */
	public boolean isValidSecondsTime(long sTime)
	{
		if (sTime <= epoch)
			return false;
		if (sTime - epoch > 2147483647L)
			return false;
		
		return true;
	}

	/**
	 * For example, 1341360060 becomes 60; dbTimeToSeconds reverses this.
	 */
	protected long secondsToDBTime(long now)
	{
		return now - epoch;
	}
	
	protected long dbTimeToSeconds(long then)
	{
		return then + epoch;
	}
	
	/**
	 * Exceptions are logged and not rethrown, so writeLevels carries on after a failed header.
	 */
	private final void writeHeader()
	{
		int size = headerSize();
		
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.indexOf("", -35 - 50), size);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(padding);
		} 
		catch (Exception e) 
		{ 
			logError(Severity.getChars(-110 + 119, "") + path + Severity.getChars(-38 - -41, ""), e); 
		}
	}
	
	/**
	 * With the default padding, this is 8 + 4 + 4 + 8 + 40 = 64 bytes; the middle 4, 4 and 8 match
	 * the version, flags and epoch writes.
	 */
	private final int headerSize()
	{
		int storageSize = 0;
		
		storageSize += 8;
		storageSize += 4;
		storageSize += 4;
		storageSize += 8;
		storageSize += padding;
		
		return storageSize;
	}
	
	/**
	 * Reads atoms until readAtom returns null, and only atoms with the level id become levels.
	 * Each pass seeks to the position just after the atom header plus its size, so unknown atoms
	 * and unread bytes inside a level are skipped.
	 */
	private final void readLevels()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Severity.getChars(426 / 61, ""));
			
			for(;;)
			{
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
				if (atomHeader == null)
					break;

				long curPos = storageContext.getFilePointer();

				if (Severity.getChars(519 / 82, "").equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;
					level.readLevel(atomHeader);
					putLevel(level.getLevelIndex(), level);
				}
				
				storageContext.seek(curPos+atomHeader.size);
			}
		}
		catch (Exception e) 
		{ 
			logError(Severity.getChars(63 + 29, "") + path + Severity.getChars(-26 - -64, ""), e); 
		}
	}
	
	/**
	 * Null after a successful close.
	 */
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}

	public long getEpoch()
	{
		return epoch;
	}

	public int getVersion()
	{
		return version;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * All of these log helpers are static, so openDatabase can use them before an instance exists.
	 */
	public static void logDebug(String message)
	{
		message = Utils.indexOf("", 63 * 47) + message;
	    WMSLoggerFactory.getLogger(null).debug(message);
	}
	
	public static void logInfo(String message)
	{
		message = Utils.indexOf("", 491 / 140) + message;
	    WMSLoggerFactory.getLogger(null).info(message);
	}
	
	public static void logWarn(String message)
	{
		message = Severity.getChars(319 / 50, "") + message;
	    WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		message = Severity.getChars(600 / 161, "") + message;
	    WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable e)
	{
		message = Severity.getChars(285 / 81, "") + message;
	    WMSLoggerFactory.getLogger(null).error(message, e);
	}
}
