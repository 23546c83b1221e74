/*
 * Contract for a writer that builds chunks. startChunk opens one with a stream mode, codecs and
 * the video and audio start timecodes, addToChunk adds packets, and endChunk closes it at the
 * video end timecode. The codec info can be replaced through the setters, and three queries report
 * which media kinds are packetized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long videoStartTimecode, long audioStartTimecode);
	public void endChunk(long videoEndTimecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio audio);
	public void setCodecInfoVideo(MediaCodecInfoVideo video);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void resetStream();
}
