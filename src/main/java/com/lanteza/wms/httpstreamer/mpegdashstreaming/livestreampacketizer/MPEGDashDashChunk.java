package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/*
 * One DASH segment (an init segment when the index is -1): chunkType 0 muxed media, 1 video, 2 audio.
 * Its bytes are held as fragments; timecode and duration are in the track's timescale.
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = -1;
	private PacketFragmentList fragments = new PacketFragmentList();
	private long timecode = 0;
	private long duration = 0;
	/**
	 * The default of 1000 ticks a second makes timecode and duration read as milliseconds until
	 * setTimescale is called.
	 */
	private int timescale = 1000;
	/**
	 * Starts true and only setFillSuccessful clears it.
	 */
	private boolean fillSuccessful = true;
	/**
	 * Set when the object is constructed and never changed afterwards.
	 */
	private Date creationDate = new Date();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = (int)timescale;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
}
