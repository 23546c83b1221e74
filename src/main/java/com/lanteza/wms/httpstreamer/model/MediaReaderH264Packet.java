/*
 * Wraps one packet read from an MP4 track with its sample number and a sort timecode. The sort
 * timecode's clock is set by the reader: 90 kHz in fillChunk, 100 ns in fillChunkTrack. It also
 * keeps the byte offset where media data starts after the tag header, and a key-frame flag.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private int dataOffset = 0;
	private boolean keyFrame = false;
	/**
	 * Stays -1 until setSampleDesc is called.
	 */
	private long sampleDesc = -1;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, int dataOffset, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.dataOffset = dataOffset;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		// Reads the type from the wrapped packet, so it needs a non-null packet.
		return packet.getType();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public void setSampleDesc(long sampleDesc)
	{
		this.sampleDesc = sampleDesc;
	}
}
