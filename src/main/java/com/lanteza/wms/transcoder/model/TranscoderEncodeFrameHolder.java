package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * An encoder's queue entry: a decoded frame to encode, a packet to pass through, or an
 * onMetaData packet to send at a timecode (isSetDataFrame: sent as @setDataFrame).
 */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Stays -1 unless the metadata constructor set it. Only that form carries a timecode.
	 */
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	/**
	 * Each constructor fills one payload field and leaves the other two null. A reader tells the
	 * entry's kind by which field is non-null.
	 */
	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
