package com.lanteza.wms.server;

// Bytes of a session that arrived after the last whole message, kept until more data comes.
public class RtmpLeftover
{
	/**
	 * Null, with offset and length zero, until filled.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
