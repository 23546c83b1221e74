/*
 * Acts as the recording side of a media stream: incoming audio, video and data packets go to a
 * RecordReceiver built in the constructor rather than being kept by the base stream. For each
 * packet it reads the base stream's current size and timecode for that track under the shared base
 * lock, then passes them to the receiver with the packet. init must run before packets arrive,
 * because it reads two boolean properties, sets them on the receiver and only then initialises the
 * receiver. Length and size come from the base stream while playing, otherwise from the receiver.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		super();
		// The receiver keeps a reference back to this stream and exists before init, so init can
		// configure it.
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap mediaStreamMap, int id, WMSProperties props)
	{
		super.init(mediaStreamMap, id, props);		

		// Both flags are false when their property is absent, and both must be set before
		// recordReceiver.init() is called below.
		boolean isVersionFile = getProperties().getPropertyBoolean(Base64.lastIndexOf(1240 / 254, ""), false);
		boolean writeOnVideoKeyFrameOnly = getProperties().getPropertyBoolean(Base64.lastIndexOf(475 / 72, ""), false);

		recordReceiver.setVersionFile(isVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(writeOnVideoKeyFrameOnly);
		recordReceiver.init();
	}

	public void resetRecord()
    {
		recordReceiver.resetRecord();
    }

	public void addVideoData(byte[] data, int timecode, int offset) {
    	int videoSize = 0;
    	long videoTC = 0;
    	// Size and timecode are copied together inside one lock so they match each other; the
    	// receiver call runs after the lock is released.
    	synchronized(super.lock) {
    		videoTC = super.videoTC;
    		videoSize = super.videoSize;
    	}
    	recordReceiver.addVideoData(data, timecode, offset, videoSize, videoTC);
	}
	
	public void addDataData(byte[] data, int timecode, int offset)
	{
		int dataSize = 0;
		long dataTC = 0;
		synchronized(super.lock) {
			dataTC = super.dataTC;
			dataSize = super.dataSize;
		}
		recordReceiver.addDataData(data, timecode, offset, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int timecode, int offset) {
    	int audioSize = 0;
    	long audioTC = 0;
    	synchronized(super.lock) {
    		audioTC = super.audioTC;
    		audioSize = super.audioSize;
    	}
    	recordReceiver.addAudioData(data, timecode, offset, audioSize, audioTC);
	}

	public void trim()
	{
		// do nothing
	}
	
	/**
	 * The receiver works out the missing count from the base stream's audio size read here.
	 */
	public int getAudioMissing() {
    	int audioSize = 0;
    	synchronized(super.lock) {
    		audioSize = super.audioSize;
    	}
		return recordReceiver.getAudioMissing(audioSize);
	}
	
	public int getVideoMissing() {
    	int videoSize = 0;
    	synchronized(super.lock) {
    		videoSize = super.videoSize;
    	}
		return recordReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(super.lock) {
			dataSize = super.dataSize;
		}
		return recordReceiver.getDataMissing(dataSize);
	}

	public boolean play()
	{
		// A record stream never plays, so this always reports false.
		return false;
	}

	public void publish()
	{
		// The receiver publishes first, then the base state is cleared through super.reset(),
		// since this class's own reset() does nothing.
		recordReceiver.publish();
		super.reset();
	}

	public void resetNoLookup()
	{
	}

	/**
	 * Both this method and resetNoLookup are empty, so publish is the only path here that resets
	 * the base stream.
	 */
	public void reset()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver logging values are only refreshed while recording, not while playing.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	@Override
	public double length()
	{
		double interval = 0;
		// While playing, the base stream's length is used; otherwise the receiver's recorded
		// length.
		if (isPlay())
			interval = super.length();
		else
			interval = recordReceiver.length();
		
		return interval;
	}

	@Override
	public long size()
	{
		long size = 0;
		if (isPlay())
			size = super.size();
		else
			size = recordReceiver.size();
		
		return size;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
    
    /**
     * Can override the flag that init read from the properties.
     */
    public void setVersionFile(boolean versionFile)
    {
    	recordReceiver.setVersionFile(versionFile);
    }
    
    public void startAudioPacket() {
    	recordReceiver.startAudioPacket();
    }

    public void startVideoPacket() {
    	recordReceiver.startVideoPacket();
    }

    public void startDataPacket() {
    	recordReceiver.startDataPacket();
    }    
    
	/**
	 * The publish codec ids are held by the receiver; these four methods only forward to it.
	 */
	public int getPublishVideoCodecId() {
	   	return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
	   	return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId) {
	   	recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId) {
	   	recordReceiver.setAudioCodecId(audioCodecId);
	}
}
