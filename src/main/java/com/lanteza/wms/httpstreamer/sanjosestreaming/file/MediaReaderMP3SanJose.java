/*
 * Serves an MP3 file to the San Jose HTTP streamer in two phases over the state inherited from the
 * MP3 reader. indexFile describes the file on an index item (metadata, duration, audio codec
 * fields, bitrate) and splits the playable range into fixed-length chunk entries. fillChunk later
 * reads the MP3 frames for one such entry and wraps each one as an RTMP audio message in the
 * output chunk. Both phases run under the shared lock because they move the same bitstream and
 * currentSample position. Chunk lengths come from properties read once, on the first indexFile
 * call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Defaults in milliseconds, replaced by loadProperties; chunkDuration sets both the length of
	 * each index entry and the re-seek window in fillChunk.
	 */
	private int minChunkDuration = 500;
	private int chunkDuration = 10000;
	private boolean propertiesPending = true;
	
	/**
	 * Reads the chunk settings only on the first call; each key is looked up in the streamer
	 * properties and then in the application instance's HTTP streamer properties, whose value wins
	 * because it is read with the first result as its default. The pending flag is cleared even
	 * when there is no application context, so later calls keep the defaults.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = item.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
				minChunkDuration = props.getPropertyInt(Base64.lastIndexOf(-62 - -26, ""), minChunkDuration);
				minChunkDuration = appInstanceProps.getPropertyInt(JSON.getChars("", 883 / 192), minChunkDuration);
				chunkDuration = props.getPropertyInt(JSON.getChars("", 13 - 9), chunkDuration);
				chunkDuration = appInstanceProps.getPropertyInt(Base64.lastIndexOf(11 - 48, ""), chunkDuration);
			}
			propertiesPending = false;
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		loadProperties(item);
		
		synchronized (lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.lastIndexOf(17 + 21, "");
				if (metaDataStr != null)
					item.setMetaData(metaDataStr);
				item.setDuration(duration);
				item.setMimeType(mimeType);
				MediaCodecInfoAudio codecInfoAudio = item.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				// Bits per second from byte count and millisecond duration, e.g. 1,250,000 bytes
				// over 100,000 ms gives 1000 * 10,000,000 / 100,000 = 100,000; skipped when either
				// value is zero.
				if (streamSize > 0 && duration > 0)
				{
					int audioBitrate = (int) (1000 * (8 * streamSize) / duration);
					item.setAudioBitrate(audioBitrate);
					item.setCalculatedBitrate(audioBitrate);
				}
				
				long newStreamPlayStart = item.getPlayStart();
				long newStreamPlayDuration = item.getPlayDuration();
				item.getPlaySeek();
				
				// Playback window: it starts at the requested play start if that is positive, else
				// at 0, and ends at the file end or, with a positive play duration, at start plus
				// duration capped at the file end.
				long startTimecode = 0;
				if (newStreamPlayStart > 0)
					startTimecode = newStreamPlayStart;
				
				int id = 0;
				long stopTimecode = duration;
				if (newStreamPlayDuration > 0)
					stopTimecode = Math.min(duration, newStreamPlayStart + newStreamPlayDuration);
				
				// Cuts the window into consecutive entries of chunkDuration, shortening the last
				// one, numbered from 1; e.g. 0 to 25,000 ms with 10,000 ms chunks yields
				// [0,10000], [10000,20000], [20000,25000].
				while(true)
				{					
					long duration = chunkDuration;

					if(startTimecode + duration > stopTimecode)
						duration = stopTimecode - startTimecode; 

					if(duration <= 0)
						break; 
				
					HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
					indexItem.setIndex(++id);
					indexItem.setStartTimecode(startTimecode);
					indexItem.setStopTimecode(startTimecode+duration);
					// fillChunk locates audio by these timecodes, not by the sample fields, which
					// are set to -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					item.addIndexItem(indexItem);
					startTimecode += duration;
					
					if(startTimecode >= stopTimecode)
						break;
				}
				
				IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream's length and its duration, converted from milliseconds to
					// seconds, on the session under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), super.length, super.duration / 1000.0);
					httpSession.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, so the item keeps whatever fields and entries
				// were set before the error.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.getChars("", 3 * 31), e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexFileIndexItem, IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int chunkIndex)
	{
		synchronized (lock)
		{
			try
			{
				long chunkStartTC = chunkIndexItem.getStartTimecode();
				long chunkStopTC = chunkIndexItem.getStopTimecode();
	
				chunk.setStartTimecode(chunkStartTC);
				chunk.setDuration(chunkStopTC - chunkStartTC);
				chunk.setStreamMode(2);
	
				// Re-seeks only when the current position lies before the chunk start or at least
				// half a chunk past it; e.g. for a chunk at 20,000 ms with 10,000 ms chunks,
				// positions 20,000 to 24,999 keep reading sequentially.
				long absStartTC = sample2TC(currentSample);
				if (absStartTC < chunkStartTC || absStartTC >= (chunkStartTC + (chunkDuration / 2)))
				{
					PlaylistSeekResult sr = seek(chunkStartTC, 3);
					if (sr != null)
					{
						setStreamPosition(sr.getStreamPos());
						absStartTC = sample2TC(currentSample);
					}
				}
	
				Header h = null;
				while ((h = bitstream.readFrame()) != null)
				{
					// A frame without a positive size ends the chunk; bitrateErrorSent limits the
					// error log to one entry per reader.
					if (bitstream.framesize <= 0) 
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.getChars("", 316 / 62) + bitstream.framesize + JSON.getChars("", 7 * 37));
							bitrateErrorSent = true;
						}
						break;
					}
	
					if (bitstream.framesize + 5 > 0)
					{
						// Message body is one packet header byte, then the frame's sync header,
						// then the frame bytes, each copied at a running offset.
						byte[] audioBytes = new byte[1 + syncHeader.length + bitstream.framesize];
						int audioBytesOfs = 0;
	
						h.getSyncHeader(syncHeader);
						audioBytes[audioBytesOfs++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, audioBytes, audioBytesOfs, syncHeader.length);
						audioBytesOfs += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, audioBytes, audioBytesOfs, bitstream.framesize);
						audioBytesOfs += bitstream.framesize;
	
						// 8 is the RTMP audio message type
						chunk.addRTMPHeader(8, audioBytes.length, absStartTC);
						chunk.addBlock(audioBytes, 0, audioBytes.length);
						chunk.addRTMPFooter(audioBytes.length);
					}
	
					bitstream.closeFrame();
	
					// Advancing by samplesPerFrame moves the timecode forward one frame; the loop
					// stops at the first frame starting at or past the chunk stop, or at the end
					// of the stream.
					currentSample += samplesPerFrame;
					absStartTC = sample2TC(currentSample);
	
					if (absStartTC >= chunkStopTC)
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.lastIndexOf(266 / 49, ""), e);
			}
		}
	}
}
