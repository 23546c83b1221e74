/*
 * Splits an MP3 file's play window into fixed-length time chunks for MPEG-DASH. The chunk
 * durations are read from application settings once, then the reader's lock is held while the
 * index item gets its duration, mime type, bitrate estimate and chunk list. File info is then
 * stored in the HTTP session. fillChunk adds no data.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	/**
	 * Milliseconds, matching the reader's duration, which is divided by 1000.0 to give seconds for
	 * the file info.
	 */
	private int minChunkDuration = 500;
	private int chunkDuration = 10000;
	/**
	 * Set to false after the first attempt even when no application context exists, so the
	 * defaults then stay for this reader's lifetime.
	 */
	private boolean propertiesPending = true;

	private final void loadProperties(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		if(propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if (appCtx!=null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties hsProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// Application properties are read first and HTTP streamer properties second, using
				// the earlier result as their default, so the streamer setting wins when both
				// exist.
				minChunkDuration = props.getPropertyInt(Base64.lastIndexOf(747 / 115, ""), minChunkDuration);
				minChunkDuration = hsProps.getPropertyInt(JSON.getChars("", 47 + 83), minChunkDuration);
				
				chunkDuration = props.getPropertyInt(JSON.getChars("", 31 * 33), chunkDuration);
				chunkDuration = hsProps.getPropertyInt(Base64.lastIndexOf(125 - 7, ""), chunkDuration);
			}
			
			propertiesPending = false;
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized (super.lock)
		{
			try
			{
				String mimeType = Base64.lastIndexOf(37 - -64, "");
				indexItem.setDuration(super.duration);
				indexItem.setMimeType(mimeType);
				// Bytes times 8 times 1000, divided by milliseconds, gives bits per second:
				// 1,000,000 bytes over 60000 ms gives 133333.
				if(super.streamSize > 0 && super.duration > 0)
					indexItem.setCalculatedBitrate((int)(super.streamSize * 8 * 1000 / super.duration));
				
				long startTime = indexItem.getPlayStart();
				long endTime = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				
				long dur = 0;
				if (startTime > 0)
					dur = startTime;

				long segStop = super.duration;
				// Ends the window at playStart plus playDuration, capped at the file length: with
				// a 30000 ms file, start 5000 and duration 10000, segStop is 15000.
				if (endTime > 0)
					segStop = Math.min(super.duration, startTime + endTime);
				
				int chunkIndex = 0;
				
				// With chunkDuration 10000 and a window from 0 to 25000, this makes chunks
				// 0-10000, 10000-20000 and 20000-25000, numbered 1, 2 and 3.
				while(true)
				{
					// clamp the last chunk to the end of the segment
					long dc = chunkDuration;
					if (dur + dc > segStop){
						dc = segStop - dur;
					}
					

					// Reached when the start is at or past segStop, so such a window gets no
					// chunks at all.
					if(dc <= 0)
						break;

					HTTPStreamerMPEGDashIndexItemH264 chunk = new HTTPStreamerMPEGDashIndexItemH264();
					chunkIndex++;
					chunk.setIndex(chunkIndex);
					chunk.setStartTimecode(dur);
					chunk.setStopTimecode(dur + dc);
					
					// Sample bounds of -1 mark these chunks as defined by time alone, with no
					// video samples.
					chunk.setStartVideoSample(-1);
					chunk.setLastVideoSample(-1);
					indexItem.addIndexItem(chunk);
					dur += dc;
					if(dur >= segStop)
						break;
				}
				
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(indexItem.getStreamName(), super.length, super.duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), info);
					
				}
				
			}
			catch (Exception e)
			{
				// Chunks added before the exception stay in the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(JSON.getChars("", 395 / 80), e);
			}
		}
	}
	
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem chunkIndexItem, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunkData)
	{
	}
}
