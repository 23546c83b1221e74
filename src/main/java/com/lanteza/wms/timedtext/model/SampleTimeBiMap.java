package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Two-way map between sample indexes and sample times (both ordered).
 */
public class SampleTimeBiMap<S extends Comparable<S>, T extends Comparable<T>>
{
	/**
	 * The two maps are kept as inverses of each other by put; all access is synchronized on this
	 * object.
	 */
	private TreeMap<S, T> sampleToTime = new TreeMap<S, T>();
	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	public synchronized void put(S sample, T time)
	{
		// Re-putting a sample with a new time drops the old time entry, so a stale time never
		// points back to it.
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public synchronized T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	public synchronized S getSample(T time)
	{
		return timeToSample.get(time);
	}

	/**
	 * Time to sample entries at or before the given time.
	 */
	public synchronized SortedMap<T, S> headMapByTime(T time)
	{
		// A copy, so callers can iterate without holding the lock; the given time is included.
		return new TreeMap<T, S>(timeToSample.headMap(time, true));
	}

	public synchronized T lastTime()
	{
		// Null when nothing has been put yet.
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}

	/**
	 * Counts samples; equals the time count while no two samples share a time.
	 */
	public synchronized int size()
	{
		return sampleToTime.size();
	}
}
