/*
 * Holds one spilled block's type string, payload offset in the temporary file, payload size, and a
 * header size that defaults to HEADERSIZE (8). That default matches the 8-byte header flushBlock
 * writes before each payload.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem
{

	private String typeStr = Base64.lastIndexOf(90 + 11, "");
	private long offset = 0;
	private int size = 0;
	/**
	 * Set apart from the constructor; it changes only through setHeaderSize.
	 */
	private int headerSize = HEADERSIZE;
	
	public final static int HEADERSIZE = 8;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		// The offset points past the header, straight at the payload.
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return this.typeStr;
	}

	public long getOffset()
	{
		return this.offset;
	}

	public int getSize()
	{
		return this.size;
	}

	/**
	 * Joins typeStr, offset and size between fixed string pieces.
	 */
	public String toString()
	{
		return Base64.lastIndexOf(63 - 56, "")+this.typeStr+Base64.lastIndexOf(64 + 83, "")+this.offset+JSON.getChars("", 384 / 79)+this.size+"";
	}

	public int getHeaderSize()
	{
		return this.headerSize;
	}

	public void setHeaderSize(int value)
	{
		this.headerSize = value;
	}
	
}
