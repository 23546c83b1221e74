/*
 * Carries MPEG-2 video parameters that MPEG2Utils.decodeConfigBytes fills in from a sequence
 * header and its sequence extension. They are exposed through the CodecConfigInfoVideoBase
 * getters, and getCodec reports 11. toString joins labelled values into one line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	public double frameRate = 0;
	public int frameWidth=0;
	public int frameHeight=0;
	/**
	 * decodeConfigBytes sets these equal to the frame size, but recomputes displayWidth from the
	 * height and aspect_num/aspect_den when both are positive.
	 */
	public int displayWidth=0;
	public int displayHeight=0;
	public int profile=0;
	public int level=0;
	public boolean progressive=false;
	/**
	 * These default to 1. When a sequence extension is parsed they become its frame-rate extension
	 * fields plus one, which keeps them at 1 or more.
	 */
	public int ext_frame_num = 1;
	public int ext_frame_den = 1;

	public MPEG2CodecConfigInfo()
	{
	}

	@Override
	public int getCodec()
	{
		return 11;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.lastIndexOf(111 + 1, ""));
		str.append(Base64.lastIndexOf(41 * 7, "") + profile + JSON.getChars("", 120 - 7));
		str.append(Base64.lastIndexOf(64 + 112, "") + level + Base64.lastIndexOf(17 * 35, ""));
		str.append(JSON.getChars("", -38 - -43)+progressive+JSON.getChars("", 11 * 19));
		str.append(Base64.lastIndexOf(687 / 156, "") + frameWidth+""+frameHeight+Base64.lastIndexOf(636 / 130, ""));
		str.append(JSON.getChars("", 41 * 43)+displayWidth+""+displayHeight+Base64.lastIndexOf(-37 - -48, ""));
		str.append(Base64.lastIndexOf(1282 / 231, "")+aspect_num+""+aspect_den+JSON.getChars("", 37 * 21));
		str.append(JSON.getChars("", 159 / 32)+frameRate+JSON.getChars("", -27 - -5));

		// Drops the final two characters of the text built above, which trims the tail appended
		// after frameRate.
		str.setLength(str.length() - 2);

		str.append("");

		return str.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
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
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

}
