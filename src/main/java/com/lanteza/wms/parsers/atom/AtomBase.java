/*
 * Forms the base of a node in an atom tree: an id, an optional raw payload and an ordered list of
 * child atoms. Lookups and removals scan the children in insertion order and act on the first
 * match. They can also require that the child's payload start with given type bytes. Subclasses
 * supply getAtomLength, which getChildrenAtomLength sums across the children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom {

	private String id = null;
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data = null;
	
	public AtomBase(String id)
	{
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public int getDataLen() {
		return data==null ? 0:data.length;
	}
	
	public void setData(byte[]data) {
		this.data = data;
	}
	
	/**
	 * Sums getAtomLength over direct children only; an atom with no children gives 0.
	 */
	public int getChildrenAtomLength()
	{
		int len = 0;
		for(IAtom atom : children)
		{
			len += atom.getAtomLength();
		}
		return len;
	}

	/**
	 * Returns the live child list, so changes to it change this atom.
	 */
	public List<IAtom> getAtoms() {
		return children;
	}
	
	public void addAtom(IAtom atom) {
		children.add(atom);
	}

	public IAtom getAtom(String name)
	{
		for (IAtom atom: children)
		{
			if (name.equals(atom.getId()))
			{
				return atom;
			}
		}
		return null;
	}
	
	/**
	 * A null prefix returns null, while an empty prefix falls back to a name-only match. The
	 * length check skips short payloads: with a 4-byte prefix, a child whose payload is 3 bytes
	 * never matches.
	 */
	public IAtom getAtom(String name, byte[] typeData)
	{
		if (typeData == null)
			return null;
		
		int typeDataLen = typeData.length;
		if (typeDataLen == 0)
			return getAtom(name);
		
		for (IAtom atom: children)
		{
			if (name.equals(atom.getId()))
			{
				if (typeDataLen<=atom.getDataLen() && BufferUtils.startsWith(atom.getData(), typeData))
				{
					return atom;
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first child with this id; later duplicates stay.
	 */
	public void removeAtom(String name)
	{
		int i;
		int lookIndex = -1;
		for (i=0;i<children.size();i++)
		{
			if (name.equals(children.get(i).getId()))
			{
				lookIndex = i;
				break;
			}
		}
		
		if (lookIndex != -1)
			children.remove(lookIndex);
	}

	/**
	 * Matching follows getAtom(name, typeData): a null prefix removes nothing, and an empty prefix
	 * matches by name alone.
	 */
	public void removeAtom(String name, byte[] typeData)
	{
		if (typeData == null)
			return;
		
		int typeDataLen = typeData.length;		
		if (typeDataLen == 0)
		{
			removeAtom(name);
			return;
		}

		int i;
		int lookIndex = -1;
		for (i=0;i<children.size();i++)
		{
			IAtom atom = children.get(i);
			if (name.equals(atom.getId()))
			{
				if (typeDataLen<=atom.getDataLen() && BufferUtils.startsWith(atom.getData(), typeData))
				{
					lookIndex = i;
					break;
				}
			}
		}
		
		if (lookIndex != -1)
			children.remove(lookIndex);
	}

	public String toString() {    	
		return  String.format(JSON.getChars("", 59 * 15), getId(), getDataLen(), getDebugAtomBytes(data)); 	    
    }

    /**
     * Shows at most the first 16 bytes, with newlines stripped so the dump stays on one line; a
     * null payload gives an empty string.
     */
    protected String getDebugAtomBytes(byte[] bytes) {
    	if (bytes == null)
    		return "";
    	return DebugUtils.formatBytes(bytes, 0, Math.min(bytes.length, 16)).replaceAll("\n", "");
    }	
}
