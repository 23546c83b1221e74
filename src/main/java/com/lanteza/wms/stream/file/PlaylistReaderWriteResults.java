package com.lanteza.wms.stream.file;

/**
 * What one write pass of a media reader did: packets and bytes written, the first and last
 * timecode written and whether it reached the end of the media.
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	/**
	 * -1 in firstTC and lastTC means nothing has been written in this pass yet.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;

	public void reset()
	{
		hitEnd = false;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * Sets the last timecode written; the first one set in a pass is the pass's first timecode.
	 */
	public void setLastTC(long lastTC)
	{
		// Only a negative firstTC is replaced, so a negative timecode passed first does not fix it
		// and the next call overwrites it.
		if (this.firstTC < 0)
			this.firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		// Replaces the total rather than adding to it; the caller keeps the running sum.
		this.totalSize = totalSize;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public int getDataPackets()
	{
		return dataPackets;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}
}
