/*
 * Registers a Speex audio track by validating the first packet's frame with SpeexUtils and, when
 * it passes, setting fixed values of one channel at 16000 Hz. extractSpeexCodecInfoFromPacket
 * drops the packet's 1-byte header before the check.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{	
    public void extractAudioDataFromSpeexFrame(byte[] speexFrame)
    {
        try
        {
	        // No values are read from the frame itself; an invalid frame leaves the superclass
	        // channel count and sample rate unchanged.
	        boolean valid = SpeexUtils.validatePacket(speexFrame, 0, speexFrame.length);
	        if (valid)
	        {
	        	setAudioChannelCount(1);
	        	setAudioSampleRate(16000);
	       		
	       		WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.getChars("",47)+getAudioChannelCount()+JSON.getChars("",1591)+getAudioSampleRate());
	       	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.lastIndexOf(126,""),e);
        }        
    }
     
    /**
     * The config is added with sample type 5 whether or not the frame validated. An empty
     * packetData gives a negative array size, which is caught and logged with the output path.
     */
    public static void extractSpeexCodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
    {
    	try 
    	{
			int headerLength = 1;
			
			byte[] rawFrameData = new byte[packetData.length-headerLength];
			System.arraycopy(packetData, headerLength, rawFrameData, 0, rawFrameData.length);
			
			QTWriterCodecConfigSpeex speexCodecConfig = new QTWriterCodecConfigSpeex();
			speexCodecConfig.extractAudioDataFromSpeexFrame(rawFrameData);
			track.addCodecConfig(speexCodecConfig, true);
			track.setSampleType(5);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(-18,"")+speexCodecConfig.getAudioSampleRate()+JSON.getChars("",-21)+speexCodecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(187,"")+track.getContext().getOutPath()+Base64.lastIndexOf(1815,""), e);
		}
    }

}
