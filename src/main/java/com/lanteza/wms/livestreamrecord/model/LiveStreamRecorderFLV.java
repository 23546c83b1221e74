/*
 * Records a live stream into FLV files, optionally cut into segments by size, duration, schedule
 * or a requested split. A startRecording variant stops any previous worker, closes the open file,
 * picks the target path (recovering an existing file, deleting it or choosing a versioned name),
 * writes the FLV header and starts a daemon worker thread. The worker's work() reads the stream's
 * play packet list under writeLock, resumes after the last processed sequence number, and writes
 * media rebased to the segment timeline, inserting codec config packets before the first frames.
 * closeFile() patches duration and header flags and sends completion notices, while
 * onPublish/onUnPublish reopen or close the same path and stopRecording() waits for the worker to
 * end.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> LOG_CLASS = LiveStreamRecorderFLV.class;

	/**
	 * Stream of the segment currently being written; work() returns early while it is null.
	 */
	private FileOutputStream fileOutputStream = null;

	/**
	 * Added to the segment-relative timecode to give the timecode written to the file; taken from
	 * the file's last timecode when appending, so new tags continue after existing ones.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute stream timecode that maps to zero in the current segment; -1 means work() must
	 * still choose a start packet.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets are dropped until the first key frame is seen.
	 */
	private boolean awaitingFirstKeyFrame = true;

	/**
	 * Sequence number of the last packet examined, so the next work() pass starts just after it in
	 * the play list.
	 */
	private long lastSeq = -1;
	/**
	 * Last file timecode written in milliseconds, -1 if none; closeFile() turns it into the
	 * duration.
	 */
	private long currentTimecode = -1;

	/**
	 * Both counters persist across work() passes until a reset, so the count of more than 20 media
	 * packets can build up over several calls.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;

	/**
	 * Each stays true until the first packet of its track is handled, so the codec config is
	 * written once per file; closeFile() also reads them to set the header track flags.
	 */
	private boolean audioConfigPending = true;	
	private boolean videoConfigPending = true;
	private boolean videoSeen = false;
	/**
	 * Ensures the write-complete and segment-end notices are sent only once for each opened file.
	 */
	private boolean segmentOpen = true;

	/**
	 * Header metadata kept so that split segments get the same metadata as the first file.
	 */
	private Map<String, Object> metadata = null;

	/**
	 * Last written timecodes per track, used to spot packets that go backwards in time; -1
	 * disables the check.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Counts of backward packets since that track last wrote; more than 10 for either track forces
	 * a split.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * Ensures the backward-timecode warning is logged once per track until the counters are
	 * cleared.
	 */
	private boolean audioWarningPending = true;
	private boolean videoWarningPending = true;
	/**
	 * Header flags read from an existing file when recording is recovered in append mode, ORed
	 * back in on close.
	 */
	private byte headerFlags = 0;

	private MediaWriterStatus writeStatus = null;
	
	private final void closeFile()
	{
		boolean fileClosed = false;
		// The stream is closed under writeLock so it cannot close in the middle of a work() write.
		synchronized(writeLock)
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
					fileClosed = true;
				}
				catch(Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr+ JSON.getChars("", 576 / 133),e);
				}
			}
			fileOutputStream=null;
		}

		if (fileClosed)
		{
			File file = new File(getFilePath());
			// Duration is written in seconds, e.g. a last timecode of 90500 ms gives 90.5; nothing
			// is patched if no packet was written.
			if (currentTimecode != -1)
			{
				double duration = currentTimecode / 1000.0;
				if (file.exists())
				{
					FLVUtils.writeDuration(file, duration);
					// Sets 0x04 if an audio packet was handled and 0x01 if a video packet was,
					// merged with any flags kept from an appended file.
					byte szHi = 0;
					if (!audioConfigPending)
						szHi |= 0x04;
					if (!videoConfigPending)
						szHi |= 0x01;
					FLVUtils.writeHeaderFlags(file, (byte)(headerFlags|szHi));
				}
			}
			
			// Completion is reported only if a file was actually closed here and its segment is
			// still open.
			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
	}
	
	private final void openFile(File fileOut, boolean doAppend)
	{
		try
		{
			// When appending, timecodes continue from the file's last tag instead of restarting at
			// zero.
			if (doAppend)
			{
				timecodeOffset = FLVUtils.getLastTC(fileOut);
			}
			fileOutputStream = new FileOutputStream(fileOut,doAppend);
			currentOutputFile = fileOut.getAbsolutePath();
			notifySegmentStart(this);
			segmentOpen = true;
		}
		catch(Exception e)
		{
			// On failure the recorder state becomes -1 and the error is logged; callers test
			// fileOutputStream before writing.
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr+ JSON.getChars("", 105 - 38)+fileOut+JSON.getChars("", 21 + 103),e);
		}
	}

	private final void stopWorker(boolean doWait)
	{
		// quit() is requested under writeLock, so it is not issued in the middle of a work() pass.
		synchronized(writeLock)
		{
			if (worker != null)
			{
				worker.quit();	// stop recording
			}
		}

		// The wait runs outside writeLock so the worker can still take the lock to finish its pass
		// or stop; it polls every millisecond.
		if (worker != null && doWait)
		{
			while(worker.running())	// wait for recording to stop
			{
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e)
				{
			 		setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + Base64.lastIndexOf(15 * 7, ""),e);
				}
			}
		}
		
		setRecorderState(0);
	}
	
	/**
	 * Prepares the path and flags without opening a file or starting a worker, leaving the state
	 * at -1 with the given message; used when a segment schedule cannot be used.
	 */
	private final void initRecording(String destinationFile, boolean appendFile, int dateMode, String stateMsg)
	{
		setRecorderState(-1,stateMsg);
		if (destinationFile == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(),Base64.lastIndexOf(-30 - 57, ""),stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(destinationFile);
		
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(appendFile);
		// dateMode 1 turns on splitting at timecode discontinuities, 2 turns it off, and any other
		// value leaves the setting unchanged.
		if (dateMode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (dateMode == 2)
			setSplitOnTcDiscontinuity(false);
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream, null, appendFile, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String baseName, boolean appendFile)
	{
		startRecording(stream, baseName, appendFile, null);
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseName, Map<String, Object> customData, long maxFileSize)
	{
		// splitType 2 makes work() split once the file length plus the next packet would exceed
		// this size.
		setSegmentSize(maxFileSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, baseName, false, customData, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseName, Map<String, Object> customData, long lengthInMS)
	{
		// splitType 3 makes work() split once the segment timecode reaches this length in
		// milliseconds.
		setSegmentDuration(lengthInMS);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, baseName, false, customData, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseName, Map<String, Object> customData, String segmentSchedule)
	{
		// splitType 1 adds no size or duration test in work(), so splits come only through
		// splitNow.
		splitType = 1;
		setVersionFile(true);

		// An empty or unparsable schedule leaves the recorder set up but not recording.
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + contextStr + JSON.getChars("", 841 / 200)+segmentSchedule+JSON.getChars("", 35 + 83));
			initRecording(baseName, false, 1, "" + contextStr + "" + JSON.getChars("", 17 * 55) + segmentSchedule + Base64.lastIndexOf(-43 - -3, ""));
			return;
		}
		
		CrontabEvent crontab = createSegmentSchedule(segmentSchedule, this, isDebug());
		if (crontab.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + contextStr + Base64.lastIndexOf(70 - 55, "")+crontab.getError());
			initRecording(baseName, false, 1, "" + contextStr + "" + Base64.lastIndexOf(79 + 19, "")+crontab.getError());
			return;
		}
		crontab.setLastRun();
		crontab.start();

		startRecording(stream, baseName, false, customData, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseName, boolean appendFile, Map<String, Object> customData)
	{
		startRecording(stream, baseName, appendFile, customData, 0);	
	}
	
	@Override
	public void startRecording(IMediaStream stream, String baseName, boolean appendFile, Map<String, Object> customData, int dateMode)
	{
		try
		{
			// The old worker is asked to quit without waiting, then the previous file is closed so
			// its duration and notices are finalized first.
			stopWorker(false);	// stop recording, but don't wait for thread to stop
			worker=null;	// clear the recording thread
			
			closeFile();	// close any open file
			
			this.stream = stream;
			this.setAppendFile(appendFile);
			
			if (baseName == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(),Base64.lastIndexOf(3 * 43, ""),stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(baseName);
			
			baseFilePath = getFilePath();
			
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			
			// The client listener is added only when streamRecorder is null.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
	
			segmentStartTimecode = -1;
			awaitingFirstKeyFrame = true;

			lastSeq = -1;
			currentTimecode = -1;
			timecodeOffset = 0;
	
			videoFrameCount = 0;
			mediaPacketCount = 0;
			
			if (dateMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (dateMode == 2)
				setSplitOnTcDiscontinuity(false);
			
			boolean recover = false;
			File fileOut = new File(getFilePath());
			// Recovery only happens for unsegmented recording of an existing file: timecodes
			// continue from its last tag and its header flags are kept, and no new header is
			// written.
			if (isAppendFile() && fileOut.exists() && splitType == 0)
			{
				timecodeOffset = FLVUtils.getLastTC(fileOut);
				headerFlags = FLVUtils.getHeaderFlags(fileOut);
				recover = true;
			}
	
			if (!recover)
			{
				// Without versioning an existing file is removed so the recording overwrites it.
				if (!isVersionFile())
				{
					try
					{
						fileOut.delete();
					}
					catch(Exception e)
					{}
				}
				else if ((isVersionFile() && splitType != 0) || (splitType==0 && fileOut.exists()))
				{
					// A versioned name comes from streamRecorder's delegate unless simple naming
					// is requested, otherwise from a lazily created local delegate.
					if (streamRecorder != null && !useSimpleFileVersionNaming)
						fileOut = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
						{
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						}
						fileOut = new File(fileVersionDelegate.getFilename(this));
					}
					setFilePath(fileOut.getAbsolutePath());
				}
			}
			
			// The file is opened in append mode only when recovering.
			openFile(fileOut, recover);
			file = fileOut;
			
			if (fileOutputStream != null)
			{
				if (!recover)
				{
					if (this.stream != null)
					{
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, customData);
					}
	
					this.metadata = customData;
					// The header starts with duration 0.0; closeFile() later writes the real
					// duration.
					FLVUtils.writeHeader(fileOutputStream, 0.0, customData);
				}
				
				worker=new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch(Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + Base64.lastIndexOf(37 * 23, ""),e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			// The schedule is stopped first so it cannot start a split while the worker is being
			// shut down.
			if (getSegmentSchedule() != null)
			{
				getSegmentSchedule().stop();
			}
			
			stopWorker(true);	// ask the recorder to stop, and wait for it
			worker = null;	// remove the recorder
		}
		catch(Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + Base64.lastIndexOf(33 - 15, ""),e);
		}
	}
	
	private final void resetState()
	{
		// The last written timecode becomes the offset, e.g. after writing up to 5000 ms the next
		// packets in an appended file start at 5000; splitSegment() overrides this with zero.
		synchronized(writeLock)
		{
			if (currentTimecode != -1)
			{
				timecodeOffset = currentTimecode;
			}

			this.segmentStartTimecode = -1;
			this.awaitingFirstKeyFrame = true;

			this.lastSeq = -1;
			this.currentTimecode = -1;
			this.videoFrameCount = 0;
			this.mediaPacketCount = 0;

			this.audioConfigPending = true;
			this.videoConfigPending = true;
			this.droppedAudioCount = 0;
			this.droppedVideoCount = 0;
			this.audioWarningPending = true;
			this.videoWarningPending = true;
			this.lastAudioTimecode = -1;
			this.lastVideoTimecode = -1;
			this.lastCuePointTimecode = -1;
			
			this.currentDuration = 0;
			this.currentSize = 0;
		}
	}
	
	@Override
	public void onPublish()
	{
		debug(LOG_CLASS,JSON.getChars("", 1224 / 177));
		synchronized(writeLock)
		{
			// The same path is reopened in append mode, so a republished stream continues in the
			// existing file, with openFile() reading the last timecode as the offset.
			resetState();
			
			File fileOut = new File(getFilePath());
			openFile(fileOut, true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(LOG_CLASS,JSON.getChars("", 867 / 220));
		synchronized(writeLock)
		{
			// Closing first writes the duration and sends notices before the counters are cleared.
			closeFile();
			resetState();
		}
	}
	
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFile();
		}

		// Detaches the client listener so the stream stops notifying this recorder.
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	public void work()
	{
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
				// Runs once per worker cycle; nothing happens until a file is open and packets are
				// buffered.
				if (stream == null || fileOutputStream == null)
					return;
				
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null || playPackets.size()==0)
					return;
	
				int count = playPackets.size();
				AMFPacket amfPacket = playPackets.get(0);
				// Resumes after the last processed packet, e.g. lastSeq 104 with the list starting
				// at seq 100 gives index 5; a negative value means the list has already moved past
				// lastSeq, so it starts from 0.
				int startIndex = (lastSeq == -1 ? 0 : (int)(lastSeq-amfPacket.getSeq()+1));	
				if (startIndex < 0)
					startIndex = 0;
				
				if (startIndex >= count)
					return;
				
				// find the start timecode: the most recent video key frame, any media packet when not starting
				// on a key frame, or an audio packet once more than 20 media packets arrived without video
				if (segmentStartTimecode == -1)
				{
					// Scans from the newest packet backwards, so the most recent matching packet
					// becomes the start; if none matches, nothing is written this pass.
					for(int i=count-1; i>=0; i--)
					{
						amfPacket = playPackets.get(i);
						int packetType = amfPacket.getType();
						
						if (packetType == 9 || packetType == 8)
						{
							mediaPacketCount++;
							if(isStartOnKeyFrame())
							{
								if (packetType == 9)
								{
									videoFrameCount++;
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
									if (isKeyFrame)
									{
										startIndex = i;
										segmentStartTimecode = amfPacket.getAbsTimecode();
										break;
									}
								}
								else if (videoFrameCount==0)
								{
									// With no video seen yet, an audio packet may start the
									// segment once more than 20 media packets have been counted.
									if(mediaPacketCount>20)
									{
										startIndex = i;
										segmentStartTimecode = amfPacket.getAbsTimecode();
										break;
									}
								}
							}
							else
							{
								startIndex = i;
								segmentStartTimecode = amfPacket.getAbsTimecode();
								break;
							}
						}
					}
				}
				
				if (segmentStartTimecode >= 0)
				{
					for(int i=startIndex; i<count; i++)
					{
						amfPacket = playPackets.get(i);
						int packetType = amfPacket.getType();
						
						// lastSeq moves forward before any skip, so skipped packets are not looked
						// at again.
						lastSeq = amfPacket.getSeq();
						
						int packetSize = amfPacket.getSize();			
				 	
						// Packets that are neither audio (8) nor video (9) are kept only when data
						// recording is on.
						if (!isRecordData() && (packetType != 9 && packetType != 8))
							continue;
						
						if (packetType == 9)
							videoSeen = true;
						
						boolean writePacket = true;
	
						// check to see if we've seen a key frame yet for this packet window
						if (awaitingFirstKeyFrame && packetType == 9)
						{
							writePacket = false;
							
							if (FLVUtils.isVideoKeyFrame(amfPacket))
							{
								writePacket = true;
								awaitingFirstKeyFrame = false;
							}
						}
						
						// Codec config packets in the stream are skipped because the config is
						// written separately, once per file, with the file's own timecode.
						if (packetType == 9 && packetSize >= 2)
						{
							int frameByte = amfPacket.getFirstByte();
							int codecId = amfPacket.getSecondByte();
							
							// skip two-byte video frames with the 0x50 bits set
							if (packetSize == 2 && ((frameByte & 0x50) == 0x50 && (codecId == 0 || codecId == 1)))
								writePacket = false;
							
							// skip video codec config packets
							int videoCodec = FLVUtils.getVideoCodec(frameByte);
							
							if (FLVUtils.isVideoCodecConfig(frameByte,codecId))
								writePacket = false;
						}
						
						if (packetType == 8 && packetSize >= 2)
						{
							int frameByte = amfPacket.getFirstByte();
							int codecId = amfPacket.getSecondByte();
							
							// skip AAC packets that are not raw audio frames
							int audioCodec = FLVUtils.getAudioCodec(frameByte);
							// For codec 10 only packets whose second byte is 1 are written.
							if (audioCodec==10 && codecId!=1)
								writePacket = false;
						}
						
						if (packetType == 8)
						{
							// A backward audio timecode ends this pass; that packet is passed over
							// because lastSeq already points at it, and the later packets are
							// handled on the next call.
							if (lastAudioTimecode>=0 && amfPacket.getAbsTimecode()<lastAudioTimecode)
							{
								if (audioWarningPending)
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + contextStr+JSON.getChars("", 57 * 33)+amfPacket.getAbsTimecode()+""+lastAudioTimecode);
									audioWarningPending = false;
								}
								droppedAudioCount++;
								break;
							}
						}
						else if (packetType == 9)
						{
							if (lastVideoTimecode>=0 && amfPacket.getAbsTimecode()<lastVideoTimecode)
							{
								if (videoWarningPending)
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + contextStr+Base64.lastIndexOf(453 / 145, "")+amfPacket.getAbsTimecode()+""+lastVideoTimecode);
									videoWarningPending = false;
								}
								droppedVideoCount++;
								break;
							}
						}
						else if (packetType == 18 || packetType == 15)
						{
							// Cue point and caption packets that go backwards end the pass without
							// being counted as dropped.
							if (lastCuePointTimecode>=0 && amfPacket.getAbsTimecode()<lastCuePointTimecode)
							{
								break;
							}
						}
						
						if (writePacket)
						{
							// E.g. a start of 120000 and a packet at 123500 give 3500; with offset
							// 0 the written timecode is 3500. Packets older than the start, such
							// as audio before the chosen key frame, are skipped.
							long segmentTimecode = amfPacket.getAbsTimecode()-segmentStartTimecode;
							if (segmentTimecode < 0)
								continue;
							
							currentDuration = segmentTimecode;
							currentSize = file.length()+amfPacket.getSize();
							
							currentTimecode = timecodeOffset+segmentTimecode;
							
							boolean splitSegmentAtAllowed = false;
							
							switch (splitType)
							{
								case 1:
									break;
								case 2:
									// E.g. a limit of 10,000,000 bytes, a file of 9,999,500 and an
									// 800-byte packet give a split.
									if ((file.length()+amfPacket.getSize()) > getSegmentSize())
										splitSegmentAtAllowed = true;
									break;
								case 3:
									if (segmentTimecode >= getSegmentDuration())
									{
										splitSegmentAtAllowed = true;
									}
									break;
								default:
									splitSegmentAtAllowed = false;
									break;
							}
						
							// A pending splitNow request allows a split whatever the split type.
							if (splitNow)
							{
								splitSegmentAtAllowed = true;
							}
	
							if (packetType == 8)
							{
								lastAudioTimecode = amfPacket.getAbsTimecode();
								droppedAudioCount = 0;
	
								// without video, split on any audio packet
								if (splitSegmentAtAllowed && !videoSeen)
								{
									debug(LOG_CLASS,Base64.lastIndexOf(63 * 13, "")+segmentTimecode+JSON.getChars("", 13 * 21) + file.getName() + Base64.lastIndexOf(43 * 3, "")+file.length()+Base64.lastIndexOf(38 - 17, "")+packetSize);
									splitSegment(amfPacket,true);
								}
								
								// After a split, resetState() has set this flag again, so the new
								// file also receives the AAC config before its first audio frame.
								if (audioConfigPending)
								{
									int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
									if (audioCodec==10)	// write out the codec config packet for AAC tracks
									{
										try 
										{
											AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
											if (audioCodecConfigPacket != null)
												writeStatus = FLVUtils.writeChunk(fileOutputStream, audioCodecConfigPacket.getDataBuffer(), audioCodecConfigPacket.getSize(), currentTimecode, (byte)audioCodecConfigPacket.getType());
										} 
										catch (Exception e)
										{
									 		setRecorderState(-1,e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + JSON.getChars("", 588 / 146),e);
										}
									}
									audioConfigPending = false;
								}
							}
							else if (packetType == 9)
							{
								lastVideoTimecode = amfPacket.getAbsTimecode();
								droppedVideoCount = 0;
								
								// split only on key frames
								if (FLVUtils.isVideoKeyFrame(amfPacket) && splitSegmentAtAllowed)
								{
									debug(LOG_CLASS,Base64.lastIndexOf(44 - -61, "")+segmentTimecode+JSON.getChars("", 661 / 138) + file.getName() + Base64.lastIndexOf(351 / 72, "") + file.length() + Base64.lastIndexOf(1254 / 211, "") + packetSize);
									splitSegment(amfPacket,true);
								}
								
								if (videoConfigPending)
								{
									int frameByte = amfPacket.getFirstByte();
									int videoCodec = FLVUtils.getVideoCodec(frameByte);
									// write out the video codec config packet with the current timecode
									if (videoCodec==7 || videoCodec==12)
									{
										try 
										{
											AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
											if (videoCodecConfigPacket != null)
												writeStatus = FLVUtils.writeChunk(fileOutputStream, videoCodecConfigPacket.getDataBuffer(), videoCodecConfigPacket.getSize(), currentTimecode,(byte)videoCodecConfigPacket.getType());
										} 
										catch (Exception e)
										{
									 		setRecorderState(-1,e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + Base64.lastIndexOf(53 * 15, ""),e);
										}
									}
									videoConfigPending = false;
								}
							}
								
							if (packetType == 18 || packetType == 15)
							{
								lastCuePointTimecode = amfPacket.getAbsTimecode();
								
								// change caption and cue point timecode to the recorded timecode
								AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, currentTimecode);
								if (updatedPacket != null)
									amfPacket = updatedPacket;
							}
	
							// write the data chunk
							writeStatus = FLVUtils.writeChunk(fileOutputStream, amfPacket.getDataBuffer(), amfPacket.getSize(), currentTimecode, (byte)amfPacket.getType());
						}
						
						// A failed write sets the error state and asks the worker to quit.
						if (writeStatus != null && !writeStatus.isSuccess())
						{
							setRecorderState(-1,writeStatus.getException().toString());
							WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + JSON.getChars("", 98 + 113) + getStreamName() + Base64.lastIndexOf(261 / 44, "")+getCurrentFile(),writeStatus.getException());
							worker.quit();
						}
					}
				}
				
				// More than 10 backward packets on a track clears the timecode history and splits;
				// with timecode-discontinuity splitting off, the same file is reopened in append
				// mode instead of a new one.
				if (droppedAudioCount>10 || droppedVideoCount>10)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + contextStr+Base64.lastIndexOf(31 * 49, "")+droppedAudioCount+""+droppedVideoCount+Base64.lastIndexOf(11 * 11, ""));
					
					droppedAudioCount = droppedVideoCount = 0;
					audioWarningPending = videoWarningPending = true;
					lastAudioTimecode = lastVideoTimecode = lastCuePointTimecode = -1;
					
					WMSLoggerFactory.getLogger(LOG_CLASS).info("" + contextStr + Base64.lastIndexOf(-37 - -8, ""));
					splitSegment(amfPacket, isSplitOnTcDiscontinuity());
				}
			}
			catch(Exception e)
			{
				setRecorderState(-1,e.toString());
				WMSLoggerFactory.getLogger(LOG_CLASS).error("" + contextStr + JSON.getChars("", 29 - 24) + getStreamName()+Base64.lastIndexOf(63 * 57, "")+getCurrentFile(),e);
				worker.quit();
			}
		}
	}

	private final void splitSegment(AMFPacket amfPacket, boolean forceSplit)
	{
		// lastSeq is saved because resetState() clears it, and reading must resume at the same
		// place in the play list.
		long _lastSeq = lastSeq;
		
		closeFile();	// close any open file
		resetState();
		
		// New segments start at zero; in append mode openFile() replaces this offset with the
		// file's last timecode so times keep increasing.
		timecodeOffset = 0;
		currentTimecode = 0;
		
		// The split happens on a key frame or an audio packet, so the new segment need not wait
		// for another key frame.
		awaitingFirstKeyFrame = false;
		lastSeq = _lastSeq;
		
		// A forced split advances the segment number and gets a new versioned name; an existing
		// file with that name is deleted before it is opened.
		if (forceSplit)
		{
			segmentNumber++;
			
			// new name
			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
				{
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				}
				file = new File(fileVersionDelegate.getFilename(this));
			}
			setFilePath(file.getAbsolutePath());
			debug(LOG_CLASS, Base64.lastIndexOf(40 - 29, "")+MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) +Base64.lastIndexOf(122 - 87, "") + getFilePath());

			// delete old file
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch(Exception e)
				{
			 		setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(LOG_CLASS).warn("" + contextStr + JSON.getChars("", 889 / 158)+e);
				}
			}
		}
		
		// open new (or old) file. Set append mode if not doing a full split
		openFile(file, !forceSplit);
		// Only a new file gets a header, using the metadata stored when recording started.
		if (fileOutputStream != null && forceSplit)
		{
			if (stream != null)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
			}
			FLVUtils.writeHeader(fileOutputStream, 0.0, metadata);
		}
	
		// The packet that triggered the split maps to timecode 0 in the new segment.
		segmentStartTimecode = amfPacket.getAbsTimecode();
		splitNow = false;
	}
}
