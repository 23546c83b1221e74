/*
 * Extends IMediaReader with Smooth Streaming setup: audio and video switches, the manifest's major
 * and minor version, and the session. indexEntry indexes one entry, and per-bitrate getters return
 * the audio or video fragment found at a given time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/*
 * A media reader that indexes a file into Smooth Streaming fragments and writes them.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean isSmoothVideo);

	public void setSmoothAudio(boolean isSmoothAudio);

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);

	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long time, int bitrate);

	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long time, int bitrate);
}
