package com.lanteza.wms.mediareader.h264.atom;

/**
 * The H.264 decoder configuration record (avcC) of a sample description.
 */
public class AVCCData extends QTCodecDataBase
{
	/**
	 * Profile and level come from QTCodecDataBase. Only the compatibility value is kept here.
	 */
	private int avcProfileCompat = 0;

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
		return "{AVCCData: profile:" + getProfile() + " level:" + getLevel() + " profileCompat:" + avcProfileCompat + "}";
	}
}
