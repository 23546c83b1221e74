/*
 * Receives a live stream's packets one chunk at a time. startChunk opens a chunk with a recording
 * number, codec ids, a start timecode, a context string and encryption info. addToChunk then feeds
 * it packet holders, and endChunk closes it at a stop timecode. The isPacketize and isValid codec
 * checks let the caller filter what it passes in.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int recordingNumber, int videoCodecId, int audioCodecId, long startTimecode, String contextStr, CencInfo encInfo);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isValidAudioCodec(int codecID);
	public boolean isValidVideoCodec(int codecID);
	public void endChunk(long stopTimecode);
}
