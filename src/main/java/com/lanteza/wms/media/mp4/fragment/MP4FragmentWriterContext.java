/*
 * Keeps a stack of buffer offsets, so nested writes can record where each one starts and get those
 * offsets back last in, first out.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public MP4FragmentWriterContext()
	{
	}

	public void pushStartLoc(int offset)
	{
		startLocs.add(offset);
	}

	public int popStartLoc()
	{
		// Calling this with no pushed offset throws IndexOutOfBoundsException, so each pop needs
		// an earlier pushStartLoc.
		return startLocs.remove(startLocs.size()-1);
	}
}
