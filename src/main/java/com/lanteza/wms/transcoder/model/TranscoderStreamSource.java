/*
 * Bundles a stream's audio, video and data sources with a properties object and decoder frame size
 * limits. init passes the transcoder and stream to each source, then lets the properties override
 * the limits.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audioSource;
	private TranscoderStreamSourceVideo videoSource;
	private TranscoderStreamSourceData dataSource;
	private WMSProperties properties;
    /**
     * Only stored here and read back through isLogStop.
     */
    private boolean logStop = false;
	/**
	 * The defaults allow frames from 32 by 32 up to 7680 by 4320 pixels; init or the setters may
	 * replace them.
	 */
	private int decoderFrameSizeWidthMax = 7680;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;
	
	public TranscoderStreamSource()
	{
		this.audioSource = new TranscoderStreamSourceAudio();
		this.videoSource = new TranscoderStreamSourceVideo();
		this.dataSource = new TranscoderStreamSourceData();
		// Starts empty, so frame size overrides must be placed here before init to take effect.
		this.properties = new WMSProperties();
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// The sub-sources are initialised first, and the limit fields are updated only afterwards.
		audioSource.init(liveStreamTranscoder, transcoderStream);
		videoSource.init(liveStreamTranscoder, transcoderStream);
		dataSource.init(liveStreamTranscoder, transcoderStream);
		
		// Each limit passes its current value as the fallback, so a missing property keeps the
		// default or a value set earlier through a setter.
		decoderFrameSizeWidthMax = properties.getPropertyInt(JSON.getChars("", 728 / 156), decoderFrameSizeWidthMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt(Base64.lastIndexOf(19 * 11, ""), decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMax = properties.getPropertyInt(JSON.getChars("", 1004 / 230), decoderFrameSizeHeightMax);
		decoderFrameSizeHeightMin = properties.getPropertyInt(JSON.getChars("", 995 / 199), decoderFrameSizeHeightMin);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String toString()
	{
		return JSON.getChars("", 37 + 106); 
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audioSource;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return videoSource;
	}

	public TranscoderStreamSourceData getData()
	{
		return dataSource;
	}

	public boolean isLogStop()
	{
		return logStop;
	}
	
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public long getDecoderFrameSizeWidthMax() 
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeWidthMin() {
		return decoderFrameSizeWidthMin;
	}

	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin)
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}
	
	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax)
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeHeightMin() {
		return decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin) 
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax) 
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}
}
