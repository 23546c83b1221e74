/*
 * Base implementation of the stream player contract. init stores the parent stream and the stream
 * map for subclasses, and setBufferTime keeps a buffer time. Every other control and lifecycle
 * method does nothing, and length and size return 0. resetNoLookup is the only method that
 * forwards to another.
 */
package com.lanteza.wms.stream;

/**
 * Base of the players a stream plays through (file, live, pulled streams): holds the stream
 * it plays for and the stream map; the players override what they do.
 */
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	/**
	 * Null until init runs, so getParent returns null before then.
	 */
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Stored exactly as given, with no range check.
	 */
	protected int bufferTime = 0;

	public MediaStreamPlay()
	{
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return this.parent;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public int getBufferTime()
	{
		return this.bufferTime;
	}

	public void switchName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
	}

	public void stopName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
	}

	public void seek(int seekPos)
	{
	}

	public void pause(int isPause, long voHint)
	{
	}

	public void pauseRaw(int isPause, long voHint)
	{
	}

	public void resetNoLookup()
	{
		// Forwards with alwaysRewind set to true, so a subclass that overrides reset(boolean) also
		// changes this path.
		reset(true);
	}

	public void reset(boolean alwaysRewind)
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// Returns zero until a subclass overrides it, and size below behaves the same way.
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
