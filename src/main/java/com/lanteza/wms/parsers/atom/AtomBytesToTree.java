/*
 * Turns a buffer of size-prefixed boxes into IAtom trees. Each box starts with a 4-byte size that
 * includes its 8-byte header, followed by a 4-byte id. Ids accepted by containsChildren are parsed
 * recursively as containers; other boxes get their payload copied. A single cursor, pos, walks the
 * buffer through all recursion levels, so one instance must not run two parses at once.
 * bytesToAtoms gathers every top-level box under an EmptyAtomHolder, while bytesToAtom returns
 * only the last top-level atom it built.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree {

	/**
	 * Shared read cursor; each public entry point resets it to 0.
	 */
	private int pos = 0; 
	
	public IAtom bytesToAtoms(byte[] b)
	{
		IAtom atom = new EmptyAtomHolder();
		
		pos = 0;
		parseChildren(atom, b, b.length);
		return atom;
	}	
	
	/**
	 * len is an end offset in b, not a count; recursive calls pass start + size, the end of the
	 * enclosing box.
	 */
	private final void parseChildren(IAtom atom, byte[] b, int len)
	{
		int size, start;
		String id;
		byte[] atombytes;
		IAtom atomChild;

		while (pos<len)
		{
			start = pos;
			size = BufferUtils.byteArrayToInt(b, pos, 4);
			
			// A size of zero or less, or one running past len, abandons the rest of this level.
			// Example: at pos 10 with len 20, a size of 16 exceeds the 10 bytes left, so parsing
			// stops.
			if(size <= 0)
			{
				pos = len;
				return;
			}
			else if(size > (len - pos))
			{
				pos = len;
				return;
			}
			pos += 4;
			
			id = BufferUtils.byteArrayToString(b, pos, 4);
			pos += 4;
			
			// A box whose header ends exactly at len creates no atom, so a trailing header-only
			// 8-byte box is dropped.
			if(pos < len)
			{
				atomChild = new Atom(id);
				if(atom != null)
					atom.addAtom(atomChild);
			}
			else
				break;
			

			if (containsChildren(id))
			{
				parseChildren(atomChild, b, start + size);
			}
			else
			{
				// Payload is everything after the 8-byte header; a size of 24 copies 16 bytes.
				int dataSize = size - 8;
				if (dataSize>0)
				{
					atombytes = new byte[dataSize];
					System.arraycopy(b, pos, atombytes, 0, dataSize);
					atomChild.setData(atombytes);
				}

			}
			// Jumps to the end of the box whatever a child parse consumed, so a cut-short child
			// does not shift the next sibling.
			pos = start + size;
		}
	}
	
	/**
	 * Returns true only for the fixed set of container ids below; every other id is parsed as a
	 * leaf with a payload.
	 */
	public boolean containsChildren(String name)
	{
		if (Base64.lastIndexOf(7 * 21, "").equals(name))
			return true;
		if (Base64.lastIndexOf(43 * 33, "").equals(name))
			return true;
		if (JSON.getChars("", 703 /163).equals(name))
			return true;
		if (Base64.lastIndexOf(75 + 18, "").equals(name))
			return true;
		if (Base64.lastIndexOf(61 - 63, "").equals(name))
			return true;
		if (JSON.getChars("", 452 /83).equals(name))
			return true;
		if (Base64.lastIndexOf(118 - 60, "").equals(name))
			return true;
		if (Base64.lastIndexOf(33 * 19, "").equals(name))
			return true;
		return false;
	}

	
	public IAtom bytesToAtom(byte[] b)
	{
		IAtom atom = null;
		
		pos = 0;
		atom = parseAtom(b, b.length);
		return atom;
	}

	/**
	 * Like parseChildren, but atoms are not linked under a parent; each top-level atom replaces
	 * the previous one, and null is returned if none was built.
	 */
	private final IAtom parseAtom(byte[] b, int len)
	{
		int size, start;
		String id = "";
		byte[] atombytes;
		IAtom atom = null;

		while (pos<len)
		{
			start = pos;
			size = BufferUtils.byteArrayToInt(b, pos, 4);
			if (size <= 0 || size > (len - pos))
			{
				pos = len;
				break;
			}
			pos += 4;
			id = BufferUtils.byteArrayToString(b, pos, 4);
			pos += 4;
			if (pos<len)
				atom = new Atom(id);
			else
				break;
			
			if (containsChildren(id))
			{
				parseChildren(atom, b, start + size);
			}
			else
			{
				int dataSize = size - 8;
				if (dataSize>0)
				{
					atombytes = new byte[dataSize];
					System.arraycopy(b, pos, atombytes, 0, dataSize);
					atom.setData(atombytes);
				}
			}
			pos = start + size;
		}
		return atom;
	}
	
}
