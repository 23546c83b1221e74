/*
 * Receives decoded ShoutCast output: header and metadata maps, AAC codec config with a timecode,
 * AAC frames with a byte count, MP3 frames with format and packet bytes, and onTrim.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> map);
	public void onHeaderData(Map<String, String> map);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long tc);
	public void onFrameAAC(AACFrame frame, byte[] data, long byteCount);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] packetHeader, byte[] packetTrailer);
	public void onTrim();
}
