/*
 * The contract of a live stream's receiver, the object that takes a published stream's incoming
 * data in and answers the players and the stream. Each packet of audio, video or data arrives in
 * pieces: a start*Packet call, then add*Data calls until packetLen bytes are in, and get*Missing
 * says how much the packet in progress still lacks. Kept packets are read back through
 * getPlayPackets, getLastPacket and getLastKeyFrame, and trimmed or flushed on request. Codec
 * config packets are stored and looked up by timecode. init(stream) comes before any data.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	/**
	 * Takes the bytes still owed by the whole chunked packet and returns how many the video packet
	 * in progress still lacks; NullLiveReceiver subtracts the bytes added since startVideoPacket.
	 */
	public int getVideoMissing(int overallMissing);
	public int getDataMissing(int overallMissing);
	public int getAudioMissing(int overallMissing);
	public void startVideoPacket();
	/**
	 * Adds length bytes from inBuffer at inOffset to the video packet in progress, whose full size
	 * is packetLen; one packet may take several calls after a single startVideoPacket.
	 */
	public void addVideoData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] inBuffer, int inOffset, int length, int packetLen, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public void setMaximumLiveLatency(int maxLiveLatency);
	public void setSrc(int src);
	public void shutdown();
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * Returns the audio codec config packet for the given timecode; NullLiveReceiver keeps none
	 * and returns null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerID);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * Tells whether the stream can count as published, given which of audio and video are active;
	 * NullLiveReceiver always says yes.
	 */
	public boolean isPublishStreamReady(boolean audioActive, boolean videoActive);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);
}
