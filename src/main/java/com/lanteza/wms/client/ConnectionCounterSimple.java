/*
 * Keeps running connection statistics for one counter: totals of accepted and rejected
 * connections, a live count, and the time of the last accept, reject and disconnect, both as a
 * Date and as a millisecond stamp, with rejections also tracked per reason index. The three update
 * methods and every getter synchronize on the instance, so a reader never sees one field of an
 * update without the others. The String getters render a Date through a fixed pattern in the
 * system default zone and locale, and a stamp as elapsed time since it was taken, with a fixed
 * placeholder for unset values.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
    private long total = (long)0;
    private long totalAccepted = (long)0;
    private long totalRejected = (long)0;
    /**
     * Indexed by reject reason; with length 2 only reasons 0 and 1 are valid, and any other index
     * throws ArrayIndexOutOfBoundsException in incrementReject and the by-reason getters.
     */
    private long[] rejectCountsByReason = new long[2];
    /**
     * Live count: raised by each accept and lowered by decrement only when isCurrent is true; it
     * is not floored at zero.
     */
    private long current = (long)0;
    private Date lastConnectAcceptedTime = null;
    /**
     * Milliseconds on the System.currentTimeMillis scale, since formatStamp subtracts it from the
     * current time; 0 means nothing has been recorded.
     */
    private long lastConnectAcceptedStamp = (long)0;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = (long)0;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = (long)0;
    private Date[] lastConnectRejectedByReasonTime = new Date[2];
    private long[] lastConnectRejectedByReasonStamp = new long[2];

    public ConnectionCounterSimple()
    {
        reset();
    }

    /**
     * Only the per-reason arrays need clearing because the scalar fields start at zero or null
     * from their initializers; the loop bound relies on all three arrays sharing length 2.
     */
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
    public void incrementAccept(ConnectionHolder connHolder, Date connectTime, long connectStamp)
    {
        // One lock covers the time, the stamp and all three counters, so a getter never sees total
        // raised without totalAccepted and current.
        synchronized(this)
        {
            lastConnectAcceptedTime = connectTime;
            lastConnectAcceptedStamp = connectStamp;
            total++;
            totalAccepted++;
            current++;
        }
    }

    @NoMBean
    public void incrementReject(ConnectionHolder connHolder, int rejectReason, Date connectTime, long connectStamp)
    {
        synchronized(this)
        {
            // A rejection leaves current untouched; only accepts are counted as live.
            lastConnectRejectedTime = connectTime;
            lastConnectRejectedStamp = connectStamp;
            lastConnectRejectedByReasonTime[rejectReason] = connectTime;
            lastConnectRejectedByReasonStamp[rejectReason] = connectStamp;
            rejectCountsByReason[rejectReason]++;
            total++;
            totalRejected++;
        }
    }

    @NoMBean
    public void decrement(ConnectionHolder connHolder, boolean isCurrent, Date disconnectTime, long disconnectStamp)
    {
        synchronized(this)
        {
            lastDisconnectTime = disconnectTime;
            lastDisconnectStamp = disconnectStamp;
            // With isCurrent false only the disconnect time is recorded and the live count stays
            // as it is.
            if (isCurrent)
                current--;
        }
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
        // A null Date, meaning nothing recorded yet, yields a fixed placeholder instead of a
        // formatted date; FastDateFormat.getInstance caches instances per pattern, zone and
        // locale, so repeated calls are cheap.
        return time==null?Base64.lastIndexOf(8+46,"xrn|h"):FastDateFormat.getInstance(Base64.lastIndexOf(344/59,"@CB$)GFA-j/ihkj4]^-ut ho=D"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
    }

    private final String formatStamp(long stamp)
    {
        // A stamp of 0 is treated as unset; otherwise the elapsed time is passed on, e.g. a
        // connect taken 5000 ms ago hands 5000 to StringUtils.stampToString.
        return stamp==0 ? JSON.getChars("bhxjb",68-24) : StringUtils.stampToString(System.currentTimeMillis()-stamp);
    }
    
}
