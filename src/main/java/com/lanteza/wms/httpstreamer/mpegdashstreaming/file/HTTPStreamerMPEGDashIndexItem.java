/*
 * Describes one DASH representation of a file-based stream: its video/audio properties, bitrates
 * and timescales, plus an ordered list of segment index items. open() resolves the stream name and
 * creates an IMediaReaderMPEGDash, and indexFile() and the chunk getters then use that reader. The
 * reader is shared state guarded by mediaReaderLock, and chunk getters return null while it is
 * null. Before each chunk is filled, the CENC encryption info for that segment is fetched again
 * and stored on the segment item. Segments can be found by 1-based position or by a start
 * timecode.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	static final protected Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	static final protected String CLASSNAME = "";
	
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;

	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;
	
	protected String mimeType = Base64.lastIndexOf(1386 / 228, "");
	/**
	 * Segment entries in playback order. Position 0 holds segment 1, so chunk getters read
	 * items.get(chunkIndex-1).
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	/**
	 * Owning index. It supplies the application instance, session, stream and the CENC lookup
	 * context.
	 */
	protected HTTPStreamerMPEGDashIndex index = null;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;

	protected String audioLang = null;
	
	/**
	 * Encryption info for the whole item. updateEncInfo replaces it only when a segment's key
	 * bytes differ from the current ones.
	 */
	protected CencInfo encInfo = null;
	
	/**
	 * Opened by open() and released by close(). Every read or write happens under mediaReaderLock,
	 * so a chunk request sees either null or a reader that has finished open().
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();
	
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
    {
    	this.index = index;
    }

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the 0-based position of the appended item. For example, the first add returns 0 and
	 * the third returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for a position at or past the end. A negative position is passed on to the
	 * list, which throws.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int i)
	{
		IHTTPStreamerMPEGDashIndexItem indexItem = null;

		if (i < items.size())
			indexItem = items.get(i);
		
		return indexItem;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()	
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	
	/**
	 * Span from the first segment's start to the last segment's stop. For example, a first start
	 * of 0 and a last stop of 60000 give 60000. With no segments it falls back to the duration
	 * field, which is -1 unless set.
	 */
	public long getTrimmedDuration()
	{
		int cnt = items.size();
		if (cnt > 0)
		{
			IHTTPStreamerMPEGDashIndexItem firstItem = items.get(0);
			IHTTPStreamerMPEGDashIndexItem lastItem = items.get(cnt-1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode(); 
		}
		return duration;
	}
	
	public long getDuration()	
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}


	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}


	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return this.encInfo;
	}
	
	/**
	 * Has no effect on the reader until open() has set it.
	 */
	public void indexFile(IHTTPStreamerSession httpSession, String filePath)
	{
		// Index file
		synchronized(mediaReaderLock)
		{
			if (this.mediaReader != null)
			{
				this.mediaReader.indexFile(this);
			}
		}
		
		// Chunk index -1 asks for file-level encryption info rather than one segment's. The
		// current encInfo is passed in as the previous value.
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, filePath, httpSession, index, -1, encInfo);
		if (newEncInfo != null && newEncInfo.isValid())
		{
			this.encInfo = newEncInfo;
			// The stream name for the log line is built from the application name, the instance
			// name and the file path.
			String wmsStreamName = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + filePath;
			WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 555 / 80) + wmsStreamName + JSON.getChars("", 176 / 45) + encInfo.getKID());
		}
	}
	
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (this.mediaReader != null)
					this.mediaReader.close();
				this.mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(55 + 58, ""), e);
		}
	}
	
	/**
	 * Any existing reader is closed first. close() takes the same monitor again, which Java's
	 * reentrant locks allow.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (this.mediaReader != null)
				this.close();
			this.mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String defaultStreamPrefix = Base64.lastIndexOf(446 / 123, "");
			String streamNameFound = this.streamName;
			
	        // Alias resolution needs the concrete ApplicationInstance, so it only runs when
	        // resolvePlayAlias is set.
	        if (this.resolvePlayAlias)
	        	streamNameFound = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameFound, index.getHttpStreamerSession());

			if (streamNameFound != null)
			{
				// Element 0 is the extension and element 1 the name prefix. Both are passed on to
				// the reader factory and to reader.init/open.
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFound, defaultStreamPrefix);
				String streamExt = streamNameParts[0];
				String streamPrefix = streamNameParts[1];

				boolean hasQuery = streamExt.indexOf(JSON.getChars("", 80 - 78)) >= 0;
				int queryPos = streamExt.indexOf("");
				if (!hasQuery && queryPos >= 0)
					streamExt = streamExt.substring(0, queryPos);
		
				String nameWithExt = streamPrefix + Base64.lastIndexOf(38 + 8, "");
		
				// The factory picks a reader from the vhost's configured media readers using the
				// built name.
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), nameWithExt);
				if (reader != null)
				{
			        String streamPath = appInstance.getStreamStoragePath();
			        reader.init(appInstance, index.getStream(), nameWithExt, streamPath, streamExt);
			        reader.open(streamPath, streamExt);
			        // Only DASH-capable readers are kept. Any other reader is closed at once so it
			        // does not stay open unreferenced.
			        if (reader instanceof IMediaReaderMPEGDash)
			        {
			        	synchronized(mediaReaderLock)
			        	{
			        		// Assigned only after init and open have succeeded, so a failure
			        		// inside the try leaves mediaReader null.
			        		this.mediaReader = (IMediaReaderMPEGDash)reader;
			        	}
			        }
			        else
			        {
			        	reader.close();
						WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(917 / 248, "") + index.getStreamExt() + "" + this.streamName);
			        }

				}
				
			}
		}
		catch (Exception e)
		{
			// A failure is logged and not rethrown. The item then has no reader, and the chunk
			// getters return null.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(120 - 102, ""), e);
		}
	
		return;		
	}

	/**
	 * Round-robin cursors for getIndexByTimecode, one per track kind. Types 0 and 1 share the
	 * video cursor and type 2 uses the audio one.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	// Searches the items round-robin, starting after the last match for this track type
	private final long getIndexByTimecode(int type, long startTimecode)
	{
		IHTTPStreamerMPEGDashIndexItem indexItem = null;
		long foundIndex = -1;
		long timecode;
		long requestedTimecode;
		int counter;
		
		if (type == 1 || type == 0)
		{
			// Types 0 and 1 use the video timescale, and any other type uses the audio timescale.
			requestedTimecode = Math.round(((double)(startTimecode) * 1000.0) / timescaleVideo);
			counter = nextVideoTimecodeIndex;
		}
		else
		{
			requestedTimecode = Math.round(((double)(startTimecode) * 1000.0) / timescaleAudio);
			counter = nextAudioTimecodeIndex;
		}

		int itemCount = items.size();
		
		for(int i = 0; i< itemCount; i++)
		{
			indexItem = items.get(counter);
			timecode = indexItem.getStartTimecode();
			// Wraps to the start so the search can begin mid-list and still visit every item once.
			counter++;
			if (counter == itemCount)
				counter = 0;
			
            if (timecode == requestedTimecode)
            {
                foundIndex = indexItem.getIndex();
                break;
            }
		}
		// The cursor is left just past the match, so a request for the following segment usually
		// matches on the first step.
		if (type == 1 || type == 0)
		{
			nextVideoTimecodeIndex = counter;
		}
		else
		{
			nextAudioTimecodeIndex = counter;
		}		
		
		return foundIndex;
	}

	/**
	 * Stores new encryption info on the segment item whenever it is valid. The item-level encInfo
	 * and the log line change only when the key bytes differ.
	 */
	private final void updateEncInfo(IHTTPStreamerSession httpSession, String filePath, IHTTPStreamerMPEGDashIndexItem indexItem, long chunkIndex)
	{
		byte[] oldKeyBytes = null;
		byte[] newKeyBytes = null;
		
		// Snapshot of the current key taken before the lookup, so the comparison is against the
		// key as it was before the call.
		if (encInfo != null && encInfo.isValid())
			oldKeyBytes = encInfo.getEncKeyBytes().clone();
			
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, filePath, httpSession, index, chunkIndex, encInfo);
		if (newEncInfo != null && newEncInfo.isValid())
		{
			indexItem.setEncInfo(newEncInfo);
			newKeyBytes = newEncInfo.getEncKeyBytes();

			// When there was no previous valid key, oldKeyBytes is null, so the first valid key
			// always counts as a change.
			if (!Arrays.equals(newKeyBytes, oldKeyBytes))
			{
				this.encInfo = newEncInfo;
				String wmsStreamName = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + filePath;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(41 * 25, "") + wmsStreamName + JSON.getChars("", 29 * 37) + chunkIndex + Base64.lastIndexOf(-24 - -54, "") + encInfo.getKID());
			}
		}
	}

	/**
	 * The chunk is created with type 0 and index -1, which marks an init segment. The first
	 * segment item supplies the context. With no items, items.get(0) throws and null is returned.
	 */
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String filePath, int options)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			chunk = new MPEGDashDashChunk(0, -1);
			// Encryption info is refreshed before the reader check, so key changes are recorded
			// even when no reader is open.
			updateEncInfo(httpSession,filePath, indexItem, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(23 * 37, ""), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String filePath, int options, long chunkIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// Valid positions are 1 through items.size(). For example, with 10 segments, index 10
			// reads items.get(9) and index 11 returns null.
			if (chunkIndex > items.size() || chunkIndex < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunkIndex-1));
			chunk = new MPEGDashDashChunk(0, chunkIndex);
			updateEncInfo(httpSession,filePath, indexItem, chunkIndex);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(61 - 31, ""), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String filePath, int options, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try 
		{
			// A lookup miss yields -1, which fails the range check below and gives null.
			long chunkIndex = getIndexByTimecode(0, timecode);
			if (chunkIndex > items.size() || chunkIndex < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunkIndex-1));
			chunk = new MPEGDashDashChunk(0, chunkIndex);
			updateEncInfo(httpSession,filePath, indexItem, chunkIndex);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 11 * 13), e);
		}
		return chunk;
	}

	/**
	 * Same flow as getMediaInit, but the chunk is typed 1 for the video track.
	 */
	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String filePath, int options)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			chunk = new MPEGDashDashChunk(1, -1);
			updateEncInfo(httpSession,filePath, indexItem, -1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 42 - -19), e);
		}
		return chunk;
	}

	/**
	 * Same flow as getMediaChunk with a video-typed chunk.
	 */
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String filePath, int options, long chunkIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			if (chunkIndex > items.size() || chunkIndex < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunkIndex-1));
			chunk = new MPEGDashDashChunk(1, chunkIndex);
			updateEncInfo(httpSession,filePath, indexItem, chunkIndex);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(34 + 47, ""), e);
		}
			
		return chunk;
	}

	/**
	 * Uses type 1, which shares the video cursor and timescale with type 0.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String filePath, int options, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try 
		{
			long chunkIndex = getIndexByTimecode(1, timecode);
			if (chunkIndex > items.size() || chunkIndex < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunkIndex-1));
			chunk = new MPEGDashDashChunk(1, chunkIndex);
			updateEncInfo(httpSession,filePath, indexItem, chunkIndex);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -22 - -64), e);
		}
			
		return chunk;
	}

	/**
	 * Same flow as getMediaInit, but the chunk is typed 2 for the audio track.
	 */
	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String filePath, int options)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			chunk = new MPEGDashDashChunk(2, -1);
			updateEncInfo(httpSession,filePath, indexItem, -1);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 775 / 198), e);
		}
		return chunk;
	}

	/**
	 * Same flow as getMediaChunk with an audio-typed chunk.
	 */
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String filePath, int options, long chunkIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			if (chunkIndex > items.size() || chunkIndex < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)(chunkIndex-1));
			chunk = new MPEGDashDashChunk(2, chunkIndex);
			updateEncInfo(httpSession,filePath, indexItem, chunkIndex);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(9 * 39, ""), e);
		}
			
		return chunk;
	}

	/**
	 * Type 2 uses the audio timescale and the audio cursor, so audio lookups don't move the video
	 * position.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String filePath, int options, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try 
		{
			long chunkIndex = getIndexByTimecode(2, timecode);
			if (chunkIndex > items.size() || chunkIndex < 1)
				return null;
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)chunkIndex - 1);
			chunk = new MPEGDashDashChunk(2, chunkIndex);
			updateEncInfo(httpSession,filePath, indexItem, chunkIndex);

			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-4 - -15, ""), e);
		}
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int level)
	{
		this.avcLevel = level;
	}
	
	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int profile)
	{
		this.avcProfile = profile;
	} 
	
	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	} 

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long bps)
	{
		calculatedBitrate = bps;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int width)
	{
		displayWidth = width;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int height)
	{
		displayHeight = height;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrate)
	{
		bitrateVideo = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrate)
	{
		bitrateAudio = bitrate;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescale)
	{
		timescaleAudio = timescale;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescale)
	{
		timescaleVideo = timescale;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String ngrp)
	{
		this.vodTranscodeNGRP = ngrp;
	}

	public String getAudioLang()
	{
		return audioLang;
	}
	
	public void setAudioLang(String lang)
	{
		this.audioLang = lang;
	}
}
