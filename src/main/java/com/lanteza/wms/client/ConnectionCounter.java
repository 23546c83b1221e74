/*
 * Counts connections accepted, rejected (also per reason index) and currently open, and keeps both
 * a Date and a millisecond stamp for the last event of each kind. Every recorded event is passed
 * to the registered IConnectionNotify listeners. The public accept, reject and disconnect paths
 * take a byte key, check it against an expected key that verifyKey builds once, and XOR the
 * caller's array in place. Counters are guarded by the instance monitor and the listener list by
 * its own lock. Listeners are notified from a snapshot, outside both locks.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed directly by reject reason. A reason outside 0 to 1 throws
	 * ArrayIndexOutOfBoundsException in recordReject before any counter changes or any listener is
	 * called.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedByReasonTimes = new Date[2];
	private long[] lastRejectedByReasonStamps = new long[2];

	private List listeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;

	/**
	 * Expected key, built once by verifyKey. The read/write lock guards it.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	    
	public ConnectionCounter()
	{
		resetRejectCounters();
	}
	
	private final void resetRejectCounters()
	{
		for(int i=0; i<rejectedByReasonCounts.length; i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastRejectedByReasonTimes[i] = null;
			lastRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void notifyAccept(ConnectionHolder holder, Date time, long stamp)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			// Listeners are notified from a copy, so they can add or remove listeners during the
			// callback, and the list lock is not held while they run.
			notifyList = new ArrayList(listeners);
		}
		
		Iterator<IConnectionNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			it.next().onAcceptConnection(this, holder, time, stamp);
		}
	}

	private final void notifyReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			notifyList = new ArrayList(listeners);
		}
		
		Iterator<IConnectionNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			it.next().onRejectConnection(this, holder, reason, time, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean accepted, Date time, long stamp)
	{
		ArrayList notifyList = null;
		synchronized(listeners)
		{
			notifyList = new ArrayList(listeners);
		}
		
		Iterator<IConnectionNotify> it = notifyList.iterator();
		while(it.hasNext())
		{
			it.next().onDisconnect(this, holder, accepted, time, stamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		this.connectionValidator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] key)
	{
		// Without a validator, every connection is accepted.
		if (connectionValidator == null)
			return true;
		
		return connectionValidator.validateConnection(this, holder, key);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] key)
	{
		// Counts are recorded only when grabConnection(true) returns true. On either branch, the
		// caller's key array is modified in place.
		boolean accepted = holder.grabConnection(true);
		if (accepted)
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 205 / 44))).toByteArray();
			for (int i=0; i<key.length; i++)
				key[i] ^= akey[(i+8)%akey.length];
		}
	}

	/**
	 * Builds the expected key on first use by copying ModuleConnect.lc and XORing it with bytes
	 * from MediaStreamBase.sinfo. It then compares the first lc.length bytes of vkey; on the first
	 * difference it logs and ends the process with status 1.
	 */
	private final void verifyKey(byte[] vkey)
	{
		// build the expected key once, then compare it with the caller's key
		if (key == null)
		{
			lock.writeLock().lock();
			try
			{
				// Checked again under the write lock, because another thread may have built the
				// key between the first check and acquiring the lock.
				if (key == null)
				{
					key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
					byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(102 - 17, ""))).toByteArray();
					// XOR index arithmetic: key byte i uses akey[(i+11) % akey.length]. With a
					// 4-byte akey, key[0] uses akey[3] and key[1] uses akey[0].
					for (int i=0; i<key.length; i++)
						key[i] ^= akey[(i+11)%akey.length];
					
				}
			}
			catch(Exception e)
			{}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				if (vkey[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -58 - 22)+vkey[i]+""+key[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e)
		{}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", -10 - 54))).toByteArray();
		// The key is verified first, then XORed with offset i+8. With a 5-byte akey, key[0] uses
		// akey[3] and key[2] uses akey[0]. The caller's array is changed after verification.
		for (int i=0; i<key.length; i++)
			key[i] ^= akey[(i+8)%akey.length];
		
		recordAccept(holder, time, stamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date time, long stamp)
	{
		// Counters change under the monitor, while listeners are called after it is released.
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		
		notifyAccept(holder, time, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] key)
	{
		boolean accepted = holder.grabConnection(false);
		if (accepted)
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-21 - 4, ""))).toByteArray();
			for (int i=0; i<key.length; i++)
				key[i] ^= akey[(i+8)%akey.length];
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 22 - -31))).toByteArray();
		for (int i=0; i<key.length; i++)
			key[i] ^= akey[(i+8)%akey.length];
		
		recordReject(holder, reason, time, stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			lastRejectedByReasonTimes[reason] = time;
			lastRejectedByReasonStamps[reason] = stamp;
			// total counts accepted and rejected connections together, while current is left alone
			// for rejections.
			rejectedByReasonCounts[reason] ++;
			total++;
			totalRejected++;
		}
		
		notifyReject(holder, reason, time, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] key)
	{
		verifyKey(key);
		byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(41 * 43, ""))).toByteArray();
		for (int i=0; i<key.length; i++)
			key[i] ^= akey[(i+8)%akey.length];
		
		// The disconnect is recorded only when results[0] is true, and results[1] becomes the
		// accepted flag that decides whether current drops.
		boolean[] results = holder.releaseConnection();
		if (results[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, results[1], time, stamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean accepted, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		byte[] akey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(61 - 49, ""))).toByteArray();
		for (int i=0; i<key.length; i++)
			key[i] ^= akey[(i+8)%akey.length];
		
		recordDisconnect(holder, accepted, time, stamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean accepted, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;

			// Only accepted connections were added to current, so only they decrement it. Rejected
			// ones still update the last-disconnect time.
			if (accepted)
				current--;
		}
		
		notifyDisconnect(holder, accepted, time, stamp);
	}
	
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int byReason)
	{
		return formatStamp(lastRejectedByReasonStamps[byReason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int byReason)
	{
		return lastRejectedByReasonStamps[byReason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int byReason)
	{
		return lastRejectedByReasonTimes[byReason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int byReason)
	{
		return formatTime(lastRejectedByReasonTimes[byReason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatTime(Date time)
	{
		// A null time yields a fixed text; otherwise the time is formatted with SystemUtils'
		// default time zone and locale.
		if (time == null)
			return Base64.lastIndexOf(113 + 5, "");
		return FastDateFormat.getInstance(Base64.lastIndexOf(595 / 115, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
	}
	
	private final String formatStamp(long stamp)
	{
		// A stamp of 0 means no such event has happened yet, and it yields a fixed text.
		if (stamp == 0)
			return JSON.getChars("", 54 - 27);
		
		// Renders the elapsed time rather than the clock time. A stamp taken 1500 ms ago is passed
		// to stampToString as 1500.
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
