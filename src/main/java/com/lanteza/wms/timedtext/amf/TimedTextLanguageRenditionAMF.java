/*
 * Keeps the AMF cues of one language, keyed by start time, and maps between cue timecodes and
 * sample indexes for track-style access. A cue's sample index is its position in start-time order.
 * The first timecodeToSample, sampleToTimecode or sampleToSize call builds this index lazily in a
 * SampleTimeBiMap. Adding, removing or clearing cues does not touch that index, so it keeps
 * showing the cues present when it was built until indexTimeToSample is called again. Every method
 * that reads or changes either map is synchronized on the instance.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF {

	private static final Class<TimedTextLanguageRenditionAMF> logClass = TimedTextLanguageRenditionAMF.class;

	protected String languageID = null;

	SampleTimeBiMap<Long,Long> sampleTimeMap = null;

	private TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(String languageID) {
		this.languageID = languageID;
	}

	public String getLanguageID() {
		return languageID;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public synchronized int getNumberCaptions() {
		if (timedTextMap == null)
			return 0;
		return timedTextMap.size();
	}

	/**
	 * Returns a copy of the keys in ascending start-time order, so callers can iterate it without
	 * holding the lock.
	 */
	public synchronized List<Long> getTimedTextKeys() {
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(timedTextMap.keySet());
		return keys;
	}

	public synchronized void clearTimedText() {
		timedTextMap.clear();
	}

	public synchronized void addTimedText(TimedTextAMF cue) {
		if (cue == null)
			return;
		// A cue whose start time is already present replaces the stored one.
		timedTextMap.put(cue.getStartTime(), cue);
	}

	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime) {
		// Both bounds are inclusive and only start times are compared. With bounds 1000 to 5000, a
		// cue starting at 5000 is included, but one that started at 900 and is still showing is
		// left out.
		SortedMap<Long, TimedTextAMF> subMap = TreeMapUtils.subMapCopy(timedTextMap, startTime, true, endTime, true);
		return new ArrayList<TimedTextAMF>(subMap.values());
	}

	public synchronized List<TimedTextAMF> getTimedText() {
		return new ArrayList<TimedTextAMF>(timedTextMap.values());
	}

	public synchronized TimedTextAMF getTimedText(long timecodeKey) {
		if (timedTextMap == null || timedTextMap.isEmpty())
			return null;
		return timedTextMap.get(timecodeKey);
	}

	public synchronized void removeTimedText(long timecodeKey) {
		timedTextMap.remove(timecodeKey);
	}

	/**
	 * Null elements are skipped by the single-cue add, and null collections are ignored.
	 */
	public synchronized void addTimedText(Collection<TimedTextAMF> cue) {
		if (cue == null)
			return;

		Iterator<TimedTextAMF> i = cue.iterator();
		while(i.hasNext()) {
			TimedTextAMF tt = i.next();
			addTimedText(tt);
		}

	}

	public synchronized long timecodeToSample(long timecode) {
		// Stays -1 when there are no cues, because indexing then returns early and leaves
		// sampleTimeMap null.
		long sampleIndex = -1;
		// build bidirectional map if not already known
		if (sampleTimeMap == null) {
			indexTimeToSample();
		}

		if (sampleTimeMap != null) {
			Long prevKey = null;
			SortedMap<Long,Long> head = (SortedMap<Long, Long>) sampleTimeMap.headMapByTime(timecode);
			// The value of the head map's last entry becomes the sample index returned.
			if (head.size()>0)
				prevKey = head.get(head.lastKey());

			if (prevKey == null) {
				Long last = sampleTimeMap.lastTime();
				if (last != null) {
					long lastTimecode = last.longValue();
					if (lastTimecode > timecode) {
						prevKey = last;
					}
				}
			}

			if (prevKey != null)
				sampleIndex = prevKey.longValue();

		}
		return sampleIndex;
	}

	public synchronized void indexTimeToSample() {

		if (timedTextMap == null || timedTextMap.isEmpty())
			return;

		// Values of a TreeMap iterate in key order, so indexes count up with start time: cues
		// starting at 1000, 4000 and 9000 get samples 0, 1 and 2.
		long sampleOrderIndex = 0;
		sampleTimeMap = new SampleTimeBiMap<Long, Long>();
		Iterator<TimedTextAMF> i = timedTextMap.values().iterator();
		while(i.hasNext()) {
			TimedTextAMF cue = i.next();
			sampleTimeMap.put(sampleOrderIndex ++, cue.getStartTime());
		}

	}

	public synchronized long sampleToTimecode(long sampleIndex) {
		// Stays -1 when there are no cues or when getTime has no entry for the sample.
		long timecode = -1;
		if (sampleTimeMap == null) {
			indexTimeToSample();
		}

		if (sampleTimeMap != null) {
			Long timecodeTemp = sampleTimeMap.getTime(sampleIndex);
			if (timecodeTemp != null)
				timecode = timecodeTemp.longValue();
		}			
		return timecode;
	}

	public synchronized long sampleToSize(long sampleIndex) {
		long size = 0;

		if (sampleTimeMap == null) {
			indexTimeToSample();
		}

		if (sampleTimeMap != null && timedTextMap != null) {				
			// Goes through sampleToTimecode and then finds the cue by that start time. An unknown
			// sample gives -1, which matches no cue unless one starts at -1, so the size stays 0.
			long timecode = sampleToTimecode(sampleIndex);
			TimedTextAMF cue = timedTextMap.get(timecode);
			if (cue != null)
				size = cue.getSampleSize();
		}
		return size;
	}

	/**
	 * Returns the end time of the cue with the latest start time, not the largest end time. Cues
	 * 0–10000 and 2000–3000 give a duration of 3000.
	 */
	public synchronized long getDuration() { 
		if (timedTextMap == null || timedTextMap.isEmpty())
			return 0;

		Long lastKey = timedTextMap.lastKey();
		TimedTextAMF lastCue = timedTextMap.get(lastKey);
		if (lastCue == null) return 0;

		return lastCue.getEndTime();
	}


	@Override
	public String toString() {
		return String.format(JSON.getChars("",24-44),
				JSON.getChars("",518/85),
				languageID,
				trackIndex);
	}

}
