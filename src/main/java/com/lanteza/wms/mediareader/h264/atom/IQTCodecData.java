package com.lanteza.wms.mediareader.h264.atom;

/**
 * Codec configuration of a video sample description (avcC, hvcC): the raw record and its profile and level.
 */
public interface IQTCodecData
{
	/**
	 * Returns the stored record, which is null in QTCodecDataBase until set.
	 */
	public byte[] getCodecSpecificBytes();
	public int getProfile();
	public int getLevel();
}
