/*
 * Describes one live MPEG-DASH stream: plain setters and getters hold its media properties, and a
 * list collects the index entries added to it. indexStream and every init and chunk getter pass
 * the request to the live packetizer stored by setLivePacketizer. Each init or chunk getter
 * catches any exception, logs it and returns null. So a null result can mean a failed call, or one
 * made before any packetizer was set, or a chunk the packetizer simply did not return.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected static final String CLASSNAME = "";
	protected String metaData = null;

	/**
	 * Width, height and their display values start at -1, as does duration, while bitrates,
	 * timescales and rates start at 0; callers can tell an unset value from a stored one only by
	 * these defaults.
	 */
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
	protected double frameRate = 0.0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;

	protected String mimeType = Base64.lastIndexOf(-40 - -17, "");

	/**
	 * Entries keep insertion order, and an entry's position in this list is the value addIndexItem
	 * returned for it.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	/**
	 * The owning index is fixed by the constructor and has no setter here.
	 */
	protected HTTPStreamerMPEGDashLiveIndex index = null;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected String audioLang = null;
	
	protected CencInfo encInfo = null;
	
	/**
	 * Stays null until setLivePacketizer runs, and every delegating method below relies on it.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
	
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex mpegDashIndex)
	{
		index = mpegDashIndex;
	}

	/**
	 * Appends without checking for duplicates and returns the new entry's position: the first call
	 * returns 0, the third returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Only the upper bound is checked, so an index at or past the size gives null, while a
	 * negative index makes ArrayList throw IndexOutOfBoundsException.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}
	
	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}
	
	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}
	
	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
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
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang()
	{
		return audioLang;
	}
	
	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
	
	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizerMPEGDash;
	}
	
	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
	{
		livePacketizerMPEGDash = livePacketizer;
	}
	
	/**
	 * Does nothing when no packetizer is set; otherwise the packetizer is handed this item, not
	 * the session or name passed in.
	 */
	public void indexStream(IHTTPStreamerSession httpSession, String streamName)
	{
		if(livePacketizerMPEGDash != null)
		{
			livePacketizerMPEGDash.indexStream(this);
		}
	}
	
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	/**
	 * The same pattern repeats in every getter below: ask the packetizer, and on any exception log
	 * it with the stack trace and return null. A call before setLivePacketizer throws inside the
	 * try and ends the same way.
	 */
	public MPEGDashDashChunk getMediaInit(int muxMode)
	{
		MPEGDashDashChunk media = null;
		try
		{
			media = livePacketizerMPEGDash.getMediaInit(muxMode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 501 / 117), e);
		}
		return media;
	}
	
	/**
	 * The timecode is passed through unchanged, so its unit is whatever the packetizer expects for
	 * chunk lookup.
	 */
	public MPEGDashDashChunk getMediaChunk(int muxMode, long timecode)
	{
		MPEGDashDashChunk media = null;
		try
		{
			media = livePacketizerMPEGDash.getMediaChunk(muxMode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(56 - 31, ""), e);
		}
		return media;
	}
	
	/**
	 * Looks up by time in seconds rather than by chunk timecode, leaving the mapping from seconds
	 * to a chunk to the packetizer.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int muxMode, long timeSeconds)
	{
		MPEGDashDashChunk mediaChunk = null;
		try
		{
			mediaChunk = livePacketizerMPEGDash.getMediaChunkByTime(muxMode, timeSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(28 - -10, ""), e);
		}
		return mediaChunk;
	}

	/**
	 * Video-only form of getMediaInit, with the same null-on-failure result.
	 */
	public MPEGDashDashChunk getVideoInit(int muxMode)
	{
		MPEGDashDashChunk video = null;
		try
		{
			video = livePacketizerMPEGDash.getVideoInit(muxMode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 28 - 39), e);
		}
		return video;
	}
	
	/**
	 * Video-only form of getMediaChunk; the returned chunk comes straight from the packetizer.
	 */
	public MPEGDashDashChunk getVideoChunk(int muxMode, long timecode)
	{
		MPEGDashDashChunk video = null;
		try
		{
			video = livePacketizerMPEGDash.getVideoChunk(muxMode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 6 - 25), e);
		}
		return video;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int muxMode, long timeSeconds)
	{
		MPEGDashDashChunk videoChunk = null;
		try
		{
			videoChunk = livePacketizerMPEGDash.getVideoChunkByTime(muxMode, timeSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 38 - -45), e);
		}
		return videoChunk;
	}

	/**
	 * Audio-only init, failing to null like the others.
	 */
	public MPEGDashDashChunk getAudioInit(int muxMode)
	{
		MPEGDashDashChunk audio = null;
		try
		{
			audio = livePacketizerMPEGDash.getAudioInit(muxMode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 37 * 23), e);
		}
		return audio;
	}
	
	public MPEGDashDashChunk getAudioChunk(int muxMode, long timecode)
	{
		MPEGDashDashChunk audio = null;
		try
		{
			audio = livePacketizerMPEGDash.getAudioChunk(muxMode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 25 * 45), e);
		}
		return audio;
	}
	
	/**
	 * Audio-only lookup by seconds; as with the other getters, the caller must treat null as no
	 * chunk available.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int muxMode, long timeSeconds)
	{
		MPEGDashDashChunk audioChunk = null;
		try
		{
			audioChunk = livePacketizerMPEGDash.getAudioChunkByTime(muxMode, timeSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 219 / 39), e);
		}
		return audioChunk;
	}
}
