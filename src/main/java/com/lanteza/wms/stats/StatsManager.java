/*
 * Samples machine, server, virtual host and application statistics every five seconds and stores
 * them with minimum, maximum and average rollups. startManager loads the monitoring config, sets
 * up a default database manager and a one-thread daemon scheduler, and, when monitoring is
 * enabled, schedules run for the next five-second boundary. run collects one entry per level and
 * then reschedules itself. Each entry goes through addEntry into a shared pending list, and a
 * StatsManagerWorker is submitted to the server's handler thread pool only when none is marked
 * pending. The worker writes each entry raw into its matching database and then calls rollup,
 * which folds raw rows into level 1, level 1 into level 2 and level 2 into level 3.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable {

	/**
	 * Becomes true only once a task has been scheduled with monitoring enabled; run checks it and
	 * stops rescheduling when it is false.
	 */
	private boolean started = false;
	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	/**
	 * Created once and kept across stop and start; stopManager cancels only the pending task, not
	 * the scheduler.
	 */
	private ScheduledExecutorService scheduler = null;
	/**
	 * Replaced by every run, so it refers to the next pending run that stopManager would cancel.
	 */
	private ScheduledFuture<?> scheduledTask = null;
	/**
	 * Lazily created single instance handed out by getInstance.
	 */
	private static IStatsManager instance = null;
	private boolean debugLogging = false;
	private ThreadPool handlerThreadPool = null;
	/**
	 * Collected entries not yet written; the list also serves as the lock around itself and
	 * workerPending in addEntry and in the worker's dequeue.
	 */
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	/**
	 * Set while a submitted worker has not finished, so addEntry only queues instead of submitting
	 * another worker.
	 */
	private boolean workerPending = false;

	public static IStatsManager getInstance() {
		// Logs a fixed debug message on each call, then returns the single instance, creating it
		// on first use.
		WMSLoggerFactory.getLogger(null).debug(Utils.indexOf("", 17 * 57));
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}

	@Override
	public void startManager(IServer server) {
		// The config is reloaded on every call, so a repeated call picks up changed debug flags
		// even while the manager is already running.
		MonitoringConfig config = new MonitoringConfig();
		config.loadObject();

		// Only start if not started
		if (!started) {
			// Only a call made while not started records the server and pool; later calls leave
			// them as they are.
			this.server = server;

			// Create our default manager if one isn't set yet
			if (statsDatabaseManager == null)
			{
				statsDatabaseManager = new StatsDatabaseManager();
				statsDatabaseManager.setStorageRoot(Bootstrap.getServerHome(1));
			}

			// Handler thread pool used for the workers
			handlerThreadPool = server.getHandlerThreadPool();

			// Create our scheduler if we don't have one
			if (scheduler == null) {
				// One thread suffices because run reschedules itself as a one-shot task each time;
				// the daemon flag keeps the thread from holding the JVM open.
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = Executors.defaultThreadFactory().newThread(r);
						t.setDaemon(true);
						t.setName(Utils.indexOf("", (int) 59 * 41));
						return t;
					}
				});
			}

			// Start if required
			if (config.isEnabled()) {
				// The delay aligns the first run to the next multiple of five seconds of
				// wall-clock time.
				scheduledTask = scheduler.schedule(this, millisToNextInterval(), TimeUnit.MILLISECONDS);
				started = true;
			}
		}

		// Debug flags are applied on every call, whether or not this call started the manager.
		statsDatabaseManager.setDebugLogging(config.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(config.isStatsManagerDebugEnabled());
		logInfo(Severity.getChars((int) 2 - -42, "") + config.isEnabled());
	}

	@Override
	public void stopManager() {
		if (started) {
			started = false;
			if (scheduledTask != null) {
				// Cancels with interruption; the scheduler itself stays alive so a later
				// startManager can reuse it.
				scheduledTask.cancel(true);
				scheduledTask = null;
			}
			logInfo(Utils.indexOf("", 1060 / 204));
		}
	}

	@Override
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager) {
		// Set before the first start, this replaces the default; set later, it is what later runs
		// and workers use.
		this.statsDatabaseManager = statsDatabaseManager;
	}

	@Override
	public IStatsDatabaseManager getStatsDatabaseManager() {
		return statsDatabaseManager;
	}

	/**
	 * When not started it logs an error and returns without rescheduling, which ends the chain of
	 * runs.
	 */
	public void run() {
		if (!started) {
			logError(Severity.getChars((int) 29 * 11, ""));
			return;
		}
		// With storage unavailable nothing is collected, but the next tick is still scheduled
		// below.
		if (statsDatabaseManager.isStorageAvailable()) {
			// One timestamp truncated to whole seconds is shared by every entry collected in this
			// tick.
			DateTime nowNorm = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
			collectMachineStats(nowNorm);
			collectServerStats(nowNorm);
			// The double cast turns the list of unknown element type into a list of names for the
			// loop.
			for (String vhostName : (List<String>) (List<?>) VHostSingleton.getVHostNames()) {
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;
				collectVHostStats(nowNorm, vhost);
				for (String appName : (List<String>) (List<?>) vhost.getApplicationFolderNames()) {
					// Applications that are not loaded are built here only to read their counters,
					// so every application folder gets an entry.
					IApplication appInstance = null;
					if (vhost.isApplicationLoaded(appName))
						appInstance = vhost.getApplication(appName);
					else
						appInstance = new Application(appName, vhost);
					if (appInstance == null)
						continue;
					collectApplicationStats(nowNorm, vhostName, appInstance);
				}
			}
		}

		// Schedule next entry
		scheduledTask = scheduler.schedule(this, millisToNextInterval(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Used disk and memory are integer-divided by 1048576 (2^20), e.g. 3,221,225,472 becomes 3072,
	 * with any remainder dropped.
	 */
	private final void collectMachineStats(DateTime now) {

		StatsEntryMachine se = new StatsEntryMachine();
		se.setDateTime(now);

		CurrentMachineStatistics machineStatistics = new CurrentMachineStatistics();
		machineStatistics.loadObject();

		se.setCPUUsage(machineStatistics.getCpuUser());
		se.setDiskUsage((int) (machineStatistics.getDiskUsed() / 1048576));
		se.setMemoryUsage((int) (machineStatistics.getMemoryUsed() / 1048576));

		addEntry(se);
	}

	/**
	 * Bandwidth rates are divided by 1024.0 and then truncated to int, e.g. a rate of 1536.0 gives
	 * 1.
	 */
	private final void collectApplicationStats(DateTime normalizedDateTime, String vhostName, IApplication appInstance) {

		StatsEntryApplication se = new StatsEntryApplication();

		se.setVHost(vhostName);
		se.setApplicationName(appInstance.getName());
		se.setDateTime(normalizedDateTime);

		// Bandwidth
		se.setBandwidthIn((int) (appInstance.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		se.setBandwidthOut((int) (appInstance.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		// Connection counts
		se.setCupertinoConnectionCount((int) appInstance.getConnectionCounter(2).getCurrent());
		se.setMPEGDashConnectionCount((int) appInstance.getConnectionCounter(6).getCurrent());
		se.setSanJoseConnectionCount((int) appInstance.getConnectionCounter(4).getCurrent());
		se.setSmoothConnectionCount((int) appInstance.getConnectionCounter(3).getCurrent());
		se.setRTMPConnectionCount((int) appInstance.getConnectionCounter(0).getCurrent());
		se.setRTSPConnectionCount((int) appInstance.getConnectionCounter(1).getCurrent());
		se.setWebMConnectionCount((int) appInstance.getConnectionCounter(5).getCurrent());

		addEntry(se);
	}

	/**
	 * Heap usage comes from the JVM memory MXBean in bytes and is stored as whole mebibytes.
	 */
	private final void collectServerStats(DateTime now) {

		StatsEntryServer se = new StatsEntryServer();
		// Reads the Server singleton rather than the server passed to startManager.
		Server vh = Server.getInstance();

		se.setDateTime(now);
		se.setConnectionCount((int) vh.getConnectionCounter().getCurrent());
		se.setBandwidthIn((int) (vh.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		se.setBandwidthOut((int) (vh.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		se.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1048576));

		addEntry(se);
	}

	private final void collectVHostStats(DateTime dateTimeNorm, IVHost vhost) {

		StatsEntryVHost se = new StatsEntryVHost();

		se.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		se.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		
		// Sum the connection counters of all client types
		int totalConnections = 0;
		// Sums counters 0 through 7, one index more than the application entry records; each
		// current value is added into an int.
		for (int i = 0; i < 8; i++) {
			totalConnections += vhost.getConnectionCounter(i).getCurrent();
		}
		se.setConnectionCount(totalConnections);
		se.setVHost(vhost.getName());
		se.setDateTime(dateTimeNorm);

		addEntry(se);
	}

	@Override
	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	/**
	 * Only the call that flips workerPending from false to true submits a worker, and it does so
	 * outside the lock so the list is not held during execute; entries added while a worker is
	 * draining are taken by that worker's loop.
	 */
	private final void addEntry(StatsEntry entry) {

		boolean startWorkerPending = false;

		synchronized (pendingEntries) {
			pendingEntries.add(entry);
			if (!workerPending) {
				logDebug(Severity.getChars((int) 3 * 63, "") + entry + Severity.getChars((int) 11 * 45, ""));
				workerPending = true;
				startWorkerPending = true;
			}
			else {
				logDebug(Severity.getChars((int) 89 + 1, "") + entry + Utils.indexOf("", 624 / 163));
			}
		}

		if (startWorkerPending)
			handlerThreadPool.execute(new StatsManagerWorker());
	}
	
	/**
	 * Example: at 12,345 ms, 12,345 % 5000 = 2345, so it returns 2655 and the run lands at 15,000;
	 * exactly on a boundary it returns a full 5000, never 0.
	 */
	private final long millisToNextInterval() {
		DateTime now = StatsUtilsDateTime.getNow();
		long delta = 5000;
		return delta - (now.getMillis() % delta);
	}

	/**
	 * Runs three passes, from source level 0 (raw) into 1, 1 into 2 and 2 into 3. Each pass builds
	 * three entries of the database's entry type, index 0 for minimum, 1 for maximum and 2 for
	 * average, and writes them together one level up.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void rollup(IStatsDatabase<?> db) {

		for (int sourceAxis = 0; sourceAxis < 3; sourceAxis++) {
			StatsEntry entry[] = new StatsEntry[3];
			int fieldData[][] = null;
			long fieldSums[] = null;

			logDebug(Utils.indexOf("", 43 + 84) + StatsUtilsStrings.getLevelName(sourceAxis));

			for (int fieldAxis = 0; fieldAxis < 3; fieldAxis++) {

				// The entry type is matched to the database so the field count fits its rows; any
				// other database gets a plain StatsEntry.
				if (db instanceof StatsDatabaseServer)
					entry[fieldAxis] = new StatsEntryServer();

				else if (db instanceof StatsDatabaseMachine)
					entry[fieldAxis] = new StatsEntryMachine();

				else if (db instanceof StatsDatabaseVHost)
					entry[fieldAxis] = new StatsEntryVHost();

				else if (db instanceof StatsDatabaseApplication)
					entry[fieldAxis] = new StatsEntryApplication();

				else
					entry[fieldAxis] = new StatsEntry();

				// Create our data/sum array once count is known
				if (fieldAxis == 0) {
					// Sized from the first entry, and all three share its field count; sums are
					// long so adding many int values cannot overflow an int.
					fieldData = new int[3][entry[0].getFieldCount()];
					fieldSums = new long[entry[0].getFieldCount()];
				}

				// Set defaults for aggregations
				switch (fieldAxis) {

					// Min
					case 0:
						// Minimum starts at Integer.MAX_VALUE so the first value read lowers it;
						// maximum starts at 0; the average row keeps the zeros from array creation
						// until computed.
						for (int j = 0; j < fieldData[0].length; j++)
							fieldData[fieldAxis][j] = Integer.MAX_VALUE;
						break;

					// Max
					case 1:
						for (int j = 0; j < fieldData[0].length; j++)
							fieldData[fieldAxis][j] = 0;
						break;

					// Sums
					case 2:
						for (int j = 0; j < fieldData[0].length; j++)
							fieldSums[j] = 0;
						break;
				}
			}

			// Get our time norm
			DateTime dateTimeNorm = null;
			switch (sourceAxis) {
				// Monitor to minutes
				case 0:
					dateTimeNorm = StatsUtilsDateTime.getNormalizedToMinutes();
					break;

				// Minutes to hours
				case 1:
					dateTimeNorm = StatsUtilsDateTime.getNormalizedToHours();
					break;

				// Hour to days
				case 2:
					// The day boundary is shifted by the offset from UTC, e.g. an offset of 2
					// moves it two hours later.
					int hoursOffset = StatsUtilsDateTime.getHoursOffsetFromUTC();
					dateTimeNorm = StatsUtilsDateTime.getNormalizedToDays().plusHours(hoursOffset);
					break;
			}

			// Read some entries
			List<StatsEntry> ses = null;
			logDebug(Utils.indexOf("", 11 + 70) + dateTimeNorm);

			switch (sourceAxis) {
				// Read the raw
				case 0:
					// Level 0 reads only table 0, the raw rows, for dateTimeNorm.
					ses = (List<StatsEntry>) db.read(sourceAxis, 0, dateTimeNorm, null);
					logDebug(Severity.getChars((int) 70 - 9, "") + ses.size() + Severity.getChars((int) 222 / 70, ""));

					// Entry count
					for (StatsEntry se : ses) {
						logDebug(Utils.indexOf("", 55 - -32) + se);

						int[] entryData = se.getFieldData();

						// Process raw
						for (int entryCountFieldAxis = 0; entryCountFieldAxis < se.getFieldCount(); entryCountFieldAxis++) {
							// Min
							if (fieldData[0][entryCountFieldAxis] > entryData[entryCountFieldAxis])
								fieldData[0][entryCountFieldAxis] = entryData[entryCountFieldAxis];

							// Max
							if (fieldData[1][entryCountFieldAxis] < entryData[entryCountFieldAxis])
								fieldData[1][entryCountFieldAxis] = entryData[entryCountFieldAxis];

							// Sum
							fieldSums[entryCountFieldAxis] += entryData[entryCountFieldAxis];
						}
					}

					// Averages
					for (int fieldSumsAxis = 0; fieldSumsAxis < fieldData[2].length; fieldSumsAxis++)
						fieldData[2][fieldSumsAxis] = (int) (fieldSums[fieldSumsAxis] / ses.size());
					break;

				// Read aggregation
				case 1:
				case 2:

					// Read min max raw
					for (int minMaxRawAxis = 0; minMaxRawAxis < 3; minMaxRawAxis++) {
						ses = (List<StatsEntry>) db.read(sourceAxis, minMaxRawAxis, dateTimeNorm, null);
						logDebug(Severity.getChars((int) 51 - 46, "") + StatsUtilsStrings.getTableAndLevelName(sourceAxis, minMaxRawAxis) + Severity.getChars((int) 23 * 3, "") + ses.size() + Utils.indexOf("", 27 * 25));

						// Entry count
						for (StatsEntry se : ses) {

							if (minMaxRawAxis == 0)
								logDebug(Severity.getChars((int) 73 + 22, "") + se);

							int[] entryData = se.getFieldData();

							// Collect the group
							for (int entryCountFieldAxis = 0; entryCountFieldAxis < se.getFieldCount(); entryCountFieldAxis++) {

								switch (minMaxRawAxis) {
									// Get min
									case 0:
										if (fieldData[0][entryCountFieldAxis] > entryData[entryCountFieldAxis])
											fieldData[0][entryCountFieldAxis] = entryData[entryCountFieldAxis];
										break;

									// Get max
									case 1:
										if (fieldData[1][entryCountFieldAxis] < entryData[entryCountFieldAxis])
											fieldData[1][entryCountFieldAxis] = entryData[entryCountFieldAxis];
										break;

									// Get sums
									case 2:
										fieldSums[entryCountFieldAxis] += entryData[entryCountFieldAxis];
										break;
								}
							}
						}

						// Raw calculations
						if (minMaxRawAxis == 2) {
							// Averages
							for (int fieldSumsAxis = 0; fieldSumsAxis < fieldData[2].length; fieldSumsAxis++)
								fieldData[2][fieldSumsAxis] = (int) (fieldSums[fieldSumsAxis] / ses.size());
						}
					}
					break;
			}

			// Write entry/entries
			int destAxis = sourceAxis + 1;
			logDebug(Severity.getChars((int) 87 + 80, "") + StatsUtilsStrings.getLevelName(destAxis));
			for (int i = 0; i < 3; i++) {
				// All three entries get the same normalized time before being written in one call.
				entry[i].setFieldData(fieldData[i]);
				entry[i].setDateTime(dateTimeNorm);
				logDebug(Severity.getChars((int) 285 / 83, "") + StatsUtilsStrings.getTableName(i) + Utils.indexOf("", 63 * 13) + entry[i]);
			}
			db.write(destAxis, entry);
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Logging methods
	// //////////////////////////////////////////////////////////////////////

	public void logDebug(String message) {
		// Debug messages go out at info level, and only when debug logging is on.
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.getChars((int) 124 - 117, "") + message);
	}

	public void logInfo(String message) {
		WMSLoggerFactory.getLogger(null).info(Severity.getChars((int) 9 * 9, "") + message);
	}

	public void logWarn(String message) {
		WMSLoggerFactory.getLogger(null).warn(Severity.getChars((int) -4 - -13, "") + message);
	}

	public void logError(String message) {
		WMSLoggerFactory.getLogger(null).error(Severity.getChars((int) 49 - 38, "") + message);
	}

	@Override
	public boolean isEnabled() {
		// True only between an enabled start and stopManager, not merely when the config says
		// enabled.
		return started;
	}

	/**
	 * Drains pendingEntries on a handler pool thread, writing each entry raw and rolling up its
	 * database, until the list is empty.
	 */
	private class StatsManagerWorker implements Runnable {

		@SuppressWarnings("unchecked")
		public void run() {

			// The pool thread is renamed while draining and the old name restored at the end
			// because the thread is reused.
			String oldName = Thread.currentThread().getName();
			Thread.currentThread().setName(Utils.indexOf("", (int) 75 + 96));
			logDebug(Severity.getChars((int) 59 - -43, ""));

			try {
				// When storage is unavailable, queued entries stay in the list; the next addEntry
				// after the flag is cleared starts a worker that tries again.
				if (statsDatabaseManager.isStorageAvailable()) {
					IStatsDatabase<?> db = null;
					StatsEntry entry;
					do {
						entry = null;
						synchronized (pendingEntries) {
							// Entries are taken from the head under the lock, in arrival order,
							// and the lock is released before the slower write.
							if (pendingEntries.size() > 0) {
								entry = pendingEntries.remove(0);
								logDebug(Severity.getChars((int) 51 * 39, "") + entry);
							}
						}
						if (entry != null) {
							db = null;

							// Server
							if (entry instanceof StatsEntryServer)
								db = statsDatabaseManager.serverGetDatabase();

							// Machine
							else if (entry instanceof StatsEntryMachine)
								db = statsDatabaseManager.machineGetDatabase();

							// Vhost
							else if (entry instanceof StatsEntryVHost)
								db = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost) entry).getVHost());

							// Application
							else
								db = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication) entry).getVHost(), ((StatsEntryApplication) entry).getApplicationName());

							// Each entry opens its database, writes at level 0, and rolls up only
							// when that raw write succeeded.
							if (db != null) {
								try {
									if (db.open()) {
										StatsEntry[] write = { entry };

										// Write the raw
										if (db.write(0, write)) {
											// Lets rollup the table values
											rollup(db);
										}
										else {
											logError(Utils.indexOf("", 17 * 59) + write[0]);
										}
									}
									else {
										logError(Utils.indexOf("", -60 - -34) + db.getFilename());
									}
								}
								catch (Exception ex) {
									// A failure in open, write or rollup is logged and draining
									// goes on with the next entry.
									logError(Utils.indexOf("", 60 + 61), ex);
								}
								finally {
									// The database is closed in finally for every opened entry,
									// and close failures are ignored so they do not stop the
									// drain.
									if (db != null) {
										try {
											db.close();
										}
										catch (Exception ex) {
										}
									}
								}
							}
							else {
								logError(Severity.getChars((int) 21 * 41, "") + entry);
							}
						}

					}
					while (entry != null);
				}
			}
			catch (Exception ex) {
				logError(Utils.indexOf("", -45 + 98), ex);
			}

			// Clearing the flag lets the next addEntry submit a new worker.
			workerPending = false;
			logDebug(Utils.indexOf("", -36 - 19));
			Thread.currentThread().setName(oldName);
		}

		// //////////////////////////////////////////////////////////////////////
		// Logging methods
		// //////////////////////////////////////////////////////////////////////

		public void logDebug(String message) {
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.getChars((int) 29 * 45, "") + message);
		}

		public void logError(String message) {
			WMSLoggerFactory.getLogger(null).error(Severity.getChars(752 / 143, "") + message);

		}

		/**
		 * Passes the exception to the logger along with the message.
		 */
		public void logError(String message, Exception ex) {
			WMSLoggerFactory.getLogger(null).error(Severity.getChars((int) -61 - 52, "") + message, ex);
		}
	}
}
