/*
 * Stores statistics entries in a file database with four time-resolution levels, each a fixed
 * number of rows that wraps around when full, and serializes access per file name. create writes
 * an empty file, open attaches a shared file handle, read, write and delete work on one level
 * while holding that file's lock object, and close detaches the handle. All instances using the
 * same file name share one entry in the static LOCKS map. Its reference count tracks open
 * instances plus operations in progress, and the stored handle is closed only when the last open
 * instance closes. Subclasses fix the entry type T, which read creates reflectively.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Generic over the entry type so read can build entries of the concrete subclass. The open file
 * handle lives in the shared lock, not in the instance.
 */
public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T> {

	// reference-counted locks shared per database file name
	private static volatile Map<String, StatsDatabaseLock> LOCKS = new HashMap<>();

	private String filename = null;
	private boolean debugLogging = false;
	/**
	 * Prefix added to every log message; subclasses overwrite it in their constructors.
	 */
	protected String className = Severity.getChars(361, "");

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * create a new database with one or more levels
	 */
	public boolean create(String filename, int fieldCount) {
		// Sets this instance's file name as a side effect and writes an empty database. The lock
		// reference is dropped at the end, so open must be called before reading or writing.
		// Returns false if the write throws.
		boolean success = false;
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock) {
			StatsFileDatabase db = new StatsFileDatabase();

			try {
				this.filename = filename;

				// Each level covers rowCountMax × timeIncrement seconds: level 0 holds 8640 rows
				// of 5 s (12 hours), level 1 holds 4320 rows of 60 s (3 days), level 2 holds 720
				// rows of 3600 s (30 days), and level 3 holds 365 rows of 86400 s (365 days).
				// Level 0 has one table; the others have three.
				for (int i = 0; i < 4; i++) {
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();

					level.setFieldCount(fieldCount);

					logDebug(Utils.indexOf("", 9) + this.filename+Utils.indexOf("", -25) + StatsUtilsStrings.getLevelName(i));

					switch (i) {
						case 0: {
							level.setRowCountMax(8640);
							level.setTableCount(1);
							level.setTimeIncrement(5);
							break;
						}
						case 1: {
							level.setRowCountMax(4320);
							level.setTableCount(3);
							level.setTimeIncrement(60);
							break;
						}
						case 2: {
							level.setRowCountMax(720);
							level.setTableCount(3);
							level.setTimeIncrement(3600);
							break;
						}
						case 3: {
							level.setRowCountMax(365);
							level.setTableCount(3);
							level.setTimeIncrement(86400);
							break;
						}
						default: {
							logError(Utils.indexOf("", 551)+this.filename+Utils.indexOf("", -81)+i);
							level = null;
						}
					}

					if (level != null) {
						db.putLevel(i, level);
					}
				}

				db.writeEmptyDatabase(this.filename);
				db.close();
				// Setting db to null tells the finally block that the close already happened, so
				// that block only acts after a failure.
				db = null;

				logInfo(Utils.indexOf("", 3)+this.filename+Severity.getChars(-9, ""));

				success = true;
			} catch (Exception e) {
				logError(Utils.indexOf("", 2)+filename+Severity.getChars(38, "")+e);
			} finally {
				if (db != null) {
					try {
						db.close();

						File file = new File(this.filename);

						if (!file.exists()) {
							file.delete();
						}
					} catch (Exception e) {
						logError(Severity.getChars(6, "")+this.filename+Severity.getChars(4, ""));
					}
				}
			}
			// Gives back the reference taken at the start, so this call leaves no reference on the
			// file.
			releaseLock(this.filename);
		}
		return success;
	}

	/**
	 * open an existing file
	 */
	public boolean open() {
		// On success the reference taken here is kept; it stands for this instance being open and
		// is given back by close. If another instance already opened the file, its handle is
		// reused instead of opening the file again.
		boolean success = false;

		if (this.filename != null) {
			StatsDatabaseLock lock = acquireLock(this.filename);
			synchronized (lock) {
				logDebug(Severity.getChars(4, "")+lock.getRefCount()+" "+this.filename);

				if (lock.getDb() != null)
					success = true;
				else {
					try {
						lock.setDb(StatsFileDatabase.openDatabase(this.filename));
						if (lock.getDb() != null)
							success = true;
						else
							logError(Utils.indexOf("", 44)+this.filename);
					} catch (Exception e) {
						logException(Severity.getChars(1785, "")+this.filename+" ", e);
						// On an exception the reference is given back, so a failed open leaves no
						// count behind.
						releaseLock(this.filename);
					}
				}
			}
		} else
			logError(Severity.getChars(363, ""));

		return success;
	}

	/**
	 * read records at a specific level
	 */
	public List<T> read(int level, int field, DateTime startTime, DateTime endTime) {
		// Running byte offset into data. It keeps advancing across rows because every row's bytes
		// are read into one buffer.
		int dataOffset = 0;
		List<T> list = new LinkedList<T>();

		StatsDatabaseLock lock = acquireLock(this.filename);
		synchronized (lock) {
			try {
				IStatsFileDatabase db = lock.getDb();

				if (db != null) {
					IStatsFileDatabaseLevel sdl = db.getLevel(level);

					if (sdl != null) {
						// Normalizes the start to the level's resolution (seconds, minutes, hours
						// or days) so it can match stored row times.
						switch (level) {
							case 0:
								startTime = StatsUtilsDateTime.getNormalizedToSeconds(startTime);
								break;
							case 1:
								startTime = StatsUtilsDateTime.getNormalizedToMinutes(startTime);
								break;
							case 2:
								startTime = StatsUtilsDateTime.getNormalizedToHours(startTime);
								break;
							case 3:
								startTime = StatsUtilsDateTime.getNormalizedToDays(startTime);
								break;
						}

						StatsFileDatabaseTime lastTime = new StatsFileDatabaseTime();
						// A start later than the newest stored row is pulled back to that row, so
						// the lookup below can still find a row.
						if (sdl.getLastTime(lastTime)) {
							if (StatsUtilsDateTime.compare(startTime, fromEpochSeconds(lastTime.time)) > 0)
								startTime = fromEpochSeconds(lastTime.time);
						}

						StatsFileDatabaseTime time = new StatsFileDatabaseTime();
						if (sdl.findTime(toEpochSeconds(startTime), time)) {
							int startRow = time.row;
							int endRow = -1;

							// endRow is exclusive, hence the +1. With no end time, or one that is
							// not found, reading runs up to the current row count.
							if (endTime != null && sdl.findTime(toEpochSeconds(endTime), time)) {
								endRow = time.row + 1;
							}

							int rowCountCurrent = sdl.getRowCountCurrent();

							if ((rowCountCurrent == sdl.getRowCountMax()) && (lastTime.row == 0)) {
								rowCountCurrent = sdl.getRowCountMax();
							}

							if (endRow == -1)
								endRow = rowCountCurrent;

							int rowCountMax = sdl.getRowCountMax();
							int rowsToRead = 0;

							// Rows wrap around the fixed table. With rowCountMax 8640, startRow
							// 8600 and endRow 40, rowsToRead is 8640 - (8600 - 40) = 80: 40 rows
							// at the end plus 40 at the start.
							if (endRow < startRow)
								rowsToRead = (rowCountMax - (startRow - endRow));
							else
								rowsToRead = (endRow - startRow);

							logDebug(Utils.indexOf("", 1323)+startRow+Severity.getChars(4, "")+endRow+Utils.indexOf("", 54)+rowsToRead);

							long[] times = new long[rowsToRead];
							// getTimes returns the count it filled. timesCount, not rowsToRead,
							// sizes the byte buffer and the decode loop.
							int timesCount = sdl.getTimes(startRow, rowsToRead, times);
							int rowStorageSize = sdl.getRowStorageSize();
							int bytesToRead = timesCount * rowStorageSize;
							int bytesPerField = sdl.getBytesPerField();
							byte[] data = new byte[bytesToRead];
							boolean readSucceded = sdl.readRows(field, startRow, timesCount, data, 0);

							if (readSucceded) {
								for (int i = 0; i < timesCount; i++) {
									try {
										DateTime readTime = fromEpochSeconds(times[i]);

										@SuppressWarnings("unchecked")
										T entry = (T) getTypeParameterClass().newInstance();

										entry.setDateTime(readTime);

										// Each row decodes into rowStorageSize / bytesPerField
										// ints; for example, 12 bytes at 4 bytes per field give 3
										// values.
										int fieldsRead = (rowStorageSize / bytesPerField);

										int[] readFieldData = new int[fieldsRead];

										for (int f = 0; f < fieldsRead; f++) {
											int val = BufferUtils.byteArrayToInt(data, dataOffset, bytesPerField);
											readFieldData[f] = val;
											dataOffset += bytesPerField;
										}

										entry.setFieldData(readFieldData);

										logDebug(Severity.getChars(114, "")+StatsUtilsStrings.getTableAndLevelName(level, field)+Severity.getChars(589, "")+startTime+Severity.getChars(-48, "")+entry+Utils.indexOf("", 4)+this.filename);

										list.add(entry);
									} catch (Exception e) {
										logException(Utils.indexOf("", 441)+StatsUtilsStrings.getTableAndLevelName(level, field)+Severity.getChars(68, "")+startTime+Severity.getChars(6, ""), e);
									}
								}
							} else {
								logError(Severity.getChars(1575, "")+StatsUtilsStrings.getTableAndLevelName(level, field)+Utils.indexOf("", 5)+startTime+Severity.getChars(89, "")+startRow+Severity.getChars(5, "")+timesCount+Utils.indexOf("", -13)+rowStorageSize+Severity.getChars(170, "")+bytesToRead+Utils.indexOf("", 4)+bytesPerField);
							}
						} else {
							logError(Utils.indexOf("", -79)+StatsUtilsStrings.getTableAndLevelName(level, field)+Severity.getChars(37, "")+startTime+Utils.indexOf("", 47)+this.filename);
						}
					} else {
						logError(Utils.indexOf("", 19)+StatsUtilsStrings.getTableAndLevelName(level, field)+Utils.indexOf("", 33)+this.filename);
					}
				} else {
					logError(Severity.getChars(97, "")+this.filename);
				}
			} catch (Exception e) {
				logException(Utils.indexOf("", 139)+StatsUtilsStrings.getTableAndLevelName(level, field)+Severity.getChars(41, "")+startTime+Severity.getChars(3, "")+endTime+Utils.indexOf("", 4)+this.filename+" ", e);
			}
			// Reached on every path, including after an exception, because the catch above does
			// not rethrow.
			releaseLock(this.filename);
		}

		// Empty when the database is not open, the level is missing or the start time cannot be
		// found.
		return list;
	}

	/**
	 * write data to a level
	 */
	public boolean write(int level, StatsEntry[] statsData){
		// Writes one row stamped with the first entry's time. Each element of statsData supplies
		// the field values for one table, as the per-table debug log shows. An empty array fails
		// at statsData[0], ends in the catch and returns false.
		boolean success = false;

		StatsDatabaseLock lock = acquireLock(this.filename);
		synchronized (lock) {

			try {
				IStatsFileDatabase db = lock.getDb();

				if (db != null) {
					IStatsFileDatabaseLevel sdl = db.getLevel(level);

					if (sdl != null) {
						byte[] data = null;
						int bytesToWrite = 0;

						long lastWriteTime = sdl.getLastWriteTime();
						// A negative last write time means nothing has been written yet. If the
						// new time is equal to or earlier than the last write, the row at the new
						// time is deleted first so writeRow can replace it. A strictly earlier
						// time also logs a warning.
						if (lastWriteTime >= 0) {
							int timeCompareResult = StatsUtilsDateTime.compare(fromEpochSeconds(lastWriteTime), statsData[0].getDateTime());
							if (timeCompareResult >= 0) {
								if (timeCompareResult > 0)
									logWarn(Utils.indexOf("", 141)+StatsUtilsStrings.getLevelName(level)+Utils.indexOf("", 323)+this.filename);
								deleteRowAt(level, statsData[0].getDateTime(), Utils.indexOf("", 1325));
							}
						}

						// Each row array is then replaced by the entry's own array, so the second
						// dimension taken from entry 0 is only an initial size.
						int[][] fieldData = new int[statsData.length][statsData[0].getFieldData().length];
						for (int i = 0; i < statsData.length; i++) {
							fieldData[i] = statsData[i].getFieldData();
						}

						success = sdl.writeRow(toEpochSeconds(statsData[0].getDateTime()), fieldData);

						if (success) {
							logDebug(Utils.indexOf("", 4)+StatsUtilsStrings.getLevelName(level)+Utils.indexOf("", 1)+statsData.length+Utils.indexOf("", 34)+this.filename);
							for (int i = 0; i < statsData.length; i++) {
								logDebug(Severity.getChars(459, "")+StatsUtilsStrings.getTableAndLevelName(level, i)+Severity.getChars(357, "")+statsData[i].toString());
							}
						} else {
							logError(Severity.getChars(2205, "")+StatsUtilsStrings.getLevelName(level)+Utils.indexOf("", -50)+this.filename);
						}
					} else {
						logError(Severity.getChars(5, "")+StatsUtilsStrings.getLevelName(level)+Utils.indexOf("", -1)+this.filename);
					}
				} else {
					logError(Severity.getChars(495, "")+StatsUtilsStrings.getLevelName(level)+Severity.getChars(825, "")+this.filename);
				}
			} catch (Exception e) {
				logException(Utils.indexOf("", 459)+this.filename+" ", e);
			}
			releaseLock(this.filename);
		}
		return success;
	}

	/**
	 * Delete one entry (one row) at a level
	 */
	public boolean delete(int level, DateTime deleteTime) {
		// Returns true whenever the level exists, even if no row matched the time, because
		// deleteRowAt only warns in that case.
		boolean success = false;

		StatsDatabaseLock lock = acquireLock(this.filename);
		synchronized (lock) {

			try {
				success = deleteRowAt(level, deleteTime, Utils.indexOf("", 106));
			} catch (Exception e) {
				logException(Utils.indexOf("", 228)+StatsUtilsStrings.getLevelName(level)+" "+deleteTime+Severity.getChars(4, "")+this.filename+" ", e);
			}
			releaseLock(this.filename);
		}
		return success;
	}

	/**
	 * close the file
	 */
	public void close() {
		// Passing false means close adds no reference of its own; the releaseLock below gives back
		// the one that open kept. A count of 1 means this is the last open instance, so the shared
		// handle is closed. With a higher count the file stays open for the others.
		StatsDatabaseLock lock = acquireLock(this.filename, false);
		synchronized (lock) {
			logDebug(Utils.indexOf("", 19)+lock.getRefCount()+" "+this.filename);

			if (lock.getRefCount() == 1) {
				IStatsFileDatabase db = lock.getDb();
				if (db != null) {
					try {
						db.close();
						lock.setDb(null);
					} catch (Exception e) {
						logException(Utils.indexOf("", 11)+this.filename+" ", e);
					}
				} else {
					logError(Utils.indexOf("", 43)+this.filename);
				}
			} else {
				logDebug(Utils.indexOf("", 1961)+lock.getRefCount());
			}
		}
		releaseLock(this.filename);
		logDebug(Utils.indexOf("", -4)+lock.getRefCount());
	}

	/**
	 * set debug logging value
	 */
	public void setDebugLogging(boolean val) {
		this.debugLogging = val;
	}

	/*
	 * Used to get the class of T
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass() {
		// Works only when the runtime class directly extends StatsDatabase with a concrete type
		// argument, as StatsDatabaseApplication and StatsDatabaseMachine do; otherwise the cast to
		// ParameterizedType throws. The newInstance call in read also needs a public no-argument
		// constructor on T.
		Type type = getClass().getGenericSuperclass();
		ParameterizedType paramType = (ParameterizedType)type;
		return (Class<T>)paramType.getActualTypeArguments()[0];
	}

	public int getRefCount(){
		StatsDatabaseLock lock = acquireLock(this.filename);
		// Subtracts the reference this call itself adds, so the result counts only other open
		// instances and operations in progress.
		int refCount = lock.getRefCount() - 1;
		releaseLock(this.filename);
		return refCount;
	}

	private final StatsDatabaseLock acquireLock(String filename){
		return this.acquireLock(filename, true);
	}

	/**
	 * Creates the lock on the first use of a file name. LOCKS is held only for the lookup and
	 * counting; callers then synchronize on the returned lock for file work.
	 */
	private final StatsDatabaseLock acquireLock(String filename, boolean incrementRefCount) {
		synchronized (LOCKS) {
			StatsDatabaseLock lock = LOCKS.get(filename);
			if (lock == null) {
				lock = new StatsDatabaseLock();
				LOCKS.put(filename, lock);
			}

			if (incrementRefCount)
				lock.incrementRefcount();

			return lock;
		}
	}

	private final int releaseLock(String filename){
		synchronized (LOCKS) {
			// Expects an earlier acquire for this name. Removing the entry at zero means the next
			// acquire starts a new lock without a database handle.
			int refCount = LOCKS.get(filename).decrementRefCount();
			if(refCount < 0){
				logError(Utils.indexOf("", 3)+filename+Utils.indexOf("", 12));
			}
			if(refCount == 0){
				LOCKS.remove(filename);
			}
			return refCount;
		}
	}

	/**
	 * Called from write and delete while their lock is already held. Java monitors are reentrant,
	 * so synchronizing again does not block, and the extra reference is released before returning.
	 * logPrefix tags the messages with the caller.
	 */
	private final boolean deleteRowAt(int level, DateTime deleteTime, String logPrefix) {
		boolean success = false;
		StatsDatabaseLock lock = acquireLock(this.filename);
		synchronized (lock) {
			IStatsFileDatabase db = lock.getDb();

			if (db != null) {
				IStatsFileDatabaseLevel sdl = db.getLevel(level);

				if (sdl != null) {
					StatsFileDatabaseTime time = new StatsFileDatabaseTime();
					if (sdl.findTime(toEpochSeconds(deleteTime), time)) {
						sdl.deleteRows(time.row);
						logDebug(logPrefix+""+StatsUtilsStrings.getLevelName(level)+Severity.getChars(477, "")+deleteTime+Utils.indexOf("", 279)+time.row+Utils.indexOf("", 945)+this.filename);
					} else {
						this.logWarn(logPrefix+""+StatsUtilsStrings.getLevelName(level)+Severity.getChars(6, "")+deleteTime+Utils.indexOf("", 81)+this.filename);
					}
					// A time that is not found still counts as success; only a missing level or a
					// missing database handle returns false.
					success = true;
				} else {
					logError(logPrefix+""+StatsUtilsStrings.getLevelName(level)+Severity.getChars(98, "")+this.filename);
				}
			} else {
				logError(logPrefix+""+StatsUtilsStrings.getLevelName(level)+Utils.indexOf("", 173)+this.filename);
			}
			releaseLock(this.filename);
		}
		return success;
	}

	private final int toEpochSeconds(DateTime date) {
		long millis = date.getMillis();
		// Integer division drops milliseconds, so 1,500 ms becomes 1 s. The int cast holds second
		// values up to 2147483647.
		return (int) (millis / 1000);
	}

	private final DateTime fromEpochSeconds(long seconds) {
		long millis = seconds * 1000;
		// Uses UTC, so times read back compare the same way whatever the default zone is.
		return new DateTime(millis, DateTimeZone.UTC);
	}

	private final void logDebug(String message) {
		// Debug messages go out at info level, and only after setDebugLogging(true).
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.indexOf("", 179)+className+""+message);
	}

	private final void logInfo(String message) {
		WMSLoggerFactory.getLogger(null).info(Severity.getChars(28, "")+className+""+message);
	}

	private final void logWarn(String message) {
		WMSLoggerFactory.getLogger(null).warn(Severity.getChars(2537, "")+className+""+message);
	}

	private final void logError(String message) {
		WMSLoggerFactory.getLogger(null).error(Severity.getChars(4, "")+className+""+message);
	}

	private final void logException(String message, Exception ex) {
		WMSLoggerFactory.getLogger(null).error(Utils.indexOf("", 115)+className+""+message, ex);
	}

	@Override
	public String toString() {
		return Utils.indexOf("", -20)+filename;
	}

	public void dumpDebug() {

		StatsDatabaseLock lock = acquireLock(this.filename);
		// Requires an open database, because db is dereferenced for each of the four levels.
		IStatsFileDatabase db = lock.getDb();
		for (int level = 0; level < 4; level++) {
			logInfo(db.getLevel(level).toString());
		}
	}
}
