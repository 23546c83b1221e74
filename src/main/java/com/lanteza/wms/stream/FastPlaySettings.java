package com.lanteza.wms.stream;

/**
 * Fast play (trick play) settings of a client: the speed multiplier, the frame rate the key
 * frames are sent at, the direction (1 forward, -1 backward) and the timecode it started at.
 */
public class FastPlaySettings
{
	/**
	 * Only 1 and -1 are named, but setDirection stores any value it is given.
	 */
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_BACKWARD = -1;

	/**
	 * By default the multiplier is 1.0, the frame rate is 1.0 and the direction is forward.
	 */
	private double multiplier = 1.0;
	private double fps = 1.0;
	private int direction = DIRECTION_FORWARD;
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	/**
	 * The start timecode and its offset stay 0 until they are set.
	 */
	public FastPlaySettings(double multiplier, double fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		this.direction = direction;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public void setFps(double fps)
	{
		this.fps = fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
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
	 * Lists every field, for logging.
	 */
	public String toString()
	{
		return "{multiplier:" + multiplier + ", fps:" + fps + ", direction:" + direction + ", startTC:" + startTC + ", startTCOffset:" + startTCOffset + "}";
	}
}
