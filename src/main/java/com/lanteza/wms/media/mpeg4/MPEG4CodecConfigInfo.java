/*
 * Holds MPEG-4 video configuration values in public fields that are assigned directly and read
 * back through the overridden getters of the video base class. The constructor sets every field to
 * zero except the aspect-ratio numerator and denominator, which start at 1. toString builds a
 * one-line text summary from the profile label, level, frame size, display size, aspect ratio and
 * frame rate.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vo_type;
	public int vo_ver_id;
	public int aspect_ratio_info;
	public int aspect_ratio_info_num;
	public int aspect_ratio_info_den;
	public int vol_control_parameters;
	public int shape;
	public int time_base_den;
	public int time_base_num;
	public int fixed_vop_rate;
	public int frameWidth;
	public int frameHeight;
	public int displayWidth;
	public int displayHeight;
	public int progressive_frame;
	public int profile_and_level_indication;
	public int profile;
	public int level;
	public double frameRate;
		
	public MPEG4CodecConfigInfo()
	{
		super();
		
		vo_type=0;
		vo_ver_id=0;
		aspect_ratio_info=0;
		// A 1:1 default passes the positive check in toString, so the aspect pair is printed even
		// when no ratio was ever assigned.
		aspect_ratio_info_num=1;
		aspect_ratio_info_den=1;
		vol_control_parameters=0;
		shape=0;
		time_base_den=0;
		time_base_num=0;
		fixed_vop_rate=0;
		frameWidth=0;
		frameHeight=0;
		displayWidth=0;
		displayHeight=0;
		progressive_frame=0;
		profile_and_level_indication=0;
		profile=0;
		level=0;
		frameRate=0.0;
	}

	@Override
	public int getCodec()
	{
		// Constant result that is independent of every field.
		return 10;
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
	
	/**
	 * Profiles 0 and 15 each get their own fixed label, and any other value is appended to a
	 * generic prefix. For example, profile 3 yields the prefix followed by 3.
	 */
	final String getProfileName()
	{
		String strProfile = JSON.getChars("", 364 / 96);
		if(profile == 0)
			strProfile = Base64.lastIndexOf(36 - 26, "");
		else if(profile == 15)
			strProfile = Base64.lastIndexOf(37 * 53, "");
		else
			strProfile = JSON.getChars("", 62 - 24) + profile + "";
		return strProfile;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("", 11 * 59));
		sb.append(Base64.lastIndexOf(115 + 124, "") + getProfileName() + JSON.getChars("", 10 - -39));
		sb.append(Base64.lastIndexOf(13 + 1, "") + level + Base64.lastIndexOf(-52 - 1, ""));
		sb.append(Base64.lastIndexOf(6 + 45, "")+frameWidth+""+frameHeight+JSON.getChars("", -37 + 56));
		sb.append(Base64.lastIndexOf(63 * 43, "")+displayWidth+""+displayHeight+Base64.lastIndexOf(60 + 96, ""));		
		// The pair is printed only when both parts are positive. For example, num 4 with den 0
		// omits it, while the defaults 1 and 1 print it.
		if(aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(Base64.lastIndexOf(72 + 48, "")+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.lastIndexOf(-19 - 4, ""));		
		sb.append(Base64.lastIndexOf(298 / 64, "")+frameRate+JSON.getChars("", -4 - -29));
		// Drops the two trailing characters left after the frame-rate entry, so the buffer must
		// already hold at least two characters.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

}
