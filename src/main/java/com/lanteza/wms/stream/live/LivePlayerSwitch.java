package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream (playTransition "switch"): the stream to
 * switch to and where in it the switch happens. switchMode -1: not set yet, 0: the streams are
 * close in time (no timecode offset), 1: the new stream's timecodes are offset by the measured
 * difference. lastSeq is the last packet of the new stream looked at, switchVideoKeyFrameSeq the
 * sequence just before its first key frame, switchTimecodeTarget the old stream's timecode at
 * which the player moves over.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String bufferName = null;
	private int playerTransition = 0;

	/**
	 * These fields are public and changed in place during the switch; -1 in any of them means not
	 * set or not found yet.
	 */
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String bufferName, int playerTransition)
	{
		// Name, buffer name and transition are fixed here; only the public switch fields change
		// afterwards.
		this.name = name;
		this.bufferName = bufferName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getBufferName()
	{
		return bufferName;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
