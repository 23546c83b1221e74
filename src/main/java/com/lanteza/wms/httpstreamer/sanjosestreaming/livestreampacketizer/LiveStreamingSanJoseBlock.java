package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/*
 * A slice of a byte array that makes up part of a fragment.
 */
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * Adds no state to PacketFragment and only names a block of a fragment.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
