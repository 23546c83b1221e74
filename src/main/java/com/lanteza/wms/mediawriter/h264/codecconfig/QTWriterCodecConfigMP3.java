/*
 * Derives channel count and sample rate for an MP3 audio track from the first MPEG audio frame
 * header found in a packet, then registers the result with the track.
 * extractMP3CodecInfoFromPacket drops the packet's 1-byte header and passes the rest to
 * extractAudioDataFromMP3Frame.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{	
    public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
    {
        try
        {
        	MP3HeaderData hdr = new MP3HeaderData();
        	int nFrameProcessed = 0;
        	// syncHeader returns 0 when no frame header is found, leaving channel count and sample
        	// rate at their superclass values.
        	nFrameProcessed = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3Frame, hdr);
        	if(nFrameProcessed != 0){
        		MP3BufferedDecoder.decodeHeader(nFrameProcessed, 0, hdr);
        		// Header mode 3 is single-channel in MPEG audio; every other mode counts as two
        		// channels.
        		super.setAudioChannelCount(hdr.h_mode==3?1:2);
        		super.setAudioSampleRate(MP3BufferedDecoder.frequency(hdr));
        		WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.getChars("",-109)+this.getAudioChannelCount()+Base64.lastIndexOf(80,"")+this.getAudioSampleRate());
        	}

        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.lastIndexOf(837,""),e);
        }        
    }
     
    /**
     * The config is added with sample type 2 even when no header was found. An empty packetData
     * gives a negative array size, which is caught and logged with the output path.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] packetData, QTWriterContextTrack track)
    {
    	try 
    	{
			int headerLength = 1;
			
			byte[] rawFrameData = new byte[packetData.length-headerLength];
			System.arraycopy(packetData, headerLength, rawFrameData, 0, rawFrameData.length);
			
			QTWriterCodecConfigMP3 mp3CodecConfig = new QTWriterCodecConfigMP3();
			mp3CodecConfig.extractAudioDataFromMP3Frame(rawFrameData);
			track.addCodecConfig(mp3CodecConfig, true);
			track.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(107,"")+mp3CodecConfig.getAudioSampleRate()+Base64.lastIndexOf(4,"")+mp3CodecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.getChars("",10)+track.getContext().getOutPath()+JSON.getChars("",-69), e);
		}
    }

}
