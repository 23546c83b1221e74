package com.lanteza.wms.mediareader.h264.atom;

/**
 * A video decoder configuration record of a sample description with its profile and level.
 */
public abstract class QTCodecDataBase implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	/**
	 * Profile and level stay 0 until set.
	 */
	private int profile = 0;
	private int level = 0;

	/**
	 * The array is stored and returned as given, not copied.
	 */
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
}
