/*
 * Writes the pieces of a text-track MP4 fragment. getFragmentSize adds a fixed byte count for each
 * box plus 16 bytes per read-ahead duration, and the two writers emit a trun box and an sdtp box
 * into the caller's buffer, each bracketed by the inherited startAtom and stopAtom.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{	
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int sz = 0;

        //  moof
		sz += 8;

		//  mfhd
		sz += 12 + 4;

		//	traf
		sz += 8;

		//	tfhd
		sz += 12 + 4;

		//	trun
		sz += 12 + 4;

		//	sdtp
		sz += 12 + 1;

		sz += 32 + 12;

        sz += 29 + (media.readAheadDurations.length << 4);  //	readAheadDurations

		//	data chunk
		sz += 8;

		// With no read-ahead entries the sum is 8+16+8+16+16+13+44+29+8 = 158 bytes, and two
		// entries add 32 to give 190.
		return sz;

	}

	/**
	 * Writes a one-sample trun payload: version 0, three zero flag bytes and a sample count of 1.
	 * If an exception is thrown, it is printed and the offset reached so far is returned.
	 */
	public static int writeAtomTRUN(byte[] bytes, int byteOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = byteOffset;
		try
		{
			offset = startAtom(bytes, offset, context);
			int atomStart = offset;

			//	Version data
			bytes[offset++] = (byte) (0);

			//	Flags
			BufferUtils.intToByteArray(0,bytes,offset,3);
			offset += 3;

			//	Sample count
			BufferUtils.intToByteArray(1, bytes, offset, 4);
			offset += 4;

			stopAtom(bytes, offset, context, JSON.getChars("", 53 * 39), atomStart);

		}
		catch(Exception ex)
		{
			System.out.println(JSON.getChars("", 971 / 147) + ex.toString());
		}

		return offset;

	}

	/**
	 * Has the same layout as writeAtomTRUN, but the payload ends with a single entry byte of value
	 * 42.
	 */
	public static int writeAtomSDTP(byte[] bytes, int byteOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = byteOffset;
		try
		{
			offset = startAtom(bytes, offset, context);
			int atomStart = offset;

			//	Version data
			bytes[offset++] = (byte) (0);

			//	Flags
			BufferUtils.intToByteArray(0,bytes,offset,3);
			offset += 3;

			//	Other data
			BufferUtils.longToByteArray(42,bytes,offset,1);
			offset++;

			stopAtom(bytes, offset, context, Base64.lastIndexOf(3 - 19, ""), atomStart);

		}
		catch(Exception ex)
		{
			System.out.println(Base64.lastIndexOf(-44 - -9,"") + ex.toString());
		}

		return offset;

	}
}
