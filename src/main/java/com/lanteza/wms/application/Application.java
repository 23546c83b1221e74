/*
 * Manages the application instances of one virtual host: it creates them on demand, stops them on
 * shutdown or when they sit idle past a timeout, and gathers their I/O and connection statistics.
 * The instance map is guarded by the vhost's application read/write lock. Lookups that may create
 * an instance take the write lock, while read-only queries take the read lock and copy what they
 * need before working on it. Each new instance gets one ConnectionNotifier and one LicenseNotifier
 * per license type. These forward counter events into this application's own counters, then
 * compare a masked byte buffer against a reference copy and end the process on a mismatch. I/O
 * totals are pulled from the instances when asked for and handed to callers through snapshot
 * differences.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
    public final static String APPLICATION_RELATIVEPATH = "";
	/**
	 * Holder class: the JVM initializes it, and keyBytes with it, only when getX first touches it.
	 */
	static class KeyHolder {
		static byte keyBytes[] = {};
	}
	
	/**
	 * Returns the array itself, so anything a caller writes into it is seen by every later caller.
	 */
	public static byte[] getX() { return KeyHolder.keyBytes; }

	/**
	 * Set on all 20 license counters by the Application constructor. It works on the data array in
	 * place, so the caller's bytes are changed as well as validated.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] data)
		{
			// unmask the data before handing it to the vhost validator
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(51 - -51, ""))).toByteArray();
			// The key repeats cyclically from offset 8. With a 4-byte key, data byte 0 uses
			// key[0], byte 1 uses key[1] and byte 5 uses key[1] again.
			for (int i = 0; i < data.length; i++)
				data[i] ^= key[(i + 8) % key.length];
			// The cast means the vhost passed to the constructor must be a VHost.
			return ((VHost) application.vhost).getLicenseValidator().validateLicense(counter, holder, data);
		}
	}

	/**
	 * Mirrors LicenseValidator for connections, with the same in-place XOR and offset 8 before
	 * delegating to the vhost's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] data)
		{
			// unmask the data before handing it to the vhost validator
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 146 / 43))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] ^= key[(i + 8) % key.length];
			return ((VHost) application.vhost).getConnectionValidator().validateConnection(counter, holder, data);
		}
	}

	/**
	 * getAppInstance creates one of these for each license type of each instance, and each one
	 * computes its own referenceBytes.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] referenceBytes = null;

		public LicenseNotifier(Application application)
		{
			this.application = application;
			// Copies ModuleConnect.lc so the XOR below changes only this notifier's copy.
			referenceBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, referenceBytes, 0, ModuleConnect.lc.length);
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(99 + 18, ""))).toByteArray();
			// Reference masking uses offset 11 while verifyBytes unmasks with offset 8. With a
			// 4-byte key, reference byte 0 takes key[3] and verified byte 0 takes key[0].
			for (int i = 0; i < referenceBytes.length; i++)
				referenceBytes[i] ^= key[(i + 11) % key.length];
		}

		// exits the server if the bytes returned by the counter do not match the reference
		private final void verifyBytes(byte[] data)
		{
			// The key is fetched from sinfo again on every call rather than cached.
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 29 * 61))).toByteArray();
			// The loop runs to the length of ModuleConnect.lc, so data must be at least that long;
			// every caller allocates exactly that length.
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				// The XOR overwrites data in place before the comparison.
				data[i] ^= key[(i + 8) % key.length];
				if (data[i] != referenceBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 73 + 47) + data[i] + "" + referenceBytes[i]);
					// The first mismatching byte ends the check, and any bytes after it are never
					// examined.
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long time)
		{
			// Each event starts from a fresh copy, so referenceBytes itself is never passed to the
			// counter or changed.
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(referenceBytes, 0, data, 0, ModuleConnect.lc.length);
			// The license type indexes the 20-slot array; any type outside 0..19 throws
			// ArrayIndexOutOfBoundsException.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, time, data);
			verifyBytes(data);
		}

		@Override
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long time)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(referenceBytes, 0, data, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, date, time, data);
			verifyBytes(data);
		}

		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean flag, Date date, long time)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(referenceBytes, 0, data, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].decrement(holder, flag, date, time, data);
			verifyBytes(data);
		}
	}

	/**
	 * Forwards each event to two counters: the masked aggregate connectionCounter, whose returned
	 * bytes are then verified, and a per-type simple counter that takes no data.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] referenceBytes = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;
			referenceBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, referenceBytes, 0, ModuleConnect.lc.length);
			// Same reference masking as LicenseNotifier, with offset 11, computed once per
			// notifier.
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", -17 - -51))).toByteArray();
			for (int i = 0; i < referenceBytes.length; i++)
				referenceBytes[i] ^= key[(i + 11) % key.length];
		}

		// exits the server if the bytes returned by the counter do not match the reference
		private final void verifyBytes(byte[] data)
		{
			byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 376 / 82))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				data[i] ^= key[(i + 8) % key.length];
				if (data[i] != referenceBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1062 / 243, "") + data[i] + "" + referenceBytes[i]);
					System.exit(1);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long time)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(referenceBytes, 0, data, 0, ModuleConnect.lc.length);
			// application is the Application passed in by getAppInstance, which is the enclosing
			// instance, so this and the next line update the same object's counters.
			application.connectionCounter.incrementAccept(holder, date, time, data);
			// The connection type indexes an 8-slot array, so only types 0..7 are accepted.
			Application.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, time);
			verifyBytes(data);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long time)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(referenceBytes, 0, data, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(holder, reason, date, time, data);
			Application.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, time);
			verifyBytes(data);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean flag, Date date, long time)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(referenceBytes, 0, data, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(holder, flag, date, time, data);
			Application.this.connectionCounters[holder.getConnectionType()].decrement(holder, flag, date, time);
			verifyBytes(data);
		}
	}
	
    private String applicationName = "";
    /**
     * Keys are names normalized by ApplicationInstance.fixName. Every access goes through the
     * vhost application lock.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost;
    /**
     * Once false, getAppInstance stops creating instances and getApplicationPath stops creating
     * directories; nothing in this class sets it back to true.
     */
    private boolean running = true;

    protected WMSProperties properties = new WMSProperties();
    /**
     * Guarded by its own monitor rather than the vhost lock; a HashSet, so adding the same
     * listener twice keeps one entry.
     */
    private Set<IApplicationInstanceNotify> applicationListeners = new HashSet<IApplicationInstanceNotify>();
    
    /**
     * Running I/O totals gathered from all instances by updateIOPerformance.
     */
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * One counter per I/O type, with the same eight slots as connectionCounters, so valid types
     * are 0..7.
     */
    private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
    /**
     * Null until the first addIOPerformance call, then holds the clone taken by the previous call.
     */
    private IOPerformanceCounter lastIoSnapshot = null;
    private IOPerformanceCounter[] lastIoSnapshots = new IOPerformanceCounter[8];

    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type, 0..19, each created with its index as its type.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);

    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    private ElapsedTimer elapsedTimer = new ElapsedTimer();

    /**
     * Both arrays sized 8 are filled by the first loop, which relies on their lengths being equal.
     */
    public Application(String originalAppName, IVHost vhost)
    {
        this.applicationName = originalAppName;
        this.vhost = vhost;
        for (int i = 0; i < ioPerformanceCounters.length; i++)
        {
        	ioPerformanceCounters[i] = new IOPerformanceCounter();
        	connectionCounters[i] = new ConnectionCounterSimple();
        }
        for (int i = 0; i < licenseCounters.length; i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	// Every license counter shares the single licenseValidator.
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }
    }

    @Override
    public void shutdown(boolean timeout)
    {
    	List<String> removeAppInstances = new ArrayList<String>();
    	
        // Cleared before the lock is taken, so a getAppInstance waiting on the same lock will not
        // recreate instances once this finishes.
        running = false;

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
    	vhostLock.writeLock().lock();
    	try
    	{
    		// The names are copied first because stopInstance removes entries from appInstances
    		// while the loop runs.
    		for (String key : appInstances.keySet())
    			removeAppInstances.add(new String(key));

			for (String appName : removeAppInstances)
			{
				// With running now false, getAppInstance only looks names up here and never
				// creates an instance.
				IApplicationInstance aiObj = getAppInstance(appName);
				// The logging context is cleared before and after each stop so no stop runs with,
				// or leaves behind, another instance's context.
				VHostUtils.clearLoggingContext();
				if (aiObj != null)
				{
					stopInstance(aiObj, timeout);
				}
				VHostUtils.clearLoggingContext();
			}
			removeAppInstances.clear();
    	}
    	catch (Exception ex)
    	{
    	    // The loop sits inside the try, so an exception while stopping one instance leaves the
    	    // remaining instances unstopped.
    	    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(505 / 73, ""), ex);
    	}
    	finally
    	{
    		vhostLock.writeLock().unlock();
    	}
   	}

    @Override
    public void shutdownAppInstance(String appInstanceName)
    {
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
    	vhostLock.writeLock().lock();
    	try
    	{
    		// Normalizes the name first, because map keys are stored in fixed form. An unknown
    		// name does nothing.
    		String fixedAppInstanceName = ApplicationInstance.fixName(appInstanceName);
    		ApplicationInstance aiObj = (ApplicationInstance)appInstances.get(fixedAppInstanceName);
    		if (aiObj != null)
			{
				// Unlike shutdown, this stops live packetizers and disconnects all clients before
				// stopping, and it always passes timeout false.
				aiObj.shutdownLiveStreamPacketizers();
				aiObj.disconnectAllClients();
				stopInstance(aiObj, false);
			}
    	}
    	catch (Exception ex)
    	{
    	    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(30 - 52, ""), ex);
    	}
    	finally
    	{
    		vhostLock.writeLock().unlock();
    	}

    }

    public int getInstanceCount()
    {
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.readLock().lock();
        try
        {
        	// Holds the read lock so the size is read consistently with writers; the fallback 0 is
        	// reached only after an exception.
        	return appInstances.size();
        }
        catch (Exception ex)
        {
    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 27 + 42), ex);
        }
		finally
		{
	        vhostLock.readLock().unlock();
		}
		return 0;
    }
    
    @Override
    public List<String> getAppInstanceNames()
    {
    	List<String>instanceNames = new ArrayList<String>();

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.readLock().lock();
        try
        {
        	// The caller gets a snapshot copy of the names, which is empty if copying fails.
        	instanceNames.addAll(appInstances.keySet());
        }
        catch (Exception ex)
        {
    	    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(668 / 128, ""), ex);
        }
		finally
		{
	        vhostLock.readLock().unlock();
		}
        return instanceNames;
    }

    @Override
    public void removeAppInstance(IApplicationInstance appInstance)
    {
    	stopInstance(appInstance, false);
    }
    
    /**
     * Order: fold the instance's I/O into the totals, log, shut it down, notify destroy listeners,
     * and only then remove it from the map. If shutdown throws, the rest is skipped and the
     * instance stays in the map.
     */
    private void stopInstance(IApplicationInstance appInstance, boolean timeout)
    {
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
    	vhostLock.writeLock().lock();
    	try
    	{
    		String appInstanceName = appInstance.getName();

    		((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);

    		WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+"" + appInstanceName, null, JSON.getChars("", 53 * 7), "", 200, appInstanceName);
	    	
    		appInstance.shutdown(timeout, true);

    		notifyApplicationInstanceDestroy(appInstance);

    		appInstances.remove(appInstanceName);
    	}
    	catch (Exception ex)
    	{
    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 913 / 244), ex);
    	}
		finally
		{
			vhostLock.writeLock().unlock();
		}
    }

    /**
     * A periodic sweep that stops instances idle past their timeout and runs the watchdog of those
     * left. Only the name copy happens under the read lock; each instance is then handled under
     * its own write-lock section.
     */
    public void doWatchdog()
    {
    	List<String> appInstKeyList = new ArrayList<String>();

    	// Taken once, so every instance in this sweep is judged against the same time.
    	long currentTime = System.currentTimeMillis();

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.readLock().lock();
        try
        {
    		// keyset isn't thread-safe, so copy it before working with it
	    	appInstKeyList.addAll(appInstances.keySet());
		}
        catch (Exception ex)
        {
    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 1109 / 169), ex);
        }
		finally
		{
	    	vhostLock.readLock().unlock();
		}
		for (String key : appInstKeyList)
		{
			boolean instRemoved = false;
			IApplicationInstance appInst = null;
			VHostUtils.clearLoggingContext();
	    	// Locks are taken in the order vhost lock, then instance clients lock.
	    	vhostLock.writeLock().lock();
	    	try
	    	{
	    		// The instance may already be gone since the names were copied; a null here skips
	    		// it.
	    		appInst = appInstances.get(key);
	    		if (appInst != null)
	    		{
	    			WMSReadWriteLock clientsLock = appInst.getClientsLockObj();
	    			
	    			int clientCount = 0;
	    			int connectedClients = 0;
	    			long mediaCasters = 0;
	    			long rtpStreamers = 0;
	    			long httpStreamers = 0;
	    			long publishers = 0;
	    	    	long removeTime = 0;
	    	    	long lastTouchTime = 0;
	    	    	int lastTouchTimeout = 0;
	    	    	long applicationTimeout = 0;
					clientsLock.writeLock().lock();
	    	    	try
	    	    	{
	    	    		clientCount = appInst.getClientCount();
	    	    		connectedClients = appInst.getClientCountTotal();
						removeTime = ((ApplicationInstance)appInst).getClientRemoveTime();
						mediaCasters = appInst.getMediaCasterStreams().getMediaCasterCount();
						rtpStreamers = appInst.getRTPSessionCount();
    					httpStreamers = appInst.getHTTPStreamerSessionCount();
    					publishers = appInst.getPublisherCount();
    					lastTouchTime = appInst.getLastTouchTime();
    					lastTouchTimeout = appInst.getApplicationInstanceTouchTimeout();
	    	    		
						// Milliseconds since removeTime, the time reported by getClientRemoveTime,
						// measured against the sweep's start time.
						long timeLapsed = currentTime-removeTime;
						applicationTimeout = appInst.getApplicationTimeout();
						
						if (appInst.isDebugAppTimeout())
						{
		                	WMSLoggerFactory.getLogger(Application.class).info(Base64.lastIndexOf(6 + 67, "")
		                			+ appInst.getContextStr() + JSON.getChars("", 3 * 13)
		                			+ Base64.lastIndexOf(56 + 86, "") + clientCount
		                			+ JSON.getChars("", 1014 / 189) + mediaCasters
		                			+ Base64.lastIndexOf(30 - -25, "") + rtpStreamers
		                			+ JSON.getChars("", 99 - 87) + httpStreamers
		                			+ JSON.getChars("", 28 + 26) + publishers
		                			+ JSON.getChars("", 603 / 144) + connectedClients
		                			+ JSON.getChars("", 484 / 155) + applicationTimeout
		                			+ Base64.lastIndexOf(61 * 7, "") + removeTime
		                			+ JSON.getChars("", -32 - 7) + timeLapsed
		                			+ JSON.getChars("", 63 - 19) + applicationTimeout
		                			+ JSON.getChars("", 7 + 12) + lastTouchTime
		                			+ Base64.lastIndexOf(351 / 79, "") + (currentTime-lastTouchTime)
		                			+ JSON.getChars("", -7 - 35) + lastTouchTimeout
		                			+ Base64.lastIndexOf(-24 + 112, ""));
						}
						
						// All of these must hold: no clients, casters, RTP, HTTP streamers or
						// publishers; getClientCountTotal positive; timeout and removeTime both
						// positive; the timeout exceeded; and either no touch time (negative) or
						// the touch timeout exceeded. Example: timeout 60000, removeTime 1000000,
						// currentTime 1070000 gives 70000 > 60000, so with lastTouchTime -1 the
						// instance is stopped. A timeout of 0 disables removal.
						if (clientCount == 0 && mediaCasters == 0 && rtpStreamers == 0 && httpStreamers == 0 && publishers == 0 && connectedClients > 0 && applicationTimeout > 0 && removeTime > 0 && timeLapsed > applicationTimeout && (lastTouchTime < 0 || currentTime - lastTouchTime > lastTouchTimeout))
						{
							// stopInstance takes the vhost write lock again while this thread
							// already holds it and the clients lock.
							stopInstance(appInst, false);
							instRemoved = true;
						}
	    	    	}
	    	    	catch (Exception ex)
	    	    	{
	    	    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 31 - -58), ex);
	    	    	}
	    	    	finally
	    	    	{
	    	    		clientsLock.writeLock().unlock();
	    	    	}
	    		}
	    	}
			catch (Exception ex)
			{
	    	    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(743 / 200, ""), ex);
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}

			// The instance's own watchdog runs after both locks are released and is skipped for
			// instances stopped above.
			if (appInst != null && !instRemoved)
				((ApplicationInstance)appInst).doWatchdog();

			VHostUtils.clearLoggingContext();
		}
    }

    /**
     * Only builds the string from the vhost home path and the name; it does not touch the file
     * system.
     */
    public static String getApplicationPath(IVHost vhost, String originalAppName)
    {
    	return vhost.getHomePath()+JSON.getChars("", 25 - -9)+originalAppName;
    }
    
    @Override
    public String getApplicationPath()
    {
    	String ret = getApplicationPath(this.vhost, this.applicationName);
		try
		{
    		File ap = new File(ret);
    		// Creates the directory only while running, and only one level deep with mkdir; a
    		// failure is logged and the path is still returned.
    		if (isRunning() && !ap.exists())
    		{
    			ap.mkdir();
    		}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(45 * 55, ""), ex);
		}
    	return ret;
    }
    
    @Override
    public String getConfigPath()
    {
    	// Used only if the app-specific file exists; otherwise the path falls back to one under
    	// the vhost home alone.
    	String ret = vhost.getHomePath()+Base64.lastIndexOf(30 - 28, "")+this.applicationName+JSON.getChars("", 100 + 93);
    	File fd = new File(ret);
    	if (!fd.exists())
    	{
    		ret = vhost.getHomePath()+Base64.lastIndexOf(-18 - -51, "");
    	}
   		return ret;
    }

    @Override
    public boolean isAppInstanceLoaded(String originalInstanceName)
    {
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
    	vhostLock.readLock().lock();
    	try
    	{
    		// Looks the name up exactly as given, without ApplicationInstance.fixName, unlike
    		// getAppInstance and shutdownAppInstance.
    		return appInstances.containsKey(originalInstanceName);
    	}
    	catch (Exception ex)
    	{
    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 45 * 29), ex);
    	}
		finally
		{
			vhostLock.readLock().unlock();
		}
    	return false;
    }

    /**
     * Get-or-create under the write lock, so two callers asking for the same new name get one
     * instance. It returns null when the name is absent and the application is no longer running.
     */
    @Override
    public IApplicationInstance getAppInstance(String originalInstanceName)
    {
	    String fixedAppInstanceName = ApplicationInstance.fixName(originalInstanceName);
	    IApplicationInstance ai = null;

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
    	vhostLock.writeLock().lock();
    	try
    	{
	    	ai = appInstances.get(fixedAppInstanceName);
	    	
			if (ai == null && isRunning())
			{
			    ai = new ApplicationInstance(fixedAppInstanceName, (IApplication)this);
			    // The instance is put in the map before it is initialized, so an exception in any
			    // later step is logged and the partly set up instance is still returned and kept.
			    appInstances.put(fixedAppInstanceName, ai);
	
			    WMSLoggerFactory.initContextLogging(ai);
	
			    // Add the connection counter notification into the application instance
	            ConnectionNotifier cn = new ConnectionNotifier(this);
	            ai.getConnectionCounter().addConnectionListener(cn);
			    
			    // One LicenseNotifier per license type, so each license counter of the instance
			    // reports to its matching counter here.
			    for (int i = 0; i < licenseCounters.length; i++)
			    {
                    LicenseNotifier ln = new LicenseNotifier(this);
                    ((ApplicationInstance)ai).getLicenseCounter(i).addLicenseListener(ln);
			    }
			    
			    ((ApplicationInstance)ai).init();
	            ModuleFunctions mf = ai.getModFunctions();
	            // Modules see onAppCreate and then onAppStart, both after init and before the
	            // create listeners and the module-load notifications.
	            mf.onAppCreate(ai);
	            mf.onAppStart(ai);
			    
	            notifyApplicationInstanceCreate(ai);
	            
	            ((ApplicationInstance)ai).notifyModuleLoadAll();

	            WMSLoggerFactory.getLoggerObj(ai).info(getName()+"" + fixedAppInstanceName, null, Base64.lastIndexOf(1138 / 196, ""), "", 200, fixedAppInstanceName);
			}
    	}
    	catch (Exception ex)
    	{
    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 9 * 55), ex);
    	}
		finally
		{
			vhostLock.writeLock().unlock();
		}
	    return ai;
    }

    @Override
    public String getName()
    {
    	return applicationName;
    }

    @Override
    public void setName(String n)
    {
    	applicationName = n;
    }

    @Override
    public IVHost getVHost()
    {
    	return vhost;
    }

    @Override
    public WMSProperties getProperties()
    {
    	return properties;
    }

    @Override
    public void addApplicationInstanceListener(
    		IApplicationInstanceNotify notify) {
        synchronized (applicationListeners)
        {
            applicationListeners.add(notify);
        }
    }

    @Override
    public void removeApplicationInstanceListener(
    		IApplicationInstanceNotify notify) {
        synchronized (applicationListeners)
        {
            applicationListeners.remove(notify);
        } 
    }
    
    /**
     * Listeners are copied under the monitor and called outside it, so a callback may add or
     * remove listeners without a ConcurrentModificationException.
     */
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance) {
        ArrayList<IApplicationInstanceNotify> l = null;  
        synchronized (applicationListeners) {
            l = new ArrayList<IApplicationInstanceNotify>(applicationListeners);
        }    
        for (IApplicationInstanceNotify iNotify : l)
        	iNotify.onApplicationInstanceCreate(appInstance);
    } 
    
    /**
     * Same snapshot pattern as notifyApplicationInstanceCreate; stopInstance calls it before
     * removing the instance from the map.
     */
    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance) {
        ArrayList<IApplicationInstanceNotify> l = null;  
        synchronized (applicationListeners) {
            l = new ArrayList<IApplicationInstanceNotify>(applicationListeners);
        }    
        for (IApplicationInstanceNotify iNotify : l)
            iNotify.onApplicationInstanceDestroy(appInstance);
    } 
    
    /**
     * Instances are copied under the read lock and folded into ioPerformance outside it. The debug
     * logging is switched off by the local flag.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	boolean debug = false;
    	
    	List<ApplicationInstance> appInstancesCopy = null;
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.readLock().lock();
        try
        {
        	appInstancesCopy = new ArrayList(appInstances.values());
        }
        catch (Exception ex)
        {
    	    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(117 + 87, ""), ex);
        }
		finally
		{
			vhostLock.readLock().unlock();
		}

    	if (appInstancesCopy != null)
    	{
    		if (debug)
    		{
    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 12 + 118) + appInstancesCopy.size());
    		}
    		
    		for (ApplicationInstance appInstance : appInstancesCopy)
    		{
    			if (debug)
    			{
        			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(51 * 21, "")+appInstance.getName());
    			}
    			appInstance.addIOPerformance(ioPerformance);
    		}

    	}
    	return ioPerformance;
    }

    /**
     * Per-type form of updateIOPerformance; type must be 0..7, or the array access throws.
     */
    public IOPerformanceCounter updateIOPerformance(int type)
    {
    	List<ApplicationInstance> p = null;

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.readLock().lock();
        try
        {
        	p = new ArrayList(appInstances.values());
        }
        catch (Exception ex)
        {
    	    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(-36 - -22, ""), ex);
        }
		finally
		{
			vhostLock.readLock().unlock();
		}

    	if (p != null)
    	{
    		for (ApplicationInstance appInstance : p)
    		{
    			appInstance.addIOPerformance(type, ioPerformanceCounters[type]);
    		}

    	}
    	return ioPerformanceCounters[type];
    }

    /**
     * Refreshes the totals, then passes the new clone and the previous snapshot to addDifference
     * on the caller's counter. The clone, not ioPerformance itself, is kept as the snapshot for
     * the next call; on the first call the previous snapshot is null.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
    {
    	updateIOPerformance();
    	IOPerformanceCounter cloneIoPerformance = ioPerformance.clone();
    	ioPerformanceCounter.addDifference(cloneIoPerformance, lastIoSnapshot);
    	lastIoSnapshot = cloneIoPerformance;
    	return ioPerformance;
    }

    /**
     * Per-type counterpart of addIOPerformance, with a separate snapshot slot kept for each type.
     */
    public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformanceCounter)
    {
    	updateIOPerformance(type);
    	IOPerformanceCounter cloneIoPerformance = ioPerformanceCounters[type].clone();
    	ioPerformanceCounter.addDifference(cloneIoPerformance, lastIoSnapshots[type]);
    	lastIoSnapshots[type] = cloneIoPerformance;
    	return ioPerformanceCounters[type];
    }

    /**
     * These getters read ioPerformance as left by the last update call and do not refresh it.
     */
    public long getMessagesInCount() { return ioPerformance.getMessagesInCount(); }
    public long getMessagesInCountRate() { return ioPerformance.getMessagesInCountRate(); }
    public long getMessagesOutCount() { return ioPerformance.getMessagesOutCount(); }
    public long getMessagesOutCountRate() { return ioPerformance.getMessagesOutCountRate(); }
    public long getMessagesInBytes() { return ioPerformance.getMessagesInBytes(); }
    public double getMessagesInBytesRate() { return ioPerformance.getMessagesInBytesRate(); }
    public long getMessagesOutBytes() { return ioPerformance.getMessagesOutBytes(); }
    public double getMessagesOutBytesRate() { return ioPerformance.getMessagesOutBytesRate(); }
    
    @Override
    public ConnectionCounter getConnectionCounter() {
        return connectionCounter;
    }

    @Override
    public ConnectionCounterSimple getConnectionCounter(int type) {
        // No bounds check: type must be 0..7.
        return connectionCounters[type];
    }
	
	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}
	
	@Override
	public String getDateStarted() {
        return elapsedTimer.getDateString();
	}
	
	@Override
	public String getTimeRunning() {
	    return elapsedTimer.getTimeString();
	}

    @Override
    public double getTimeRunningSeconds() {
        return elapsedTimer.getTimeSeconds();
    }
	
	public void updateLoggingDuration() {
	    // Converts elapsed time by dividing by 1000.0; for example, 90500 becomes 90.5.
	    WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 263 / 66), new Double(elapsedTimer.getTime()/1000.0));
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

    @Override
    public IOPerformanceCounter getIoPerformanceCounter(int type)
    {
    	return ioPerformanceCounters[type];
    }

	@Override
	public String readAppConfig(String password)
	{
		// Reads whichever path getConfigPath picks, app-specific or the vhost fallback.
		return Server.readXMLConfig(getConfigPath());
	}

	@Override
	public boolean writeAppConfig(String password, String configData)
	{
		return Server.writeXMLConfig(getConfigPath(), configData);
	}
    
    public LicenseCounter getLicenseCounter(int type) {
    	// Returns null for types 20 and above; a negative type throws.
    	if (type < licenseCounters.length)
    		return licenseCounters[type];
    	return null;
    }

	/**
	 * Fills the given array with the protocols that are in use
	 */
	@Override
	public void getProtocolUsage(boolean[] httpEntries)
    {
		// Instances are copied under the read lock and queried outside it, each setting entries in
		// the same caller-owned array.
		List<IApplicationInstance> p = new ArrayList<IApplicationInstance>();

        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        vhostLock.readLock().lock();
        try
        {
        	p.addAll(appInstances.values());
        }
        catch (Exception ex)
        {
    	    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 19 - 44), ex);
        }
		finally
		{
			vhostLock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : p)
    	{
			if (appInstance == null)
				continue;
    		appInstance.getProtocolUsage(httpEntries);
    	}
    }


	/**
	 * Only clears the flag; unlike shutdown, it stops no instances.
	 */
	public void setRunningToFalse()
	{
		this.running = false;
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}
	
	
}
