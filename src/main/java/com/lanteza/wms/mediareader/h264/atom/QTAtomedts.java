/*
 * Type for the 'edts' atom; it only wraps an existing QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'edts' atom.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
