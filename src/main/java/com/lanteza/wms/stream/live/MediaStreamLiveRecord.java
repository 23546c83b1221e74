/*
 * Combines the record stream base class with a LiveReceiver, so each incoming packet goes both to
 * MediaStreamRecord's handling and to the receiver. init configures the receiver's limits and
 * source in the same way as MediaStreamLiveAbstract. It also registers the receiver as the
 * metadata provider and reads whether data packets go to the base class. Each add*Data call lets
 * the base class handle the bytes first, then copies that track's size and timecode under the
 * shared lock and passes them to the receiver. Lifecycle calls reach both sides in set orders, and
 * the remaining getters and codec methods forward to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created along with the object, so no subclass has to supply a receiver before init, unlike
	 * the abstract live stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
    /**
     * Defaults to true, and init may override it from the properties. When it is false, data
     * packets skip the base class but still reach the receiver.
     */
    protected boolean recordDataPackets = true;

    @Override
    public void init(MediaStreamMap streamMap, int streamId, WMSProperties props)
	{
		super.init(streamMap, streamId, props);
		this.liveReceiver.init(this);
        // Latency and packets-per-second limits are read as in the abstract live stream, with
        // defaults of 8000 and 200. Here the keys come from JSON.getChars and Base64.lastIndexOf.
        int maximumLiveLatency = getProperties().getPropertyInt(JSON.getChars("", 36 + 41), 8000);
        this.liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.lastIndexOf(11 - -40, ""), 200);
		this.liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
        this.liveReceiver.setSrc(streamId);
	    // The receiver also serves as this stream's metadata provider.
	    this.setMetaDataProvider(this.liveReceiver);
        // The field's current value (true) is the default used when the property is not found.
        this.recordDataPackets = getProperties().getPropertyBoolean(Base64.lastIndexOf(63 * 7, ""), this.recordDataPackets);
	}

	@Override
	public void addVideoData(byte[] pData, int nOffset, int nLen)
	{
		// The base class handles the bytes first. The size and timecode are read only after it
		// returns, so the receiver sees whatever state the base call leaves.
		super.addVideoData(pData, nOffset, nLen);

    	long theVideoTC = 0;
    	int videoSize=0;
	    synchronized (this.lock) 
	    {
	    	theVideoTC = this.videoTC;
	    	videoSize = this.videoSize;
		}
        // The receiver call sits outside the synchronized block, so the lock covers only the two
        // reads.
        liveReceiver.addVideoData(pData, nOffset, nLen, videoSize, theVideoTC);
    }

    @Override
    public void addDataData(byte[] pData, int nOffset, int nLen)
    {
        // Only the base-class step depends on recordDataPackets; the receiver gets every data
        // packet either way.
        if (recordDataPackets)
            super.addDataData(pData, nOffset, nLen);

    	long theDataTC = 0;
    	int dataSize=0;
	    synchronized (this.lock) 
	    {
	    	theDataTC = this.dataTC;
	    	dataSize = this.dataSize;
		}
        liveReceiver.addDataData(pData, nOffset, nLen, dataSize, theDataTC);
    }

    @Override
    public void addAudioData(byte[] pData, int nOffset, int nLen)
    {
		// Same order as video: base class first, then a locked snapshot, then the receiver.
		super.addAudioData(pData, nOffset, nLen);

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

	@Override
	public void shutdown()
	{
		// The receiver is shut down before the base stream.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		// Here the base stream closes first and the receiver second, the reverse of the shutdown
		// order.
		super.close();
		liveReceiver.close();
	}

	@Override
	public void trim()
	{
		// Both sides are trimmed, the base stream first.
		super.trim();
		liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// The receiver's logging values are refreshed only when isPlay() is false, after the base
		// values.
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

	public void resetTimecodes()
	{
		// Clears the base record state through resetRecord before the receiver resets its
		// timecodes.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}

	@Override
	public AMFPacket getAudioCodecConfigPacket(long theTC)
	{
		// The receiver picks the config packet that applies to theTC.
		return liveReceiver.getAudioCodecConfigPacket(theTC);
	}

	@Override
	public AMFPacket getVideoCodecConfigPacket(long theTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(theTC);
	}

	public void addAudioCodecConfigPacket(long audioTS, AMFPacket amfPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(audioTS, amfPacket);
	}

	public void addVideoCodecConfigPacket(long videoTS, AMFPacket amfPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(videoTS, amfPacket);
	}

    /**
     * Flush reaches only the receiver; the base class is not called.
     */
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
     * The publish codec ids and readiness check below are kept in the receiver, as in the abstract
     * live stream.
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

    public boolean isPublishStreamReady(boolean isPlaying, boolean noCheckPending)
    {
    	return liveReceiver.isPublishStreamReady(isPlaying, noCheckPending);
    }
}
