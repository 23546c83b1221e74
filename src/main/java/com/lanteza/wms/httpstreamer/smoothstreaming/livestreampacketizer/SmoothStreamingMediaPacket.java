package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

/**
 * One audio (8), video (9) or data (18) sample of a Smooth Streaming (or DVR) fragment: timecode and
 * composition offset in 100 ns units, frame type, and the sample bytes as fragments.
 */
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	/**
	 * 0 until it is set to 8, 9 or 18.
	 */
	private int type = 0;
	private long timecode = 0;
	/**
	 * Composition offset, in the same 100ns units as timecode.
	 */
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	@Override
	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	@Override
	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	@Override
	public int getSize()
	{
		// Reads the current list, so it follows setFragmentList.
		return fragmentList.size();
	}

	@Override
	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		// Replaces the list created at construction.
		this.fragmentList = fragmentList;
	}
}
