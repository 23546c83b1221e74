package com.lanteza.wms.mediareader.h264.atom;

/**
 * One entry of a tx3g font table (ftab).
 */
public class QTTX3GFont
{
	public int fontId = 0;
	/**
	 * Built from the bytes after a one-byte length, so it is at most 255 bytes.
	 */
	public String fontName = null;

	public QTTX3GFont()
	{
	}
}
