/*
 * Type for the 'mfhd' atom; it only wraps an existing QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'mfhd' atom.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
