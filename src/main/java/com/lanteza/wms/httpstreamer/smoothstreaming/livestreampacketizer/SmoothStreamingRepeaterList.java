/*
 * Keeps repeater items in sequence order and tracks fragment boundaries among them, so that old
 * fragments can be trimmed. Every public method synchronizes on the lock object passed in, which
 * can be shared with other code. addRepeaterItem numbers items consecutively and moves a fragment
 * through three stages: open in currentFragment, ended in fragmentsByStart keyed by start time,
 * and completed in completedFragments once a fragment header with the same start time arrives.
 * trim removes the oldest completed fragments and their items together.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * Bookkeeping for one fragment: the sequence range of its items and a duration summed from
	 * their time gaps.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}

	private Object lock = null;
	private int limit = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Never reset, even on CLEARFRAGMENT, so sequences keep increasing across clears.
	 */
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	/**
	 * The sum of the durations in completedFragments. addRepeaterItem and trim keep it in step,
	 * and a clear zeroes it.
	 */
	private long totalDuration = 0;
	private Map<Long, FragmentHolder> fragmentsByStart = new HashMap<Long, FragmentHolder>();
	private int counter = 0;

	public SmoothStreamingRepeaterList(Object lock, int limit)
	{
		this.lock = lock;
		this.limit = limit;
	}

	/**
	 * Returns -1 when no items are held.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SmoothStreamingRepeaterHolder item = repeaterItems.get(size - 1);
				lastSequence = item.getSequence();
			}
		}
		return lastSequence;
	}

	/**
	 * A negative startSequence copies every item. Otherwise the start index is startSequence minus
	 * the first item's sequence, which relies on held sequences being contiguous. For example,
	 * with the first item at 100 and a start of 103, copying begins at index 3. A start before the
	 * first item or past the last adds nothing.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> dst, long startSequence)
	{
		synchronized (lock)
		{
			if (startSequence < 0)
			{
				dst.addAll(repeaterItems);
			}
			else
			{
				int i = 0;
				int size = repeaterItems.size();
				if (size > 0)
				{
					SmoothStreamingRepeaterHolder item = repeaterItems.get(0);
					i = (int) (startSequence - item.getSequence());
					if (i >= 0)
					{
						for (; i < size; i++)
						{
							item = repeaterItems.get(i);
							dst.add(item);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only when there are more completed fragments than maxFragmentStoreSize. It removes at
	 * most the excess, oldest first, and stops at the first removal that would bring totalDuration
	 * to or below maxFragmentStoreDuration*10000. For example, with 5 fragments of 10000 each, a
	 * size of 3 and a duration of 2, the limit is 20000: the two removals leave 40000 and 30000,
	 * so both go ahead.
	 */
	public void trim(int maxFragmentStoreSize, int maxFragmentStoreDuration, long timelineOffset)
	{
		synchronized (lock)
		{

			int i;
			if (completedFragments.size() > maxFragmentStoreSize)
			{
				FragmentHolder lastFragment = completedFragments.get(completedFragments.size() - 1);
				long nontrimmedDuration = lastFragment.endTime;
				long maxFragmentStoreDurationMsec = 3 * maxFragmentStoreDuration / 2;
				{
					FragmentHolder frangmentTrimmed;
					int fragmentCountToTrimByCount = completedFragments.size() - maxFragmentStoreSize;

					long maxSequenceTrimmed = -1;
					for (i = 0; i < fragmentCountToTrimByCount; i++)
					{
						frangmentTrimmed = (FragmentHolder) completedFragments.get(0);
						if (!(totalDuration - frangmentTrimmed.duration <= maxFragmentStoreDuration * 10000))
						{
							totalDuration -= frangmentTrimmed.duration;
							completedFragments.remove(0);
							maxSequenceTrimmed = Math.max(maxSequenceTrimmed, frangmentTrimmed.endSequence);
						}
						else
							break;
					}

					int countRh = 0;
					if (maxSequenceTrimmed >= 0)
					{
						SmoothStreamingRepeaterHolder rh = null;
						// Removes items up to the first one past maxSequenceTrimmed, then puts
						// that item back. With sequences 0 to 9 and a maximum of 4, it removes 0
						// to 5 and reinserts 5.
						do
						{
							rh = repeaterItems.remove(0);
							countRh++;
						}
						while (rh.getSequence() <= maxSequenceTrimmed);

						repeaterItems.add(0, rh);
						countRh--;

					}
				}
			}
		}

	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem)
	{
		int repeaterType = 0;

		synchronized (lock)
		{
			repeaterType = repeaterItem.getRepeaterType();

			// The clear happens before the item is added, so the clear item itself becomes the
			// first item kept.
			if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				// clear fragment boxes
				repeaterItems.clear();
				completedFragments.clear();
				totalDuration = 0;
				currentFragment = null;
				fragmentsByStart.clear();
			}

			// The sequence is assigned first, so nextSequence-1 below is this item's own sequence.
			repeaterItem.setSequence(nextSequence);
			nextSequence++;
			repeaterItems.add(repeaterItem);

			long startTime = repeaterItem.getStartTime();

			switch (repeaterType)
			{
			case SmoothStreamingRepeaterHolder.REPEATER_MSG:
				break;
			case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
			{
				// A new start replaces a fragment that is still open; the old one is dropped after
				// the warning.
				if (currentFragment != null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.getChars("", 322 / 77) + startTime);
				}
				currentFragment = new FragmentHolder();
				currentFragment.startTime = startTime;
				currentFragment.lastTime = startTime;
				currentFragment.startSequence = nextSequence - 1;
				break;
			}
			case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
			{
				if (currentFragment == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(15 - -22, "") + startTime);
					break;
				}
				else
				{
					if (currentFragment.startTime != startTime)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.getChars("", 61 * 3) + currentFragment.startTime + "" + startTime);
				}

				// Adds the gap from the previous item's time to this one, with negative gaps
				// counted as zero.
				long timecode = repeaterItem.getStartTime();
				if (currentFragment.lastTime >= 0)
				{
					long duration = timecode - currentFragment.lastTime;
					if (duration < 0)
						duration = 0;
					currentFragment.duration += duration;
				}
				currentFragment.lastTime = timecode;
				break;
			}
			case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
			{
				// complete fragment
				FragmentHolder completedFragment = fragmentsByStart.remove(new Long(startTime));
				if (completedFragment != null)
				{
					completedFragments.add(completedFragment);
					totalDuration += completedFragment.duration;
				}
				break;
			}
			case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
			{
				if (currentFragment == null)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(25 * 25, "") + startTime);
					break;
				}
				else
				{
					if (currentFragment.startTime != startTime)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.getChars("", 156 / 33) + currentFragment.startTime + "" + startTime);
				}

				long timecode = repeaterItem.getStartTime();
				if (currentFragment.lastTime >= 0)
				{
					long duration = timecode - currentFragment.lastTime;
					if (duration < 0)
						duration = 0;
					currentFragment.duration += duration;
					// Also adds the span from this item's startTime to its endTime. For example,
					// with a start of 1000, lastTime 1000 and an end of 3000, the duration grows
					// by 0 plus 2000.
					long timecodeEnd = repeaterItem.getEndTime();
					duration = timecodeEnd - timecode;
					if (duration < 0)
						duration = 0;
					currentFragment.duration += duration;
				}

				if (currentFragment.duration < 0)
					currentFragment.duration = 0;

				currentFragment.endTime = repeaterItem.getEndTime();
				currentFragment.endSequence = nextSequence - 1;
				// The key is the start time, so a later ended fragment with the same start
				// replaces an earlier one that was never completed.
				fragmentsByStart.put(new Long(currentFragment.startTime), currentFragment);
				currentFragment = null;
				break;
			}
			case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
				break;
			default:
				break;
			}
		}
	}
}
