/*
 * Records a live stream by polling its play packet list from a worker thread and passing audio,
 * video and data packets to a media writer chosen by type. Each work() pass runs under writeLock.
 * It resumes after the last sequence number seen, and on the first pass it picks a start packet.
 * It then shifts timecodes to start from an accumulated base and queues packets in a
 * WriterContext, which hands them to the writer in one writePackets call. startRecording opens the
 * writer and starts the worker. Publish and unpublish events reopen or close the writer and reset
 * per-session state, carrying the last output timecode forward as the new base.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Added to every output timecode; resetState sets it from the last outputTimecode so a
	 * republished session continues after the previous one instead of restarting at zero.
	 */
	private long timecodeBase = 0L;
	/**
	 * Absolute timecode of the chosen first packet; -1 means no start point yet, which makes
	 * work() search for one.
	 */
	private long startTimecode = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, including skipped ones, or -1 before any; the
	 * next pass resumes right after it.
	 */
	private long lastSeq = -1;
	private long outputTimecode = -1;
	/**
	 * This counter and packetCount are used only while searching for the start packet, and they
	 * keep counting across passes until reset.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	/**
	 * Passed to writePackets to mark the first batch of a session; cleared after each write and
	 * set again by resetState.
	 */
	boolean firstWrite = true;

	private WriterContext context = new WriterContext();

	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	public void setMediaWriterType(String mediaWriterType) {
		this.mediaWriterType = mediaWriterType;
	}

	/**
	 * Queues one pass's packets in per-kind buffer lists, each kept index-aligned with its
	 * timecode list.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();

		int pendingCount = 0;

		public void addAudio(ByteBuffer buf, long timecode)
		{
			audioBuffers.add(buf);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addVideo(ByteBuffer buf, long timecode)
		{
			videoBuffers.add(buf);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addData(ByteBuffer buf, long timecode)
		{
			dataBuffers.add(buf);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		/**
		 * With close true, writePackets runs even with nothing pending so the writer can finish
		 * the file. The lists are cleared in every case, so queued packets are discarded when no
		 * writer is set.
		 */
		final void flush(boolean close)
		{
			// only write if we are closing or if we have pending data
			if (owner.mediaWriter != null && (pendingCount > 0 || close))
			{
				owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.firstWrite, close);
				owner.firstWrite = false;
			}

			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	/**
	 * Does a closing flush and then drops the writer, after which work() returns early until
	 * openWriter runs again.
	 */
	private final void closeWriter()
	{
		context.flush(true);
		this.mediaWriter = null;
	}
	
	/**
	 * The append flag must be set on the stream before the factory builds the writer.
	 */
	private final void openWriter(boolean append)
	{
		this.stream.setAppend(append);
		this.mediaWriter = MediaWriterFactory.getInstance(this.stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, this.stream);
		this.mediaWriter.setVersionFile(isVersionFile());
		this.mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);
	}

	/**
	 * Quits the worker under the lock but waits outside it, since work() also holds writeLock and
	 * the worker could not finish its pass while this thread held it.
	 */
	private final void stopWorker(boolean waitForStop)
	{
		synchronized (writeLock)
		{	
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForStop)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.getChars("", 37 * 31), e1);
				}
			}
		}
		
		setRecorderState(0);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}
	@Override
	public void startRecording(IMediaStream stream, String fileNameFormat, boolean append)
	{
		startRecording(stream, fileNameFormat, append, null);
	}
	/**
	 * The segmenting variants below and splitRecordingNow only log a warning and record nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileNameFormat, Map<String,Object>params, long recordingSegmentSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.getChars("", -39 - -60));
	}
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileNameFormat, Map<String,Object>params, long recordingSegmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(284 / 51, ""));
	}
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileNameFormat, Map<String,Object>params, String segmentSchedule)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.getChars("", 33 * 29));
	}
	@Override
	public void startRecording(IMediaStream stream, String fileNameFormat, boolean append, Map<String,Object>params, int recordingSegmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + JSON.getChars("", 432 / 64));
	}
	
	/**
	 * Stops any old worker without waiting, closes the old writer, and resets the position and
	 * timecode counters before opening a new writer and a daemon worker. Any exception sets state
	 * -1.
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileNameFormat, boolean append, Map<String,Object>params)
	{
		try
		{
			stopWorker(false);
			
			worker = null;
			
			closeWriter();

			this.stream = stream;

			setAppendFile(append);
			
			if(fileNameFormat == null)
				setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
			else
				setFilePath(fileNameFormat);
			
			currentOutputFile = getFilePath();

            if (streamRecorder == null)
            {
                streamNotifier = new LiveStreamRecordActionNotifier(this);
                this.stream.addClientListener(streamNotifier);
            }

			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			timecodeBase = 0;
			videoFrameCount = 0;
			packetCount = 0;
			
			openWriter(isAppendFile());
			
	        worker = new LiveStreamRecorderWorker(this);
	        worker.setDaemon(true);
	        worker.start();	        
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.getChars("", 122 / 34), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null) {
				getSegmentSchedule().stop();
			}
			
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.getChars("", 37 * 25), e);
		}		
	}
	
	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + Base64.lastIndexOf(92 + 25, ""));
	}
	
	/**
	 * Keeps the last output timecode as the new base, then clears everything else, so the next
	 * pass searches for a fresh start packet.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (outputTimecode != -1)
				this.timecodeBase = outputTimecode;
	
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			videoFrameCount = 0;
			packetCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			firstWrite = true;
		}
	}
	
    /**
     * Resets first so that the writer opened in append mode continues the same file with rising
     * timecodes.
     */
    @Override
    public void onPublish()
    {
    	debug(logClass, Base64.lastIndexOf(-16 - -21, ""));

    	synchronized(writeLock)
    	{
    		resetState();
    		openWriter(true);
    	}
	}

    /**
     * Closing before the reset lets the final flush run with this session's firstWrite and
     * timecodes; resetState then saves outputTimecode as the base.
     */
    @Override
    public void onUnPublish()
    {
    	debug(logClass, Base64.lastIndexOf(44 - -21, ""));

    	synchronized(writeLock)
    	{
    		closeWriter();
    		resetState();
    	}
    }
    
    /**
     * Runs after the worker stops; the notifier is removed only if one was added.
     */
    @Override
    public void workStop()
    {
		//make sure to have interruptions protect by synchronization
		synchronized (writeLock)
		{	
			closeWriter();
		}
		
		if(streamNotifier != null)
		{
			this.stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
    }
    
    protected List<AMFPacket> getPlayPackets()
    {
    	return this.stream.getPlayPackets();
    }
    
	@Override
	public void work()
	{
		//make sure to have interruptions protect by synchronization
		synchronized (writeLock)
		{	
			try
			{
				setRecorderState(1);
				if (this.stream == null || this.mediaWriter == null)
					return;
				
				List<AMFPacket> packets = this.getPlayPackets();
				
				if (packets == null)
					return;
				
				int plSize = packets.size();
				if (plSize == 0)
					return;
				
				AMFPacket aPacket = null;
				long startSeq = packets.get(0).getSeq();
				// Assumes sequence numbers rise by one through the list. For example, if the list
				// holds seq 100 to 149 and lastSeq is 120, startIndex is 21, which is seq 121. A
				// negative index means older packets were dropped, so it is clamped to 0. With
				// lastSeq 149, the index is 50, which equals the list size, so there is nothing
				// new.
				int startIndex = this.lastSeq == -1 ? 0 : (int)((this.lastSeq - startSeq) + 1);
				
				if (startIndex < 0)
					startIndex = 0;

				if (startIndex  >= plSize)
					return;
				
				// Scans backward from the newest packet. Without start-on-key-frame, the newest
				// audio or video packet is used. Otherwise the newest video key frame is used, or,
				// if no video has been seen once more than 20 media packets have been counted, an
				// audio packet. If nothing qualifies, startTimecode stays -1 and the pass writes
				// nothing.
				if (startTimecode == -1)
				{
					for(int i=plSize-1;i>=0;i--)
					{
						aPacket = packets.get(i);
						
						int packetType = aPacket.getType();
						
						if (packetType != 9 && packetType != 8)
							continue;

						packetCount++;
						
						if (!isStartOnKeyFrame())
						{
							startIndex = i;
							startTimecode = aPacket.getAbsTimecode();
							break;
						}
						
						if (packetType == 9)
						{
							videoFrameCount++;
							if (FLVUtils.isVideoKeyFrame(aPacket))
							{
								startIndex = i;
								startTimecode = aPacket.getAbsTimecode();
								break;
							}
						}
						else if (videoFrameCount == 0 && packetCount > 20)
						{
							startIndex = i;
							startTimecode = aPacket.getAbsTimecode();
							break;
						}
						
					}
				}
				
				if (startTimecode >= 0)
				{
					for(int i=startIndex;i<plSize;i++)
					{
						aPacket = packets.get(i);
						
						int packetType = aPacket.getType();
						
						// Set before any filtering so skipped packets are not read again next
						// pass.
						lastSeq = aPacket.getSeq();

						int packetSize = aPacket.getSize();
						
						if (!isRecordData() && packetType != 9 && packetType != 8)
							continue;
						
						boolean isPacketOkay = true;
						
						// skip bare two-byte video info/command frames
						if (packetType == 9 && packetSize >= 2)
						{
							int b1 = aPacket.getFirstByte();
							int b2 = aPacket.getSecondByte();
							if (packetSize == 2 && (b1 & 0x50) == 0x50 && (b2 == 0 || b2 == 1))
								isPacketOkay = false;
						}	
						
						if (!isPacketOkay)
							continue;
						
						// For example, with startTimecode 5000, a packet at 5040 and base 12000,
						// outputTimecode is 12040. Packets older than the start are dropped.
						long deltaTimecode = aPacket.getAbsTimecode() - startTimecode;
				  		if (deltaTimecode < 0)
				  			continue;

						outputTimecode = timecodeBase + deltaTimecode;

				  		if (packetType == 8)
						{
							// Only the first audio packet is checked. For AAC, the stream's codec
							// config packet is queued just before it with the same output
							// timecode.
							if (needAudioConfig)
							{
					            int audioCodec = FLVUtils.getAudioCodec(aPacket.getFirstByte());
					            switch (audioCodec)
					            {
					                case 10:                // AAC
				        				try
				        				{
				        					AMFPacket aacPacket = this.stream.getAudioCodecConfigPacket(aPacket.getAbsTimecode());
						            		if (aacPacket != null)
					            				context.addAudio(aacPacket.getDataBuffer(), outputTimecode);
				        				}
				        				catch(Exception e)
				        				{
											setRecorderState(-1, e.getLocalizedMessage());
				        					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.getChars("", 572 / 93), e);
				        				}
			        				default:
			        					break;
			                    }
					            
					            needAudioConfig = false;
							}
				  		}
			  			else if(packetType == 9)
						{
			  				// As with audio, only the first video packet is checked; codec ids 7
			  				// and 12 get the stream's config packet queued first.
			  				if (needVideoConfig)
			  				{
			  					int videoCodec = FLVUtils.getVideoCodec(aPacket.getFirstByte());
			  					if (videoCodec == 7 || videoCodec == 12)
			  					{
			    					try
			    					{
			    						AMFPacket avcPacket = this.stream.getVideoCodecConfigPacket(aPacket.getAbsTimecode());
					            		if (avcPacket != null)
					            			context.addVideo(avcPacket.getDataBuffer(), outputTimecode);
			    					}
			    					catch(Exception e)
			    					{
										setRecorderState(-1, e.getLocalizedMessage());
			    						WMSLoggerFactory.getLogger(logClass).error("" + contextStr + JSON.getChars("", 56 - -33), e);
			    					}
		                		}
			  					needVideoConfig = false;
			  				}
						}
				  		
				  		// Types 18 and 15 are data messages; their cue-point timecode is rewritten
				  		// to the output timecode, and the original packet is kept if the update
				  		// returns null.
				  		if (packetType == 18 || packetType == 15)
				  		{
					  		AMFPacket nPacket = FLVUtils.updateOnCuePointTimecode(aPacket, outputTimecode);
					  		if (nPacket != null)
					  			aPacket = nPacket;
				  		}
		            
	                	// Non-audio/video packets reach this switch only when data recording is
	                	// on.
	                	switch (packetType)
						{
						case 8:
							context.addAudio(aPacket.getDataBuffer(), outputTimecode);
							break;
						case 9:
							context.addVideo(aPacket.getDataBuffer(), outputTimecode);
							break;
						default:
							context.addData(aPacket.getDataBuffer(), outputTimecode);
						}
					}
				}

				// Sends the whole pass to the writer in one call.
				context.flush(false);	
			}
			catch (Exception e)
			{
				// Any failure in a pass sets state -1 and stops the worker, ending the recording.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error("" + contextStr + Base64.lastIndexOf(56 - 53, "") + this.getStreamName() + JSON.getChars("", 39 * 3) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}
}
