/*
 * The subclass sets player before calling init, as MediaStreamLivePlay does with a LivePlayer.
 * init passes the parent stream and stream map on to that player. After that, each play, naming,
 * seek, pause, reset and lifecycle call is forwarded to it. With no player the calls do nothing,
 * play returns 0 or false, and length and size return 0. setBufferTime is the one call that
 * updates this stream's own state as well as the player's.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * A stream's play side for live content: hands every call on to its live player
 * (set by the subclass before init).
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * May stay null; every method checks for that before it forwards.
	 */
	protected ILivePlayer player = null;
	/**
	 * Taken from the parent stream at init; stays empty when init gets a null parent.
	 */
	protected String contextStr = "";
	/**
	 * Set only through initLiveStreamRepeating, together with liveStreamRepeater; this class does
	 * not read either one.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The base class is set up first, then the player gets the same parent and stream map.
		super.init(parent, streams);
		if (parent != null)
			this.contextStr = parent.getContextStr();
		if (player != null)
			player.init(parent, streams);
	}

	public ILivePlayer getLivePlayer()
	{
		return player;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Returns the player's result for writing the given stream to outStream, or 0 when there is no
	 * player.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long[] bw)
	{
		return player == null ? 0 : player.play(stream, outStream, currentAudio, currentVideo, currentData, bw);
	}

	public int play(OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long[] bw)
	{
		return player == null ? 0 : player.play(outStream, currentAudio, currentVideo, currentData, bw);
	}

	public boolean play(IMediaStream stream)
	{
		return player == null ? false : player.play(stream);
	}

	public boolean play()
	{
		return player == null ? false : player.play();
	}

	/**
	 * All seven arguments go to the player unchanged; without a player the name is not stored
	 * anywhere.
	 */
	public void setName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
		if (player != null)
			player.setName(name, description, streamExt, queryStr, startTime, len, flushBufferedContent);
	}

	public void switchName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
		if (player != null)
			player.switchName(name, description, streamExt, queryStr, startTime, len, flushBufferedContent);
	}

	public void stopName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent)
	{
		if (player != null)
			player.stopName(name, description, streamExt, queryStr, startTime, len, flushBufferedContent);
	}

	public void seek(int seekPos)
	{
		if (player != null)
			player.seek(seekPos);
	}

	public void pause(int isPause, long voHint)
	{
		if (player != null)
			player.pause(isPause, voHint);
	}

	public void pauseRaw(int isPause, long voHint)
	{
		if (player != null)
			player.pauseRaw(isPause, voHint);
	}

	public void setBufferTime(int bufferTime)
	{
		// The buffer time goes to the base class as well as to the player, unlike the other calls,
		// which only forward.
		super.setBufferTime(bufferTime);
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		if (player != null)
			player.resetNoLookup();
	}

	public void reset(boolean alwaysRewind)
	{
		if (player != null)
			player.reset(alwaysRewind);
	}

	public void shutdown()
	{
		if (player != null)
			player.shutdown();
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}

	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}

	public void switchPlay()
	{
		if (player != null)
			player.switchPlay();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public double length()
	{
		return player == null ? 0 : player.length();
	}

	public long size()
	{
		return player == null ? 0 : player.size();
	}
}
