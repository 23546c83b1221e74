package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

/**
 * One sample description entry of a track's 'stsd' atom. The base class holds an entry kept as read
 * from a file (pre-formatted bytes, written back unchanged); subclasses build the entry from their fields.
 */
public class QTWriterTrackCodecConfig
{
	// sample entry header: size and type (8), reserved (6) and data reference index (2)
	public static final int SAMPLEENTRYHEADERSIZE = 16;

	/**
	 * Non-null marks the entry as pre-formatted: the subclass getBytes return these bytes
	 * unchanged instead of building them from fields.
	 */
	private byte[] bytes = null;

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	// parses a whole sample entry (size, type, fields), returns the offset just past the part parsed, 0 if it doesn't fit
	public int parse(byte[] rawData)
	{
		// Checks only that the header fits and skips it, reading none of its 16 bytes.
		return rawData != null && rawData.length >= SAMPLEENTRYHEADERSIZE ? SAMPLEENTRYHEADERSIZE : 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof QTWriterTrackCodecConfig && Arrays.equals(bytes, ((QTWriterTrackCodecConfig)obj).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
}
