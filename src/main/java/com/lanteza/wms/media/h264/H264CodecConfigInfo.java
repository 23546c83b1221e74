/*
 * Holds the values decoded from an H.264 avcC and its SPS. H264Utils.decodeAVCC and decodeSPS fill
 * the public fields directly. The base class getters expose the frame size, the display size after
 * aspect correction, the profile, level, frame rate and NAL length-prefix size. The defaults stand
 * until a decoder overwrites them.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * Defaults to 1, because profiles that do not signal chroma_format_idc use that value.
	 */
	public int chromaFormatIDC = 1;
	/**
	 * 1 means progressive frames. 0 means field-coded, so decodeSPS doubles the coded height.
	 */
	public int frameMbsOnly = 1;
	public int width = 0;
	public int height = 0;
	/**
	 * Equals width unless the VUI sample aspect ratio is non-square, in which case decodeSPS
	 * scales only the width.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	/**
	 * VUI timing values, read as 32-bit fields. frameRate is timeScale / (2 * numUnitsInTick),
	 * rounded to two decimals.
	 */
	public int numUnitsInTick = 0;
	public int timeScale = 0;
	public double frameRate = 0.0;
	/**
	 * Bytes in each NAL unit's length prefix, from the avcC lengthSizeMinusOne plus one.
	 */
	public int nalUnitLen = 4;

	public H264CodecConfigInfo()
	{
		super();
	}

	@Override
	public int getCodec()
	{
		// Fixed codec id that the base class contract reports for this config type.
		return 7;
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height
				+ " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + " nalUnitLen:" + nalUnitLen + "}";
	}
}
