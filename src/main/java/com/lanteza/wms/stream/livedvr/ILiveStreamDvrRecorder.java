/*
 * LiveStreamDvrRunner feeds a stream to a recorder in this order: getAndSetStartStream, then
 * startStream when the stream returned differs from the current one, then handlePacket for a
 * packet or resetStream for a timecode reset. A recorder whose isActive is false is made again
 * through the stream map and put back on the stream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	/**
	 * Records the given stream as the recorder's current one and returns the one recorded before;
	 * the runner calls startStream when the two differ.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	/**
	 * When false, LiveStreamDvrRunner stops using this recorder and gets a new one from the stream
	 * map.
	 */
	public boolean isActive();
	public void touch(long tc);
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int timeout);
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public void setRecordAudio(boolean recordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean recordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean recordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean startRecordingOnStartup);
	public void setRecordingName(String recordingName);
	public String getRecordingName();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
}
