/*
 * Records a live stream into DVR chunks. Incoming packets go to an internal packet handler, which
 * is given this recorder as its chunk writer, so chunks come back through startChunk, addToChunk
 * and endChunk. startChunk opens audio, video and data holders, and addToChunk fills them.
 * endChunk works out each track's duration, corrects durations that look inconsistent, passes the
 * holders to the DVR manager and clears them for the next chunk. The pending holders, the manager
 * and the recording state are shared, and endChunk and resetStream change them under lock, while
 * internalHandlePacket and sendOnMetadata drop their input unless the license holder reports
 * valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter {

	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	private static boolean debugEnabled = false;
	
	/**
	 * Tuning defaults: init replaces each with its property when one is set, and
	 * applyHandlerSettings copies most of them into the packet handler, while the log, drift,
	 * chunk-duration and warning limits are used only in this class.
	 */
	private int maxLoggedChunks = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;
	private int maxChunkDuration = 60000;
	private int maxTimecodeDrift = 500;
	private int maxWarnings = 30;
	/**
	 * Counts snap warnings logged so far, which within_warning_limit compares with maxWarnings.
	 */
	private int warningCount = 0;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;
	private int packetSortTime = 0;
	/**
	 * Replaced by a fresh instance in internalResetStream, so applyHandlerSettings must run again
	 * after each replacement.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	/**
	 * Number of stored chunks logged so far, reset to zero by resetStream.
	 */
	private int loggedChunkCount = 0;
	
	private LicenseHolder licenseHolder = null;
	/**
	 * Passed to the handler as its chunk-break-on-PTS setting; init may set it from two
	 * properties.
	 */
	private boolean chunkBreakOnPts = true;
	
	/**
	 * The handler receives this recorder as its writer, so the chunk callbacks below are how
	 * chunks come back from it.
	 */
	private IDvrPacketWriter chunkWriter = (IDvrPacketWriter) this;
	
	/**
	 * Holders for the chunk being built: created by startChunk when null, filled by addToChunk,
	 * and set back to null by endChunk and resetStream.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	
	/**
	 * Cleared after the first endChunk, and nothing shown sets it again, so codec details are
	 * logged once per recorder instance.
	 */
	private boolean codecLogPending = true;
	
	public LiveStreamDvrRecorder() throws LicensingException {
		super();
		licenseHolder = new LicenseHolder();
	}
	
	@Override
	public void init(String recordingStreamName, String streamName, IApplicationInstance appInstance, DvrRecorderItem recorderItem) {
		super.init(recordingStreamName, streamName, appInstance, recorderItem);
		
		// Each read below passes the current field value as its default, so a missing property
		// keeps the value already set.
		WMSProperties props = this.getProperties();
	
		maxLoggedChunks = props.getPropertyInt(Base64.lastIndexOf(51 * 59, ""),maxLoggedChunks);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(49 - -26, ""),packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.lastIndexOf(9 * 61, ""),chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(JSON.getChars("", 123 - 1),packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.lastIndexOf(-5 - 58, ""),chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(JSON.getChars("", 37 - -34),waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(JSON.getChars("", 71 + 69),maxSaveHolderSize);
		maxChunkAudioCount = props.getPropertyInt(Base64.lastIndexOf(22 - 38, ""),maxChunkAudioCount);
		maxChunkDuration = props.getPropertyInt(JSON.getChars("", 46 + 37),maxChunkDuration);
		maxTimecodeDrift = props.getPropertyInt(JSON.getChars("", 18 - -11),maxTimecodeDrift);
		maxWarnings = props.getPropertyInt(Base64.lastIndexOf(-32 - -26, ""),maxWarnings);
		// The track switches are base class fields written through super, and canRecordAudio() and
		// the other getters later read them back.
		super.canRecordAudio = props.getPropertyBoolean(JSON.getChars("", 726 / 106),super.canRecordAudio);
		super.canRecordVideo = props.getPropertyBoolean(Base64.lastIndexOf(52 - 19, ""),super.canRecordVideo);
		super.canRecordData = props.getPropertyBoolean(JSON.getChars("", 11 - 15),super.canRecordData);
		
		// Having neither audio nor video only logs an error; init still goes on and applies the
		// settings to the handler.
		if (canRecordAudio == false && canRecordVideo == false) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 34 + 56),getContextStr()));
		}
		
		String rawPacketFilter = props.getPropertyStr(JSON.getChars("", 38 + 36),null);
		
		debugRawPackets = props.getPropertyBoolean(JSON.getChars("", 654 / 156), debugRawPackets);
		// The raw-packet debug flag stays on only for streams matching the filter; an empty filter
		// leaves it as read.
		if (debugRawPackets && StringUtils.isEmpty(rawPacketFilter) == false) {
			debugRawPackets = matchesFilter(recordingStreamName, rawPacketFilter);
		}
		debugRawPacketCount = props.getPropertyInt(JSON.getChars("", 35 * 25), debugRawPacketCount);
		debugTossedHolders = props.getPropertyBoolean(JSON.getChars("", 47 * 47), debugTossedHolders);

		chunkBreakOnPts = props.getPropertyBoolean(JSON.getChars("", 634 / 118), chunkBreakOnPts);
		// This second read takes the first read's result as its default, so it wins only when its
		// own property is present.
		chunkBreakOnPts = props.getPropertyBoolean(JSON.getChars("", 78 - 72), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(JSON.getChars("", 39 * 45), audioGroupCount);
	
		// Must follow all property reads, since it copies the fields into the handler.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (packetSortTime > 0) {
			logger.info(Base64.lastIndexOf(1241 / 220, "")+getContextStr()+Base64.lastIndexOf(943 / 240, "")+packetSortTime+JSON.getChars("", 45 * 19));
		}
		
		logger.info(JSON.getChars("", 21 * 7)+getContextStr()+Base64.lastIndexOf(382 / 86, "")+chunkTargetDuration+Base64.lastIndexOf(485 / 143, ""));
		logger.info(Base64.lastIndexOf(50 - 49, "")+getContextStr()+Base64.lastIndexOf(87 + 88, "")+waitForCodecTime+Base64.lastIndexOf(13 * 43, ""));
		logger.info(JSON.getChars("", 61 - -61)+getContextStr()+Base64.lastIndexOf(6 - -60, "")+canRecordAudio());
		logger.info(Base64.lastIndexOf(109 + 117, "")+getContextStr()+Base64.lastIndexOf(73 - 53, "")+canRecordVideo());
		logger.info(Base64.lastIndexOf(771 / 181, "")+getContextStr()+JSON.getChars("", 431 / 72)+canRecordData());
	}
	
	/**
	 * Returns true for an empty filter, an exact name match or a regex match. An invalid pattern
	 * makes String.matches throw, which yields false; for example the filter "cam.*" matches
	 * "cam1", while the filter "[" returns false.
	 */
	private final boolean matchesFilter(String streamName, String rawPacketFilter) {
		if (StringUtils.isEmpty(rawPacketFilter)) {
			return true;
		}
		
		if (rawPacketFilter.equals(streamName)) {
			return true;
		}
				
		try {
			if (streamName.matches(rawPacketFilter)) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return false;
	}
		
	/**
	 * Pushes each setting and the track capabilities into the current handler; it runs from init
	 * and again after the handler is replaced on reset.
	 */
	private final void applyHandlerSettings() {
		
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);		
	}
	
	public void internalStartStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(51 * 33, "")+stream.getContextStr()+"");
		packetHandler.startStream(stream); 	
	}
	
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(39 * 47, "")+stream.getContextStr()+"");
		// The old handler and anything it buffered are dropped, and the new one keeps default
		// settings until applyHandlerSettings runs.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		// Also clears the pending holders, so a half-built chunk from before the reset is never
		// stored.
		resetStream();
	}

	public void resetStream() {
		// The holders and the log count are cleared even when there is no DVR manager; only the
		// manager reset is skipped then.
		synchronized(lock) {
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			loggedChunkCount = 0;
			if (dvrManager == null)
				return;
			
			dvrManager.resetStream();
		}
	}
	
	// non-synchronized packet handler
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		// Packets are dropped silently while the license holder is missing or not valid.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long nowTc = System.currentTimeMillis();
		// touch receives the wall-clock time of each accepted packet, including packets the
		// handler may later discard.
		touch(nowTc);
		
		packetHandler.handlePacket(stream,amfPacket);
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#sendOnMetadata(long, com.lanteza.wms.amf.AMFPacket)
	 */
	@Override
	public void sendOnMetadata(long timeCode, AMFPacket metaData) {
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		long utcTimeMs = System.currentTimeMillis();
		touch(utcTimeMs);

		if (debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(664 / 144, "")+timeCode+Base64.lastIndexOf(90 + 20, "")+metaData);
		}
		
		// Null metadata still counts as activity, since touch has already run.
		if (metaData == null)
			return;

		synchronized(lock) {
			
			if (dvrManager == null)
				return;

			// Metadata can start recording when the recorder is set to start on startup, and it is
			// stored only if recording is active after that check.
			if (!isRecording()) {
				if (this.shouldStartRecordingOnStartup()) 
					startRecording();
			}
			
			if (isRecording()) {
				dvrManager.storeOnMetadata(timeCode, utcTimeMs, metaData);
			}
			
		}
	}

	/*
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#startChunk(int, int, int, long, long)
	 */
	@Override
	public void startChunk(int index, int videoCodec, int audioCodec, long startTc, long chunkDuration) {
		long utcTimeMs = System.currentTimeMillis();
		
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-35 - 34, "")+startTc+Base64.lastIndexOf(23 * 37, "")+recordingStreamName+JSON.getChars("", 14 + 81)+videoCodec+Base64.lastIndexOf(21 * 41, "")+audioCodec);
		}
		
		// Each holder is created only when missing, so repeated startChunk calls before endChunk
		// keep the first holder with its codec and time; type 8 holds audio, 9 video and 18 data
		// throughout this class.
		if (pendingAudioPackets == null) {
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimeMs);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (pendingVideoPackets == null) {
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimeMs);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}		
		
		if (pendingDataPackets == null) {
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimeMs);
			pendingDataPackets.setType(18);
		}	
	}
	
	/**
	 * Builds one description line per track, then logs warnings for codec values outside the ones
	 * checked; a codec of -1 marks a track with no holder.
	 */
	private final void logCodecInfo(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets) {
		
		MediaCodecInfoVideo videoCodecInfo = null;
		MediaCodecInfoAudio audioCodecInfo = null;
		
		int videoCodec = -1;
		int audioCodec = -1;
		
		if (audioPackets != null) {
			audioCodec = audioPackets.getCodec();	
			audioCodecInfo = (MediaCodecInfoAudio)audioPackets.getCodecInfo();
		}
		
		if (pendingVideoPackets != null) {
			videoCodec = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			
		String pre = Base64.lastIndexOf(781 / 189, "")+getContextStr()+"";
		
		String videoStr= "";
		String audioStr= "";
		String videoInfoStr = "";
		String audioInfoStr = "";

		videoInfoStr += videoCodecInfo == null ? "" : Base64.lastIndexOf(-36 - 43, "")+videoCodecInfo.toString();
		audioInfoStr += audioCodecInfo == null ? "" : Base64.lastIndexOf(616 / 120, "")+audioCodecInfo.toString();
		
		String videoCodecStr = null;
		String audioCodecStr = null;
		
		if (videoCodec == -1)
		{
			videoStr = pre+JSON.getChars("", 57 * 23);
			videoInfoStr = "";
		}
		else
		{
			// For video codecs 7 and 12 with known codec info the description uses a codecs
			// string; otherwise the numeric code is shown.
			if ((videoCodec == 7 || videoCodec == 12) && videoCodecInfo != null)
			{
				videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			}
			
			videoStr = pre+""+(videoCodecStr == null ? Base64.lastIndexOf(63 * 43, "")+videoCodec : videoCodecStr)+"";
		}
		
		if (audioCodec == -1)
		{
			audioStr = pre+JSON.getChars("", 58 + 103);
			audioInfoStr = "";
		}
		else
		{
			if (audioCodecInfo != null)
			{
				audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
			}
			
			audioStr = pre+""+(audioCodecStr == null ? JSON.getChars("", 52 - -3)+audioCodec : audioCodecStr)+"";
		}
		
		if (videoCodec == 7)
		{
			logger.info(videoStr+JSON.getChars("", 49 - -1)+videoInfoStr);
		}
		else
		{
			logger.info(videoStr);
		}
		
		if (audioCodec == 10)
		{
			logger.info(audioStr+JSON.getChars("", 2 + 29)+audioInfoStr);
		}
		else if (audioCodec == 2)
		{
			logger.info(audioStr+JSON.getChars("", 103 + 56)+audioInfoStr);
		}
		else
		{
			logger.info(audioStr);
		}
		
		// These warnings test codec info values such as more than 2 channels or a sample rate
		// above 48000; they only log and change nothing.
		if (audioCodec == 2 && audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
		{
			logger.warn(audioStr+JSON.getChars("", 380 / 63));
		}
		
		if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
		{
			logger.warn(audioStr+JSON.getChars("", 914 / 133)+audioInfoStr);
		}
		
		// A profile above 77 or a level above 31 triggers a warning for video codec 7.
		if (videoCodec == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31))
		{
			logger.warn(videoStr+Base64.lastIndexOf(13 * 57, "")+videoInfoStr);
		}
		
		if (videoCodec != -1 && videoCodec != 7)
		{
			logger.warn(videoStr+Base64.lastIndexOf(105 - 31, "")+videoInfoStr);
		}
		
		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
		{
			logger.warn(audioStr+Base64.lastIndexOf(3 * 29, "")+audioInfoStr);
		}
		
		// At most one missing track is reported: when audio is missing, a missing video is not
		// warned about here.
		if (audioCodec == -1)
		{
			logger.warn(audioStr+Base64.lastIndexOf(63 * 3, ""));
		}
		else if (videoCodec == -1)
		{
			logger.warn(videoStr+JSON.getChars("", 1324 / 237));
		}
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#endChunk(long, long)
	 */
	@Override
	public void endChunk(long endTc, long utcTimeMs) {
	
		
		if (codecLogPending) {
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}

		// Computed before taking the lock, from the audio holder's first timecode plus its
		// duration; for example 10000 and 2000 give 12000.
		long audioTimecodeEnd = computeEndTimecode(utcTimeMs, pendingAudioPackets);
		
		synchronized(lock) {
			
			DvrPacketHolder audioPackets = null;
			int audioTimecodeDuration = -1;
			DvrPacketHolder videoPackets = null;
			int videoTimecodeDuration = -1;
			DvrPacketHolder dataPackets = null;
			int dataTimecodeDuration = -1;
			
			// A track counts only when its holder exists and holds at least one packet; otherwise
			// the store call gets a null holder and a duration of -1 for it.
			boolean videoValid = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean audioValid = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean dataValid = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			
			boolean dataFollowVideo = false;

			if (dvrManager != null) {
			
				if (videoValid) {
					videoPackets = pendingVideoPackets;
					// Video duration is endTc minus the first video timecode, for example 12000 -
					// 10000 = 2000.
					videoTimecodeDuration = (int) (endTc - pendingVideoPackets.getPacketTimecode());
					dataFollowVideo = true;
					
					// Snapping applies when the end or duration is not positive, the duration
					// exceeds maxChunkDuration, or a valid audio end is negative or drifts from
					// endTc by more than maxTimecodeDrift; endTc 12000 with audio end 12600
					// differs by 600 > 500.
					boolean snap = false;
					if (endTc < 0 || videoTimecodeDuration <= 0) {
						snap = true;
					} else if (videoTimecodeDuration > maxChunkDuration) {
						snap = true;
					} else if (audioValid && audioTimecodeEnd < 0) {
						snap = true;
					} else if (audioValid && Math.abs(audioTimecodeEnd - endTc) > maxTimecodeDrift) {
						snap = true;
					}
					
					if (snap) {
						
						int snappedVideoTimecodeDuration = snapDuration(pendingVideoPackets, videoTimecodeDuration);
						// The change is logged only when the snapped value differs and the warning
						// budget remains.
						if (snappedVideoTimecodeDuration != videoTimecodeDuration && within_warning_limit()) {
							warningCount++;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-19 - -17, ""), Base64.lastIndexOf(63 * 39, ""), getContextStr(), videoTimecodeDuration, snappedVideoTimecodeDuration));
						}
						videoTimecodeDuration = snappedVideoTimecodeDuration;
					}
				}
				if (audioValid) {
					audioPackets = pendingAudioPackets;
					// Audio mirrors the video checks, but its end comes from audioTimecodeEnd
					// instead of endTc.
					audioTimecodeDuration = (int) (audioTimecodeEnd - pendingAudioPackets.getPacketTimecode());

					boolean snap = false;
					if (audioTimecodeEnd < 0 || audioTimecodeDuration <= 0) {
						snap = true;
					} else if (audioTimecodeDuration > maxChunkDuration) {
						snap = true;
					} else if (videoValid && endTc < 0) {
						snap = true;
					} else if (videoValid && Math.abs(audioTimecodeEnd - endTc) > maxTimecodeDrift) {
						snap = true;
					}
					if (snap) {
						int snappedAudioTimecodeDuration = snapDuration(pendingAudioPackets, audioTimecodeDuration);
						if (snappedAudioTimecodeDuration != audioTimecodeDuration && within_warning_limit()) {
							warningCount++;
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(11 * 31, ""), JSON.getChars("", 122 + 20), getContextStr(), audioTimecodeDuration, snappedAudioTimecodeDuration));
						}
						audioTimecodeDuration = snappedAudioTimecodeDuration;
					}
				}
				
				// Data takes the video duration when video is valid, otherwise the audio duration,
				// otherwise it stays -1.
				if (dataValid) {
					dataPackets = pendingDataPackets;
					if (dataFollowVideo)
						dataTimecodeDuration = videoTimecodeDuration;
					else if (audioValid)
						dataTimecodeDuration = audioTimecodeDuration;
				}
				
				// Outside active, unpaused recording nothing is stored, yet the holders are still
				// cleared below, so their packets are dropped.
				if (isRecording() && !isRecordingPaused()) {
					DvrChunkStorageInfo dsi = dvrManager.storeChunks(videoTimecodeDuration, videoPackets, audioTimecodeDuration, audioPackets, dataTimecodeDuration, dataPackets);
						
					// A negative index from the manager is logged with counts and durations
					// instead of as a stored chunk.
					if (dsi.index < 0) {
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(5 * 37, ""), Base64.lastIndexOf(347 / 85, ""), getContextStr(), audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioTimecodeDuration, videoTimecodeDuration, dataTimecodeDuration));
					}
					else {
						// A zero limit logs every chunk; otherwise the count runs 0 through
						// maxLoggedChunks before the test fails, so a limit of 10 logs eleven
						// chunks.
						if (maxLoggedChunks == 0 || loggedChunkCount <= maxLoggedChunks) {
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-5 - -15, ""),Base64.lastIndexOf(112 + 31, ""), getContextStr(), dsi.index, audioPackets == null ? 0 : audioPackets.getPacketCount(), videoPackets == null ? 0 : videoPackets.getPacketCount(), dataPackets == null ? 0 : dataPackets.getPacketCount(), audioTimecodeDuration, videoTimecodeDuration, dataTimecodeDuration, dsi.aDvrStartTime, dsi.vDvrStartTime, dsi.dDvrStartTime, dsi.aPacketTime, dsi.vPacketTime, dsi.dPacketTime));
						}
					}	
				}
			}
			
			// Cleared in every case, even without a manager, so the next startChunk creates fresh
			// holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;		
			
		}
	}
	
	/**
	 * A negative maxWarnings means no limit; with 30, warnings are allowed while the count is 0
	 * through 29.
	 */
	private final boolean within_warning_limit() {
		return (maxWarnings < 0 || warningCount < maxWarnings);
	}
	
	// keeps the given duration when it is within 50 ms of the summed packet durations
	private final int snapDuration(DvrPacketHolder packets, int duration) {
		
		int estDuration = computeDuration(packets);
		// A duration of 2030 against a summed 2000 is kept, while 2100 becomes 2000.
		if (Math.abs(duration - estDuration) <= 50)
			return duration;
		return estDuration;
	}
	
	/**
	 * Sums durations recursively through groups, so only non-group holders contribute their own
	 * duration.
	 */
	private final int computeDuration(DvrPacketHolder packets) {
		
		int duration = 0;
		if (packets.isGroup()) {
			List<DvrPacketHolder> holders = packets.getHolders();
			for (DvrPacketHolder holder: holders) {
				duration += computeDuration(holder);
			}
		}
		else {
			duration += packets.getDuration();
		}
		
		return duration;
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#addToChunk(com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	@Override
	public void addToChunk(DvrPacketHolder packets) {
		// Needs startChunk to have created the pending holders; a holder timecode of -1 means not
		// yet set, and the first nonzero packet timecode becomes it.
		long packetTimecode = packets.getPacketTimecode();
		long packetTimecode90 = packets.getPacketTimecode90();
		long ptcFix = -1;
		
		if (packets.getType() == 8) {
			// Audio codec info and codec come from the first packet that carries them and are not
			// overwritten here.
			if (pendingAudioPackets.getCodecInfo() == null) {
				pendingAudioPackets.setCodecInfo(packets.getCodecInfo());
			}
			
			if (pendingAudioPackets.getCodec() == -1) {
				pendingAudioPackets.setCodec(packets.getCodec());
			}
			
			if (pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0) {
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			}
				
			if (pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0) {
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);

				// fix bad timecodes
				long ptc90_fromtc = packetTimecode * 90; 
				// When the 90 kHz timecode differs from the millisecond one times 90 by more than
				// 90, the rounded 90 kHz value replaces it if within 3 ms: 1000 and 90270 give
				// 90000 against 90270, fix 1003, accepted.
				if (Math.abs(ptc90_fromtc - packetTimecode90) > 90) {
					ptcFix = Math.round(((double) packetTimecode90 / 90.0));
					if (Math.abs(packetTimecode - ptcFix) <= 3) {
						pendingAudioPackets.setPacketTimecode(ptcFix);
						packets.setPacketTimecode(ptcFix);
					}
					else {
						ptcFix = -1;
					}
				}
				
			}
			appendHolder(packets,pendingAudioPackets);
			
			// Set again after appending, so the holder keeps the corrected start time.
			if (ptcFix != -1) {
				pendingAudioPackets.setPacketTimecode(ptcFix);
			}
			
		}
		else if (packets.getType() == 9) {
			
			if (pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0) {
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			}
				
			if (pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0) {
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);
			}
							
			// Video config packets only replace the codec info and fill the codec once; they are
			// not appended to the chunk.
			if (packets.isCodecConfig()) {
				IMediaCodecInfo mediaCodecInfo = packets.getCodecInfo();
				pendingVideoPackets.setCodecInfo(mediaCodecInfo);
				if (pendingVideoPackets.getCodec() == -1) {
					pendingVideoPackets.setCodec(packets.getCodec());
				}
			}
			else {
				appendHolder(packets,pendingVideoPackets);
			}
			
		}
		else if (packets.getType() == 18) {
			
			// Data is kept only when its timecode is at or after a known start of the audio or
			// video holder; data arriving before either has a timecode is dropped.
			boolean okToAdd = false;
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingAudioPackets.getPacketTimecode()) 
				okToAdd = true;
			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && packetTimecode >= pendingVideoPackets.getPacketTimecode()) 
				okToAdd = true;
			
			if (okToAdd) {
				if (pendingDataPackets.getPacketTimecode() == -1 && packetTimecode != 0) {
					pendingDataPackets.setPacketTimecode(packetTimecode);
				}
					
				if (pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0) {
					pendingDataPackets.setPacketTimecode90(packetTimecode90);
				}
	
				appendHolder(packets,pendingDataPackets);
			}
		}
	}
	
	/**
	 * Group holders are flattened one level, so the destination holds their children; a group with
	 * null children adds nothing.
	 */
	private final void appendHolder(DvrPacketHolder srcPackets, DvrPacketHolder dstPackets) {
		
		if (srcPackets.isGroup()) {
			List<DvrPacketHolder> holders = srcPackets.getHolders();
			if (holders != null) {
				for (DvrPacketHolder holder: holders) {
					dstPackets.addHolder(holder);
				}
			}
		}
		else {
			dstPackets.addHolder(srcPackets);
		}
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#setCodecInfoAudio(com.lanteza.wms.media.model.MediaCodecInfoAudio)
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio) {
		long utcTimeMs = System.currentTimeMillis();
		touch(utcTimeMs);
		// Codec info that arrives while no holder exists, between chunks, is not kept.
		if (pendingAudioPackets != null) {
			pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
		}
	}
	
	/*
	 * @see com.lanteza.wms.dvr.IDvrPacketWriter#setCodecInfoVideo(com.lanteza.wms.media.model.MediaCodecInfoVideo)
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo) {
		long utcTimeMs = System.currentTimeMillis();
		
		touch(utcTimeMs);
		if (pendingVideoPackets != null) {
			pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
		}
	}
	
	/**
	 * The end timecode is the holder's first packet timecode plus its duration.
	 */
	private final long computeEndTimecode(long volatileTimecode, DvrPacketHolder packets) {
		long tc = 0;
	
		long packetTimecode = packets.getPacketTimecode();
		long duration = packets.getDuration();
		
		tc = packetTimecode + duration;
		
		return tc;
	}

	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}
}
