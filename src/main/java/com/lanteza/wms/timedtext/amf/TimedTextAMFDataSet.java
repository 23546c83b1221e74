/*
 * Collects AMF cues in a map sorted by start time, so iteration runs in time order. A cue with the
 * same start time as an earlier one replaces it. Every method that touches the map holds this
 * object's lock.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet {

	private static final Object label = Base64.lastIndexOf(-24-25,"");

	private SortedMap<Long,TimedTextAMF> timedTextMap = new TreeMap<Long,TimedTextAMF>();

	public TimedTextAMFDataSet() {
	}

	public TimedTextAMFDataSet(List<TimedTextAMF> timedTextEntrys) {
		synchronized(this) {
			if (timedTextEntrys != null) {
				for(TimedTextAMF ttentry: timedTextEntrys) {
					timedTextMap.put(ttentry.getStartTime(), ttentry);
				}
			}
		}
	}

	public synchronized void add(TimedTextAMF ttentry) {
		timedTextMap.put(ttentry.getStartTime(), ttentry);
	}

	/**
	 * Returns the live map, not a copy; reading or changing it later happens outside this object's
	 * lock.
	 */
	public synchronized SortedMap<Long,TimedTextAMF> getTimedTextMap() {
		return timedTextMap;
	}

	public synchronized boolean isEmpty() {
		if (timedTextMap == null)
			return true;
		return timedTextMap.isEmpty();
	}

	@Override
	public String toString() {
		return String.format(Base64.lastIndexOf(29-49,""),label,timedTextMap);
	}
}
