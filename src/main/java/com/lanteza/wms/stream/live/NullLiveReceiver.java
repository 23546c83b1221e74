/*
 * Each start*Packet call sets a per-type byte count to 0, add*Data adds each piece to it, and the
 * count goes back to 0 once it reaches the packet length. get*Missing reads those counts. The data
 * itself is dropped, so every packet and timecode getter reports nothing: 0, -1, null or an empty
 * list. Codec ids, latency, source and the packets-per-second limit are only stored.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A live receiver that keeps no packets: it only takes the incoming chunk data in (counting how
 * much of each packet has arrived). The base of the repeater receivers, which hand the data on
 * to their packetizer instead.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes of the audio packet in progress received so far; audioLevel, videoLevel and dataLevel
	 * return to 0 when a packet completes or timecodes are reset.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * videoCodecId and audioCodecId stay -1 until the setters are called.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;
	/**
	 * Stored by setMaximumLiveLatency; nothing in this class reads it.
	 */
	protected int maximumLiveLatency = 0;
	protected int maximumPacketsPerSecond = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void resetTimecodes()
	{
		// Zeroing the three counts drops any partial packet in progress.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public int getVideoMissing(int overallMissing)
	{
		// Example: with 300 bytes still owed overall and 100 video bytes already in, 200 are
		// returned.
		return overallMissing - videoLevel;
	}

	public int getDataMissing(int overallMissing)
	{
		return overallMissing - dataLevel;
	}

	public int getAudioMissing(int overallMissing)
	{
		return overallMissing - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void addVideoData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode)
	{
		videoLevel += length;
		// Example: for a packetLen of 400 arriving as 128, 128, 128 and 16 bytes, the count goes
		// 128, 256, 384, then reaches 400 and is set back to 0 for the next packet.
		if (videoLevel >= packetLen)
			videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public void addDataData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetLen)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void addAudioData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= packetLen)
			audioLevel = 0;
	}

	public int getPacketCount()
	{
		// No packets are kept, so the count is 0 and each timecode getter below returns -1.
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on every call, never a shared one.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public void setMaximumLiveLatency(int maxLiveLatency)
	{
		this.maximumLiveLatency = maxLiveLatency;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerID)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean audioActive, boolean videoActive)
	{
		// Returns true whatever audio and video flags are given, so a stream never waits on this
		// receiver.
		return true;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}
}
