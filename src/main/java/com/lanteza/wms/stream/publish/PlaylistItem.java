/*
 * Holds one playlist entry: a stream name, start and length values, and a position index. Name,
 * start and length are fixed at construction, while the index can be reassigned later. toString
 * renders all four values as labelled text.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{	
	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}
	
	/**
	 * Index is the only mutable field, so an item can be renumbered within a list while its name,
	 * start and length stay unchanged.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	/**
	 * Builds the text in the order index, name, start, length, with each value preceded by a label
	 * string produced by a helper call.
	 */
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.lastIndexOf(29 * 49, ""));
		strBuf.append(Base64.lastIndexOf(1303 / 215, "")+index+"");
		strBuf.append(JSON.getChars("", 11 - 53)+name+Base64.lastIndexOf(21 + 21, ""));
		strBuf.append(Base64.lastIndexOf(47 + 61, "")+start+"");
		strBuf.append(JSON.getChars("", 504 / 126)+length+"");
		strBuf.append("");

		return strBuf.toString();
	}
}
