/*
 * Declares a packet writer that is told the codec info and which tracks it can record. Chunks are
 * built through startChunk, addToChunk and endChunk, and onMetadata is sent on its own with a
 * timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordVideo();
	public boolean canRecordAudio();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);
	public void sendOnMetadata(long timeCode, AMFPacket metaData);
	public void startChunk(int index, int videoCodec, int audioCodec, long startTc, long chunkDuration);
	public void endChunk(long endTc, long utcTimeMs);
	public void addToChunk(DvrPacketHolder packets);
}
