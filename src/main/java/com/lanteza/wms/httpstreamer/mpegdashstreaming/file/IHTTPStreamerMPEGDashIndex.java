/*
 * Contract for the index of a DASH stream that a session builds from a media URI. It is
 * initialized with the application context, session, URI and extension, a play window and a
 * caption request. It then indexes the media with indexFile and serves manifests by profile and
 * manifest type and segments by chunk id. It also lists the streams and their bitrates, as numbers
 * and as strings, with lookups from a bitrate string back to a stream name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * The playStart, playDuration, playSeek, caption request and transcode values given here can
	 * also be read and replaced through the accessors below.
	 */
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String mediaURI, String mediaExt, String streamAlias, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public WMSProperties getProperties();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public void init();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public long getMaxSMILFileSize();
	public void setMaxSMILFileSize(long maxFileSize);
	/**
	 * getAppContext and getApplicationContext both return an IHTTPStreamerApplicationContext.
	 */
	public IHTTPStreamerApplicationContext getAppContext();
	public IApplicationInstance getAppInstance();
	public String getStreamExt();
	public IMediaStream getStream();
	public String xmlCleanStr(String str);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
	public boolean isReloadMediaList();
	public int getNumStreams();
	/**
	 * Two name lists are offered, raw and processed, alongside the stream count.
	 */
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	/**
	 * Bitrates come as longs and as strings, and as separate audio and video string lists.
	 */
	public List<Long> getBitratesLongs();
	public List<String> getBitratesStrings();
	public List<String> getBitratesAudio();
	public List<String> getBitratesVideo();
	/**
	 * Each lookup takes a bitrate string and returns a stream name; the three match the combined,
	 * audio and video bitrate lists.
	 */
	public String bitrateStrToStreamName(String bitrateStr);
	public String bitrateAudioStrToStreamName(String bitrateStr);
	public String bitrateVideoStrToStreamName(String bitrateStr);
	/**
	 * Indexing reports its outcome as a boolean and takes an ID3 tag set string along with the
	 * session.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String id3TagSet);
	public void close();
	public void open();
	public MPEGDashProfileManifest getManifest(int profile, int manifestType);
	/**
	 * Segments are fetched by MPEGDashChunkId and come back as MPEGDashDashChunk objects.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
}
