/*
 * Contract for a live stream player that mirrors the stream player methods. init takes the stream
 * and the stream map. play comes in forms that take an output stream, the current audio, video and
 * data AMF objects and a long array, and in forms that take only a stream or nothing. The name,
 * pause, seek and lifecycle methods control playback.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	/**
	 * The two int-returning play overloads differ only by the leading stream argument, and the
	 * same holds for the two boolean ones below.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long[] bw);
	public int play(OutputStream outStream, AMFObj currentAudio, AMFObj currentVideo, AMFObj currentData, long[] bw);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean reset);
	public void shutdown();
	public void pause(int pause, long location);
	public void pauseRaw(int pause, long location);
	public void seek(int seekTo);
	/**
	 * stopName, switchName and setName share one parameter list, ending with the start, the length
	 * and an int transition value.
	 */
	public void stopName(String playName, String bufferName, String bufferName2, String metaData, double playStart, double playLen, int playTransition);
	public void switchName(String playName, String bufferName, String bufferName2, String metaData, double playStart, double playLen, int playTransition);
	public void setName(String playName, String bufferName, String bufferName2, String metaData, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void setBufferTime(int bufferTime);
	public void updateLoggingValues();
	public double length();
	public long size();
}
