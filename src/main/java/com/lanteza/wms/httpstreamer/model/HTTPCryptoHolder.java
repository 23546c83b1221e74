package com.lanteza.wms.httpstreamer.model;

/*
 * A sample waiting to be encrypted: its time, packet type (8 audio, 9 video) and where its bytes are.
 */
public class HTTPCryptoHolder
{
	public long time = 0;
	public int type = 0;
	public byte[] data = null;
	public int offset = 0;
	public int size = 0;

	/**
	 * Stores the array reference as given, so later changes to it show through.
	 */
	public HTTPCryptoHolder(long time, int type, byte[] data, int offset, int size)
	{
		this.time = time;
		this.type = type;
		this.data = data;
		this.offset = offset;
		this.size = size;
	}
}
