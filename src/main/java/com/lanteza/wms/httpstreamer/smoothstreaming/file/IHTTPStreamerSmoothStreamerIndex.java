/*
 * Declares a VOD Smooth Streaming index. It is set up by init with the session, context,
 * extension, stream name, play window and transcode group, and has open, indexFile and close
 * calls. It serves the manifest text and fragments looked up by stream type, stream id and
 * timecode. It also exposes PlayReady key info, separate audio and video encryptors, and a
 * settable video start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

/*
 * The index of a VOD Smooth Streaming presentation (one file or a media list): its manifest and its fragments.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appCtx, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);

	public void open();

	public void indexFile();

	public void close();

	public boolean isReloadMediaList();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	public SmoothStreamerFileFragmentList getFragment(int streamType, int streamId, long timecode, boolean forceFragment);

	public IHTTPStreamerSession getHttpStreamerSession();

	public IHTTPStreamerApplicationContext getAppContext();

	public String getStreamName();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
}
