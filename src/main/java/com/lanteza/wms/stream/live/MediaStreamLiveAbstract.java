/*
 * Adapts a live stream onto MediaStream by handing nearly all live work to an ILiveReceiver held
 * in liveReceiver. init binds the receiver to this stream, passes it two limits read from the
 * stream properties, and sets its source to the stream id. Each add*Data method copies its track's
 * current size and timecode under the shared lock, then passes them with the bytes to the
 * receiver. The timecode getters, codec-config handling, flushing, trimming, packetizer lookup and
 * codec ids all forward directly to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * Abstract: a concrete subclass supplies the receiver, and this class only routes calls to it.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts null, so a subclass must assign a receiver before init is called, because init and
	 * the delegating methods below dereference it without a check.
	 */
	protected ILiveReceiver liveReceiver = null;
	
	@Override
	public void init(MediaStreamMap streamMap, int streamId, WMSProperties props)
	{
		super.init(streamMap, streamId, props);
		// Binds the receiver to this stream before any limit is set on it.
		this.liveReceiver.init(this);
        // Reads the maximum live latency limit from the stream properties, with 8000 as the
        // default value; the key text comes from JSON.getChars.
        int maximumLiveLatency = getProperties().getPropertyInt(JSON.getChars("", 334 / 63), 8000);
        this.liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Reads the packets-per-second cap the same way, with a default of 200.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(JSON.getChars("", 976 / 174), 200);
		this.liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
        // The receiver's source is the numeric stream id passed to init.
        this.liveReceiver.setSrc(streamId);
	}
	
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Only the read of videoSize is guarded by lock. The receiver call comes after the block, so
	 * the lock is not held while the receiver works out the missing count. The data and audio
	 * variants below follow the same pattern.
	 */
	public int getVideoMissing()
	{
		int videoSize = 0;
        synchronized (this.lock) 
        {
        	videoSize = this.videoSize;
		}		
        // The snapshot taken under the lock, not the live field, is what the receiver sees.
        return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
        synchronized (this.lock) 
        {
        	dataSize = this.dataSize;
		}		
        return liveReceiver.getDataMissing(dataSize);
	}
	
	public int getAudioMissing()
	{
		int audioSize = 0;
        synchronized (this.lock) 
        {
        	audioSize = this.audioSize;
		}		
        return liveReceiver.getAudioMissing(audioSize);
	}
        
    /**
     * Takes the video timecode and size as one pair under lock, so they come from the same moment.
     * It then hands them to the receiver outside the lock, together with the caller's byte range
     * starting at nOffset and running nLen bytes.
     */
    public void addVideoData(byte[] pData, int nOffset, int nLen)
    {		
    	long theVideoTC = 0;
    	int videoSize=0;
        synchronized (this.lock) 
        {
        	theVideoTC = this.videoTC;
        	videoSize = this.videoSize;
		}
        liveReceiver.addVideoData(pData, nOffset, nLen, videoSize, theVideoTC);	
    }
    
    /**
     * Same snapshot-then-forward pattern as video, using the data track's timecode and size.
     */
    public void addDataData(byte[] pData, int nOffset, int nLen)
    {		    	
    	long theDataTC = 0;
    	int dataSize=0;
        synchronized (this.lock) 
        {
        	theDataTC = this.dataTC;
        	dataSize = this.dataSize;
		}
        liveReceiver.addDataData(pData, nOffset, nLen, dataSize, theDataTC);
   }

    /**
     * Same snapshot-then-forward pattern, using the audio track's timecode and size.
     */
    public void addAudioData(byte[] pData, int nOffset, int nLen)
    {
    	long theAudioTC = 0;
    	int audioSize=0;
        synchronized (this.lock) 
        {
        	theAudioTC = this.audioTC;
        	audioSize = this.audioSize;
		}
        liveReceiver.addAudioData(pData, nOffset, nLen, audioSize, theAudioTC);
    }

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	/**
	 * Trimming is left entirely to the receiver; the base stream is not trimmed here.
	 */
	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	/**
	 * The receiver is shut down before the base stream.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Same order as shutdown: the receiver is closed first, then the base stream.
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}


	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		// The base logging values are always updated; the receiver's are refreshed only when
		// isPlay() is false.
		super.updateLoggingValues();

		if (isPlay() == false)
			liveReceiver.updateLoggingValues();
	}


	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{		
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * The receiver chooses which stored config packet applies to theTC; the video variant below
	 * works the same way.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long theTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(theTC);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long theTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(theTC);
	}

	/**
	 * Config packets are stored in the receiver, keyed by the timestamp given here.
	 */
	public void addAudioCodecConfigPacket(long audioTS, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(audioTS, amfPacket);
	}

	public void addVideoCodecConfigPacket(long videoTS, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(videoTS, amfPacket);
	}

	public void flush()
	{
		liveReceiver.flush();
	}
    
    public void startAudioPacket()
    {
    	liveReceiver.startAudioPacket();
    }

    public void startVideoPacket()
    {
    	liveReceiver.startVideoPacket();
    }

    public void startDataPacket()
    {
    	liveReceiver.startDataPacket();
    }

    /**
     * Packetizer lookup by name is delegated to the receiver.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
    {
    	return liveReceiver.getLiveStreamPacketizer(packetizerName);
    }

    /**
     * The publish codec ids live in the receiver; these getters and setters read and write its
     * values under different method names.
     */
    public int getPublishVideoCodecId()
    {
    	return liveReceiver.getVideoCodecId();
    }

    public int getPublishAudioCodecId()
    {
        return liveReceiver.getAudioCodecId();
    }

    public void setPublishVideoCodecId(int videoCodecId)
    {
    	liveReceiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {    	
    	liveReceiver.setAudioCodecId(audioCodecId);
    }

    /**
     * Readiness is decided by the receiver from both flags.
     */
    public boolean isPublishStreamReady(boolean isPlaying, boolean noCheckPending)
    {
    	return liveReceiver.isPublishStreamReady(isPlaying, noCheckPending);
    }
    
    /**
     * Each extra-data map is forwarded to the receiver per track: audio here, then video and data.
     */
    public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addAudioExtraData(extraData);
	}
	
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}

}
