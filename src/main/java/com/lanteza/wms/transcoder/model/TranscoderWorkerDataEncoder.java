/*
 * Queues pass-through data packets and onMetadata items for one transcoder destination, and sends
 * them from a worker run loop. The add methods append a holder to pendingFrames under the session
 * data lock and ask the base worker to run. run() removes one holder at a time under that lock and
 * sends it outside the lock. Plain packets go through the session packet sorter when one exists,
 * otherwise straight to the destination publisher; onMetadata goes through the session
 * destination. init must come before any other call, because it sets the lock every method
 * synchronizes on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderStreamDestinationData destinationData = null;
	
	private TranscoderSessionDestination sessionDestination = null;	
	
	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	
    /**
     * transcodingSession is read only after super.init has run. The worker's lock is the session
     * data lock, the same lock the sort-adder worker takes, so both queues share one guard.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData dd)
    {
    	super.init(liveStreamTranscoder);

		destinationName = dd.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		this.lock = sessionData.getLock();
		this.passThrough = dd.isPassThrough();
		
		this.destinationData = dd;
    }

	public void addPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean doClose)
	{
		synchronized (lock){
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet, timecode, doClose));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadata)
	{
		synchronized (lock) {
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadata));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped on this path; metadata reaches the destination only
		// through the two onMetadata add methods.
		if (FLVUtils.isOnMetadataPacket(packet)) {
			//ignore onMetadata
		}
		else {
			synchronized (lock) {
				pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}

	/**
	 * Returns false while inactive even when holders are queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock){
			if (!active)
				return false;
			if (pendingFrames.size() > 0)
				return true;
		}
		return false;
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}	
	
	/**
	 * Returns false only when updateOnMetadata throws; the exception is logged with the
	 * destination name.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadata, long timecode, boolean doClose)
	{
		boolean success = false;
		
		try {
			sessionDestination.updateOnMetadata(onMetadata, timecode, doClose);
			success = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(522/76, "") + (destinationName) + JSON.getChars("", -39 - 30), e);
		}
		
		return success;
	}
	
	/**
	 * With a packet sorter, the packet is wrapped in a sorter holder of type 18, which the
	 * sort-adder worker routes to addData. It is queued under this destination's name with
	 * sorterSender as the recipient. Without a sorter it goes to the publisher under the
	 * destination lock. A null publisher drops the packet but still returns true; false means an
	 * exception was thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean success = false;
		try {
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null) {
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, holder);
			}
			else {
				synchronized (sessionDestination.getLock()) {
					Publisher publisher = sessionDestination.getPublisher(); 
					
					if (publisher != null) {
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
					}
				}
			}
			success = true;
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(916/173, "") + (destinationName) + Base64.lastIndexOf(-44-(-14), ""), e);
		}
		
		return success;
	}
	
	/**
	 * One run handles at most maxCycleCount + 1 holders, because cycleCount is checked before it
	 * is incremented. With a cap of 2, holders are taken at counts 0, 1 and 2, and the fourth pass
	 * exits.
	 */
	@Override
	public void run()
	{		
		int cycleCount = 0;

		while (true) {
			try {
				TranscoderEncodeFrameHolder tcf = null;

				boolean doExit = false;

				synchronized(lock) {

					if (!active || cycleCount > maxCycleCount) {
						doExit = true;
					}
					else {
						// get next frame from queue.
						if (pendingFrames.size() > 0) {
							tcf = pendingFrames.remove(0);
							cycleCount++;
						}
						else {
							doExit = true;
						}
					}

					// The add methods take this same lock, so none can enqueue between the exit
					// decision and isRunning being cleared.
					if (doExit) {
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder may carry a plain packet, an onMetadata packet or both. The holder's
				// isSetDataFrame flag is passed on as the doClose argument.
				if (tcf.packet != null)
				{
					sendPassThroughPacket(tcf.packet);
				}
				
				if (tcf.onMetadataPacket != null)
				{
					sendPassThroughOnMetadataPacket(tcf.onMetadataPacket, tcf.timecode, tcf.isSetDataFrame);
				}
				
				//dispatch updated onMetadata if something has changed
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch (Exception e) {
				// An exception from one holder is logged, and the loop goes on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.getChars("", 411 / 64), e);
			}
		}		
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
