/*
 * Declares one channel of a DVR manifest: entries that are added, purged or removed, found by
 * index, time key or time, split into recorded and live views, and serialized to and from bytes.
 * IDvrTimeMap extends it, so the time map is queried the same way as any other channel.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public void setContextStr(String contextStr);
	public void addToManifest(DvrManifestEntry entry);
	/**
	 * Purging takes an index, while remove takes an entry range; both return a list of entries.
	 */
	public List<DvrManifestEntry> purge(int indexToDelete);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public void setDvrTime(long dvrTime);
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean atTime);
	public List<DvrManifestEntry> getRecordedEntries(long timecode);
	/**
	 * Timecode queries come with a start only or with a start and an end, and the WithLimit forms
	 * also take a maxCount.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int maxCount);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long timecode);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int start);
	public int getNumberLiveEntries(long startTimecode);
	public int getNumberLiveEntries(long startTimecode, long endTimecode);
	public int getNumberRecordedEntries(long startTimecode);
	public int getNumberRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getLiveEntries(long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int maxCount);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean at);
	/**
	 * Both write forms take skipEntries; the read forms take either a whole byte array or a
	 * ByteBuffer.
	 */
	public void serialize(DataOutputStream stream, boolean skipEntries);
	public byte[] serialize(boolean skipEntries);
	public void deserialize(byte[] bytes);
	public void deserialize(ByteBuffer src);
	public long expandStartTime(long time);
	public long expandEndTime(long time);
}
