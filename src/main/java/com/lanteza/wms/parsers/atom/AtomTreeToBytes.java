/*
 * Writes an atom tree into one array sized by the root's getAtomLength, each atom as its length (4
 * bytes), its id, its data and then its children, depth first. For an EmptyAtomHolder root only
 * its children are written, back to back.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom rootAtom)
	{
		byte[] bytes = new byte[rootAtom.getAtomLength()];
		int pos = 0;
		if (rootAtom instanceof EmptyAtomHolder)
		{
			for (IAtom atom : rootAtom.getAtoms())
				pos = writeAtom(atom, bytes, pos);
		}
		else
			writeAtom(rootAtom, bytes, pos);
		return bytes;
	}

	private int writeAtom(IAtom atom, byte[] bytes, int pos)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), bytes, pos, 4);
		pos += 4;
		// Uses the platform default charset and copies at most four bytes; a shorter id leaves the
		// rest zero.
		byte[] idBytes = atom.getId().getBytes();
		System.arraycopy(idBytes, 0, bytes, pos, Math.min(4, idBytes.length));
		pos += 4;

		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, bytes, pos, data.length);
			pos += data.length;
		}

		for (IAtom child : atom.getAtoms())
			pos = writeAtom(child, bytes, pos);

		return pos;
	}
}
