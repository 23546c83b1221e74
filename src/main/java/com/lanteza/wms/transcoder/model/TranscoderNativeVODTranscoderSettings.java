package com.lanteza.wms.transcoder.model;

/**
 * The output settings of a VOD video transcode, read by the native transcoder: codec and encoder
 * implementation, bitrate, frame size and rate, profile and key frame interval, and the codec
 * config of the source.
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * The codec starts at 7 and the implementation at the stream-wide default, while every other
	 * field starts at zero or null.
	 */
	public long codec = 7;
	public long implementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT;
	public long bitrate = 0;
	public long frameWidth = 0;
	public long frameHeight = 0;
	/**
	 * frameRate is the only fractional field, so a rate such as 29.97 keeps its fraction.
	 */
	public double frameRate = 0;
	public long profile = 0;
	public long keyFrameInterval = 0;
	public byte[] sourceCodecConfig = null;
}
