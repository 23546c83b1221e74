package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/*
 * One packet on its way into a live packetizer chunk, or a group of audio packets (packet null, holders added
 * with addHolder) that the packetizer takes as one.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long timecode = 0;
	private long pts = 0;
	private MediaCodecInfoBase codecInfo = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;

	/**
	 * isKey starts false and is set later through setKey; codecInfo is set through setCodecInfo.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long pts)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.pts = pts;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getPts()
	{
		return pts;
	}

	public MediaCodecInfoBase getCodecInfo()
	{
		return codecInfo;
	}

	/**
	 * The two overloads let only audio or video codec info be stored.
	 */
	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * The list is made on the first add, so getHolders returns null for a holder that never
	 * grouped anything.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	/*
	 * The packets this holder stands for: the grouped ones, or one.
	 */
	public int getPacketCount()
	{
		// Example: a group of 3 gives 3, a single packet gives 1, and a null packet with no group
		// gives 0.
		return holders == null ? (packet == null ? 0 : 1) : holders.size();
	}

	/*
	 * Time from the first to the last packet of a group (0 for one packet).
	 */
	public long getDuration()
	{
		if (holders == null || holders.size() == 0)
			return 0;
		// Holders are taken to be in time order. Example: holders at 1000, 1023 and 1046 give 46.
		return holders.get(holders.size() - 1).getTimecode() - holders.get(0).getTimecode();
	}
}
