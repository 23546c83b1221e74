/*
 * Measures the bytes and packets written for one client's responses. While a response is produced,
 * getPendingTracker supplies a ClientResponseTracker; each write queued meanwhile is sized, added
 * to it and indexed by write id. As bytes go out, onWriteWriteRequest subtracts them from that
 * tracker. onCompleteWriteRequest drops the id and, after the tracker's last packet, stamps the
 * completion time. onResponseWriteStop detaches the pending tracker, so the next response gets a
 * fresh one.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	
	/**
	 * The pending tracker collects queued writes until onResponseWriteStop. lastTracker is the
	 * most recent tracker that had bytes written.
	 */
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Write id to tracker. Several ids usually share one tracker, one per packet of a response.
	 */
	private Map trackers = new HashMap();
	/**
	 * Limits the client-id mismatch debug message to once per listener.
	 */
	private boolean loggedMessageMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// With no pending tracker, queued writes are not tracked at all.
		if (pendingTracker != null)
		{
			boolean updatePendingTracker = true;
			
			int size = 0;
			Object message = request.getMessage();
			if (message instanceof ByteBuffer) 
			{
				ByteBuffer byteBuffer = (ByteBuffer) message;
				// The size is the buffer limit, unless a FastMinaMessage attached as extra
				// supplies its own size.
				size = byteBuffer.limit();
				
				Object extraMessage = byteBuffer.getExtra();
				if (extraMessage != null && extraMessage instanceof FastMinaMessage)
				{
					size = ((FastMinaMessage)extraMessage).getSize();
				}
			}
			else if (message instanceof RtmpResponseMessage) 
			{
				RtmpResponseMessage rtmpResponseMessage = (RtmpResponseMessage)message;
				// The size is the header length that outputHeader reports plus the body length.
				size = RtmpResponseEncoder.outputHeader(rtmpResponseMessage, null)+rtmpResponseMessage.getBodyLength();
				if (rtmpResponseMessage.getClientId() == client.getClientId())
				{
					// Tagging the request with this client's id lets the write and complete
					// callbacks skip requests that belong to other clients.
					request.setClientId(client.getClientId());
				}
				else
				{
					// A message for another client is neither counted nor indexed.
					updatePendingTracker = false;
					if (!loggedMessageMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.lastIndexOf(45 - 22, "")+rtmpResponseMessage.getClientId()+JSON.getChars("", 40 - -46)+client.getClientId()+JSON.getChars("", 59 - -56)+client.getProtocol());						
						loggedMessageMismatch = true;
					}
				}
			}				
			else 
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(JSON.getChars("", 98 + 9));
			}

			if (updatePendingTracker)
			{
				long totalSent = pendingTracker.incTotalSize(size);
				
				pendingTracker.incPacketCount();
				// The send time is stamped only when the total returned by incTotalSize equals
				// this write's size, which marks the first counted write of the response.
				if (totalSent == size)
					pendingTracker.setSendTime(System.currentTimeMillis());
				
				trackers.put(new Long(request.getWriteId()), pendingTracker);
			}
		}
	}
	
	
	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten)
	{
		long writeRequestId = request.getWriteId();
		// A negative write id means the request was not tracked. A negative client id means the
		// request is untagged, so it is still processed.
		if (writeRequestId < 0)
			return;
		
		int rid = request.getClientId();
		if (rid >= 0 && rid != client.getClientId())
			return;
		
		ClientResponseTracker tracker = (ClientResponseTracker) trackers.get(new Long(writeRequestId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}	
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{	
		long writeRequestId = request.getWriteId();
		if (writeRequestId < 0)
			return;
		
		int rid = request.getClientId();
		if (rid >= 0 && rid != client.getClientId())
			return;
		
		// Removing the entry makes each write id complete at most once.
		ClientResponseTracker tracker = (ClientResponseTracker) trackers.remove(new Long(writeRequestId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			int count = tracker.getPacketCount();
			// Once every packet counted for this tracker is complete, the response is finished and
			// gets its completion time.
			if (count == 0 )
			{
				// flush whatever is still counted as remaining once the last packet is done
				long rem = tracker.getRemaining();
				if (rem != 0)
				{
					tracker.decRemaingSize(rem);
				}
					
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}		
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{
	}
	
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		// Writes already indexed keep their tracker; only later writes are no longer collected.
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	public synchronized ClientResponseTracker getPendingTracker()
	{
		// Created lazily, so the first caller after a stop starts a new tracker.
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
	
}
