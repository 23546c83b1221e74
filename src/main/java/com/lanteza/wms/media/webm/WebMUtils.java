/*
 * Converts between WebM track headers and the server's audio and video codec info objects. The
 * parsing direction takes the bytes of an AMFPacket, skips a fixed prefix, and runs
 * WebMReaderParser.parseTracks with a local listener that copies track callbacks into a
 * MediaCodecInfoVideo or MediaCodecInfoAudio. The writing direction uses WebMWriterUtils on a
 * WebMWriterOutputStream, where every pushGroupStart is matched, in nested order, by a
 * popGroupStart with the item it returned, producing either a full stream header with tracks or a
 * single track entry. Errors are logged rather than thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Parses whichever packets are non-null into codec info and delegates to the codec-info
	 * overload; a null packet, or one too short for its fixed prefix, leaves that info null, and
	 * the header then carries no entry for that track.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackNumber, AMFPacket videoPacket, int videoTrackNumber)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		MediaCodecInfoVideo mediaCodecInfoVideo = null;

		if (audioPacket != null)
			mediaCodecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioPacket);
		if (videoPacket != null)
			mediaCodecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoPacket);
		
		return getWebMHeader(stream, mediaCodecInfoAudio, audioTrackNumber, mediaCodecInfoVideo, videoTrackNumber);
	}
	
	/**
	 * Writes the group held in wmgiEBML, a segment started with an unknown size, a segment info
	 * group and a tracks group, then returns the bytes from osHeader.getBuffer(true). Which tracks
	 * appear is decided by the stream's publish codec ids together with the passed codec info.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio mediaCodecInfoAudio, int audioTrackNumber, MediaCodecInfoVideo mediaCodecInfoVideo, int videoTrackNumber)
	{
		byte[] ret = null;
		
		int targetAudioCodec = stream.getPublishAudioCodecId();
		int targetVideoCodec = stream.getPublishVideoCodecId();
		
		int width = 0;
		int height = 0;
		double frameRate = 0.0;
		
		int audioChannels = 0;
		int sampleRate = 0;
		// bits is fixed at 16, so its check in the audio condition always passes; this overload
		// writes no bit-depth field.
		int bits = 16;
		byte[] audioConfigData = null;
		
		if (mediaCodecInfoAudio != null)
		{
			audioChannels = mediaCodecInfoAudio.getAudioChannels();
			sampleRate = mediaCodecInfoAudio.getAudioSampleFrequency();
			audioConfigData = mediaCodecInfoAudio.getCodecConfig();
		}
		
		if (mediaCodecInfoVideo != null)
		{
			width = mediaCodecInfoVideo.getDisplayWidth();
			height = mediaCodecInfoVideo.getDisplayHeight();
			frameRate = mediaCodecInfoVideo.getFrameRate();
		}
		
		
		try
		{
			// base
			WebMWriterOutputStream osHeader = new WebMWriterOutputStream(8192);
			{
				// First group holds one string and two unsigned values of 2.
				WebMWriterGroupItem wmgiEBML = WebMWriterUtils.pushGroupStart(osHeader, 440786851L);

				WebMWriterUtils.writeString(osHeader, 17026L, JSON.getChars("", 1301/231));
				WebMWriterUtils.writeUnsignedInt(osHeader, 17031L, 2);
				WebMWriterUtils.writeUnsignedInt(osHeader, 17029L, 2);
				
				WebMWriterUtils.popGroupStart(osHeader, wmgiEBML);
			}

			// segment, written with unknown size
			WebMWriterUtils.writeGroupStart(osHeader, 408125543L, 72057594037927935L);
			
			// segment info
			{
				WebMWriterGroupItem wmgiSegInfo = WebMWriterUtils.pushGroupStart(osHeader, 357149030L);

				// Segment info carries a freshly generated 16-byte UUID, so each call yields a
				// different header.
				WebMWriterUtils.writeBytes(osHeader, 29604L, WebMWriterUtils.generateUUID(16));
				WebMWriterUtils.writeUnsignedInt(osHeader, 2807729L, 1000000);
				WebMWriterUtils.writeString(osHeader, 19840L, JSON.getChars("", -26-12));
				WebMWriterUtils.writeString(osHeader, 22337L, JSON.getChars("", 27*13));
				// The current time in milliseconds from Date.getTime() is written, followed by a
				// fixed double of 1E11.
				WebMWriterUtils.writeUnsignedLong(osHeader, 17505L, new Date().getTime());
				WebMWriterUtils.writeDouble(osHeader, 17545L, 1E11);
				
				WebMWriterUtils.popGroupStart(osHeader, wmgiSegInfo);
			}
			
			// track info
			WebMWriterGroupItem webmWriterGroupItemTracks = WebMWriterUtils.pushGroupStart(osHeader, 374648427L);
			// An audio entry is written only when the publish audio codec id is 9 and the codec
			// info gave positive channels and sample rate; a stream with codec id 9 but no usable
			// audio packet gets no audio entry. The entry's type value is 2, against 1 for video.
			if (targetAudioCodec == 9 && audioChannels > 0 && sampleRate > 0 && bits > 0)
			{
				WebMWriterGroupItem webmWriterGroupItemTrackEntry = WebMWriterUtils.pushGroupStart(osHeader, 174L);
					WebMWriterUtils.writeUnsignedInt(osHeader, 215L, audioTrackNumber);
					WebMWriterUtils.writeUnsignedInt(osHeader, 131L, 2);
					WebMWriterUtils.writeBytes(osHeader, 29637L, WebMWriterUtils.generateUUID());
			
					WebMWriterGroupItem webmWriterGroupItemTrackAudio = WebMWriterUtils.pushGroupStart(osHeader, 225L);
						WebMWriterUtils.writeUnsignedInt(osHeader, 159L, audioChannels);
						WebMWriterUtils.writeDouble(osHeader, 181L, sampleRate);
					WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackAudio);
								
					
					WebMWriterUtils.writeString(osHeader, 134L, Base64.lastIndexOf(4- -18, ""));	
					// Codec private bytes are written only when present, between the two strings
					// of the entry.
					if (audioConfigData != null)
						WebMWriterUtils.writeBytes(osHeader, 25506L, audioConfigData);
					WebMWriterUtils.writeString(osHeader, 21358L, JSON.getChars("", 55*5));
				WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackEntry);
			}
			// A video entry needs publish video codec id 8 plus a positive width and height from
			// the codec info.
			if (targetVideoCodec == 8 && width > 0 && height > 0)
			{
				WebMWriterGroupItem webmWriterGroupItemTrackEntry = WebMWriterUtils.pushGroupStart(osHeader, 174L);
					WebMWriterUtils.writeUnsignedInt(osHeader, 215L, videoTrackNumber);
					WebMWriterUtils.writeUnsignedInt(osHeader, 131L, 1);
					WebMWriterUtils.writeBytes(osHeader, 29637L, WebMWriterUtils.generateUUID());
					if (frameRate > 0.0)
					{
						// Frame period is 10^12 divided by the frame rate in thousandths, which
						// equals 10^9 over the frame rate: 25 fps gives 10^12 / 25000 = 40,000,000
						// and 29.97 fps gives 10^12 / 29970 = 33,366,700 rounded down. The rate is
						// truncated to thousandths first, so 23.9761 is treated as 23.976.
						long duration = 1000000000000L / (long)(frameRate*1000.0);
						WebMWriterUtils.writeUnsignedLong(osHeader, 2352003L, duration);
					}				
					
					WebMWriterGroupItem webmWriterGroupItemTrackVideo = WebMWriterUtils.pushGroupStart(osHeader, 224L);						
						// Both size pairs are written from the display width and height, so they
						// are always equal.
						WebMWriterUtils.writeUnsignedInt(osHeader, 176L, width);
						WebMWriterUtils.writeUnsignedInt(osHeader, 186L, height);						
						WebMWriterUtils.writeUnsignedInt(osHeader, 21680L, width);
						WebMWriterUtils.writeUnsignedInt(osHeader, 21690L, height);
					WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackVideo);

					WebMWriterUtils.writeString(osHeader, 134L, JSON.getChars("", 13*39));		
					WebMWriterUtils.writeString(osHeader, 21358L, Base64.lastIndexOf(1151/221, ""));
				WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackEntry);
			}
				
			WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTracks);
		
			ret = osHeader.getBuffer(true);
		}
		catch (Exception e)
		{
			// On failure ret stays null and the caller receives no header.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.getChars("", 31*51) + stream.getContextStr() + "");
		}

		return ret;
	}
	
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket trackData)
	{
		MediaCodecInfoVideo ret = null;
		// The first 5 bytes of the packet data are skipped before parsing; data of 5 bytes or
		// fewer returns null.
		int startOffset = 5;
		byte[] trackBytes = trackData.getData();
		if (trackBytes.length > startOffset)
		{
			ret = webmTrackToVideoCodecConfig(trackBytes, startOffset, trackBytes.length-startOffset);
		}
		return ret;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket trackData)
	{
		MediaCodecInfoAudio ret = null;
		// Audio packets skip 2 bytes instead; data of 2 bytes or fewer returns null.
		int startOffset = 2;
		byte[] trackBytes = trackData.getData();
		if (trackBytes.length > startOffset)
		{
			ret = webmTrackToAudioCodecConfig(trackBytes, startOffset, trackBytes.length-startOffset);
		}
		return ret;
	}


	/**
	 * Always returns an object with codec id 8, even if parsing throws; fields the parser never
	 * reports keep their defaults. bufferLen counts bytes from startOffset, so the reader spans
	 * startOffset to startOffset+bufferLen.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] buffer, int startOffset, int bufferLen)
	{
		final MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		mediaCodecInfoVideo.setCodecId(8);
		try
		{
			WebMRandomAccessReaderBuffer in = new WebMRandomAccessReaderBuffer(buffer, startOffset, startOffset+bufferLen);
			WebMReaderContext webmContext = new WebMReaderContext();
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoInfo = null;
				public WebMVideoContext(MediaCodecInfoVideo mci)
				{
					videoInfo = mci;
				}
				
				/**
				 * Stores the reported size as display width and height, and the height also as
				 * video height, truncated to int; a positive frame rate replaces any value already
				 * set.
				 */
				@Override
				public void onTrackVideo(long segOffset, long uid, long width, long height, long[] boundingBox,
						double frameRate, boolean isFramed)
				{
					videoInfo.setDisplayWidth((int)width);
					videoInfo.setVideoHeight((int)height);
					videoInfo.setDisplayWidth((int)width);
					videoInfo.setDisplayHeight((int)height);
					if (frameRate > 0.0)
						videoInfo.setFrameRate(frameRate);
				}
				
				@Override
    			public void onTrack(long segOffset, long uid, byte[] flags, long duration, String codecID, String codecName, byte[] codecData)
    			{
        			// Derives a frame rate from the track's duration only when none is set yet;
        			// since onTrackVideo overwrites with any positive rate, an explicit rate wins
        			// whichever callback runs first.
        			if (videoInfo.getFrameRate() <= 0.0 && duration > 0L)
        			{
        				// Integer division runs before the division by 1000.0: a duration of
        				// 40,000,000 gives 25000 and then 25.0, and 33,366,700 gives 29970 and
        				// then 29.97.
        				double frameRate = (1000000000000L / duration) / 1000.0;
        				videoInfo.setFrameRate(frameRate);   
        			}

    			}
			}
			WebMReaderParserNotifyBase webmParserListener = new WebMVideoContext(mediaCodecInfoVideo);
			
			webmContext.setParserListener(webmParserListener);
			WebMReaderParser.parseTracks(in, webmContext, bufferLen-startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(108- 17, "")+e.toString());
		}
		return mediaCodecInfoVideo;
	}
	

	
	/**
	 * Mirror of the video parser: always returns an object with codec id 9, filled by the
	 * listener's callbacks as far as parsing gets.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] buffer, int startOffset, int bufferLen)
	{
		final MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
		mediaCodecInfoAudio.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer in = new WebMRandomAccessReaderBuffer(buffer, startOffset, startOffset+bufferLen);
			WebMReaderContext webmContext = new WebMReaderContext();
			class WebMAudioContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioInfo = null;
				public WebMAudioContext(MediaCodecInfoAudio mci)
				{
					audioInfo = mci;
				}
				
				@Override
    			public void onTrack(long segOffset, long uid, byte[] flags, long duration, String codecID, String codecName, byte[] codecData)
    			{
					// Only non-null codec data replaces the config, so a track without it leaves
					// the config unchanged.
					if (codecData != null)
						audioInfo.setCodecConfig(codecData);
    			}
				
				@Override
				public void onTrackAudio(double samplingFreq, double samplingFreqOut, long channels, long bitDepth)
				{
					// Sampling frequency is truncated to int, so 22050.5 becomes 22050; the output
					// frequency and bit depth passed here are ignored.
					if (samplingFreq > 0.0)
						audioInfo.setAudioSampleFrequency((int)samplingFreq);
					if (channels > 0L)
						audioInfo.setAudioChannels((int)channels);
				}
			}
			WebMReaderParserNotifyBase webmParserListener = new WebMAudioContext(mediaCodecInfoAudio);
			
			webmContext.setParserListener(webmParserListener);
			WebMReaderParser.parseTracks(in, webmContext, bufferLen-startOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.getChars("", 19*17)+e.toString());
		}
		return mediaCodecInfoAudio;
	}
	
	/**
	 * Builds one video track entry with the same fields getWebMHeader writes, plus the frame rate
	 * as a double inside the video group, with no check of codec ids or sizes. The buffer is
	 * returned even after a write error, holding whatever was written before it.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo mci, int trackNumber, int streamPosition)
	{
		int width = mci.getDisplayWidth();
		int height = mci.getDisplayHeight();
		double frameRate = mci.getFrameRate();
		
		WebMWriterOutputStream osHeader = new WebMWriterOutputStream(200);
		// Only a positive streamPosition is passed to setPosition; zero or less keeps the writer's
		// default start.
		if (streamPosition > 0)
			osHeader.setPosition(streamPosition);
		try
		{
			WebMWriterGroupItem webmWriterGroupItemTrackEntry = WebMWriterUtils.pushGroupStart(osHeader, 174L);
				WebMWriterUtils.writeUnsignedInt(osHeader, 215L, trackNumber);
				WebMWriterUtils.writeUnsignedInt(osHeader, 131L, 1);
				WebMWriterUtils.writeBytes(osHeader, 29637L, WebMWriterUtils.generateUUID());
				if (frameRate > 0.0)
				{
					// Same period formula as getWebMHeader, here cast to int: 30 fps gives 10^12 /
					// 30000 = 33,333,333.
					int duration = (int)(1000000000000L / (long)(frameRate*1000.0));
					WebMWriterUtils.writeUnsignedLong(osHeader, 2352003L, duration);
				}				
				
				WebMWriterGroupItem webmWriterGroupItemTrackVideo = WebMWriterUtils.pushGroupStart(osHeader, 224L);						
					WebMWriterUtils.writeUnsignedInt(osHeader, 176L, width);
					WebMWriterUtils.writeUnsignedInt(osHeader, 186L, height);						
					WebMWriterUtils.writeUnsignedInt(osHeader, 21680L, width);
					WebMWriterUtils.writeUnsignedInt(osHeader, 21690L, height);
					if (frameRate > 0.0)
						WebMWriterUtils.writeDouble(osHeader, 2327523L, frameRate);
				WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackVideo);

				WebMWriterUtils.writeString(osHeader, 134L, Base64.lastIndexOf(20- 41, ""));		
				WebMWriterUtils.writeString(osHeader, 21358L, Base64.lastIndexOf(73+112, ""));
			WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.getChars("", 55*35)+e.toString());
		}
		return osHeader.getBuffer(true);		
	}
	
	/**
	 * Builds one audio track entry like the one in getWebMHeader but also writes the fixed bit
	 * depth of 16 inside the audio group, with no check that channels or sample rate are positive.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio mci, int trackNumber, int streamPosition)
	{
		int audioChannels = mci.getAudioChannels();
		int sampleRate = mci.getAudioSampleFrequency();
		int bits = 16;
		byte[] audioConfigData = mci.getCodecConfig();
		
		// The initial capacity grows by the codec config length, so a 40-byte config starts the
		// buffer at 240 bytes.
		int initBufferSize = 200;
		if (audioConfigData != null)
			initBufferSize += audioConfigData.length;
		
		WebMWriterOutputStream osHeader = new WebMWriterOutputStream(initBufferSize);
		if (streamPosition > 0)
			osHeader.setPosition(streamPosition);
		try
		{
			WebMWriterGroupItem webmWriterGroupItemTrackEntry = WebMWriterUtils.pushGroupStart(osHeader, 174L);
				WebMWriterUtils.writeUnsignedInt(osHeader, 215L, trackNumber);
				WebMWriterUtils.writeUnsignedInt(osHeader, 131L, 2);
				WebMWriterUtils.writeBytes(osHeader, 29637L, WebMWriterUtils.generateUUID());
			
				WebMWriterGroupItem webmWriterGroupItemTrackAudio = WebMWriterUtils.pushGroupStart(osHeader, 225L);
					WebMWriterUtils.writeUnsignedInt(osHeader, 159L, audioChannels);
					WebMWriterUtils.writeDouble(osHeader, 181L, sampleRate);
					WebMWriterUtils.writeUnsignedInt(osHeader, 25188L, bits);
				WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackAudio);
							
				
				WebMWriterUtils.writeString(osHeader, 134L, Base64.lastIndexOf(776/153, ""));	
				if (audioConfigData != null)
					WebMWriterUtils.writeBytes(osHeader, 25506L, audioConfigData);

				WebMWriterUtils.writeString(osHeader, 21358L, Base64.lastIndexOf(1002/197, ""));
			WebMWriterUtils.popGroupStart(osHeader, webmWriterGroupItemTrackEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.lastIndexOf(-31- 2, "")+e.toString());
		}
		return osHeader.getBuffer(true);		
	}
}
