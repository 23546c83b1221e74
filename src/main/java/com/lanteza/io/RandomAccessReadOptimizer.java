/*
 * Collects read requests keyed by file offset and, on flush, merges runs of back-to-back requests
 * into single reads of at most bufferSize bytes, copying each slice into its caller's array.
 * addRequest only records a request. flushReads2 walks the requests in ascending offset order and
 * closes the current group whenever the next request is not contiguous or would overflow the
 * buffer. Each group goes to readGroup, which reads a one-member group directly and a larger one
 * through readBatch; a request longer than bufferSize is read on its own. Every seek and read pair
 * holds the reader's monitor, and the pending map is emptied after each flush whatever the
 * outcome.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
    
    /**
     * One pending request: the file offset, the byte count, the destination array and the start
     * index in that array.
     */
    class ReadHolder
    {
        public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
        {
            this.offset = offset;
            this.length = length;
            this.buffer = buffer;
            this.bufferOffset = bufferOffset;
        }
            
        long offset = 0;
        int length = 0;
        byte[] buffer = null;
        int bufferOffset = 0;
    }
    
    private int bufferSize = 48*1024;
    /**
     * The TreeMap yields requests in ascending offset order; a second request at the same offset
     * replaces the first.
     */
    private SortedMap<Long, ReadHolder> pendingRequests = new TreeMap<Long, ReadHolder>();
    private IRandomAccessReader reader = null;
    private String contextStr = Base64.lastIndexOf(1300/221,"");
    /**
     * This counter and the next are never reset, so they add up over all flushes and are only
     * reported in the debug log line.
     */
    private int batchReadCount = 0;
    private int singleReadCount = 0;
    private boolean debugLog = false;

    public RandomAccessReadOptimizer()
    {
        // The logger level is sampled once here; setDebugLog can override it later.
        if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
            debugLog = true;
    }
    
    @Override
    public void addRequest(long offset, int length, byte[] buffer, int off)
    {
        pendingRequests.put(new Long(offset), new ReadHolder(offset, length, buffer, off));
    }

    /**
     * Returns false on a short read; if the read throws, count stays 0, so that case also returns
     * false after both messages are logged.
     */
    private final boolean readHolder(ReadHolder holder)
    {
        boolean ret=true;
        
        singleReadCount++;
        
        int count = 0;
        try
        {
            // Holding the reader's monitor keeps this seek and read from being interleaved with
            // other code that locks the same reader.
            synchronized (reader)
            {
                reader.seek(holder.offset);
                count = reader.read(holder.buffer, holder.bufferOffset, holder.length);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.lastIndexOf(927/228,"")+contextStr+JSON.getChars("",-37+45), e);
        }
        if (count != holder.length)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.lastIndexOf(114+37,"")+contextStr+JSON.getChars("",48+94)+count+""+holder.length);
            ret=false;
        }
        return ret;
    }

    private final boolean readGroup(List<ReadHolder> group, long offset, int length, byte[] buffer)
    {
        boolean ret=true;
        if (group.size() == 1)
        {
            if (!readHolder(group.get(0)))
                ret=false;
        }
        else
        {
            if (!readBatch(group, offset, length, buffer))
                ret=false;
        }
        return ret;
    }

   

    /**
     * Reads the whole contiguous span into the scratch buffer, then hands out slices in group
     * order. Example: holders at 100 (10 bytes) and 110 (20 bytes) give one 30-byte read at 100;
     * bytes 0 to 9 go to the first and 10 to 29 to the second. A holder with a null array still
     * advances pos, so its bytes are skipped. On a short read no holder receives any data.
     */
    private final boolean readBatch(List<ReadHolder> group, long offset, int length, byte[] buffer)
    {
        boolean ret=true;
        
        batchReadCount++;
        int count = 0;
        try
        {
            synchronized (reader)
            {
                reader.seek(offset);
                count = reader.read(buffer, 0, length);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.getChars("",589/147)+contextStr+JSON.getChars("",271/88), e);
        }
        if (count == length)
        {
            int pos = 0;
            for (ReadHolder holder : group)
            {
                if (holder.buffer != null)
                    System.arraycopy(buffer, pos, holder.buffer, holder.bufferOffset, holder.length);
                pos += holder.length;
            }
        }
        else
        {
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.getChars("",16+9)+contextStr+JSON.getChars("",19-(-16))+count+""+length);
            ret = false;
        }
        return ret;
    }

    @Override
    public void flushReads()
    {
        flushReads2();
    }
    
    @Override
    public boolean flushReads2()
    {
        boolean ret=true;
        
        // One scratch array per flush, sized by the current bufferSize; it can be reused for every
        // group because each batch copies out of it before the next read.
        byte[] buffer = new byte[bufferSize];
        
        /* reduce the number of reads if possible */
        long next = -1;
        int buffSize = 0;
        Iterator<ReadHolder> i = pendingRequests.values().iterator();
        List<ReadHolder> group = new ArrayList<ReadHolder>();
        while (i.hasNext())
        {
            ReadHolder holder = i.next();
            // Closes the group on a gap or an overflow. Example with bufferSize 48K: requests at 0
            // (16K), 16K (16K) and 32K (20K) would total 52K, so the first two are read as one
            // batch and the third starts a new group. A request longer than bufferSize always
            // meets the overflow test, so the open group is read first and offset order is kept.
            if((next >= 0 && (next + buffSize) != holder.offset) || ((buffSize + holder.length) > bufferSize))
            {
                if (group.size() > 0)
                {
                    if (!readGroup(group, next, buffSize, buffer))
                        ret = false;
                }
                group.clear();
                next = -1;
                buffSize = 0;
            }
            
            // The oversized request is read straight into its own array, and the group stays empty
            // with next at -1.
            if(holder.length > bufferSize)
            {
                if (!readHolder(holder))
                    ret = false;
            }
            else
            {
                if(next < 0)
                    next = holder.offset;
                buffSize = buffSize + holder.length;
                
                group.add(holder);
            }
        }
        
        // Reads the last group, which the loop never closes.
        if (group.size() > 0)
        {
            if (!readGroup(group, next, buffSize, buffer))
                ret = false;
        }
        group.clear();
        
        if (debugLog)
            WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.lastIndexOf(33+10, "")+contextStr+JSON.getChars("",3*17)+pendingRequests.size()+JSON.getChars("",29-59)+batchReadCount+JSON.getChars("",70+17)+singleReadCount+JSON.getChars("",29+2)+bufferSize);
        
        // Cleared even after failures, so failed requests are not retried by a later flush.
        pendingRequests.clear();
        
        return ret;
    }

    @Override
    public String getContextStr()
    {
        return contextStr;
    }

    @Override
    public void setContextStr(String contextStr)
    {
        this.contextStr = contextStr;
    }

    @Override
    public int getBufferSize()
    {
        return bufferSize;
    }

    @Override
    public void setBufferSize(int bufferSize)
    {
        // A new size applies from the next flush, which allocates a fresh scratch array.
        this.bufferSize = bufferSize;
    }

    @Override
    public void setDebugLog(boolean debugLog)
    {
        this.debugLog = debugLog;
    }
    
    @Override
    public IRandomAccessReader getReader()
    {
        return reader;
    }

    @Override
    public void setReader(IRandomAccessReader reader)
    {
        this.reader = reader;
    }

}
