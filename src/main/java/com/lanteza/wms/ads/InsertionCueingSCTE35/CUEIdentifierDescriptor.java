/*
 * Models a one-byte cue identifier descriptor with tag 0x8A. It can be built empty and filled in,
 * or decoded from a buffer through the Descriptor superclass. It writes itself back out as exactly
 * three bytes: tag, length and cue stream type. toString gives a readable label for the five known
 * stream types and a formatted number for any other type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public final static int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
	public final static int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
	public final static int CUE_STREAM_TYPE_SEGMENTATION = 2;
	public final static int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
	public final static int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;

	public int cueStreamType;

	/**
	 * Sets -1 as a marker that no cue stream type has been chosen yet. The tag and length are
	 * fixed here to match what toBin writes.
	 */
	public CUEIdentifierDescriptor()
	{
		tag = 0x8A;
		length = 1;
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	/**
	 * bb.get() returns a signed byte, so the stored value falls between -128 and 127.
	 */
	public void decodeDescriptorData(ByteBuffer bb)
	{
		cueStreamType = bb.get();
	}

	/**
	 * Writes the tag, the length and the low 8 bits of cueStreamType. The tag and length are
	 * written as literals, not taken from the fields. The result always fills the three bytes that
	 * binarySize reports.
	 */
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)0x8A);
		bb.put((byte)1);
		bb.put((byte)cueStreamType);
	}

	public int binarySize()
	{
		return 3;
	}

	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(String.format(com.lanteza.util.JSON.getChars("", 7*27), getShortClassName(), tag));
		switch (cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				buf.append(com.lanteza.util.Base64.lastIndexOf(62 - 27, ""));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				buf.append(com.lanteza.util.JSON.getChars("", 90 + 51));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				buf.append(com.lanteza.util.JSON.getChars("", 280/88));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				buf.append(com.lanteza.util.Base64.lastIndexOf(63*11, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				buf.append(com.lanteza.util.Base64.lastIndexOf(24 - 23, ""));
				break;
			default:
				// This branch is reached for values outside the five named constants. The 0x7F
				// test picks which of the two number formats is used.
				if (cueStreamType <= 0x7F)
					buf.append(String.format(com.lanteza.util.JSON.getChars("", 11 - -1), cueStreamType));
				else
					buf.append(String.format(com.lanteza.util.Base64.lastIndexOf(11 + 42, ""), cueStreamType));
				break;
		}
		// Ends the text with the value of a system property looked up by name.
		buf.append(System.getProperty(com.lanteza.util.JSON.getChars("", 302/47)));

		return buf.toString();
	}
}
