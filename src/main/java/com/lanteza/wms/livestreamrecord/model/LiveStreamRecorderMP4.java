/*
 * Records a live stream into QuickTime-style (MP4) files through a QTWriterContext: media samples
 * go to the output file, and a temporary file beside it is handed to the context as its secondary
 * output. A worker thread calls work() repeatedly; each call picks up the stream's buffered play
 * packets after the last one consumed, chooses a start packet once, and appends audio, video and
 * optional data packets to per-track writers. closeFiles flushes both files and writes the moov
 * atom. rotateSegment closes the current file, resets per-segment state and opens the next file
 * when a size, duration or schedule split is due or timecodes keep going backwards. Every file and
 * state change happens under writeLock, which the worker shares.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	// ------------------------------------------------------------------------
	// Class Variables
	// ------------------------------------------------------------------------

	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;

	// ------------------------------------------------------------------------
	// Instance Variables
	// ------------------------------------------------------------------------

	private RandomAccessFile mediaFileStream = null;
	/**
	 * Opened together with mediaFileStream by openSegmentFile; hasOpenFiles needs both streams to
	 * be non-null.
	 */
	private RandomAccessFile tempFileStream = null;
	private File tempFile = null;

	/**
	 * -1 means no start has been chosen yet, and work() scans for a start packet only in that
	 * state; each written timecode is a packet's absolute timecode minus this value.
	 */
	private long startTimecode = -1;		// the time of the first forward packet sent after the start of streaming or resuming and the last reset time.  Used to calculate all timecodes.
	private boolean awaitingKeyFrame = true;	// set to true when run to indicate we are waiting for a video key frame to start writing
	/**
	 * Sequence number of the last packet consumed, so the next batch resumes at index
	 * lastPacketSeq - firstSeq + 1.
	 */
	private long lastPacketSeq = -1;
	/**
	 * These counters persist across work() calls until resetState, so the start scan can start on
	 * audio once more than 20 audio/video packets have passed with no video frame.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;

	/**
	 * The tracks are fetched lazily from writerContext when codec info is first needed, and
	 * resetState sets them back to null for every segment.
	 */
	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * One-shot flags per segment: each is cleared after its first use, and resetState sets them
	 * all back to true.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecConfig = true;
	private boolean needAudioStartAdjust = true;
	private boolean needVideoStartAdjust = true;
	private boolean needDataInfoPacket = true;
	/**
	 * resetState leaves this set. Once any video packet is seen, audio packets no longer trigger a
	 * split, so later splits happen only on video key frames.
	 */
	private boolean videoSeen = false;

	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;

	/**
	 * Number of leading bytes of each packet's data left out of the track sample: 1 by default, 2
	 * for AAC, and 5 for video codecs 7 and 12.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;

	/**
	 * Duration already present in a file that was loaded for append. It is added to rewritten
	 * cue-point timecodes so they continue past the existing content.
	 */
	private long appendDurationMillis = 0;
	
	/**
	 * Makes closeFiles send the write-complete and segment-end notifications only once per opened
	 * segment, even though several paths call closeFiles.
	 */
	private boolean segmentOpen = true;
	
	private boolean recordOnMetaData = false; 

	/**
	 * Type of the packet recording started on; when it is 8, the first written audio packet is
	 * moved to time zero.
	 */
	private int lastPacketType;

	/**
	 * Last absolute timecode written for each packet type; -1 turns the backwards-timecode check
	 * off.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Counts packets dropped for going back in time. A successful write of that type resets it,
	 * and a count above 10 makes work() rotate the segment.
	 */
	private int discardedAudioCount = 0;
	private int discardedVideoCount = 0;

	/**
	 * True means the next backwards timecode will be logged; it is cleared after one warning, so
	 * repeats stay quiet until a reset.
	 */
	private boolean audioDiscardWarned = true;
	private boolean videoDiscardWarned = true;

	/**
	 * Buffers for parsing MP3 frame headers; they are allocated on first use.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;

	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample count used to derive audio timecodes; -1 means no rate has
	 * been learned yet.
	 */
	private int aacSampleRate = -1;
	private long aacExpectedSampleTime = -1;

	private int mp3SampleRate = -1;
	private long mp3ExpectedSampleTime = -1;

	private boolean aacDebug = false;
	private boolean mp3Debug = false;
	/**
	 * Result of the most recent addPacket. It is checked after each allowed packet to stop the
	 * worker when a write fails.
	 */
	private MediaWriterStatus lastWriteStatus = null;

	// ------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------

	private final boolean hasOpenFiles()
	{
		// startRecording starts a worker only when this is true, and work() writes nothing while
		// it is false.
		return (mediaFileStream != null && tempFileStream != null);
	}

	// ------------------------------------------------------------------------
	// File Management
	// ------------------------------------------------------------------------

	// we need to be able to close files out when we stop recording or unpublish

	private final void closeFiles()
	{
		// Runs under writeLock so the worker cannot add packets while the atoms are finalised and
		// the streams closed.
		synchronized (writeLock)
		{
			// close all of the track atoms, finalize the duration and 'mdat' atom

			if (writerContext != null && mediaFileStream != null && tempFileStream != null)
			{
				QTWriterUtils.flush(mediaFileStream, tempFileStream, writerContext);
				QTWriterUtils.writeMOOVAtom(mediaFileStream, writerContext);
			}

			// close the output file

			if (mediaFileStream != null)
			{
				try
				{
					mediaFileStream.close();
				}
				catch (Exception e)
				{
					// A close failure marks the recorder state -1, but the stream is still nulled
					// below, so hasOpenFiles turns false.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.getChars("", -26 - -53), e);
				}
			}
			mediaFileStream = null;

			// close the temporary file

			if (tempFileStream != null)
			{
				try
				{
					tempFileStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.getChars("", 1006 / 146), e);
				}
			}
			tempFileStream = null;

			// The temporary file is deleted only after both streams are closed and the moov atom
			// has been written.
			if (tempFile != null && tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.lastIndexOf(11 * 47, ""), e);
				}
			}

			tempFile = null;
			
			if (stream != null)
			{
				
				// closeFiles is called from startRecording, onUnPublish, workStop and
				// rotateSegment; this flag makes only the first call after an open send the
				// notifications.
				if(segmentOpen) {
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
					// Notify all registered end segment listeners
					notifySegmentEnd(this);
					segmentOpen = false;
				}
			}
			
		}
	}

	/**
	 * Opens one output segment. If any step throws, the state is set to -1 and the streams may
	 * stay null, which keeps hasOpenFiles false.
	 */
	private final void openSegmentFile(File file, boolean isAppend)
	{
		try
		{
			if (isAppend)
			{
				// A requested append falls back to a new file when the target does not exist yet.
				isAppend = file.exists();
			}
			segmentOpen = true;
			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());
			// The temporary path is the output path plus a suffix, and any stale file left at that
			// path is removed before it is reopened.
			tempFile = new File(file.getAbsolutePath() + Base64.lastIndexOf(23 * 55, ""));
			if (tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			mediaFileStream = new WowzaRandomAccessFile(file, JSON.getChars("", 697 / 174));
			tempFileStream = new WowzaRandomAccessFile(tempFile, JSON.getChars("", 51 + 91));
			writerContext.setTmpOut(tempFileStream);
			
			// Notify all registered start segment listeners
			notifySegmentStart(this);
			
			// check streams

			if (mediaFileStream != null && tempFileStream != null)
			{
				if (isAppend)
				{
					// If the existing file cannot be loaded for append, it is truncated to zero
					// length, and the header is then written as for a new file.
					if (!QTWriterUtils.loadForAppend(mediaFileStream, tempFileStream, writerContext))
					{
						// can't use for append, so truncate the media file and start over

						try
						{
							mediaFileStream.setLength(0);
						}
						catch (Exception ex)
						{
						}
					}
					else
					{
						// Keeps the existing file's duration so data-track cue points continue
						// after it.
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}
								
				// write header if not appending
				if (!writerContext.isAppend())
				{
					// The header is written only when the context does not report an append.
					QTWriterUtils.writeNewFileHeader(mediaFileStream, writerContext);
				}

				// seek to end to prepare for writing
				mediaFileStream.seek(mediaFileStream.length());
				tempFileStream.seek(tempFileStream.length());
			}

			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			// A failure here leaves hasOpenFiles false, so startRecording will not start a worker.
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.lastIndexOf(-46 - 37, "") + file + Base64.lastIndexOf(41 * 49, ""), e);
		}
	}

	// ------------------------------------------------------------------------
	// Interface Implementation: LiveStreamRecorder
	// ------------------------------------------------------------------------

	@Override
	public void onPublish()
	{
		debug(logClass, JSON.getChars("", 121 + 107));
		synchronized (writeLock)
		{
			// State is reset before the file is opened with append requested, so a republish
			// continues into baseFilePath when that file exists.
			resetState();
			openSegmentFile(new File(baseFilePath), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(logClass, JSON.getChars("", 87 - 52));
		synchronized (writeLock)
		{
			closeFiles();
			resetState();
		}
	}

	/**
	 * Asks the worker to quit while holding writeLock, but polls for its exit outside the lock,
	 * because work() itself synchronizes on writeLock and a worker inside it must be able to
	 * finish.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && wait)
		{
			// we need to make sure here the worker actually shuts down

			while (worker.running())
			{
				try
				{
					// Polls every millisecond until the worker's run loop reports that it has
					// stopped.
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.lastIndexOf(259 / 55, ""), e);
				}
			}
		}

		// State 0 is set whether or not there was a worker to stop.
		setRecorderState(0);
	}

	/**
	 * Called only when a segment schedule is rejected: it records the error in the recorder state
	 * and sets the path and split options, but opens no file and starts no worker.
	 */
	private final void prepareRecording(String outputPath, boolean append, int splitType, String scheduleError)
	{
		setRecorderState(-1, scheduleError);

		if (outputPath == null)
		{
			// if no file specified use the default
			outputPath = stream.getStreamFileForWrite(stream.getName(), JSON.getChars("", 59 * 51), stream.getQueryStr()).getAbsolutePath();
			setFilePath(outputPath);
		}
		else
			setFilePath(outputPath);

		currentOutputFile = new File(getFilePath()).getName();
		// baseFilePath receives only the file name, not the full path.
		baseFilePath = currentOutputFile;

		setVersionFile(true);
		
		setAppendFile(append);

		// 1 turns splitting on timecode discontinuity on, 2 turns it off, and any other value
		// leaves the setting unchanged.
		if (splitType == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitType == 2)
			setSplitOnTcDiscontinuity(false);
	}

	@Override
	public void startRecording(IMediaStream liveStream, boolean append)
	{
		startRecording(liveStream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream liveStream, String outputPath, boolean append)
	{
		startRecording(liveStream, outputPath, append, null);

	}
	@Override
	public void startRecordingSegmentBySize(IMediaStream liveStream, String outputPath, Map<String, Object> options, long segmentSize)
	{
		// The splitType field drives splitting in work(): 2 means split by size, 3 by duration,
		// and 1 by schedule. The splitType argument of 1 passed below only turns on splitting on
		// timecode discontinuity.
		splitType = 2;
		setSegmentSize(segmentSize);
		setVersionFile(true); // forces the use of versioning when renaming
		startRecording(liveStream, outputPath, false, options, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream liveStream, String outputPath, Map<String, Object> options, long segmentDuration)
	{
		splitType = 3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true); // forces the use of versioning when renaming
		startRecording(liveStream, outputPath, false, options, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream liveStream, String outputPath, Map<String, Object> options, String segmentSchedule)
	{
		splitType = 1;
		setVersionFile(true);// forces the use of versioning when renaming
		// An empty schedule or one that fails to parse is reported through prepareRecording, and
		// no recording starts.
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.lastIndexOf(369 / 91, "") + segmentSchedule + JSON.getChars("", 27 * 13));
			prepareRecording(outputPath, false, 1, contextStr + Base64.lastIndexOf(11 + 111, "") + segmentSchedule + JSON.getChars("", 23 * 13));
			return;
		}
		CrontabEvent verifyCTEvent = createSegmentSchedule(segmentSchedule,this, isDebug());
		// A non-negative error field means the crontab expression was rejected.
		if (verifyCTEvent.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.lastIndexOf(60 - -49, "") + verifyCTEvent.getError());
			prepareRecording(outputPath, false, 1, contextStr + JSON.getChars("", 11 * 19) + verifyCTEvent.getError());
			return;
		}
		// The schedule event is started before recording begins.
		verifyCTEvent.setLastRun();
		verifyCTEvent.start();
		startRecording(liveStream, outputPath, false, options, 1);
	}

	@Override
	public void startRecording(IMediaStream liveStream, String outputPath, boolean append, Map<String, Object> options)
	{
		startRecording(liveStream, outputPath, append, options, 0);
	}

	/**
	 * Restarts recording from scratch. The old worker is told to quit without waiting, its files
	 * are closed, then the path, counters and split mode are set and the first file is opened.
	 */
	@Override
	public void startRecording(IMediaStream liveStream, String outputPath, boolean append, Map<String, Object> options, int splitType)
	{
		try
		{
			// Make sure the previous worker is not running and close the files

			stopWorker(false);
			worker = null;
			closeFiles();

			// then initialize the file settings

			this.stream = liveStream;

			setAppendFile(append);
			if (outputPath == null)
			{
				// if no file specified use the default
				outputPath = stream.getStreamFileForWrite(stream.getName(), JSON.getChars("", 33 + 126), stream.getQueryStr()).getAbsolutePath();
				setFilePath(outputPath);
			}
			else
				setFilePath(outputPath);
			debug(logClass, Base64.lastIndexOf(-25 - 17, "") + getFilePath());
			setBaseFilePath(getFilePath());

			recordStartTime = DateTime.now();
			segmentNumber = 0;

			// The client listener is added only when there is no streamRecorder, and workStop
			// removes it again.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				stream.addClientListener(streamNotifier);
			}

			startTimecode = -1;
			awaitingKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			packetCount = 0;

			if (splitType == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitType == 2)
				setSplitOnTcDiscontinuity(false);
			
			// check if the file exists

			boolean isAppend = false;
			File file = new File(getFilePath());
			// if we are appending and the file exists, then use it
			// if we are appending and the file does not exist, then create it
			if (isAppendFile() && file.exists() && this.splitType == 0)
			{
				isAppend = true;
			}

			if (!isAppend)
			{
				// if we are not versioning the file
				if (!isVersionFile())
				{
					// then delete the file we are using
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				// else if we are segmenting a versioned file, or the unsegmented file already exists, pick a versioned name
				else if( (isVersionFile() && this.splitType != 0) || (this.splitType == 0 && file.exists()))
				{
					if (streamRecorder != null && !useSimpleFileVersionNaming)
					{
						file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					}
					else
					{
						if(fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						file = new File(fileVersionDelegate.getFilename(this));
					}
					setFilePath(file.getAbsolutePath());
				}
			}

			// open the file and initialize the write process.

			openSegmentFile(file, isAppend);
			this.file = file;

			// The worker is a daemon thread and is started only if both streams opened.
			if (hasOpenFiles()) // else the files didn't get open
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.lastIndexOf(9 + 29, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(logClass, JSON.getChars("", 347 / 50) + getFilePath());
			// The segment schedule is stopped before the worker is told to quit.
			if (getSegmentSchedule() != null)
			{
				getSegmentSchedule().stop();
			}
			stopWorker(true); // tell the worker to stop and wait for it to stop before closing the file.
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.getChars("", 50 + 8), e);
		}
	}

	// ------------------------------------------------------------------------
	// LiveStreamWriterWoker.Listener
	// ------------------------------------------------------------------------

	private final void resetState()
	{
		// Clears all per-segment writer state, including the writer context and the tracks.
		// videoSeen, splitNow, lastPacketType and the file paths are left untouched.
		synchronized (writeLock)
		{
			startTimecode = -1;
			awaitingKeyFrame = true;
			lastPacketSeq = -1;
			videoFrameCount = 0;
			packetCount = 0;
			needAudioCodecInfo = true;
			needVideoCodecInfo = true;
			needDataCodecConfig = true;
			needAudioStartAdjust = true;
			needVideoStartAdjust = true;
			needDataInfoPacket = true;
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			audioCodecWarningPending = true;
			videoCodecWarningPending = true;
			appendDurationMillis = 0;

			discardedAudioCount = 0;
			discardedVideoCount = 0;
			audioDiscardWarned = true;
			videoDiscardWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
			mp3HeaderBytes = null;
			mp3HeaderData = null;
			aacFrame = null;
			aacSampleRate = -1;
			aacExpectedSampleTime = -1;
			mp3SampleRate = -1;
			mp3ExpectedSampleTime = -1;
			lastWriteStatus = null;
		}
	}

	@Override
	public void workStop()
	{
		// Runs when the worker stops: it finalises the files and detaches the client listener that
		// startRecording added.
		synchronized (writeLock)
		{
			closeFiles();

			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Each call processes one batch of buffered packets under writeLock: it finds the resume
	 * index, chooses a start packet once, then filters, timestamps, splits and writes each packet
	 * in order.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			// first make sure that we have the files, otherwise we have been closed

			try
			{
				setRecorderState(1);

				long currentTimecode = 0;
				if (stream != null && hasOpenFiles())
				{
					List<AMFPacket> playPackets = getPlayPackets();

					if (playPackets != null)
					{
						int ppCount = playPackets.size();
						if (ppCount != 0)
						{
							AMFPacket amfPacket = null;
							amfPacket = playPackets.get(0);
							long firstSeq = amfPacket.getSeq();

							int firstPacket = 0;

							// Example: the buffer starts at seq 200 and lastPacketSeq is 204, so
							// firstPacket is 5. If lastPacketSeq is 150 the result is -49, which
							// is clamped to 0 because the buffer has moved past it.
							if (lastPacketSeq != -1)
								firstPacket = (int) (lastPacketSeq - firstSeq + 1);

							if (firstPacket < 0)
								firstPacket = 0;

							// first, scan the packets looking for the first video packet
							// and do not continue until we find it.

							if (firstPacket < ppCount)
							{

								// scan to find start

								if (startTimecode == -1)
								{
									// Scans from the newest packet backwards. When not starting on
									// a key frame, the newest audio/video packet is taken;
									// otherwise the newest video key frame is taken, or an audio
									// packet once more than 20 packets have passed with no video.
									for (int i = ppCount - 1; i >= 0; i--)
									{
										amfPacket = (AMFPacket) playPackets.get(i);

										int packetType = amfPacket.getType();
										if (packetType == 0x09 || packetType == 0x08)
										{
											packetCount++;
											// check to see if we are start on any packet
											if (!isStartOnKeyFrame())
											{
												firstPacket = i;
												startTimecode = amfPacket.getAbsTimecode();
												lastPacketType = amfPacket.getType();
												break;
											}
											if (packetType == 0x09)
											{
												videoFrameCount++;

												if (FLVUtils.isVideoKeyFrame(amfPacket))
												{
													firstPacket = i;
													startTimecode = amfPacket.getAbsTimecode();
													lastPacketType = amfPacket.getType();
													break;
												}
											}
											// if there is no video than start on the first audio packet
											else if (videoFrameCount == 0 && packetCount > 20)
											{
												firstPacket = i;
												startTimecode = amfPacket.getAbsTimecode();
												lastPacketType = amfPacket.getType();
												break;
											}

										}
									}
								}
								// Writing begins only after a start has been found; otherwise the
								// call only updates the scan counters.
								if (startTimecode >= 0)
								{
									for (int i = firstPacket; i < ppCount; i++)
									{
										amfPacket = (AMFPacket) playPackets.get(i);

										int packetType = amfPacket.getType();
										// lastPacketSeq advances before any skip, so skipped
										// packets are not visited again in the next batch.
										lastPacketSeq = amfPacket.getSeq();
										byte[] packetData = amfPacket.getData();
										int packetSize = amfPacket.getSize();

										if (packetType == 9)
											this.videoSeen = true;

										// Types 18 and 15 are data packets; they are dropped
										// unless data recording is enabled.
										if (!isRecordData())
										{
											if (packetType == 18 || packetType == 15)
											{
												continue;
											}
										}

										if (packetSize <= 0)
											continue;

										int firstByte = (int) amfPacket.getFirstByte();
										// while waiting for a keyframe only a video keyframe is written
										boolean allowAudio = true;
										if (awaitingKeyFrame && packetType == 9)
										{
											allowAudio = false;
											// we are waiting for a video keyframe, so check if video is a keyframe
											if (FLVUtils.isVideoKeyFrame(amfPacket))
											{
												allowAudio = true;
												awaitingKeyFrame = false;
											}
										}
										// if is a video packet determine whether we should write frame
										if (packetType == 9)
										{
											if (packetSize >= 2)
											{
												int secondByte = (int) amfPacket.getSecondByte();
												if (packetSize == 2)
												{
													// A 2-byte video packet whose first byte has both
													// the 0x40 and 0x10 bits set and whose second byte
													// is 0 or 1 is skipped.
													if (((firstByte & 0x50) == 80))
													{
														if (secondByte == 0 || secondByte == 1)		// skip the null packet that represent that end of the stream
														{
															allowAudio = false;
														}
													}
												}

												FLVUtils.getVideoCodec(firstByte);
												// Codec config packets are not written as samples;
												// the codec info is extracted from the stream
												// instead.
												if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
												{
													allowAudio = false;
												}
											}
										}

										if (packetType == 8 && packetSize >= 2)
										{
											int secondByte = (int) amfPacket.getSecondByte();

											// For AAC (codec 10), only packets whose second byte
											// is 1 are written as frames; any other second byte is
											// skipped.
											if (FLVUtils.getAudioCodec(firstByte) == 10)
											{
												// check to make sure we are not sending an an AACSequenceHeader
												if (secondByte != 1)	// check for an AAC sequence header
												{
													allowAudio = false;
												}
											}
										}

										// checks to see if there is a timecode problem. (depending on insert point and packet the timecodes sometime go back in time)
										if (packetType == 8)
										{

											// A backwards timecode ends the batch with break.
											// lastPacketSeq already points at this packet, so the
											// next call resumes just after it and the packet is
											// dropped.
											if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
											{
												if (audioDiscardWarned)
												{
													WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.getChars("", 53 - 51) + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
													audioDiscardWarned = false;
												}
												discardedAudioCount++;
												break;
											}
										}
										else if (packetType == 9)
										{
											if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
											{
												if (videoDiscardWarned)
												{
													WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.lastIndexOf(597 / 149, "") + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
													videoDiscardWarned = false;
												}
												discardedVideoCount++;
												break;
											}
										}
										else if (packetType == 18 || packetType == 15)
										{

											if (lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
											{
												break;
											}
										}

										if (allowAudio)
										{
											// Packets older than the start packet give a negative
											// relative time and are skipped.
											currentTimecode = amfPacket.getAbsTimecode() - startTimecode;
										
											if (currentTimecode < 0)
											{
												continue;
											}
											
											currentDuration = currentTimecode;
											currentSize = file.length() + amfPacket.getSize();
											
											// The split tests use the splitType field. Example:
											// with a 10,000,000-byte limit, a file of 9,999,000
											// bytes and a 2,000-byte packet exceed it and set
											// splitNow. The duration test works because
											// rotateSegment resets startTimecode, so
											// currentTimecode restarts at zero in each segment.
											switch (splitType)
											{
												case 2 :
													if(!splitNow)
														if ((file.length() + amfPacket.getSize()) > getSegmentSize())
															splitNow = true;
													break;
												case 3 :
													if(!splitNow)
														if (currentTimecode >= getSegmentDuration())
															splitNow = true;
													break;
												default :
													break;
											}

											if (packetType == 8)
											{
												long absTimecode = amfPacket.getAbsTimecode();
												lastAudioTimecode = absTimecode;
												discardedAudioCount = 0;

												int audioCodecId = FLVUtils.getAudioCodec(firstByte);
												// Only AAC (10), MP3 (2) and Speex (11) audio is
												// written; other codecs are warned about once per
												// segment and skipped.
												if (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 11)
												{
													if (audioCodecWarningPending)
													{
														String audioCodec = MediaUtils.audioCodecTypeToString(audioCodecId);
														WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.getChars("", 82 - 39) + audioCodec);
														audioCodecWarningPending = false;
													}
													continue;
												}

												// With no video seen, any audio packet can complete
												// a split: the track's last STTS is set to the split
												// time and the segment is rotated before this packet
												// is written.
												if (splitNow && !videoSeen)
												{
													long splitTimecode = currentTimecode;

													debug(logClass, JSON.getChars("", 40 + 14) + splitTimecode + Base64.lastIndexOf(103 - 92, "") + file.getName() + JSON.getChars("", 52 - -19) + file.length() + Base64.lastIndexOf(1291 / 235, "") + packetSize);

													audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(splitTimecode));
													rotateSegment(amfPacket, true);
												}

												// Codec info is read once per segment, and the audio
												// track is fetched from the writer context the first
												// time.
												if (needAudioCodecInfo)
												{
													// AAC packets carry a two-byte header

													if (audioCodecId == 10)
													{
														audioHeaderSize = 2;
														if (audioTrack == null)
															audioTrack = writerContext.getAudioTrack();
														QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, absTimecode);
													}
													else if (audioCodecId == 2)
													{
														if (audioTrack == null)
															audioTrack = writerContext.getAudioTrack();
														QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packetData, audioTrack);
													}
													else if (audioCodecId == 11)
													{
														if (audioTrack == null)
															audioTrack = writerContext.getAudioTrack();
														QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packetData, audioTrack);
													}
													needAudioCodecInfo = false;
												}

												if (needAudioStartAdjust)
												{
													// if recording started on an audio packet, move the first audio frame to zero
													if (lastPacketType == 8)
													{
														currentTimecode = 0;
													}

													needAudioStartAdjust = false;
												}
												// if we are calculating the time code do so now

												if (isUseCalculatedAudioTimecodes())
												{
													if (packetSize>=5 && audioCodecId == 2)
													{
														if (mp3HeaderBytes == null)
														{
															mp3HeaderBytes = new byte[4];
															mp3HeaderData = new MP3HeaderData();
														}
														// Byte 0 of the packet data is skipped; the next
														// four bytes are parsed as the MP3 frame header.
														System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);	// skip past one byte for flv header bytes

														// Decode the header
														int syncword = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes, mp3HeaderData);
														if (syncword != 0)
														{
															MP3BufferedDecoder.decodeHeader(syncword , 0, mp3HeaderData);

															int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
															int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

															if ((mp3SampleRate != -1) && (mp3SampleRate == sampleRate))
															{														
																mp3ExpectedSampleTime += sampleCount;
																// Example at 44100 Hz with 1152 samples per frame:
																// starting at 1000 ms gives 44100 samples, and the
																// next frame gives 45252 samples, which rounds to
																// 1026 ms. A packet at 1026 is in sync; one at 1030
																// gives diff 4, so the count resets to 45423 and
																// currentTimecode gains 4.
																long timeFromSamples = Math.round(mp3ExpectedSampleTime * 1000.0 / (double) mp3SampleRate);

																
																// check to see if the time from the sample count i different from the time we should be at
																int diff = (int) Math.abs(timeFromSamples - absTimecode);
																if (mp3Debug)
																	System.out.println(JSON.getChars("", 62 + 31) + diff + Base64.lastIndexOf(39 * 27, "") + timeFromSamples + "" + absTimecode + "" + mp3SampleRate);
																
																
																
																if (diff <= 1) // this check allows for rounding of ms to sample conversions
																{
																	// calculations are in sync, so continue to use them
																}
																else
																{
																	// we have gone out of sync.....resync now
																	mp3ExpectedSampleTime = Math.round((absTimecode * mp3SampleRate) /  1000.0);
																	// adjust timecode
																	long saveCurrentTimecode = currentTimecode;
																	currentTimecode += (absTimecode - timeFromSamples);

																	if (mp3Debug)
																	{
																		System.out.println(JSON.getChars("", 13 - -2) + saveCurrentTimecode + JSON.getChars("", 101 - 92) + currentTimecode);
																		System.out.println(JSON.getChars("", -4 - -20) + mp3ExpectedSampleTime);
																	}
																}
															}
															else
															{
																// need to get sampleRate so that we know how reliable our time code settings are
																// store our current time
																mp3SampleRate = sampleRate;
																mp3ExpectedSampleTime = Math.round((absTimecode * mp3SampleRate) /  1000.0);
															}
														}
													}
													else if (audioCodecId == 10)
													{
														// The rate and the per-frame sample count come from
														// the most recently added AAC codec config. For
														// example, 1024 samples at 48000 Hz advance the
														// expected time by about 21.33 ms per frame.
														if (audioTrack.getCodecConfigCount() >  0)
														{
															QTWriterCodecConfigAAC aacConfig = (QTWriterCodecConfigAAC)  audioTrack.getCodecConfigs().get((audioTrack.getCodecConfigCount()-1));
															aacFrame = aacConfig.getAACCodecConfigInfo();
															if (aacFrame != null)
															{
																if ((aacSampleRate != -1) && (aacSampleRate == aacFrame.getSampleRate()))
																{														
																	aacExpectedSampleTime += aacFrame.getSampleCount();
																	long timeFromSamples = Math.round(aacExpectedSampleTime * 1000.0 / (double) aacSampleRate);

																	
																	// check to see if the time from the sample count i different from the time we should be at
																	int diff = (int) Math.abs(timeFromSamples - absTimecode);
																	if (aacDebug)
																		System.out.println(Base64.lastIndexOf(9 * 63, "") + diff + JSON.getChars("", 306 / 87) + timeFromSamples + "" + absTimecode + "" + aacSampleRate);
																	
																	if (diff <= 1) // this check allows for rounding of ms to sample conversions
																	{
																		// calculations are in sync, so continue to use them
																	}
																	else
																	{
																		// we have gone out of sync.....resync now
																		aacExpectedSampleTime = Math.round((absTimecode * aacSampleRate) /  1000.0);
																		// adjust timecode
																		long saveCurrentTimecode = currentTimecode;
																		currentTimecode += (absTimecode - timeFromSamples);
	
																		if (aacDebug)
																		{
																			System.out.println(Base64.lastIndexOf(37 - 28, "") + saveCurrentTimecode + Base64.lastIndexOf(396 / 112, "") + currentTimecode);
																			System.out.println(JSON.getChars("", 707 / 202) + aacExpectedSampleTime);
																		}
																	}
																}
																else
																{
																	// need to get sampleRate so that we know how reliable our times are
																	// store our current time
																	aacSampleRate = aacFrame.getSampleRate();
																	aacExpectedSampleTime = Math.round((absTimecode * aacSampleRate) /  1000.0);
																}
															}
														}
													}
												}

												// The payload is written after the codec header
												// bytes, with its time converted to the audio
												// track's units.
												lastWriteStatus = audioTrack.addPacket(mediaFileStream, packetData, audioHeaderSize, packetSize - audioHeaderSize, false, audioTrack.millisToTimecode(currentTimecode));
											}
											else if (packetType == 18 || packetType == 15)
											{
												lastDataTimecode = amfPacket.getAbsTimecode();

												if (needDataCodecConfig)
												{
													if (dataTrack == null)
														dataTrack = writerContext.getDataTrack();

													// The data track gets its config once, with two data
													// types, sample type 3 and timescale 1000.
													if (dataTrack != null)
													{
														QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
														codecConfig.addDataType(Base64.lastIndexOf(80 + 80, ""));
														codecConfig.addDataType(Base64.lastIndexOf(-34 - 17, ""));
														dataTrack.addCodecConfig(codecConfig, true);
														dataTrack.setSampleType(3);
														dataTrack.setTimescale(1000);
														needDataCodecConfig = false;
													}
												}
												if (needDataInfoPacket)
												{
													// The first data sample of a segment is preceded by
													// a timing-info packet at time 0, and a failed write
													// of it ends the batch.
													byte[] dataInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0);
													if (dataInfoPacket != null)
													{
														lastWriteStatus = dataTrack.addPacket(mediaFileStream, dataInfoPacket, 0, dataInfoPacket.length, false, dataTrack.millisToTimecode(0));
														if (!lastWriteStatus.isSuccess())
														{
															break;
														}
													}
													needDataInfoPacket = false;
												}

												// set the timecode by updating the timecode of the packet
												AMFPacket modPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, currentTimecode + appendDurationMillis);
												if (modPacket != null)
												{
													amfPacket = modPacket;
													packetData = amfPacket.getData();
													packetSize = amfPacket.getSize();
												}
												lastWriteStatus = dataTrack.addPacket(mediaFileStream, packetData, 0, packetSize, false, dataTrack.millisToTimecode(currentTimecode));
											}
											else if (packetType == 9)
											{
												lastVideoTimecode = amfPacket.getAbsTimecode();
												discardedVideoCount = 0;

												int videoCodecId = FLVUtils.getVideoCodec(firstByte);
												// Only video codecs 7 and 12 are written; others are
												// warned about once per segment and skipped.
												if (videoCodecId != 7 && videoCodecId != 12)
												{
													if (videoCodecWarningPending)
													{
														String videoCodec = MediaUtils.videoCodecTypeToString(videoCodecId);
														WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.lastIndexOf(1069 / 246, "") + videoCodec);
														videoCodecWarningPending = false;
													}
													continue;
												}

												boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);

												// Video splits wait for a key frame so each new
												// segment starts on one. First the video track's
												// last STTS is set, then the audio track's last STTS
												// is set from the next audio packet at or after this
												// index.
												if (isKeyFrame && splitNow)
												{
													long splitTimecode = currentTimecode;
													debug(logClass, JSON.getChars("", 466 / 75) + splitTimecode + JSON.getChars("", -15 + 92) + file.getName() + JSON.getChars("", 25 * 51) + file.length() + Base64.lastIndexOf(60 - -9, "") + packetSize);
													videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(splitTimecode));
													syncTrackSttsTimecode(audioTrack, i, playPackets);
													rotateSegment(amfPacket, true);
												}
												
												
												if (needVideoCodecInfo)
												{
													if (videoCodecId == 7)
													{
														videoHeaderSize = 5;
														if (videoTrack == null)
															videoTrack = writerContext.getVideoTrack();
														QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
													}
													else if (videoCodecId == 12)
													{
														videoHeaderSize = 5;
														if (videoTrack == null)
															videoTrack = writerContext.getVideoTrack();
														QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
													}
													needVideoCodecInfo = false;
												}

												// The first video frame of a segment is placed at
												// time zero only when that option is enabled.
												if (needVideoStartAdjust)
												{
													if (isMoveFirstVideoFrameToZero())
													{
														currentTimecode = 0;
													}
													needVideoStartAdjust = false;
												}

												long timeCodeOffset = 0;
												if (videoCodecId == 7 || videoCodecId == 12)
												{
													if (packetSize > 5)
													{
														long offset = FLVUtils.getVideoTimecodeOffset(packetData);
														if (offset != 0)
														{
															// The composition offset is the difference of two
															// converted times rather than a converted
															// difference, so it matches the rounding used for
															// the sample's own time.
															timeCodeOffset = videoTrack.millisToTimecode(currentTimecode + offset) - videoTrack.millisToTimecode(currentTimecode);
														}
													}
												}

												lastWriteStatus = videoTrack.addPacket(mediaFileStream, packetData, videoHeaderSize, packetSize - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(currentTimecode), timeCodeOffset);
											}

											// A failed write sets the state to -1, logs the
											// exception and stops the worker.
											if (!lastWriteStatus.isSuccess())
											{
												setRecorderState(-1, lastWriteStatus.getException().toString());
												WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.getChars("", 823 / 225) + getStreamName() + Base64.lastIndexOf(26 - 24, "") + getCurrentFile(),
														lastWriteStatus.getException());
												worker.quit();
											}
										}
									}
								}

								// Discard counts carry across batches. More than 10 backwards
								// packets of either type clear the timecode checks and rotate the
								// segment: to a new versioned file when splitting on
								// discontinuity, otherwise by reopening the same file for append.
								if (discardedAudioCount > 10 || discardedVideoCount > 10)
								{
									WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.getChars("", 13 * 5) + discardedAudioCount + "" + discardedVideoCount + JSON.getChars("", 650 / 148));

									discardedAudioCount = 0;
									discardedVideoCount = 0;
									discardedAudioCount = 0;
									discardedVideoCount = 0;
									audioDiscardWarned = true;
									videoDiscardWarned = true;
									lastAudioTimecode = -1;
									lastVideoTimecode = -1;
									lastDataTimecode = -1;
									WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(11 * 21, "") + contextStr + JSON.getChars("", 33 * 39));

									rotateSegment(amfPacket, isSplitOnTcDiscontinuity());
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception in the batch sets the state to -1 and stops the worker.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.lastIndexOf(-38 + 51, "") + getStreamName() + JSON.getChars("", 41 - -39) + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Getters/Setters
	// ------------------------------------------------------------------------
	
	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}
	
	// ------------------------------------------------------------------------
	// Utilities
	// ------------------------------------------------------------------------

	private final void rotateSegment(AMFPacket amfPacket, boolean newSegment)
	{
		// Closes and reopens output at the given packet. lastPacketSeq survives resetState so the
		// next batch continues after it, and awaitingKeyFrame stays false because a split happens
		// on a key frame or on audio-only streams.
		long lastPacketSeqSaved = lastPacketSeq;
		closeFiles();
		resetState();
		awaitingKeyFrame = false;
		lastPacketSeq = lastPacketSeqSaved;

		if (newSegment)
		{
			// The segment number is advanced before the new name is requested from the version
			// delegate.
			segmentNumber++;
			if (streamRecorder != null)
			{
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			}
			else
			{
				if(fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}
			setFilePath(file.getAbsolutePath());
			debug(logClass, Base64.lastIndexOf(31 * 15, "") + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + Base64.lastIndexOf(3 * 5, "") + getFilePath());
			
			// An existing file at the new name is deleted, so the new segment never appends to old
			// data.
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.getChars("", 53 * 43) + e);
				}
			}
		}

		// When newSegment is false, the same file is reopened with append requested.
		openSegmentFile(file, !newSegment);
		// The split packet's absolute timecode becomes time zero for the new segment.
		startTimecode = amfPacket.getAbsTimecode();
		splitNow = false;
	}

	// sets the track's last STTS entry from the next packet of the track's type
	private final void syncTrackSttsTimecode(QTWriterContextTrack track, int startIndex, List<AMFPacket> playPackets)
	{
		// Track type 1 maps to audio packets (8) and type 0 to video packets (9); type 2 returns
		// at once, and any other type leaves -1, which matches no packet.
		if (track == null)
			return;
		int trackPacketType = -1;
		if (track.getTrackType() == 1)
			trackPacketType = 8;
		else if (track.getTrackType() == 0)
			trackPacketType = 9;
		else if (track.getTrackType() == 2)
			return;

		int ppCount = playPackets.size();

		// Uses the first matching packet at or after startIndex; if none is found, the track's
		// last STTS is left unchanged.
		for (int i = startIndex; i < ppCount; i++)
		{
			AMFPacket amfPacket = (AMFPacket) playPackets.get(i);

			int packetType = amfPacket.getType();

			if (trackPacketType == packetType)
			{
				track.setLastSTTSAdded(track.millisToTimecode(amfPacket.getAbsTimecode() - startTimecode));
				break;
			}
		}
	}
}
