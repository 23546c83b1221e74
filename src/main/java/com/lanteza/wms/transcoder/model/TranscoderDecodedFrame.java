package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame on its way through the scaler to the encoders: its timecode, frame type and
 * the decoder and encoder buffer numbers it sits in.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	/**
	 * Both buffer numbers stay -1 until one is assigned on that side.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
