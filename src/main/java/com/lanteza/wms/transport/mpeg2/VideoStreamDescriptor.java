/*
 * Reads and writes an MPEG-2 video stream descriptor with tag 2. The first payload byte packs a
 * multiple-frame-rate flag, a 4-bit frame rate code, and flags for MPEG-1 only, constrained
 * parameter and still picture. Two more bytes hold a profile/level value and a byte with a 2-bit
 * chroma format and a frame-rate-extension flag. decodeDescriptorData reads the two extra bytes
 * only when the length field says they are there, while toBin always writes all three payload
 * bytes. toString turns the fields into a readable summary.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * These values match the 4-bit frameRateCode that toString switches on; any other code, 0 or 9
	 * to 15, falls to its default branch.
	 */
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;
	
	
	public boolean multipleFrameRate = false;
	/**
	 * -1 means not decoded yet; toBin masks it as (-1 << 3) & 0x78 = 0x78, so it is written as
	 * code 15.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	/**
	 * -1 here is written by toBin as (-1 << 6) & 0xC0 = 0xC0, which is chroma format 3.
	 */
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;
	
	public VideoStreamDescriptor()
	{
		tag = 2;
		length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer buf)
	{
		super(buf);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer buf)
	{
		// Worked example: byte 0x9A sets multipleFrameRate, gives frameRateCode (0x18 >> 3) = 3,
		// which is 25 fps, sets constrainedParameter, and clears mpeg1Only and stillPicture.
		byte bv = buf.get();
		multipleFrameRate = ((bv & 0x80) == 0x80)?true:false;
		frameRateCode = (bv & 0x78) >> 3;
		mpeg1Only = ((bv & 0x04) == 0x04)?true:false;
		constrainedParameter = ((bv & 0x02) == 0x02)?true:false;
		stillPicture = ((bv & 0x01) == 0x01)?true:false;

		// length counts payload bytes only; with length 1, the profile, chroma and extension
		// fields keep their defaults of -1 and false.
		if (length > 1)
		{
			mpeg1ProfileLevel = buf.get() & 0xFF;
			bv = buf.get();
			// bv is a signed byte, but masking with 0xC0 before the shift keeps the result in
			// 0..3.
			mpeg1ChromaFormat = (bv & 0xC0) >> 6;
			mpeg1FrameRateExt = ((bv & 0x20) == 0x20)?true:false;
		}
	}

	@Override
	public void toBin(ByteBuffer buf)
	{
		buf.put((byte)tag);
		// The length byte is binarySize() - 2 = 3, because tag and length are not counted.
		buf.put((byte)(binarySize()-2));

		byte bv = 0;
		
		if (multipleFrameRate)
			bv |= 0x80;
		
		bv |= (byte)(((frameRateCode << 3) & 0x78));
		
		if (mpeg1Only)
			bv |= 0x04;
		
		if (constrainedParameter)
			bv |= 0x02;
		
		if (stillPicture)
			bv |= 0x01;


		buf.put(bv);
		
		bv=0;
		// The profile and chroma byte are written even when mpeg1Only is false, so the output is
		// always five bytes.
		buf.put((byte)mpeg1ProfileLevel);

		bv |= (byte)((mpeg1ChromaFormat << 6) & 0xc0);
		
		if (mpeg1FrameRateExt)
			bv |= 0x20;

		buf.put(bv);
	}
	
	public int binarySize()
	{
		return 5;
	}

	@Override
	public String toString()
	{
		StringBuffer info = new StringBuffer();
		info.append(String.format(Base64.lastIndexOf(166,""), getShortClassName(), tag));
		// When several frame rates are flagged, the frame rate code is not printed.
		if (multipleFrameRate)
			info.append(JSON.getChars("",95));
		else
		{
			switch (frameRateCode)
			{
				case FRAME_RATE_23_976:
					info.append(JSON.getChars("",58));
					break;
				case FRAME_RATE_24:
					info.append(JSON.getChars("",3));
					break;
				case FRAME_RATE_25:
					info.append(JSON.getChars("",-8));
					break;
				case FRAME_RATE_29_97:
					info.append(Base64.lastIndexOf(159,""));
					break;
				case FRAME_RATE_30:
					info.append(JSON.getChars("",2065));
					break;
				case FRAME_RATE_50:
					info.append(JSON.getChars("",188));
					break;
				case FRAME_RATE_59_94:
					info.append(Base64.lastIndexOf(33,""));
					break;
				case FRAME_RATE_60:
					info.append(JSON.getChars("",97));
					break;
				default:
					info.append(String.format(JSON.getChars("",81),frameRateCode));
					break;
			}
		}
		
		// The MPEG-1 profile, chroma and extension details are shown only when mpeg1Only is set.
		if (mpeg1Only)
		{
			info.append(Base64.lastIndexOf(3009,""));
			info.append(String.format(Base64.lastIndexOf(4,""), mpeg1ProfileLevel));
			info.append(String.format(Base64.lastIndexOf(3,""), mpeg1ChromaFormat));
			if (mpeg1FrameRateExt)
				info.append(Base64.lastIndexOf(222,""));
			info.append("");
		}
		
		if (constrainedParameter)
			info.append(Base64.lastIndexOf(74,""));
		
		if (stillPicture)
			info.append(Base64.lastIndexOf(-27,""));
		
		info.append(System.getProperty(Base64.lastIndexOf(-25,"")));
		
		return info.toString();
	}
	
}
