/*
 * Value object for one SEI message. The payload is a range inside a shared byte array, so it
 * points into an unescaped RBSP copy and no bytes are copied out.
 */
package com.lanteza.wms.media.h264;

/**
 * One sei_message() of an H.264 SEI NAL unit: payload type and payload bytes.
 */
public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	/**
	 * Index of the SEI NAL unit within its frame that the message came from, counted from 0. It
	 * stays -1 until extraction sets it.
	 */
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
