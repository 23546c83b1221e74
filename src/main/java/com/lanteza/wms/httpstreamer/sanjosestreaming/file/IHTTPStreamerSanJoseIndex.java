/*
 * Declares what an HDS index offers. Lifecycle calls are two init forms, open, indexFile and
 * close. Lookups map a bitrate string to a stream name or to bootstrap bytes, return the manifest
 * text, and fetch a fragment by bitrate index and timecode. Accessors expose the application
 * context, session, application instance, stream, name and extension, and isReloadMediaList
 * reports whether the media list should be read again.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/*
 * The HDS index of a VOD file, a media list or a live media list: its renditions, bootstrap (abst) data, F4M manifest and fragments.
 */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * The play window comes in three values (playStart, playDuration, playSeek), along with a
	 * timed-text request and a VOD transcode group name.
	 */
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpStreamerSession, String extension, String streamNamePrefix, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public void init();
	public void open();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();
	/**
	 * There are two name lists, a raw one and a plain one.
	 */
	public List<String> getStreamNamesRaw();
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public byte[] getABSTData(String bitrateStr);
	public String getPlaylistStr();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateIndex, long timecode);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public IApplicationInstance getAppInstance();
	public IMediaStream getStream();
	public String getStreamName();
	public String getStreamExt();
	public boolean isReloadMediaList();
}
