/*
 * Mutable record of one HLS chunk: its output blocks with a running byte total, packet counts,
 * timing, stream mode, encryption settings and codec info. addBlock and setBlockList keep size
 * equal to the sum of block lengths. dataSize separately adds up the media payload sizes passed to
 * incDataSize. Timecodes and chunkIndexByTime use -1 for unset.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * Stays -1 until set; getChunkIndexForPlaylist prefers it over chunkIndex once it is 0 or
	 * more.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	/**
	 * Media payload bytes added through incDataSize, kept apart from the output byte count in
	 * size.
	 */
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	/**
	 * Defaults to 1, the TS mode that CupertinoPacketizerVOD also uses as its default.
	 */
	private int streamMode = 1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long audioStartTimecode = -1;
	private long audioLastTimecode = -1;
	private long videoStartTimecode = -1;
	private long videoLastTimecode = -1;
	private boolean newCodecInfo = false;
	/**
	 * Starts true and is set false when a fill fails.
	 */
	private boolean fillSuccessful = true;

	private int encMethod = 0;
	/**
	 * An empty string rather than null, unlike the other encryption fields.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/**
	 * chunkIndex 5 with chunkIndexByTime -1 gives 5; with chunkIndexByTime 1200 it gives 1200.
	 */
	public long getChunkIndexForPlaylist()
	{
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public void addBlock(byte[] bytes, int offset, int len)
	{
		// Each call appends one block, and offset and len select which bytes of the array belong
		// to it.
		blockList.add(new LiveStreamingCupertinoBlock(bytes, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		// size is rebuilt from the new list so that it matches the replaced blocks.
		size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void newAudioTimecode(long timecode)
	{
		// The first non-negative timecode fixes the start, and every call moves the last; 1000,
		// 1023 and 1046 give start 1000 and last 1046. A negative first value is overwritten by
		// the next call.
		if (audioStartTimecode < 0)
			audioStartTimecode = timecode;
		audioLastTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		// Same rule as newAudioTimecode, applied to the video span.
		if (videoStartTimecode < 0)
			videoStartTimecode = timecode;
		videoLastTimecode = timecode;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}
