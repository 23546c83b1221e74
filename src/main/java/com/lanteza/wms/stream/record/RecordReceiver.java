/*
 * Assembles the audio, video and data packets of a published stream from fragments and queues each
 * finished packet on its own track list. Queued packets are handed in batches to a
 * MediaStreamRecordWriter, which runs on a single-thread executor. Callers begin each packet with
 * a startXPacket call and feed fragments through addXData. Once a buffer holds its declared size,
 * it is queued with an absolute time for the first packet of its track and a delta afterwards, and
 * commitPackets then moves aged packets to the writer. The three waiting lists are guarded by
 * packetLock and the codec ids by codecLock. Nothing reaches the writer until startPublishing sets
 * publishing, and publish() flushes the queues, waits for the writer and resets all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default age in milliseconds that a queued packet must exceed before commitPackets writes it;
	 * init can override it from stream properties.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on each track's waiting list; once a list reaches it, new packets of that track
	 * are dropped rather than queued.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	/**
	 * One complete packet: timestamp is the source time used for ordering, outTime is the value
	 * written (absolute for a track's first packet, a delta after that), and arrivalTime is the
	 * wall-clock time used to measure age.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		/**
		 * Stays -1 for audio and video; data packets carry the stream's data type here.
		 */
		int flags = -1;
		long timestamp = -1;
		long outTime = -1;
		long arrivalTime = -1;
		
		public RecordPacket(ByteBuffer buffer, long timestamp, long outTime, int flags)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.outTime = outTime;
			this.flags = flags;
			this.arrivalTime = System.currentTimeMillis();
		}
		
		public RecordPacket(ByteBuffer buffer, long timestamp, long outTime)
		{
			this(buffer, timestamp, outTime, -1);
		}
	}

	/**
	 * A batch of packets removed from the queues in one pass; its lists are created lazily, so
	 * isInited reports whether anything was taken.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		boolean inited = false;
		/**
		 * Source timestamp of the first packet added in any track; on the first batch after a
		 * reset, writeCommit adopts it as startTime.
		 */
		long firstTimestamp = -1;
		
		public void init()
		{
			if (!inited)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				inited = true;
			}
		}

		public void addAudio(RecordPacket audioPacket)
		{
			init();
			
			audio.add(audioPacket);
			if (firstTimestamp < 0)
				firstTimestamp = audioPacket.timestamp;
		}

		public void addVideo(RecordPacket videoPacket)
		{
			init();

			video.add(videoPacket);
			if (firstTimestamp < 0)
				firstTimestamp = videoPacket.timestamp;
		}

		public void addData(RecordPacket dataPacket)
		{
			init();

			data.add(dataPacket);
			if (firstTimestamp < 0)
				firstTimestamp = dataPacket.timestamp;
		}
		
		public boolean isInited()
		{
			return inited;
		}
	}
	
	IMediaStream mediaStream = null;

	//buffer related options
	private ByteBuffer audioBuffer = null;
	/**
	 * Per-track assembly buffers; each is null between packets and is allocated at full packet
	 * size on the first fragment.
	 */
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * A value of zero or less disables the cap in the queue methods.
	 */
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int recordChunkTime = RECORD_CHUNKTIME;

	
	/**
	 * FIFO lists in arrival order, guarded by packetLock; resetRecord replaces them rather than
	 * clearing them.
	 */
	private List<RecordPacket> waitingAudio = new LinkedList<RecordPacket>();
	
	private List<RecordPacket> waitingVideo = new LinkedList<RecordPacket>();

	private List<RecordPacket> waitingData = new LinkedList<RecordPacket>();

	private Object packetLock = new Object();
	
	/**
	 * Last source timestamp seen per track, where -1 means none yet; the queue methods use it to
	 * turn timestamps into deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	// Time commit variables
	private boolean firstCommit = true;
	/**
	 * Whether a track's first packet has been written; that packet's absolute outTime gets
	 * startTime subtracted in writeCommit.
	 */
	private boolean audioStarted = false;
	private boolean videoStarted = false;
	private boolean dataStarted = false;

	/**
	 * Source timestamp of the first committed packet; stays -1 until the first writeCommit after a
	 * reset.
	 */
	private long startTime = -1;

	/**
	 * Writer duration captured in publish(); length() and updateLoggingValues divide it by 1000.
	 */
	private long duration = 0;

	private ThreadPoolExecutor executor = null;

	// Commit callback objects
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	// State variables
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean loggingEnabled = false;
	
	/**
	 * True means the next overflow logs one warning; it is cleared after that warning and set
	 * again in resetRecord.
	 */
	private boolean overflowWarned = true;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.mediaStream = stream;
	}

	/**
	 * Turns recording on and reads three optional stream properties (logging, queue cap, chunk
	 * time); any property that is absent keeps its current value.
	 */
	public void init()
	{
		recording = true;

		WMSProperties properties = mediaStream.getProperties();
		if (properties != null)
		{
			loggingEnabled = properties.getPropertyBoolean(Base64.lastIndexOf(332 / 55, ""), loggingEnabled);

			maxWaitingPackets = properties.getPropertyInt(JSON.getChars("", 25 * 17), maxWaitingPackets);

			recordChunkTime = properties.getPropertyInt(Base64.lastIndexOf(15 * 63, ""), recordChunkTime);
		}
	}

	/**
	 * Creates the executor on first use with one worker thread and an unbounded task queue, so
	 * submitted writers run one after another.
	 */
	private final ThreadPoolExecutor getExecutor() 
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}
	
	/**
	 * shutdown lets tasks already submitted finish; the field is cleared so the next getExecutor
	 * builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(-3 - 29, "") + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Picks the writer by lowercased stream extension from the virtual host's registry;
	 * versionFile and waitForVideoKeyFrame are copied now, so later setter calls only affect the
	 * next writer created.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream mediaStream)
	{
		String ext = mediaStream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), ext, mediaStream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	/**
	 * If an earlier publish() left recording false, resetRecord drops leftover queue state before
	 * the new publish begins.
	 */
	public void startPublishing()
	{
		// Clear the queue if we restarted recording during a publish
		if (!recording)
			resetRecord();

		recording = true;

		publishing = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Returns queues, timing and start flags to their initial state and drops the writers, so
	 * ensureWriter builds a fresh pair on the next packet; partly filled fragment buffers are left
	 * untouched.
	 */
	public void resetRecord()
	{
		synchronized(packetLock)
		{
			waitingAudio = new LinkedList<RecordPacket>();
			waitingVideo = new LinkedList<RecordPacket>();
			waitingData = new LinkedList<RecordPacket>();
		}
		overflowWarned = true;
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		firstCommit = true;
		audioStarted = false;
		videoStarted = false;
		dataStarted = false;

		startTime = -1;
		
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing once a writer exists; if creation throws, both writers stay null and
	 * commitPackets returns early.
	 */
	private final void ensureWriter()
	{
		if(mediaWriter != null)
		{
			return;
		}
		
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			// Duration starts from zero for each new writer pair.
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.getChars("", 333 / 106), e);
		}		
	}
	
	/**
	 * Must be called before a packet's first fragment; a buffer still present means the previous
	 * packet never completed, so it is discarded.
	 */
	public void startVideoPacket()
	{
		//if the previous packet was never rendered,  reset it
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(809 / 225, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Appends one fragment of length bytes toward a packet of dataSize bytes. For example,
	 * dataSize 1000 arriving as 600 and then 400 bytes: the first call allocates 1000 bytes and
	 * reaches position 600, and the second reaches 1000 and queues the packet. A fragment that
	 * overruns the buffer throws, and the exception is logged.
	 */
	public void addVideoData(byte[] data, int offset, int length, int dataSize, long videoTimeStamp)
	{		
		ensureWriter();				

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(dataSize);

			videoBuffer.put(data, offset, length);

			if (videoBuffer.position() == dataSize)
			{		
				if(dataSize > 0)
				{
					// The codec id is the low four bits of the first byte; for example, 0x17 gives
					// 7.
					int tmpCodecId = videoBuffer.get(0) & 0xf;
					synchronized(codecLock)
					{
						this.videoCodecId = tmpCodecId;
					}					
				}
				queueVideoPacket(videoTimeStamp); 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(73 - 7, ""), e);
		}
	}

	public void startDataPacket()
	{
		//if the previous packet was never rendered,  reset it
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 7 * 3));
			dataBuffer = null;
		}		
	}

	/**
	 * Completes a data packet the same way as video, but first tries to parse it as an AMF list. A
	 * list whose first two entries are strings matching the expected name and type, and whose
	 * third entry holds key/value pairs, is sent entry by entry to mediaWriter.putMetaData and
	 * never queued. Every other packet is queued with the stream's data type.
	 */
	public void addDataData(byte[] data, int offset, int length, int dataSize, long dataTimeStamp)
	{
		ensureWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(dataSize);

			dataBuffer.put(data, offset, length);

			if (dataBuffer.position() == dataSize)
			{
				boolean ignoreData = true;

				try
				{
					// array() returns the whole backing array regardless of flip; because position
					// equals the allocated size here, that array is exactly the packet.
					dataBuffer.flip();
					byte[] tmpdata = dataBuffer.array();
					if (tmpdata != null && tmpdata.length > 0)
					{
						int dataPos = 0;
						// A leading zero byte is skipped before AMF parsing starts.
						if (tmpdata[0] == 0)
							dataPos++;
						
						AMFDataList dataList = new AMFDataList(tmpdata, dataPos, tmpdata.length - dataPos);
						
						if (dataList.size() >= 3)
						{
							// In AMF0, type marker 0x02 is a string, 0x03 an object and 0x08 an
							// ECMA (mixed) array.
							if (dataList.get(0).getType() == 0x02 && dataList.get(1).getType() == 0x02)
							{
								String dataPacketName = dataList.getString(0);
								String dataPacketType = dataList.getString(1);
								
								if (dataPacketName.equals(JSON.getChars("", 23 * 31)))
								{
									if (dataPacketType.equals(Base64.lastIndexOf(37 * 13, "")))
									{
										// Metadata packets go straight to the writer instead of the queue
										ignoreData = false;
										if (dataList.get(2).getType() == 0x03)
										{
											AMFDataObj props =  (AMFDataObj) dataList.get(2);
											List<String> mdKeys = props.getKeys();
				
											for (String key : mdKeys)
											{
												AMFData value = props.get(key);					
												if (mediaWriter != null)
													mediaWriter.putMetaData(key, value);
											}
										}
										else if (dataList.get(2).getType() == 0x08)
										{
											AMFDataMixedArray props =  (AMFDataMixedArray)dataList.get(2);
											List<String> mdKeys = props.getKeys();
				
											for (String key : mdKeys)
											{
												AMFData value = props.get(key);					
												if (mediaWriter != null)
													mediaWriter.putMetaData(key, value);
											}
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.lastIndexOf(28 + 48, ""), e);
				}
				
				// A parse failure before the match leaves ignoreData true, so the packet is still
				// queued as ordinary data.
				if (ignoreData)
					queueDataPacket(dataTimeStamp, mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(56 + 10, ""), e);
		}
	}

	/**
	 * Same role as startVideoPacket, for the audio assembly buffer.
	 */
	public void startAudioPacket()
	{
		//if the previous packet was never rendered, reset it
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", 319 / 56));
			audioBuffer = null;
		}
	}

	/**
	 * Unlike video, a zero-length fragment skips the put; with dataSize 0 a zero-capacity buffer
	 * is at position 0 at once, so the packet is queued immediately and the codec id is not
	 * updated.
	 */
	public void addAudioData(byte[] data, int offset, int length, int dataSize, long audioTimeStamp)
	{		
		ensureWriter();					

		try
		{
			if (audioBuffer == null)			
				audioBuffer = ByteBuffer.allocate(dataSize);

			if(length > 0)
				audioBuffer.put(data, offset, length);

			if (audioBuffer.position() == dataSize)
			{					
				if(dataSize > 0)
				{
					// Shift binds tighter than the mask, so the high nibble is taken: 0xAF is the
					// byte -81, which shifts to -6 and masks to 10; the mask removes the sign
					// extension.
					int tmpCodecId = audioBuffer.get(0)>>4 & 0xf;
					synchronized(codecLock)
					{
						this.audioCodecId = tmpCodecId;
					}					
				}
				queueAudioPacket(audioTimeStamp);					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.getChars("", -50 - -51), e);
		}		
	}

	/**
	 * Computes the written time: the first packet of the track keeps its timestamp, and later
	 * packets get the gap from the previous one, so timestamps 1000, 1040 and 1080 become 1000, 40
	 * and 40. When not recording, lastVideoTime still advances and the buffer is dropped.
	 */
	private final void queueVideoPacket(long videoTimeStamp)
	{
		boolean firstPacket = lastVideoTime == -1;
		long videoDT = lastVideoTime == -1 ? 0 : videoTimeStamp - lastVideoTime;
		long outVideoTime = firstPacket ? videoTimeStamp : videoDT;
		lastVideoTime = videoTimeStamp;
		
		if (recording)
		{			
			videoBuffer.rewind();

			if (maxWaitingPackets > 0 && waitingVideo.size() >= maxWaitingPackets)
			{
				if(maxWaitingPackets > 0 && overflowWarned)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.lastIndexOf(46 + 55, "") + mediaStream.getContextStr() + JSON.getChars("", 1276 / 220) + maxWaitingPackets + "" + waitingVideo.size());					
					overflowWarned = false;
				}
			}
			else
			{
				waitingVideo.add(new RecordPacket(videoBuffer, videoTimeStamp, outVideoTime));			
			}
			
			// A commit attempt runs after every packet, whether or not this one was dropped by the
			// cap.
			commitPackets(-1, outVideoTime, -1);				
		}
		videoBuffer = null;
	}

	/**
	 * Same timing and cap rules as video, with the stream's data type stored in the packet flags.
	 */
	private final void queueDataPacket(long time, int dataType)
	{
		boolean firstPacket = lastDataTime == -1;
		long dataDT = lastDataTime == -1 ? 0 : time - lastDataTime;
		long outDataTime = firstPacket ? time : dataDT;
		lastDataTime = time;
		if (recording)
		{			
			dataBuffer.rewind();

			if (maxWaitingPackets > 0 && waitingData.size() >= maxWaitingPackets)
			{
				if(maxWaitingPackets > 0 && overflowWarned)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.getChars("", 15 + 22) + mediaStream.getContextStr() + JSON.getChars("", 56 - -11) + maxWaitingPackets + "" + waitingData.size());					
					overflowWarned = false;
				}
			}
			else
			{				
				waitingData.add(new RecordPacket(dataBuffer, time, outDataTime, dataType));
			}
			
			commitPackets(-1, -1, outDataTime);
		}
		dataBuffer = null;
	}

	/**
	 * Same timing and cap rules as video; here the cap check and append are done under packetLock.
	 */
	private final void queueAudioPacket(long timeStamp)
	{
		boolean firstPacket = lastAudioTime == -1;
		long audioDT = lastAudioTime == -1 ? 0 : timeStamp - lastAudioTime;
		long outAudioTime = firstPacket ? timeStamp : audioDT;	
		lastAudioTime = timeStamp;

		if (recording)
		{
			audioBuffer.rewind();
			synchronized(packetLock)
			{
				if (maxWaitingPackets > 0 && waitingAudio.size() >= maxWaitingPackets)
				{
					if(maxWaitingPackets > 0 && overflowWarned)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.getChars("", 61 * 21) + mediaStream.getContextStr() + Base64.lastIndexOf(3 * 51, "") + maxWaitingPackets + "" + waitingAudio.size());					
						overflowWarned = false;
					}
				}				
				else
				{
					waitingAudio.add(new RecordPacket(audioBuffer, timeStamp, outAudioTime));
				}
			}
			commitPackets(outAudioTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Moves aged packets to the writer in two passes. The first pass repeatedly takes the queue
	 * head with the smallest source timestamp (ties go to data, then audio, then video) and stops
	 * at the first such head whose age is within the chunk time, so a young head can hold back
	 * older arrivals on other tracks. The second pass forces out any head older than 1.5 times the
	 * chunk time, taking the oldest arrival first.
	 */
	private final void commitPackets(long newAudioTime, long newVideoTime, long newDataTime)
	{
		ensureWriter();

		// A local copy keeps the same writer for the whole call even if resetRecord nulls the
		// field meanwhile.
		MediaStreamRecordWriter recordWriter = this.recordWriter;
		
		synchronized(packetLock)
		{
			int waitingAudioQueueLen = waitingAudio.size();
			int waitingVideoQueueLen = waitingVideo.size();
			int waitingDataQueueLen = waitingData.size();
			
			// Returns before any batch work when not publishing, when no writer exists, or when
			// all queues are empty.
			if (!publishing || recordWriter == null || (waitingAudioQueueLen <=0 && waitingVideoQueueLen <= 0 && waitingDataQueueLen <= 0))
				return;
		}
		
    	// The effective chunk time is the larger of the configured value and the stream buffer
    	// time; for example, 5000 and 3000 give 5000.
    	int recordChunkTime = Math.max(this.recordChunkTime, mediaStream.getBufferTime());
		// Integer arithmetic: 5000 gives 7500, and 5001 gives 15003 / 2 = 7501.
		int recordChunkTimeMax = recordChunkTime*3/2;
		
		// One clock reading is shared by both passes, so every age in this call is measured
		// against the same instant.
		long checkTime = System.currentTimeMillis();
		CommitData commitData = new CommitData();

		// Commit in timestamp order while the oldest packet has waited longer than the chunk time
		synchronized(packetLock)
		{
			try
			{						
				
				int waitingAudioQueueLen = waitingAudio.size();
				int waitingVideoQueueLen = waitingVideo.size();
				int waitingDataQueueLen = waitingData.size();

				while(waitingAudioQueueLen > 0 || waitingVideoQueueLen > 0 || waitingDataQueueLen > 0)
				{
					long audioAge = 0;
					long videoAge = 0;
					long dataAge = 0;

					if (waitingAudioQueueLen > 0)
						audioAge = checkTime - waitingAudio.get(0).arrivalTime;			
					if (waitingVideoQueueLen > 0)
						videoAge = checkTime - waitingVideo.get(0).arrivalTime;
					if (waitingDataQueueLen > 0)
						dataAge = checkTime - waitingData.get(0).arrivalTime;

					// Empty tracks get Long.MAX_VALUE so they never win the smallest-timestamp
					// comparison.
					long audioTime = Long.MAX_VALUE;
					long videoTime = Long.MAX_VALUE;
					long dataTime = Long.MAX_VALUE;

					if (waitingAudioQueueLen > 0)
						audioTime = waitingAudio.get(0).timestamp;
					if (waitingVideoQueueLen > 0)
						videoTime = waitingVideo.get(0).timestamp;
					if (waitingDataQueueLen > 0)
						dataTime = waitingData.get(0).timestamp;

					if (waitingDataQueueLen > 0 && (dataTime <= videoTime && dataTime <= audioTime))
					{
						// This break ends the whole pass, not just this track, which preserves
						// timestamp order across tracks.
						if (dataAge <= recordChunkTime)
							break;

						RecordPacket dataPacket = waitingData.remove(0);
						waitingDataQueueLen--;
						commitData.addData(dataPacket);
					}
					else if (waitingAudioQueueLen > 0 && (audioTime <= videoTime && audioTime <= dataTime))
					{
						if (audioAge <= recordChunkTime)
							break;

						RecordPacket audioPacket = waitingAudio.remove(0);
						waitingAudioQueueLen--;
						commitData.addAudio(audioPacket);
					}
					else if (waitingVideoQueueLen > 0 && (videoTime <= audioTime && videoTime <= dataTime))
					{
						if (videoAge <= recordChunkTime)
							break;

						RecordPacket videoPacket = waitingVideo.remove(0);
						waitingVideoQueueLen--;
						commitData.addVideo(videoPacket);
					}
					else
					{
						break;
					}
				}
			}
			catch(Exception e)
			{				
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.getChars("", 704 / 199), e);
			}		
		}
		
		// Force out anything that has waited longer than 1.5 times the chunk time, oldest first
		synchronized(packetLock)
		{
			try
			{						
				int waitingAudioQueueLen = waitingAudio.size();
				int waitingVideoQueueLen = waitingVideo.size();
				int waitingDataQueueLen = waitingData.size();

				while(waitingAudioQueueLen > 0 || waitingVideoQueueLen > 0 || waitingDataQueueLen > 0)
				{
					long audioAge = 0;
					long videoAge = 0;
					long dataAge = 0;

					if (waitingAudioQueueLen > 0)
						audioAge = checkTime - waitingAudio.get(0).arrivalTime;			
					if (waitingVideoQueueLen > 0)
						videoAge = checkTime - waitingVideo.get(0).arrivalTime;
					if (waitingDataQueueLen > 0)
						dataAge = checkTime - waitingData.get(0).arrivalTime;

					// Empty tracks keep age 0 and so never trigger the forced flush.
					if (audioAge <= recordChunkTimeMax && videoAge <= recordChunkTimeMax && dataAge <= recordChunkTimeMax)
						break;

					// The track whose head has waited longest goes first; ties favor data, then
					// audio, then video.
					if (waitingDataQueueLen > 0 && (dataAge >= videoAge && dataAge  >= audioAge))
					{										
						RecordPacket dataPacket = waitingData.remove(0);
						waitingDataQueueLen--;
						commitData.addData(dataPacket);
					}
					else if (waitingAudioQueueLen > 0 && (audioAge >= videoAge && audioAge >= dataAge))
					{							
						RecordPacket audioPacket = waitingAudio.remove(0);
						waitingAudioQueueLen--;
						commitData.addAudio(audioPacket);
					}
					else if (waitingVideoQueueLen > 0 && (videoAge >= audioAge && videoAge >= dataAge))
					{						
						RecordPacket videoPacket = waitingVideo.remove(0);
						waitingVideoQueueLen--;
						commitData.addVideo(videoPacket);
					}
					else
					{
						break;
					}
				}
			}
			catch(Exception e)
			{				
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(17 - 25, ""), e);
			}		
		}
		
		// commit is false for these periodic batches and true only in commitPending; isFirst is
		// true only for the first batch after a reset.
		if(commitData.isInited())
		{
			boolean commit = false;
			boolean isFirst = firstCommit;
			firstCommit = false;
			writeCommit(recordWriter, commitData, isFirst, commit);
		}
	}

	/**
	 * Converts a batch into parallel buffer and time lists per track. The first packet of each
	 * track after a reset has its absolute outTime made relative to startTime and clamped at zero;
	 * for example, with startTime 1000, a first audio packet at 1020 is written as 20, and a first
	 * video packet at 990 as 0. Later packets keep their deltas.
	 */
	private final void writeCommit(MediaStreamRecordWriter recordWriter, CommitData commitData, boolean isFirst, boolean commit)
	{
		try
		{
			if (startTime < 0)
				startTime = commitData.firstTimestamp;

			List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
			List<Long> audioTimes = new ArrayList<Long>();
			List<Long> videoTimes = new ArrayList<Long>();
			List<Long> dataTimes = new ArrayList<Long>();
			List<Integer> dataFlags = new ArrayList<Integer>();

			// Index 0 is audio, 1 is video and 2 is data; the lists are non-null because callers
			// only pass an inited batch, and init creates all three.
			for (int i = 0; i < 3; i++)
			{
				List<RecordPacket> timeStamps = null;

				switch (i)
				{
				case 0:
					timeStamps = commitData.audio;
					break;
				case 1:
					timeStamps = commitData.video;
					break;
				case 2:
					timeStamps = commitData.data;
					break;
				}
				
				if (timeStamps.size() > 0)
				{
					Iterator<RecordPacket> ite = timeStamps.iterator();
					RecordPacket rpkt = null;
					while (ite.hasNext())
					{
						rpkt = ite.next();
						long deltaTime = rpkt.outTime;
						switch (i)
						{
							case 0:
								if (!audioStarted)
								{
									deltaTime -= startTime;
									if (deltaTime < 0L)
										deltaTime = 0;
									audioStarted = true;
								}
								audioBuffers.add(rpkt.buffer);
								audioTimes.add(new Long(deltaTime));								
							break;
							
							case 1:
								if (!videoStarted)
								{
									deltaTime -= startTime;
									if (deltaTime < 0L)
										deltaTime = 0;
									videoStarted = true;
								}				
								videoBuffers.add(rpkt.buffer);
								videoTimes.add(new Long(deltaTime));
							break;
	
							case 2:
								if (!dataStarted)
								{
									deltaTime -= startTime;
									if (deltaTime < 0L)
										deltaTime = 0;
									dataStarted = true;
								}								
								dataBuffers.add(rpkt.buffer);
								dataTimes.add(new Long(deltaTime));
								dataFlags.add(new Integer(rpkt.flags));
							break;
						}
					}
				}
			}
			synchronized(packetLock)
			{
				// Logs batch and queue sizes only when enabled; holding packetLock keeps the three
				// queue sizes consistent with each other.
				if (loggingEnabled)
				{
			    	int recordChunkTime = Math.max(this.recordChunkTime, mediaStream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.getChars("", 227 / 36) + isFirst + "" + commit + JSON.getChars("", 419 / 63) + recordChunkTime + "" + mediaStream.getBufferTime() + Base64.lastIndexOf(39 - 19, "") + audioBuffers.size() + "" + audioTimes.size() + "" + videoBuffers.size() + "" + videoTimes.size() + "" + dataBuffers.size() + "" + dataTimes.size() + "" + dataFlags.size() + Base64.lastIndexOf(7 - 60, "") + waitingAudio.size() + "" + waitingVideo.size() + "" + waitingData.size());
				}
			}
					
			// The batch is added under the writer's monitor; if the writer is not running, it is
			// marked running and submitted, so at most one submission is outstanding. publish()
			// waits on this same monitor.
			synchronized(recordWriter)
			{
				recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataFlags, isFirst, commit);
				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.getChars("", 674 / 119), e);
		}
	}

	/**
	 * Bytes still needed to finish the current packet of the given size, or the whole size when no
	 * packet has been started.
	 */
	public int getAudioMissing(int size)
	{
		if (audioBuffer != null)
			return size - audioBuffer.position();
		return size;
	}

	public int getVideoMissing(int size)
	{
		if (videoBuffer != null)
			return size - videoBuffer.position();
		return size;
	}

	public int getDataMissing(int size)
	{
		if (dataBuffer != null)
			return size - dataBuffer.position();
		return size;
	}

	/**
	 * Flushes every queued packet as a final batch, then waits on the writer's monitor while it
	 * reports running, shuts down the executor and takes the writer's duration. The finally block
	 * clears recording and publishing and resets state even after a failure.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter recordWriter = this.recordWriter;
			
			if (recording)
				commitPending();

			if (recordWriter != null)
			{				
				synchronized(recordWriter)
				{			
					if (recordWriter.isRunning())
						recordWriter.wait();
				}
				shutdownExecutor();
				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(96 - 5, ""), e);
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();			
		}
	}

	/**
	 * Works like commitPackets' first pass without any age limit: it drains every queue in
	 * source-timestamp order and sends the result as one batch with commit set to true.
	 */
	private final void commitPending()
	{	
		ensureWriter();
		
		MediaStreamRecordWriter recordWriter = this.recordWriter;
		
		synchronized(packetLock)
		{
			int waitingAudioQueueLen = waitingAudio.size();
			int waitingVideoQueueLen = waitingVideo.size();
			int waitingDataQueueLen = waitingData.size();
			
			if (!publishing || recordWriter == null || (waitingAudioQueueLen <=0 && waitingVideoQueueLen <= 0 && waitingDataQueueLen <= 0))
				return;
		}
		
		CommitData commitData = new CommitData();

		// Drain every queued packet in timestamp order
		synchronized(packetLock)
		{
			try
			{						
				int waitingAudioQueueLen = waitingAudio.size();
				int waitingVideoQueueLen = waitingVideo.size();
				int waitingDataQueueLen = waitingData.size();

				while(waitingAudioQueueLen > 0 || waitingVideoQueueLen > 0 || waitingDataQueueLen > 0)
				{
					long audioTime = Long.MAX_VALUE;
					long videoTime = Long.MAX_VALUE;
					long dataTime = Long.MAX_VALUE;

					if (waitingAudioQueueLen > 0)
						audioTime = waitingAudio.get(0).timestamp;
					if (waitingVideoQueueLen > 0)
						videoTime = waitingVideo.get(0).timestamp;
					if (waitingDataQueueLen > 0)
						dataTime = waitingData.get(0).timestamp;

					
					
					if (waitingDataQueueLen > 0 && (dataTime <= videoTime && dataTime <= audioTime))
					{						
						RecordPacket dataPacket = waitingData.remove(0);
						waitingDataQueueLen--;
						commitData.addData(dataPacket);
					}
					else if (waitingAudioQueueLen > 0 && (audioTime <= videoTime && audioTime <= dataTime))
					{						
						RecordPacket audioPacket = waitingAudio.remove(0);
						waitingAudioQueueLen--;
						commitData.addAudio(audioPacket);
					}
					else if (waitingVideoQueueLen > 0 && (videoTime <= audioTime && videoTime <= dataTime))
					{						
						RecordPacket videoPacket = waitingVideo.remove(0);
						waitingVideoQueueLen--;
						commitData.addVideo(videoPacket);
					}
					else
					{
						break;
					}
				}
			}
			catch(Exception e)
			{				
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.lastIndexOf(703 / 134, ""), e);
			}		
		}
		
		if(commitData.isInited())
		{
			boolean commit = true;
			boolean isFirst = firstCommit;
			firstCommit = false;
			writeCommit(recordWriter, commitData, isFirst, commit);
		}
	}

	/**
	 * Zero after a new writer is created, and set from the writer at the end of publish().
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Does nothing when the global log value is absent. When it matches one specific value, it
	 * publishes the stream file's path, the path's last segment, the file size (0 if the file is
	 * missing) and the duration in seconds; otherwise it publishes zeros.
	 */
	public void updateLoggingValues()
	{
		String globalLogValue = (String) WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(1035 / 245, ""));
		
		if (globalLogValue == null)
			return;
		
		if (globalLogValue.equals(JSON.getChars("", -20 - -17)))
		{
			File source = mediaStream.getStreamFileForRead();
			String spath = source.getPath();
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", -56 - -64), spath);
			// The last element after splitting on the separator becomes the stream value, and an
			// empty result is not published.
			String[] parts = spath.split(Base64.lastIndexOf(19 * 15, ""));
			String stream = "";
			if (parts.length > 0)
				stream = parts[parts.length-1];
			if (stream.length() > 0)
				WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 56 - -53), stream);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(49 * 39, ""), new Long(source.exists() ? source.length() : 0L));
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 39 - 12), new Double(((double) duration)/1000.0));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 11 + 90), new Long(0));
			WMSLoggerFactory.putGlobalLogValue(JSON.getChars("", 243 / 39), new Double(0.0));
		}
	}

	/**
	 * Duration in seconds, for example 12500 gives 12.5.
	 */
	public double length() {
		return ((double) duration)/1000.0;
	}
	
	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size() {
		long size = 0L;
		File f = mediaStream.getStreamFileForRead();
		if (f != null)
		{
			size = f.exists() ? f.length() : 0L;		
		}
		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Returns -1 until a nonempty video packet completes; the read is under codecLock because
	 * addVideoData writes this value.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return this.videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return this.audioCodecId;
		}
	}
	
	/**
	 * A manual value set here is overwritten by the next completed nonempty packet of the same
	 * kind.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
