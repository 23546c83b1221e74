/*
 * Holds the pieces of an avcC split out by H264Utils.breakApartAVCC: the three profile and level
 * bytes, the NAL length-prefix size, one SPS and every PPS. The two string getters render them in
 * the text forms used for stream descriptions.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an AVCDecoderConfigurationRecord: profile/compatibility/level bytes, SPS and PPS NAL units.
 */
public class H264CodecConfigParts
{
	/**
	 * Profile, compatibility flags and level, in that order.
	 */
	public byte[] profileLevel = null;
	public int nalUnitLen = 4;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H264CodecConfigParts()
	{
	}

	public String getProfileLevelIdStr()
	{
		// Without profile bytes the id is empty. Otherwise it is six hex digits, two per byte.
		if (profileLevel == null)
			return "";
		return BufferUtils.encodeHexString(profileLevel);
	}

	/**
	 * The SPS first, then each PPS, each Base64 on one line and separated by commas. With no SPS
	 * the first PPS takes no leading comma.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer sb = new StringBuffer();
		if (sps != null)
			sb.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return sb.toString();
	}
}
