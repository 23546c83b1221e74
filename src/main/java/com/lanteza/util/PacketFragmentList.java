package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet held as a list of fragments; size() is the byte count of all fragments.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Summed from each fragment's len when it is added. A later setLen on a fragment, or adding to
	 * the list from getFragments, leaves size stale.
	 */
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public PacketFragmentList()
	{
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		// The fragments are shared with the other list, not copied.
		for (IPacketFragment fragment : list.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	/**
	 * reuseSingle: when the list is one fragment covering a whole array, that array itself is handed back.
	 */
	public byte[] toByteArray(boolean reuseSingle)
	{
		if (reuseSingle && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// The array is handed back shared, so writing to it changes the fragment.
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
