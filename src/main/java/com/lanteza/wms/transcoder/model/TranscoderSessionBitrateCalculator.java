/*
 * Estimates the audio and video bitrates of an incoming stream during a short startup window.
 * handlePacket routes audio and video packets to their own CalculatorValues, which sum bytes and
 * clamped gaps between timecodes. It passes metadata packets to inspectOnMetaData, which records
 * any declared data rates. Measurement stops once both declared rates are known or once more
 * wall-clock time than bitrateCalculatorDuration has passed since the first packet. The getters
 * prefer a declared rate over the measured one, and init should run first so that property
 * overrides apply.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	class CalculatorValues
	{
		public long firstTimecode = -1;
		public long lastTimecode = -1;
		public int lastPacketSize = -1;
		public long totalBytes = -1;
		public long totalDuration = -1;
		public int defaultDuration = 30;
		public int maxDuration = 1000;
		public String label = "";

		/**
		 * Each packet's bytes are counted with the gap to the next packet, so the latest packet is
		 * not counted until another one arrives. A gap that is negative or above maxDuration
		 * becomes defaultDuration. Example: a jump of 5000 with maxDuration 1000 adds 30.
		 */
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
            long tc = packet.getAbsTimecode();
            int size = packet.getSize();

            if (firstTimecode < 0)
            	firstTimecode = tc;
            else
            {
            	long duration = (tc - lastTimecode);
            	if (duration < 0)
            		duration = defaultDuration;
            	else if (duration > maxDuration)
            		duration = defaultDuration;
            	totalDuration = totalDuration + duration;
            	totalBytes = totalBytes + lastPacketSize;
            }
            lastTimecode = tc;
            lastPacketSize = size;
		}

		/**
		 * Converts bytes per millisecond to bits per second. Example: 3750 bytes over 1000 ms
		 * gives 3750*8*1000/1000 = 30000. Returns 0 until a positive total duration exists.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
				return (totalBytes * 8 * 1000) / totalDuration;
			else
				return 0;
		}
	}
	
	protected boolean calculating = true;
	/**
	 * Wall-clock milliseconds of the first handled packet, not a stream timecode.
	 */
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
	

	public TranscoderSessionBitrateCalculator()
	{
	}
	
    /**
     * Each property read falls back to the field's current value. The per-type clamp limits are
     * then copied into the two value sets, so changes after init do not reach them.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts)
    {
    	WMSProperties props = liveStreamTranscoder.getProperties();
    	bitrateCalculatorDuration = props.getPropertyInt(JSON.getChars("", 10 - 4), bitrateCalculatorDuration);
    	bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.lastIndexOf(276 / 45,""), bitrateCalculatorDefaultAudioDuration);
    	bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.lastIndexOf(3 - 59,""), bitrateCalculatorDefaultVideoDuration);
    	bitrateCalculatorMaxAudioDuration = props.getPropertyInt(Base64.lastIndexOf(289 / 58,""), bitrateCalculatorMaxAudioDuration);
    	bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.lastIndexOf(17 * 59,""), bitrateCalculatorMaxVideoDuration);
    	
    	String msgPrefix = liveStreamTranscoder.getAppInstance().getContextStr() + "" + liveStreamTranscoder.getStreamName();
    	
    	audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
    	audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
    	audioValues.label = msgPrefix + Base64.lastIndexOf(249 / 78,"");

    	videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
    	videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
    	videoValues.label = msgPrefix + Base64.lastIndexOf(-64 - 19,"");
    }
    
	public void inspectOnMetaData(IMediaStream stream, AMFPacket packet)
	{
		OnMetadataBasic data = FLVUtils.getOnMetadataData(packet);
		if (data != null)
		{
			if (data.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// A declared rate is scaled by 1024, so 128 becomes 131072.
				audioDataRate = (int)(data.audiodatarate * 1024.0);
			}
			if (data.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(data.videodatarate * 1024.0);
			}
		}
	}

    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	long now = System.currentTimeMillis();
    	if (startTimecode < 0)
    		startTimecode = now;
    	
    	// 8 = audio, 9 = video, 18 = onMetaData
    	switch (packet.getType())
    	{
    		case 8:
            	// Codec configuration packets are skipped so that they do not count toward bytes
            	// or timing.
            	if (!FLVUtils.isAudioCodecConfig(packet))
            		audioValues.handlePacket(stream, packet);
            	break;
    		case 9:
            	if (!FLVUtils.isVideoCodecConfig(packet))
            		videoValues.handlePacket(stream, packet);
            	break;
    		case 18:
    			inspectOnMetaData(stream, packet);
    			break;
    	}
    	
    	// The stop test runs after every packet, so the limit is checked only when a packet
    	// arrives.
    	if ((haveAudioDataRate && haveVideoDataRate) || ((now - startTimecode) > bitrateCalculatorDuration))
    		calculating = false;
    	
    }

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
    
	
	/**
	 * A declared metadata rate wins even when measured data exists.
	 */
	public long getVideoBitrate()
	{
		if (haveVideoDataRate)
			return videoDataRate;
		else
			return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		else
			return audioValues.getBitrate();
	}

}
