/*
 * A node of an atom tree: an id, its own data and child atoms, with lookups and removals by name,
 * optionally narrowed by type data.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public int getChildrenAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String name);

	public IAtom getAtom(String name, byte[] typeData);

	public void removeAtom(String name);

	public void removeAtom(String name, byte[] typeData);
}
