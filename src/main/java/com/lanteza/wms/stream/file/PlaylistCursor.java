/*
 * Mutable play state of a VOD stream that the playlist player and the media readers share: the
 * node playing, last timecodes per track, codec configs already sent, seek state, buffer flags and
 * a loop-break flag. A reader pass runs enterReader, then polls isBreakLoop while it writes, then
 * calls leaveReader. setInterruptPlay only takes effect between those two calls. reset clears
 * per-media read state, while start timecodes, seek state and play flags persist.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state of a VOD stream that the playlist player and the media readers share: the node
 * playing, the timecodes last sent per track (and whether the next one goes out absolute), the
 * codec configs sent, seek requests, buffer fill flags and the interrupt flag that breaks a
 * reader's write loop.
 */
public class PlaylistCursor
{
	/**
	 * Owned for the cursor's lifetime. reset() calls its reset, which restores maxTC and the
	 * filters but leaves chunkSize as last set.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Reused rather than reallocated. getWriteResults clears it on every call, so a pass must keep
	 * the returned reference; calling the getter again mid-pass discards the counts gathered so
	 * far.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Null means normal speed, and calcTCAdj treats a multiplier of 0 the same way.
	 */
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * The playlist item now playing. It stays null until setNode and is not cleared by reset().
	 */
	private PlaylistNode node = null;

	/**
	 * True only between enterReader and leaveReader. setInterruptPlay checks it, so a request made
	 * while no reader runs is dropped instead of breaking the next reader's loop.
	 */
	private boolean inReader = false;
	/**
	 * Cleared by both enterReader and leaveReader, so a break request never carries over from one
	 * reader pass to the next.
	 */
	private boolean breakLoop = false;

	/**
	 * These play flags keep their values through reset(). Only their setters change them, and
	 * firstStream starts true while the rest start false.
	 */
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;

	/**
	 * Every track starts out needing an absolute timecode. reset() leaves these flags alone, so
	 * after it they hold whatever the player last set.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	/**
	 * reset() keeps the start timecode, its offset and the real start values. In this group, only
	 * endTC goes back to its initial value there.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * A value of -1 means no end timecode is set, and reset() restores -1.
	 */
	private long endTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	/**
	 * Last timecodes written, overall and per track, plus the fast-play video timecode. reset()
	 * zeroes all five.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * A value of -1 means no video timecode is forced, and reset() restores -1.
	 */
	private long forceVideoTC = -1;
	private boolean lastAudioWasZero = false;

	/**
	 * A value of -1 means no sample description is known yet. resetSampleDesc restores both
	 * without touching anything else.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * The codec configs last sent, compared by content in the compareAndSet methods. Null means
	 * none has been sent since the last reset().
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Both start true, and reset() sets them back to true.
	 */
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;

	/**
	 * Running packet counts per kind. reset() and resetPacketCounts zero them.
	 */
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;

	/**
	 * Neither value is cleared by reset(), so only their setters lower them.
	 */
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;

	/**
	 * Seek settings and results, including both stream positions, survive reset(). They change
	 * only through their setters.
	 */
	private int seekType = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	/**
	 * Seek types are kept in the order they were added, duplicates included. getSeekTypes hands
	 * out this list itself, and only clearSeekTypes empties it, not reset().
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();

	/**
	 * Clears what was read from the current media: timecodes, codec configs, counts.
	 */
	public void reset()
	{
		// Only per-media read state is cleared. The node, start timecodes, absolute-timecode
		// flags, seek state and buffer flags stay as they are.
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		// forceVideoTC and endTC go back to -1, their unset value, unlike the timecodes above,
		// which go to 0.
		forceVideoTC = -1;
		endTC = -1;
		lastAudioWasZero = false;
		waitForKeyFrame = false;
		videoCanDFrame = true;
		videoCanPFrame = true;
		// Sets both sample descriptions back to -1, exactly as a direct call to resetSampleDesc
		// does.
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
		// Resetting the owned write control and results means the next media starts with all video
		// frames allowed, audio neither filtered nor skipped, maxTC 0 and empty pass results.
		writeControl.reset();
		writeResults.reset();
	}

	/**
	 * Clears only the two sample descriptions, for callers that need this part of reset() alone.
	 */
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	/**
	 * Zeroes the three running packet counts, and reset() also calls it.
	 */
	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	/**
	 * Marks a reader pass as running and clears any stale break request. Call it before the write
	 * loop so that setInterruptPlay can reach the reader.
	 */
	public void enterReader()
	{
		inReader = true;
		breakLoop = false;
	}

	/**
	 * Clears both flags, so an interrupt requested after this point is ignored until enterReader
	 * runs again.
	 */
	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Asks a reader that is writing packets to stop its loop.
	 */
	public void setInterruptPlay()
	{
		// Outside a reader pass the request is dropped, not queued.
		if (inReader)
			breakLoop = true;
	}

	/**
	 * Readers poll this inside their write loop. It becomes true only through setInterruptPlay
	 * during a pass.
	 */
	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	/**
	 * @return the timecode on the play-out timeline: scaled by the fast play multiplier from the
	 * fast play start timecode when fast play is on
	 */
	public long calcTCAdj(long tc)
	{
		// Null settings or a multiplier of 0 return tc unchanged, which also keeps the division
		// below from dividing by zero.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() == 0)
			return tc;
		long base = fastPlaySettings.getStartTC();
		// Takes the absolute distance from the base, divides it by the multiplier and adds it to
		// the base. With base 1000, multiplier 4 and tc 9000, the result is 1000 + 8000/4 = 3000.
		// A tc before the base still lands after it: tc 600 gives 1000 + 400/4 = 1100.
		return base + Math.round(Math.abs(tc - base) / fastPlaySettings.getMultiplier());
	}

	/**
	 * Maps lastTC through the fast play settings in force when this is called, not those in force
	 * when lastTC was stored.
	 */
	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	/**
	 * @return true if config is the video codec config last sent (null counts as equal to null);
	 * otherwise keeps config as the last one and returns false
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Arrays.equals compares contents, so a different array holding the same bytes counts as a
		// match and the stored array stays. For example, a stored [1,2] and a new [1,2] return
		// true.
		if (Arrays.equals(lastVideoCodecConfig, config))
			return true;
		// The caller's array reference is kept, not copied, so later changes to its bytes affect
		// the next comparison.
		lastVideoCodecConfig = config;
		return false;
	}

	/**
	 * Same rule as the video method, applied to the audio config. Because reset() sets the stored
	 * config to null, the first non-null config after a reset returns false.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		if (Arrays.equals(lastAudioCodecConfig, config))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(seekType);
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	/**
	 * The three counters rise only through these methods and fall only through reset() or
	 * resetPacketCounts.
	 */
	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public int getAudioPacketCount()
	{
		return audioPacketCount;
	}

	public int getVideoPacketCount()
	{
		return videoPacketCount;
	}

	public int getDataPacketCount()
	{
		return dataPacketCount;
	}

	/**
	 * Not cleared by reset(), so setSendSeqCount is the only way to lower it.
	 */
	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	/**
	 * Adds inc to the fast-play video timecode, which reset() sets back to 0.
	 */
	public void incLastVideoFastTC(long inc)
	{
		lastVideoFastTC += inc;
	}

	/**
	 * Returns the same owned object each time, so settings made through it last until reset().
	 */
	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * @return the results holder, cleared for a new write pass
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// If a pass has set lastTC to 500 and counted one audio packet, another call hands back
		// the same object with firstTC and lastTC at -1 and every count at 0.
		writeResults.reset();
		return writeResults;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	/**
	 * Takes effect on the next call to calcTCAdj or getLastTCAdj, and reset() does not clear it.
	 */
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	/**
	 * Changing the node does not reset the read state, so reset() is a separate call.
	 */
	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSeeking()
	{
		return seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	/**
	 * Returns -1 when no end timecode is set.
	 */
	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getRealStartTC()
	{
		return realStartTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	/**
	 * Returns -1 when no video timecode is forced.
	 */
	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public boolean isLastAudioWasZero()
	{
		return lastAudioWasZero;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	/**
	 * Returns -1 until a sample description is stored, and again after resetSampleDesc.
	 */
	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	/**
	 * Returns the stored array itself, so changing its bytes changes what
	 * compareAndSetAudioCodecConfig compares against.
	 */
	public byte[] getLastAudioCodecConfig()
	{
		return lastAudioCodecConfig;
	}

	/**
	 * Stores the config without comparing, unlike compareAndSetAudioCodecConfig, which reports
	 * whether it matched.
	 */
	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public byte[] getLastVideoCodecConfig()
	{
		return lastVideoCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	/**
	 * Starts at 1 and keeps its value through reset().
	 */
	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	/**
	 * The requested and resulting seek locations are stored separately and are left untouched by
	 * reset().
	 */
	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	/**
	 * Null until set, and reset() does not clear it.
	 */
	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}
}
