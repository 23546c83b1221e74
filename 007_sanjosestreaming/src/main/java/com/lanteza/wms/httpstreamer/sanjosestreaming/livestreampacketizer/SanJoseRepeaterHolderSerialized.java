package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/*
 * An HDS repeater item in its wire form: a header block and an optional data block, each a slice of a byte array.
 */
public class SanJoseRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
