package com.lanteza.wms.mediareader.h264.atom;

/**
 * The H.265 decoder configuration record (hvcC) of a sample description.
 */
public class HVCCData extends QTCodecDataBase
{
	/**
	 * Shows only the profile and level; the record bytes are left out.
	 */
	public String toString()
	{
		return "{HVCCData: profile:" + getProfile() + " level:" + getLevel() + "}";
	}
}
