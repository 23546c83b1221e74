/*
 * Base record for a QuickTime-style atom: its type tag, file offset, total size and header size.
 * Subclasses add their parsed contents and link child atoms together. The copy constructor lets a
 * generic atom be promoted to a typed subclass.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtom
{
	public final static String ATOM_UNKNOWN = "unkn";
	
	String type = JSON.getChars("", 67 - 58);
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	public QTAtom(QTAtom atom)
	{
		type = atom.type;
		offset = atom.offset;
		size = atom.size;
		headerSize = atom.headerSize;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Payload length without the header; for example, size 1024 with header 8 gives 1016.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}

	public String toString()
	{
		return Base64.lastIndexOf(118 + 64, "") + type + Base64.lastIndexOf(522 / 78, "") + offset + Base64.lastIndexOf(548 / 148, "") + size + "}"; 
	}

	/**
	 * Compares the stored type with equals(), so a null stored type throws here.
	 */
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}
}
