package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	/**
	 * Example: 12 data bytes and one 20 byte child give 40.
	 */
	public int getAtomLength()
	{
		// header (size and type), own data, then the children
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
