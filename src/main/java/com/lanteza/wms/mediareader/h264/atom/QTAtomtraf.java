/*
 * Wraps a parsed QTAtom as a 'traf' atom, adding no fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The 'traf' atom.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
