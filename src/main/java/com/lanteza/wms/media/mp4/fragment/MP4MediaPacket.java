package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/*
 * One audio (type 8) or video (type 9) sample to be written into an MP4 fragment, its bytes held as fragments.
 */
public class MP4MediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	/**
	 * 0 until set; MPEG2Utils and MPEG4Utils use 1 for I, 2 for P and 3 for B.
	 */
	private int frameType = 0;
	/**
	 * Each packet owns one list, and getFragmentList hands out that same list for callers to fill.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public int getSize()
	{
		return fragmentList.size();
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
