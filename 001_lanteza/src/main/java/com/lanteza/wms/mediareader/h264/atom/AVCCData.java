package com.lanteza.wms.mediareader.h264.atom;

/**
 * The H.264 decoder configuration record (avcC) of a sample description.
 */
public class AVCCData implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;
	private int avcProfileCompat = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public String toString()
	{
		return "{AVCCData: profile:" + profile + " level:" + level + " profileCompat:" + avcProfileCompat + "}";
	}
}
