/*
 * Builds and reads the video fields of a sample entry. When the entry is pre-formatted, getBytes
 * returns the base class's kept bytes; otherwise it builds a 70-byte block from width and height
 * plus fixed values. parse reads back only width and height from after the 16-byte header.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

/**
 * Video sample entry fields (ISO/IEC 14496-12 VisualSampleEntry after the data reference index):
 * pre-defined and reserved (16), width (2), height (2), resolutions 72 dpi (8), reserved (4),
 * frame count (2), compressor name (32), depth (2), pre-defined -1 (2).
 */
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static final int SIZE = 70;

	private int videoWidth = 0;
	private int videoHeight = 0;

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getSize()
	{
		return SIZE;
	}

	@Override
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();

		byte[] rawData = new byte[SIZE];
		BufferUtils.intToByteArray(videoWidth, rawData, 16, 2);
		BufferUtils.intToByteArray(videoHeight, rawData, 18, 2);
		// 0x00480000 is 72 in 16.16 fixed point, written once for horizontal and once for vertical
		// resolution; bytes 28 to 31 stay zero as reserved.
		BufferUtils.intToByteArray(0x00480000, rawData, 20, 4);
		BufferUtils.intToByteArray(0x00480000, rawData, 24, 4);
		BufferUtils.intToByteArray(1, rawData, 32, 2);
		// Compressor name bytes 34 to 65 stay zero; depth 0x0018 is 24, and 0xffff in two bytes is
		// the pre-defined -1.
		BufferUtils.intToByteArray(0x0018, rawData, 66, 2);
		BufferUtils.intToByteArray(0xffff, rawData, 68, 2);
		return rawData;
	}

	@Override
	public int parse(byte[] rawData)
	{
		int o = super.parse(rawData);
		// Parsing needs 16 + 70 = 86 bytes, else it returns 0.
		if (o == 0 || rawData.length < o + SIZE)
			return 0;

		videoWidth = BufferUtils.byteArrayToInt(rawData, o + 16, 2);
		videoHeight = BufferUtils.byteArrayToInt(rawData, o + 18, 2);
		return o + SIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfigVideo))
			return false;
		QTWriterTrackCodecConfigVideo video = (QTWriterTrackCodecConfigVideo)obj;
		return videoWidth == video.videoWidth && videoHeight == video.videoHeight && super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return videoWidth * 31 + videoHeight;
	}
}
