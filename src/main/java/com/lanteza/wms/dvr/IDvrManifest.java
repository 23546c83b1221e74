/*
 * Declares a stream's whole DVR manifest: channels of entries picked by a type number, plus a time
 * map, codec and metadata lookups by time, and serialization. DvrPurgeControllerBase calls
 * getEntriesToPurge with the DVR time one window before the current time and hands a non-empty
 * result to the store's purgeEntries. DvrTimeScaleUtils reads getTimeMap to convert playlist
 * requests into DVR time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	/**
	 * Channel type numbers, as passed in the int type argument of the per-channel methods below.
	 */
	public static final int CHANNEL_ONMETADATA = 0;
	public static final int CHANNEL_AUDIO = 8;
	public static final int CHANNEL_VIDEO = 9;
	public static final int CHANNEL_DATA = 18;
	public static final int CHANNEL_TIMEMAP = 998;
	public static final int CHANNEL_CODEC = 999;

	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest srcManifest, boolean notify);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	/**
	 * Chunk, time map, codec and metadata entries each have their own next index.
	 */
	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();

	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * DvrPurgeControllerBase treats a null or empty group as nothing to purge and skips the store
	 * call.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup);

	public long getDvrTime(int type);
	public long getRecordedDuration(int type);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int maxCount);
	public List<DvrManifestEntry> getLiveEntries(int type, long time);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int maxCount);
	public int getNumberLiveEntries(int type, long startTimecode);
	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode);
	public long getClosestStartTime(int type, long timecode);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);

	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public byte[] serialize(boolean skipEntries);
	public void deserialize(byte[] bytes);
}
