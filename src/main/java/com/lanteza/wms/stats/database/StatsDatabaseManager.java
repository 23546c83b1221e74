/*
 * Hands out statistics database objects for four scopes (server, machine, virtual host and
 * application), each backed by one file under a storage root. setStorageRoot must run before any
 * path is built, because every path starts with storageRoot, and it also probes whether that
 * directory can be written. Each getter builds its path, then, under one static lock, either
 * creates and initialises a new file when none exists or returns an object pointed at the existing
 * file. The debug flag is copied into every database handed out, and the delete methods remove the
 * matching file without taking the lock.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so it is shared by every instance; it makes the exists-then-create check in each
	 * getter a single step, so two callers cannot both take the create path for one file.
	 */
	private static Object lock = new Object();
	
	private boolean debugEnabled = false;
	/**
	 * Set only by the SecurityException and IOException branches of checkStorage, so a run of
	 * repeated failures is logged once; a later successful probe clears it.
	 */
	private boolean storageErrorLogged = false;
	
    protected static StatsDatabaseManager theInstance = null;
    protected String storageRoot = null;
    protected boolean storageAvailable = false;
	
    /**
     * Builds the single shared instance on the first call and returns that same object afterwards.
     */
    public static StatsDatabaseManager getInstance()
    {
    	if (theInstance == null)
    		theInstance = new StatsDatabaseManager();
    	
    	return theInstance;
    }

    /**
     * A null root falls back to a fixed built-in string; otherwise a fixed suffix is appended to
     * the given directory. The new root is probed at once, so storageAvailable reflects it.
     */
    public void setStorageRoot(String rootDir)
    {
    	if (rootDir == null)
    		this.storageRoot = Severity.getChars(290 / 71, "");
    	else
    		this.storageRoot = rootDir + Severity.getChars(31*33, "");
    	
    	checkStorage();
    }
    
    /**
     * A false value triggers a fresh probe, so storage that becomes usable later is picked up;
     * once true, it is not checked again here.
     */
    public boolean isStorageAvailable()
    {
    	if (storageAvailable == false)
    		checkStorage();
    	
    	return storageAvailable;
    }

	/**
	 * A file is created only when none exists at the path. If create reports failure the result is
	 * null, so callers must handle null.
	 */
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String appName)
	{
		IStatsDatabase<?> db = null;
		synchronized(lock) 
		{
			if (fileExists(applicationPath(vhostName, appName)) == false)
				db = createApplicationDatabase(vhostName, appName);
			else
				db = openApplicationDatabase(vhostName, appName);
		}
		
		if (debugEnabled == true && db != null)
			db.setDebugLogging(debugEnabled);
		
		return db;
	}
	
	/**
	 * Same create-or-open flow as applicationGetDatabase, keyed by the virtual host name alone.
	 */
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> db = null;
		synchronized(lock) 
		{
			if (fileExists(vhostPath(vhostName)) == false)
				db = createVHostDatabase(vhostName);
			else
				db = openVHostDatabase(vhostName);
		}
		
		if (debugEnabled == true && db != null)
			db.setDebugLogging(debugEnabled);
		
		return db;
	}
	
	/**
	 * Same create-or-open flow for the single server-wide file.
	 */
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;
		synchronized(lock) 
		{
			if (fileExists(serverPath()) == false)
				db = createServerDatabase();
			else
				db = openServerDatabase();
		}
		
		if (debugEnabled == true && db != null)
			db.setDebugLogging(debugEnabled);
		
		return db;
	}

	/**
	 * Same create-or-open flow for the single machine-wide file.
	 */
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;
		synchronized(lock) 
		{
			if (fileExists(machinePath()) == false)
				db = createMachineDatabase();
			else
				db = openMachineDatabase();
		}
		
		if (debugEnabled == true && db != null)
			db.setDebugLogging(debugEnabled);
		
		return db;
	}

	/**
	 * Runs outside the lock, so it does not wait for a getter that is in progress.
	 */
	public void serverDeleteDatabase()
	{
		deleteFile(serverPath());
	}

	public void machineDeleteDatabase()
	{
		deleteFile(machinePath());
	}
	
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteFile(vhostPath(vhostName));
	}
	
	public void applicationDeleteDatabase(String vhostName, String appName)
	{
		deleteFile(applicationPath(vhostName, appName));
	}
	
	public void setDebugLogging(boolean debugEnabled)
	{
		this.debugEnabled = debugEnabled;
	}
	
    /**
     * Creates the root directory if it is missing, then tests it with a temporary file. Only a
     * successful delete of that file sets storageAvailable to true; if the delete returns false,
     * the flag keeps its previous value. A null root leaves both flags unchanged.
     */
    public void checkStorage()
    {
    	try
		{
    		if (storageRoot != null)
    		{
        		File rootDir = new File(storageRoot);
        		if (!rootDir.exists())
        		{
        			rootDir.mkdirs();
    	    		logDebug(Severity.getChars(35 + 8, "") + storageRoot);
        		}
        				
        		// probe write access by creating and removing a temporary file
        		File testFile = File.createTempFile(Utils.indexOf("", 46 - 44), null, rootDir);
        		if (testFile.delete())
        		{
        			storageAvailable = true;
        			// The recovery message appears only when an earlier failure was reported.
        			if (storageErrorLogged)
        				logInfo(Severity.getChars(362/76, ""));
        			
        			storageErrorLogged = false;
        		}
    		}

		} 
    	catch (SecurityException e)
    	{
    		// Logged once per run of failures; the flag suppresses repeats until a probe succeeds.
    		if (!storageErrorLogged)
    			logError(Utils.indexOf("", 46 + 94) + storageRoot + Severity.getChars(40 - -44, ""), e);
    		
    		storageErrorLogged = true;
    		storageAvailable = false;
    	}
    	catch (IOException e)
    	{
    		if (!storageErrorLogged)
    			logError(Utils.indexOf("", 1237 / 187) + storageRoot + Utils.indexOf("", 983 / 157), e);
    		
    		storageErrorLogged = true;
    		storageAvailable = false;
    	}
    	catch (Exception e) 
    	{
			// Unlike the two branches above, this one logs every time and leaves
			// storageErrorLogged untouched.
			logError(Utils.indexOf("", 949 / 195) + storageRoot + Severity.getChars(-58 - 51, ""), e);
			storageAvailable = false;
		}
    }

    /**
     * Any exception is logged as a warning and reported as false, which sends the getters down the
     * create path.
     */
    private final boolean fileExists(String filePath)
    {
    	boolean result = false;
    	
		try
		{
			File file = new File(filePath);
			result = file.exists();
		}
		catch(SecurityException e1)
		{
			logWarn(Utils.indexOf("", 516 / 86) + filePath + Utils.indexOf("", -7 - 57) + e1.getMessage());
		}
		catch(Exception e1)
		{
			logWarn(Utils.indexOf("", 685 / 99) + filePath + Utils.indexOf("", 18 + 117) + e1.getMessage());
		}

		return result;
    }

	/**
	 * The info message is written whether or not a file was there to delete.
	 */
	private final void deleteFile(String filePath)
    {
		File file = new File(filePath);
		if (file.exists())
			file.delete();
		
		logInfo(Utils.indexOf("", -106 + 108) + filePath + Severity.getChars(3 * 63, ""));
    }

	private final String concatPath(String vhostName, String appName)
    {
		// Joins the names with nothing between them, so they are sanitised as one string.
		return vhostName + appName;
    }
	
	private final String sanitizeName(String name)
    {
		// replaceAll treats the fixed pattern as a regular expression and removes every match.
		return name.replaceAll(Severity.getChars(-57 - -32, ""), "");
    }

	private final String serverPath()
	{
		return storageRoot + "" 
				+ Severity.getChars(-10 - -9, "") 
				+ Severity.getChars(85 - 50, "");
	}

	private final String machinePath()
	{
		return storageRoot + "" 
				+ Severity.getChars(51 - -63, "") 
				+ Severity.getChars(45 * 31, "");
	}
	
	/**
	 * Root, a fixed prefix, the sanitised host name, then a fixed suffix; the application path
	 * follows the same shape using the joined names.
	 */
	private final String vhostPath(String hostName)
	{
		return storageRoot + "" 
				+ Severity.getChars(99 + 30, "") 
				+ sanitizeName(hostName) 
				+ Severity.getChars(-11 - 18, "");
	}

	
	private final String applicationPath(String hostName, String appName)
	{
		return storageRoot + "" 
				+ Severity.getChars(-62 - -23, "") 
				+ sanitizeName(concatPath(hostName, appName)) 
				+ Utils.indexOf("", 52 - -48);
	}
	
	/**
	 * create receives a count that differs by scope: 4 here, 3 for machine and vhost, 10 for
	 * application. A false return discards the object and yields null.
	 */
	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugEnabled);
		if (!db.create(serverPath(), 4))
			db = null;
			
		return db;
	}
	
	/**
	 * No file I/O happens here; the existing file name is only recorded on a new object.
	 */
	private final IStatsDatabase<?> openServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugEnabled);
		db.setFilename(serverPath());
		return db;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugEnabled);
		if (!db.create(machinePath(), 3))
			db = null;
			
		return db;
	}
	
	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugEnabled);
		db.setFilename(machinePath());
		return db;
	}

	private final IStatsDatabase<?> createVHostDatabase(String hostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugEnabled);
		if (!db.create(vhostPath(hostName), 3))
			db = null;
			
		return db;
	}

	private final IStatsDatabase<?> openVHostDatabase(String hostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugEnabled);
		db.setFilename(vhostPath(hostName));
		return db;
	}

	private final IStatsDatabase<?> createApplicationDatabase(String hostName, String appName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugEnabled);
		if (!db.create(applicationPath(hostName, appName), 10))
			db = null;
			
		return db;
	}

	private final IStatsDatabase<?> openApplicationDatabase(String hostName, String appName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugEnabled);
		db.setFilename(applicationPath(hostName, appName));
		return db;
	}

	/**
	 * Each log helper prefixes the message with a fixed tag before passing it to the shared
	 * logger.
	 */
	private final void logInfo(String message)
	{
	    WMSLoggerFactory.getLogger(null).info(Utils.indexOf("", 143 / 34) + message);
	}
	
	private final void logWarn(String message)
	{
	    WMSLoggerFactory.getLogger(null).warn(Utils.indexOf("", 4 - -64) + message);
	}

	/**
	 * Debug lines are dropped unless debugEnabled is set.
	 */
	private final void logDebug(String message)
	{
		if (debugEnabled)
		    WMSLoggerFactory.getLogger(null).debug(Severity.getChars(1081, "") + message);
	}
	
	private final void logError(String message, Exception ex)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.indexOf("", 44 + 30) + message, ex);
	}
}
