package com.lanteza.wms.transcoder.model;

/**
 * A packet handed across the native transcoder boundary: bytes, length, timecode (with its
 * offset) and frame type (1 key, 2 inter, 3 disposable).
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	/**
	 * timecodeOffset is stored beside timecode and is never added into it here.
	 */
	public long timecodeOffset = 0;
	public long frameType = 0;

	public TranscoderPacket()
	{
	}

	/**
	 * Keeps the buffer reference as given, without copying it.
	 */
	public TranscoderPacket(byte[] buffer, long len, long timecode, long timecodeOffset, long frameType)
	{
		this.buffer = buffer;
		this.len = len;
		this.timecode = timecode;
		this.timecodeOffset = timecodeOffset;
		this.frameType = frameType;
	}
}
