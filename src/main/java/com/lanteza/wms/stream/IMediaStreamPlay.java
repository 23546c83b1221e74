/*
 * Contract for the player behind a stream. init binds it to its parent stream and the stream map.
 * The name methods set, switch or stop what plays, and play takes an output stream and AMF objects
 * and returns an int. reset, shutdown, close and interruptPlay wind it down or halt it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	/**
	 * setName, switchName and stopName share one parameter list: name, description, extension,
	 * query string, start time, length and an int flush flag.
	 */
	public void setName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent);
	public void switchName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent);
	public void stopName(String name, String description, String streamExt, String queryStr, double startTime, double len, int flushBufferedContent);
	public void seek(int seekPos);
	public void pause(int isPause, long voHint);
	public void pauseRaw(int isPause, long voHint);
	/**
	 * The output stream is passed in by the caller, along with a long array of seek times.
	 */
	public int play(OutputStream outStream, AMFObj amfResponse, AMFObj sendMethodObj, AMFObj streamingParams, long[] seekTimes);
	public boolean play();
	public void setBufferTime(int bufferTime);
	/**
	 * Takes no argument, and the base class MediaStreamPlay implements it as reset(true).
	 */
	public void resetNoLookup();
	public void reset(boolean alwaysRewind);
	public void shutdown();
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
