package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

/**
 * TranscoderWorkerSortAdder is the worker class that adds sorted packets to the publisher of the destination stream.
 *
 */
public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Packet sorter holder list to be processed in the thread
	 */
	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();
	
	/**
	 * Name of the destination.
	 */
	String destinationName = null;
	
	/**
	 * Session data reference
	 */
	private TranscoderSessionData sessionData = null;
	
	/**
	 * Reference of session destination
	 */
	private TranscoderSessionDestination sessionDestination = null;	
	
	/**
	 * Initialize the worker thread
	 * @param liveStreamTranscoder -	LiveStreamTranscoder instance
	 * @param destination -				TranscoderStreamDestination instance
	 */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
    {
    	super.init(liveStreamTranscoder);

		destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		this.lock = sessionData.getLock();
    }

    /**
     * Check workable state
     */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock){
			if (!active)
				return false;
			if (pendingHolders.size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Add sorter packet
	 */
	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder holder) 
	{
		synchronized(lock) {
			pendingHolders.add(holder);
		}
	}
	
	/**
	 * Add video packet to publisher
	 * @param holder - packet holder with the video fragments
	 * @return false if an exception occurred
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean success = false;

		try {
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher(); 
				if (publisher != null) {
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal()) {
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			success = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(755/137, "") + (destinationName) + Base64.lastIndexOf(-66-(-3), ""), e);
		}

		return success;
	}
	
	/**
	 * Add audio packet to publisher
	 * @param holder - packet holder with the audio fragments
	 * @return false if an exception occurred
	 */
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean success = false;
		
		try {
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher(); 
				if (publisher != null) {
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal()) {
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			success = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(1627/243, "") + (destinationName) + JSON.getChars("", 27 * 23), e);
		}
		
		return success;
	}
	
	/**
	 * Add data packet to publisher
	 * @param holder - packet holder with the data fragments
	 * @return false if an exception occurred
	 */
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean success = false;
		
		try {
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher(); 
				if (publisher != null) {
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal()) {
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			success = true;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.lastIndexOf(26 - 8, "") + (destinationName) + JSON.getChars("", 116 + 126), e);
		}
		
		return success;
	}
	
	@Override
	public void run()
	{		
		while (true) {
			TranscoderPacketSorterHolder holder = null;
			
			synchronized(lock) {
				if (pendingHolders.size() <= 0) {
					isRunning = false;
					break;
				}
				else {
					holder = pendingHolders.remove(0);
				}
			}

			// 8 = audio, 9 = video, 18 = data
			switch (holder.packetType)
			{
				case 8:
					addAudio(holder);
				break;
				case 9:
					addVideo(holder);
				break;											
				case 18:
					addData(holder);
				break;											
			}
		}		
	}
}
