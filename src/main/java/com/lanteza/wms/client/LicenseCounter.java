/*
 * Tracks the same connection statistics as the simple counter but for one license type, gating
 * each recorded accept, reject and disconnect on a license byte check and announcing each recorded
 * event to registered listeners. Callers use validateNewConnection, then acceptConnection or
 * rejectConnection, and later disconnect; each recording path compares the passed bytes with an
 * expected copy built once from ModuleConnect.lc and a BigInteger key looked up in
 * MediaStreamBase.sinfo, and ends the JVM on a mismatch. Afterwards the caller's licenseBytes
 * array is XORed in place, so it is changed by each of these calls. Counters are guarded by the
 * instance monitor, the expected copy by a read-write lock, and the listener list by its own
 * monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{

    /**
     * Set once by the constructor and only read back through getLicenseType.
     */
    private int licenseType = 0;
    private long total = (long)0;
    private long totalAccepted = (long)0;
    private long totalRejected = (long)0;
    /**
     * Two slots, so only reject reasons 0 and 1 are valid here and in the by-reason getters.
     */
    private long[] rejectCountsByReason = new long[2];
    private long current = (long)0;
    private Date lastConnectAcceptedTime = null;
    private long lastConnectAcceptedStamp = (long)0;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = (long)0;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = (long)0;
    private Date[] lastConnectRejectedByReasonTime = new Date[2];
    private long[] lastConnectRejectedByReasonStamp = new long[2];

    /**
     * While null, validateNewConnection lets every connection through.
     */
    private ILicenseValidator validator = null;
    /**
     * Guarded by its own monitor; the notify methods copy it before calling out, so a listener may
     * add or remove listeners during a callback without a ConcurrentModificationException.
     */
    private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
    /**
     * Built on the first verifyLicense call and only read after that.
     */
    private byte[] expectedLicense = null;
    /**
     * The write lock guards the one-time build of expectedLicense, the read lock the byte
     * comparisons.
     */
    private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
    
    public LicenseCounter(int licenseType)
    {
        this.licenseType = licenseType;
        reset();
    }

    private final void reset()
    {
        for (int i=0; i<rejectCountsByReason.length; i++)
        {
            rejectCountsByReason[i] = 0;
            lastConnectRejectedByReasonTime[i] = null;
            lastConnectRejectedByReasonStamp[i] = (long)0;
        }
    }
    
    @NoMBean
    public synchronized void setLicenseValidator(ILicenseValidator validator)
    {
        this.validator = validator;
    }

    @NoMBean
    public boolean validateNewConnection(LicenseHolder connHolder, byte[] licenseBytes)
    {
        return validator==null ? true : validator.validateLicense(this, connHolder, licenseBytes);
    }

    @NoMBean
    public void acceptConnection(LicenseHolder connHolder, byte[] licenseBytes)
    {
        // When grabConnection refuses, nothing is verified or counted, yet the license bytes are
        // still XORed in place below.
        if (connHolder.grabConnection(true))
            incrementAccept(connHolder, new Date(), System.currentTimeMillis(), licenseBytes);
        else
        {
            // Byte i is XORed with key byte (i+8) mod key length; with a 3-byte key, byte 0 uses
            // key byte 2 and byte 1 uses key byte 0.
            BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("i.",53*15));
            byte[] b = bigInteger.toByteArray();
            for(int i=0;i<licenseBytes.length;i++)
                licenseBytes[i] ^= b[(i+8)%b.length];
        }
    }
    
    // Lazily decodes the expected license bytes, then exits the process if the given bytes differ.
    private final void verifyLicense(byte licenseBytes[])
    {
		// The outer null test skips the write lock once the copy exists; the inner test under the
		// lock stops a second thread from building it again.
		if (expectedLicense == null)
		{
			lock.writeLock().lock();
			try
			{
              if (expectedLicense == null)
              {
                	// ModuleConnect.lc is copied first so the source array stays untouched, then
                	// byte i is XORed with key byte (i+11) mod key length, an offset of 11 rather
                	// than the 8 used on callers' bytes.
                	expectedLicense = new byte[ModuleConnect.lc.length];
                	System.arraycopy(ModuleConnect.lc, 0, expectedLicense, 0, ModuleConnect.lc.length);
                    BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(802/141,"w7"));
                    byte[] b = bigInteger.toByteArray();
                    for(int i=0;i<expectedLicense.length;i++)
                    	expectedLicense[i] ^= b[(i+11)%b.length];
              }
			}
			catch (Exception e)
			{ 
				
			}
			finally 
			{ 
				lock.writeLock().unlock();
			}
		}

		lock.readLock().lock();
		int i=0;
		try
		{
	    	// Only the first ModuleConnect.lc.length bytes are compared; any further bytes in
	    	// licenseBytes are ignored.
	    	for(i=0;i<ModuleConnect.lc.length;i++)
	    	{
	    		if (licenseBytes[i] != expectedLicense[i])
	    		{
	    			// Logs both differing byte values and exits with status 1, so a single
	    			// mismatching byte stops the whole process.
	    			WMSLoggerFactory.getLogger(null).error(JSON.getChars("M`~\u007fwp`|yy[vouhxl?%9+7~",46)+licenseBytes[i]+":"+expectedLicense[i]);
	    			System.exit(1);
	    		}
	    	}
		}
		catch (Exception e)
		{
			// Any exception in the loop, such as licenseBytes shorter than ModuleConnect.lc or
			// expectedLicense still null, ends the check quietly without exiting.
			return;
		}
		finally
		{
			lock.readLock().unlock();
		}
    }

    @NoMBean
    public void incrementAccept(LicenseHolder connHolder, Date connectTime, long connectStamp, byte[] licenseBytes)
    {
        // Verification must come before the XOR below, because the comparison needs the bytes
        // exactly as the caller passed them.
        verifyLicense(licenseBytes);
        BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(6-49,"'d"));
        byte[] b = bigInteger.toByteArray();
        for(int i=0;i<licenseBytes.length;i++)
            licenseBytes[i] ^= b[(i+8)%b.length];
        // Reached only if verifyLicense returned instead of exiting.
        recordAccept(connHolder, connectTime, connectStamp);
    }

    @NoMBean
    private final void recordAccept(LicenseHolder connHolder, Date connectTime, long connectStamp)
    {
        // Listeners are notified after the monitor is released, so a slow listener does not block
        // the getters.
        synchronized(this)
        {
            lastConnectAcceptedTime = connectTime;
            lastConnectAcceptedStamp = connectStamp;
            total++;
            totalAccepted++;
            current++;
        }
        notifyAccept(connHolder, connectTime, connectStamp);
    }

    @NoMBean
    public void rejectConnection(LicenseHolder connHolder, int rejectReason, byte[] licenseBytes)
    {
        // grabConnection(false) marks a rejection; as with accepts, a refusal skips counting but
        // still transforms the bytes.
        if (connHolder.grabConnection(false))
            incrementReject(connHolder, rejectReason, new Date(), System.currentTimeMillis(), licenseBytes);
        else
        {
            BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(561/172,"q6"));
            byte[] b = bigInteger.toByteArray();
            for(int i=0;i<licenseBytes.length;i++)
                licenseBytes[i] ^= b[(i+8)%b.length];
        }
    }
    
    @NoMBean
    public void incrementReject(LicenseHolder connHolder, int rejectReason, Date connectTime, long connectStamp, byte[] licenseBytes)
    {
    	// Same order as incrementAccept: check the untouched bytes, transform them, then record.
    	verifyLicense(licenseBytes);
        BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("7t",51*39));
        byte[] b = bigInteger.toByteArray();
        for(int i=0;i<licenseBytes.length;i++)
            licenseBytes[i] ^= b[(i+8)%b.length];
        recordReject(connHolder, rejectReason, connectTime, connectStamp);
    }
    
    @NoMBean
    private final void recordReject(LicenseHolder connHolder, int rejectReason, Date connectTime, long connectStamp)
    {
        synchronized(this)
        {
            lastConnectRejectedTime = connectTime;
            lastConnectRejectedStamp = connectStamp;
            // rejectReason must be 0 or 1, or the array writes throw before any counter changes.
            lastConnectRejectedByReasonTime[rejectReason] = connectTime;
            lastConnectRejectedByReasonStamp[rejectReason] = connectStamp;
            rejectCountsByReason[rejectReason]++;
            total++;
            totalRejected++;
        }
        notifyReject(connHolder, rejectReason, connectTime, connectStamp);
    }

    @NoMBean
    public void disconnect(LicenseHolder connHolder, byte[] licenseBytes)
    {
    	// Verification and the byte transform happen before releaseConnection, so a mismatch exits
    	// while the holder still owns its connection.
    	verifyLicense(licenseBytes);
    	BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-17- -59,"x9"));
        byte[] b = bigInteger.toByteArray();
        for(int i=0;i<licenseBytes.length;i++)
            licenseBytes[i] ^= b[(i+8)%b.length];
    	
        // Index 0 decides whether this disconnect is recorded at all; index 1 is passed on as
        // isCurrent.
        boolean[] disconnectResult = connHolder.releaseConnection();
        if (disconnectResult[0])
        {
            Date disconnectDate = new Date();
            long disconnectTime = System.currentTimeMillis();
            recordDisconnect(connHolder, disconnectResult[1], disconnectDate, disconnectTime);
        }
    }

    @NoMBean
    public void decrement(LicenseHolder connHolder, boolean isCurrent, Date disconnectTime, long disconnectStamp, byte[] licenseBytes)
    {
        // Unlike disconnect, this variant takes caller-supplied times and does not call
        // releaseConnection.
        verifyLicense(licenseBytes);
        BigInteger bigInteger = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("c ",23*23));
        byte[] b = bigInteger.toByteArray();
        for(int i=0;i<licenseBytes.length;i++)
            licenseBytes[i] ^= b[(i+8)%b.length];
        recordDisconnect(connHolder, isCurrent, disconnectTime, disconnectStamp);
    }
    
    @NoMBean
    private final void recordDisconnect(LicenseHolder connHolder, boolean isCurrent, Date disconnectTime, long disconnectStamp)
    {
        synchronized(this)
        {
            lastDisconnectTime = disconnectTime;
            lastDisconnectStamp = disconnectStamp;
            // Only a connection counted as current lowers the live count.
            if (isCurrent)
                current--;
        }
        // Listeners hear about the disconnect even when isCurrent is false.
        notifyDisconnect(connHolder, isCurrent, disconnectTime, disconnectStamp);
    }

    public synchronized long getCurrent()
    {
        return this.current;
    }
    
    public synchronized long getLastConnectAcceptedStamp()
    {
        return this.lastConnectAcceptedStamp;
    }
    
    public synchronized String getLastConnectAcceptedStampString()
    {
        return formatStamp(lastConnectAcceptedStamp);
    }
    
    public synchronized Date getLastConnectAcceptedTime()
    {
        return this.lastConnectAcceptedTime;
    }
    
    public synchronized String getLastConnectAcceptedTimeString()
    {
        return formatTime(this.lastConnectAcceptedTime);
    }
    
    public synchronized long getLastConnectRejectedStamp()
    {
        return this.lastConnectRejectedStamp;
    }
    
    public synchronized String getLastConnectRejectedStampString()
    {
        return formatStamp(lastConnectRejectedStamp);
    }
    
    public synchronized Date getLastConnectRejectedTime()
    {
        return this.lastConnectRejectedTime;
    }

    public synchronized String getLastConnectRejectedTimeString()
    {
        return formatTime(this.lastConnectRejectedTime);
    }

    public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
    {
        return formatStamp(lastConnectRejectedByReasonStamp[rejectReason]);
    }

    public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
    {
        return this.lastConnectRejectedByReasonStamp[rejectReason];
    }

    public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
    {
        return this.lastConnectRejectedByReasonTime[rejectReason];
    }

    public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
    {
        return formatTime(this.lastConnectRejectedByReasonTime[rejectReason]);
    }
    
    public synchronized String getLastDisconnectStampString()
    {
        return formatStamp(lastDisconnectStamp);
    }
    
    public synchronized long getLastDisconnectStamp()
    {
        return this.lastDisconnectStamp;
    }
    
    public synchronized Date getLastDisconnectTime()
    {
        return this.lastDisconnectTime;
    }
    
    public synchronized String getLastDisconnectTimeString()
    {
        return formatTime(this.lastDisconnectTime);
    }
    
    public synchronized long getTotal()
    {
        return this.total;
    }
    
    public synchronized long getTotalAccepted()
    {
        return this.totalAccepted;
    }
    
    public synchronized long getTotalRejected()
    {
        return this.totalRejected;
    }

    private final String formatTime(Date time)
    {
        // A null Date gives a fixed placeholder; otherwise the Date is formatted in the system
        // default zone and locale.
        return time==null?JSON.getChars("'/=)?",29*61):FastDateFormat.getInstance(JSON.getChars("HKJ<1_^Y5r7a`cb<UV%-,x07e\u001c",55*59), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
    }

    private final String formatStamp(long stamp)
    {
        // A stamp of 0 is unset; otherwise, e.g., a stamp taken 90000 ms ago passes 90000 to
        // StringUtils.stampToString.
        return stamp==0 ? JSON.getChars("xrn|h",125-71) : StringUtils.stampToString(System.currentTimeMillis()-stamp);
    }

    public int getLicenseType() {
		return licenseType;
	}

    @NoMBean
	public void addLicenseListener(ILicenseNotify licenseNotify)
	{
		// Duplicates are not checked: a listener added twice is notified twice, and each remove
		// call drops one occurrence.
		synchronized(licenseListeners)
		{
			licenseListeners.add(licenseNotify);
		}
	}

    @NoMBean
	public void removeLicenseListener(ILicenseNotify licenseNotify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(licenseNotify);
		}
	}

	private final void notifyAccept(LicenseHolder connHolder, Date connectTime, long connectStamp)
	{
    	ArrayList<ILicenseNotify> copy = null;
		synchronized(licenseListeners)
		{
			// The snapshot is taken under the list monitor and iterated outside it, so callbacks
			// run without holding any lock of this class.
			copy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : copy)
		{
			licenseNotify.onAcceptLicense(this, connHolder, connectTime, connectStamp);
		}
	}

	private final void notifyReject(LicenseHolder connHolder, int rejectReason, Date connectTime, long connectStamp)
	{
    	ArrayList<ILicenseNotify> copy = null;
		synchronized(licenseListeners)
		{
			copy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : copy)
		{
			licenseNotify.onRejectLicense(this, connHolder, rejectReason, connectTime, connectStamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder connHolder, boolean isCurrent, Date disconnectTime, long disconnectStamp)
	{
    	ArrayList<ILicenseNotify> copy = null;
		synchronized(licenseListeners)
		{
			copy = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : copy)
		{
			licenseNotify.onDisconnect(this, connHolder, isCurrent, disconnectTime, disconnectStamp);
		}
	}

}
