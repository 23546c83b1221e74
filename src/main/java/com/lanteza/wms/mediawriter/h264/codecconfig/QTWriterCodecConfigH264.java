/*
 * Holds the decoder configuration for an H.264 or H.265 video track as raw bytes plus their
 * decoded form. The static extract methods take a stream's video codec-config packet and drop its
 * 5-byte header. They store the rest through setH264CodecConfig or setH265CodecConfig, which
 * decode it and copy frame width and height into the video superclass. The result is then added to
 * the track with a sample type. parse reads the same data back, choosing the H.264 or H.265 setter
 * from a four-character name.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
    private byte avcConfig[] = null;
    private byte hevcConfig[] = null;
    
    private H264CodecConfigInfo h264Info = null;
    private H265CodecConfigInfo h265Info = null;

    private final H264CodecConfigInfo getH264Info()
    {
        return h264Info;
    }
    
    private final H265CodecConfigInfo getH265Info()
    {
        return h265Info;
    }

    public byte[] getH264CodecConfig()
    {
    	return avcConfig;
    }

    public byte[] getH265CodecConfig()
    {
    	return hevcConfig;
    }

    /**
     * Keeps the given array itself and decodes it; if decoding yields null, the width and height
     * already held by the superclass stay unchanged. setH265CodecConfig below works the same way.
     */
    public void setH264CodecConfig(byte[] h264CodecConfig)
    {
    	this.avcConfig = h264CodecConfig;
    	
    	if (this.avcConfig != null)
    		h264Info = H264Utils.decodeAVCC(this.avcConfig);
    	else
    		h264Info = null;
    	
    	if (h264Info != null)
    	{
    		setVideoWidth(h264Info.width);
    		setVideoHeight(h264Info.height);
    		
    		WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.lastIndexOf(3, "")+h264Info.toString());
    	}
    }

    public void setH265CodecConfig(byte[] h265CodecConfig)
    {
    	this.hevcConfig = h265CodecConfig;
    	
    	if (this.hevcConfig != null)
    		h265Info = H265Utils.decodeHVCC(this.hevcConfig);
    	else
    		h265Info = null;
    	
    	if (h265Info != null)
    	{
    		setVideoWidth(h265Info.getFrameWidth());
    		setVideoHeight(h265Info.getFrameHeight());
    		
    		WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(JSON.getChars("",2655)+h265Info.toString());
    	}
    }

    /**
     * Returns 0 rather than failing when no config is stored; the H.265 variant below does the
     * same.
     */
    public int getH264CodecConfigLength()
    {
    	int len = 0;
    	if (avcConfig != null)
    		len = avcConfig.length;

    	return len;
    }

    public int getH265CodecConfigLength()
    {
    	int len = 0;
    	if (hevcConfig != null)
    		len = hevcConfig.length;
    	
    	return len;
    }
    
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long amfVersion)
    {
    	extractH264CodecInfoFromStream(stream, track, amfVersion, null);
    }
    
    /**
     * A packet is used only when it holds at least 5 bytes, and exactly 5 leaves an empty config;
     * a 40-byte packet leaves 35 bytes. Exceptions are logged with the track's output path rather
     * than thrown.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long amfVersion, AMFPacket videoCodecConfigPacket)
    {
    	try 
    	{
			if (videoCodecConfigPacket == null)
				videoCodecConfigPacket = stream.getVideoCodecConfigPacket(amfVersion);

			if (videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 5)
			{
				byte[] data = videoCodecConfigPacket.getData();
				int headerLength = 5;
				
				byte[] rawCodecConfigData = new byte[data.length-headerLength];
				System.arraycopy(data, headerLength, rawCodecConfigData, 0, rawCodecConfigData.length);
				
				QTWriterCodecConfigH264 h264CodecConfig = new QTWriterCodecConfigH264();
				h264CodecConfig.setH264CodecConfig(rawCodecConfigData);
				// The config is added to the track even if decoding failed; only the debug log
				// below depends on the decoded info.
				track.addCodecConfig(h264CodecConfig, true);
				track.setSampleType(0);

				H264CodecConfigInfo info = h264CodecConfig.getH264Info();
				if (info != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("",5)+info.toString());
				}
			}
			
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(493,"")+track.getContext().getOutPath()+JSON.getChars("",176), e);
		}
    }

    public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long amfVersion)
    {
    	extractH265CodecInfoFromStream(stream, track, amfVersion, null);
    }
    
    public static void extractH265CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long amfVersion, AMFPacket videoCodecConfigPacket)
    {
    	try 
    	{
			if (videoCodecConfigPacket == null)
				videoCodecConfigPacket = stream.getVideoCodecConfigPacket(amfVersion);

			if (videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 5)
			{
				byte[] data = videoCodecConfigPacket.getData();
				int headerLength = 5;
				
				byte[] rawCodecConfigData = new byte[data.length-headerLength];
				System.arraycopy(data, headerLength, rawCodecConfigData, 0, rawCodecConfigData.length);
				
				QTWriterCodecConfigH264 h265CodecConfig = new QTWriterCodecConfigH264();
				h265CodecConfig.setH265CodecConfig(rawCodecConfigData);
				track.addCodecConfig(h265CodecConfig, true);
				// Sample type 6 here, against 0 on the H.264 path, is the only track-level
				// difference between the two extract methods.
				track.setSampleType(6);

				H265CodecConfigInfo info = h265CodecConfig.getH265Info();
				if (info != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.getChars("",97)+info.toString());
				}
			}
			
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(169,"")+track.getContext().getOutPath()+JSON.getChars("",-82), e);
		}
    }
    
    /**
     * Arrays.equals already treats two nulls as equal, so each clause holds when both sides lack
     * that config or hold the same bytes; superclass fields must match too.
     */
    @Override
	public boolean equals(Object obj)
    {
    	boolean ok = false;

    	if (obj instanceof QTWriterCodecConfigH264)
    	{
    		QTWriterCodecConfigH264 videoTrack = (QTWriterCodecConfigH264)obj;
    		
    		ok = ((avcConfig==null && videoTrack.avcConfig==null) || Arrays.equals(avcConfig, videoTrack.avcConfig)) &&
    			 ((hevcConfig==null && videoTrack.hevcConfig==null) || Arrays.equals(hevcConfig, videoTrack.hevcConfig)) &&
    			 super.equals(obj);
    	}
    	
    	return ok;
    }

	/**
	 * Returns the offset just past the codec box, or 0 when the name matches neither expected
	 * value, the superclass parse fails or the box size is out of range.
	 */
	@Override
	public int parse(byte[] rawData)
    {
    	int processedLength;
    	// The name is read at a fixed position past the superclass data before super.parse runs,
    	// so the branch is chosen first.
    	String codecName = BufferUtils.byteArrayToString(rawData, super.getSize() + 20, 4);
        if (codecName.equals(JSON.getChars("",59)))
        {
	    	processedLength = super.parse(rawData);
	        if (processedLength > 0)
	        {
				// The 4-byte box size includes the 8 header bytes that are skipped, so a size of
				// 40 yields a 32-byte payload; sizes under 8 or payloads running past rawData give
				// 0.
				int size = BufferUtils.byteArrayToInt(rawData, processedLength);
				processedLength = processedLength + 8;
	        	
				if (size < 8 || size-8 > rawData.length-processedLength)
				{
					processedLength = 0;
				}
				else
				{
		        	byte[] temp = new byte[size-8];
		        	System.arraycopy(rawData, processedLength, temp, 0, size-8);

		        	setH264CodecConfig(temp);
		        	processedLength = processedLength + (size-8);
				}
	        }
        }
        else if (codecName.equals(JSON.getChars("",5)))
        {
	    	// Mirrors the branch above but hands the payload to setH265CodecConfig.
	    	processedLength = super.parse(rawData);
	        if (processedLength > 0)
	        {
				int size = BufferUtils.byteArrayToInt(rawData, processedLength);
				processedLength = processedLength + 8;
	        	
				if (size < 8 || size-8 > rawData.length-processedLength)
				{
					processedLength = 0;
				}
				else
				{
		        	byte[] temp = new byte[size-8];
		        	System.arraycopy(rawData, processedLength, temp, 0, size-8);

		        	setH265CodecConfig(temp);
		        	processedLength = processedLength + (size-8);
				}
	        }
        }
        else
        {
        	processedLength = 0;
        }
        
        return processedLength;
    }

}
