/*
 * Accounts the network writes of each outgoing response to an RTPResponseTracker. A caller takes
 * the current tracker from getPendingTracker, which creates one when none exists. Each write
 * queued while that tracker exists adds its size and one packet to it and is mapped by write id.
 * Progress callbacks lower the mapped tracker's remaining size and record it as lastTracker, and
 * completion removes the mapping and counts the packet down. onResponseWriteStop detaches the
 * pending tracker so the next response gets a fresh one; every method synchronizes on the
 * listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}	
	
	/**
	 * After unhook, write callbacks find no pending tracker and no mapped ids, so they do nothing
	 * until getPendingTracker is called again.
	 */
	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}
	
    public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
    {		
    	if (pendingTracker == null)
    		return;
    	
		int len = 0;
		Object msg = writeRequest.getMessage();
		
		// A message other than a ByteBuffer is logged and still counted as a packet of length 0.
		if (msg instanceof ByteBuffer)
			len = (int) ((ByteBuffer)msg).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(698/204, "")  );
		
		long pqSize = pendingTracker.incTotalSize(len);
		pendingTracker.incPacketCount();
		
		// The send time is stamped when the returned total equals this write's length, as for the
		// first write into a fresh tracker.
		if (pqSize == len)
			pendingTracker.setSendTime(System.currentTimeMillis());
		
		trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
	}
	
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long remaining)
	{
		long writeId = writeRequest.getWriteId();
		
		// Writes with a negative id are never looked up and are ignored.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(remaining);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// After the last packet completes, any size still reported as remaining is subtracted
			// before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaingSize = tracker.getRemaining();
				if (remaingSize != 0)
					tracker.decRemaingSize(remaingSize);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}

	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		// Trackers already mapped by write id keep receiving progress and completion callbacks
		// after this.
		pendingTracker = null;
	}
	
	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}

}
