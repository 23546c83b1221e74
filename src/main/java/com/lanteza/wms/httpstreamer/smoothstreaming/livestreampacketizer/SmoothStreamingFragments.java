/*
 * Stores one track's fragments in a TreeMap keyed by start timecode, so the first entry is the
 * oldest and the last is the newest. Every map access is guarded by one lock object, and getLock
 * hands that object out so callers can hold it across several calls. The packetizer adds fragments
 * and calls trim, the manifest reads getStartStopTimecodes and getTimeInfo, and requests read
 * getFragmentBytes. Millisecond settings become 100ns units by multiplying by 10000.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * The finished live fragments of one track (8 audio, 9 video, 18 data) by start timecode (100ns units).
 * Fragments are kept for smoothBufferTargetDuration (ms) behind the newest and never fewer than
 * smoothBufferMinFragmentCount; the manifest window is the newest fragments that span smoothManifestTargetDuration (ms).
 */
public class SmoothStreamingFragments
{
	private int type = 9;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * 50000 ms keeps about 50 seconds of fragments behind the newest one.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	private int smoothBufferMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	private int smoothManifestMinFragmentCount = LiveStreamPacketizerSmoothStreaming.DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		// Start and duration are copied onto the byte list, so callers that receive only the list
		// from getFragmentBytes still see them. This runs outside the lock because the fragment is
		// not yet in the map.
		fragment.getFragmentList().setStartTime(fragment.getStartTimecode());
		fragment.getFragmentList().setDuration(fragment.getDuration());
		synchronized(lock)
		{
			// A fragment with an existing start timecode replaces the stored one.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	public void trim(long lastStartTimecode)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return;
			// A negative argument falls back to the newest stored start timecode.
			long refTimecode = lastStartTimecode >= 0 ? lastStartTimecode : fragments.lastKey().longValue();
			// 10000L makes the product a long; as an int, any setting above 214748 ms would
			// overflow.
			long keepDuration = smoothBufferTargetDuration * 10000L;
			// Removes the oldest fragment while more than the minimum count remain and it stopped
			// more than keepDuration before refTimecode. Example: with ref 600,000,000 and keep
			// 500,000,000, a fragment stopping at 80,000,000 (difference 520,000,000) is removed,
			// but one stopping at 100,000,000 (difference exactly 500,000,000) stays and ends the
			// loop.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				if (refTimecode - first.getStopTimecode() <= keepDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	/**
	 * Sums the stored durations rather than taking last stop minus first start, so gaps between
	 * fragments are not counted.
	 */
	public long getDuration()
	{
		long duration = 0;
		synchronized(lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
		}
		return duration;
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 marks an empty store.
			return fragments.size() > 0 ? fragments.lastKey().longValue() : -1;
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			// Media info comes from the newest fragment, so a change shows as soon as a fragment
			// carrying it is added.
			return fragments.size() > 0 ? fragments.lastEntry().getValue().getMediaInfoAudio() : null;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return fragments.size() > 0 ? fragments.lastEntry().getValue().getMediaInfoVideo() : null;
		}
	}

	/*
	 * The manifest window: {start, stop, duration} of the newest fragments that make at least minFragmentCount
	 * fragments and smoothManifestTargetDuration, or null when there are none.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;
			// The window ends at the newest fragment's stop and grows backward one fragment at a
			// time.
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long start = stop;
			long targetDuration = smoothManifestTargetDuration * 10000L;
			int count = 0;
			Iterator<SmoothStreamingFragment> iter = fragments.descendingMap().values().iterator();
			while (iter.hasNext())
			{
				start = iter.next().getStartTimecode();
				count++;
				// Stops at the first fragment where both the count and the span are met; if the
				// whole store falls short, start ends at the oldest fragment's start. Example:
				// with a 30000 ms target (300,000,000), a minimum of 3 and 2 s fragments, the span
				// reaches 30 s after 15 fragments.
				if (count >= minFragmentCount && stop - start >= targetDuration)
					break;
			}
			// The third value is stop minus start, which includes any gaps, unlike getDuration.
			return new long[] {start, stop, stop - start};
		}
	}

	/*
	 * {start, stop} of each fragment that starts inside [clipStartTime, clipStopTime); the newest minFragmentCount
	 * fragments when fewer start there.
	 */
	public List<long[]> getTimeInfo(long clipStartTime, long clipStopTime, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				// Only the start has to lie in the clip; a fragment may end past clipStopTime.
				if (fragment.getStartTimecode() >= clipStartTime && fragment.getStartTimecode() < clipStopTime)
					ret.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
			// The fallback applies only when the store holds more fragments than were found, so a
			// clip that already covers every fragment keeps its short list.
			if (ret.size() < minFragmentCount && ret.size() < fragments.size())
			{
				ret.clear();
				// Example: with 10 stored and a minimum of 4, skip is 6 and the newest 4 are
				// returned; a minimum above the size gives skip 0 and returns all.
				int skip = Math.max(0, fragments.size() - minFragmentCount);
				for (SmoothStreamingFragment fragment : fragments.values())
				{
					if (skip-- > 0)
						continue;
					ret.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
				}
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean infoOnly)
	{
		// A tolerance of 0 allows only an exact key match.
		return getFragmentBytes(startTimecode, infoOnly, 0);
	}

	/*
	 * The bytes of the fragment that starts at startTimecode, or the nearest one within toleranceMillis; with infoOnly
	 * the moof box alone (the header without its trailing 8-byte mdat box header).
	 */
	public PacketFragmentList getFragmentBytes(long startTimecode, boolean infoOnly, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(startTimecode));
			// The nearer of the floor and ceiling keys wins, and a tie goes to the earlier one.
			// Example: a request for 1,000,000 with 1 ms (10,000) tolerance and keys 995,000 and
			// 1,008,000 gives differences of 5,000 and 8,000, so 995,000 is used.
			if (fragment == null && toleranceMillis > 0)
			{
				long tolerance = toleranceMillis * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> below = fragments.floorEntry(new Long(startTimecode));
				Map.Entry<Long, SmoothStreamingFragment> above = fragments.ceilingEntry(new Long(startTimecode));
				// A missing neighbour gets Long.MAX_VALUE, which is larger than any tolerance, so
				// it is never picked.
				long diffBelow = below == null ? Long.MAX_VALUE : startTimecode - below.getKey().longValue();
				long diffAbove = above == null ? Long.MAX_VALUE : above.getKey().longValue() - startTimecode;
				if (diffBelow <= diffAbove && diffBelow <= tolerance)
					fragment = below.getValue();
				else if (diffAbove < diffBelow && diffAbove <= tolerance)
					fragment = above.getValue();
			}
		}
		if (fragment == null)
			return null;
		// The stored list itself is returned, so callers share it with the store.
		if (!infoOnly)
			return fragment.getFragmentList();

		PacketFragmentList ret = new PacketFragmentList();
		List<IPacketFragment> parts = fragment.getFragmentList().getFragments();
		// When there are no parts, or the first part is 8 bytes or shorter, the result holds no
		// bytes but still carries start and duration.
		if (parts.size() > 0 && parts.get(0).getLen() > 8)
		{
			IPacketFragment header = parts.get(0);
			ret.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - 8));
		}
		ret.setStartTime(fragment.getStartTimecode());
		ret.setDuration(fragment.getDuration());
		return ret;
	}

	/**
	 * New settings apply from the next trim or window query; nothing is removed when they are set.
	 */
	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
