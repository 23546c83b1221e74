/*
 * Media-info atom holding the kind string that QTAtommoov compares against its MINFTYPES lists,
 * plus a link to the sample-table atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = JSON.getChars("1+-)", 126 - 58);
	}
	/**
	 * Unlike the four-argument constructor, this sets minfType from a different default.
	 */
	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType = JSON.getChars("", 438 / 114);
	}
	public String getMinfType()
	{
		return minfType;
	}
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
