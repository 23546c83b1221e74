/*
 * Keeps a DVR store's manifest as a TreeMap of channel manifests keyed by entry type, rebuilt by
 * createChannels and guarded by the object's own lock. Writes go through addEntries, which routes
 * each entry to its channel and raises the matching next-index counter. After releasing the lock
 * it passes the added entries to the entriesAdded hook. Most reads look up one channel and
 * delegate to it. When a type has no channel they return an empty list, 0, -1, null or the time
 * passed in. serialize and deserialize carry the counters and every channel's bytes, so a manifest
 * can be rebuilt.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manifest of a DVR stream store: one channel manifest per entry type (onMetadata, audio, video, data,
 * time map, codec). Entries are routed to their channel by type; the chunk, time map, codec and
 * metadata index counters follow the highest index added.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Written as the first byte by serialize; deserialize reads past it without checking it.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	// channel order: media channels first, then the channels that describe them
	protected static final int[] CHANNEL_TYPES = {CHANNEL_VIDEO, CHANNEL_AUDIO, CHANNEL_DATA, CHANNEL_ONMETADATA, CHANNEL_TIMEMAP, CHANNEL_CODEC};

	protected IDvrStreamStore store = null;
	/**
	 * A TreeMap keeps channels in ascending type order, so serialize always writes them in the
	 * same order. Every access goes through the lock on this object.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * Each counter is one past the highest index seen for its entry types, and audio, video and
	 * data share nextChunkIndex. Only createChannels lowers them, resetting them to 0.
	 */
	protected int nextChunkIndex = 0;
	protected int nextTimeMapIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;

	protected boolean refreshDisabled = false;

	public DvrManifestBase()
	{
		// An override of createChannels runs here, before the subclass's own field initializers
		// have run.
		createChannels();
	}

	public DvrManifestBase(IDvrStreamStore store)
	{
		this.store = store;
		createChannels();
	}

	protected void createChannels()
	{
		synchronized(this)
		{
			channels.clear();
			// Video, audio and data use the same channel parameters, and onMetadata and codec
			// share another set. The time map channel is a DvrTimeMap, which getTimeMap casts
			// back.
			channels.put(CHANNEL_VIDEO, new DvrChannelManifest(CHANNEL_VIDEO, false, 10, 2));
			channels.put(CHANNEL_AUDIO, new DvrChannelManifest(CHANNEL_AUDIO, false, 10, 2));
			channels.put(CHANNEL_DATA, new DvrChannelManifest(CHANNEL_DATA, false, 10, 2));
			channels.put(CHANNEL_ONMETADATA, new DvrChannelManifest(CHANNEL_ONMETADATA, false, 1, 0));
			channels.put(CHANNEL_TIMEMAP, new DvrTimeMap());
			channels.put(CHANNEL_CODEC, new DvrChannelManifest(CHANNEL_CODEC, false, 1, 0));
			// Counters are reset together with the channels so they match an empty manifest.
			nextChunkIndex = 0;
			nextTimeMapIndex = 0;
			nextCodecIndex = 0;
			nextMetadataIndex = 0;
		}
	}

	@Override
	public void initialize()
	{
		// With no store, every channel, including the time map, gets an empty context string.
		String contextStr = store == null ? "" : store.getContextStr();
		synchronized(this)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.refreshDisabled = disable;
	}

	public boolean isManifestRefreshDisabled()
	{
		return this.refreshDisabled;
	}

	@Override
	public void refreshManifest()
	{
		if (!refreshDisabled)
			doRefreshManifest();
	}

	/**
	 * Called by refreshManifest when refreshing is not disabled; manifests kept elsewhere (on disk, at an origin) reload here.
	 */
	protected void doRefreshManifest()
	{
	}

	@Override
	public void importManifest(IDvrManifest srcManifest, boolean notify)
	{
		// Only the source's recorded entries are copied, not its counters; the counters here still
		// rise with the imported indices.
		if (srcManifest == null)
			return;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Entries are gathered in CHANNEL_TYPES order, video first, and added in one batch.
		// entriesAdded, when notify is true, sees them in that order.
		for (int type : CHANNEL_TYPES)
			entries.addAll(srcManifest.getRecordedEntries(type));
		addEntries(entries, notify);
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized(this)
		{
			// TreeMap is not thread-safe, so lookups take the same lock as writes.
			return channels.get(type);
		}
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// The cast holds because createChannels puts a DvrTimeMap under CHANNEL_TIMEMAP. A
		// subclass that replaces that channel must keep it an IDvrTimeMap.
		return (IDvrTimeMap)getManifestChannel(CHANNEL_TIMEMAP);
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel counts the same as an empty one.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(CHANNEL_VIDEO);
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(CHANNEL_AUDIO);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(CHANNEL_DATA);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(CHANNEL_ONMETADATA);
	}

	@Override
	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	@Override
	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	@Override
	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	@Override
	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries, true);
	}

	protected void addEntries(List<DvrManifestEntry> entries, boolean notify)
	{
		// Null or empty input returns before locking and sends no notification.
		if (entries == null || entries.isEmpty())
			return;

		List<DvrManifestEntry> added = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Null entries and entries whose type has no channel are skipped, the latter
				// logged. Neither reaches the counters or the notified list.
				if (entry == null)
					continue;
				DvrChannelManifest channel = channels.get(entry.getType());
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addEntries: no channel for entry type "+entry.getType()+": "+entry);
					continue;
				}
				channel.addToManifest(entry);
				// The counter rises under the same lock as the channel insert, so
				// getNextChunkIndex never reports a value behind an entry already in a channel.
				updateNextIndex(entry);
				added.add(entry);
			}
		}

		// entriesAdded runs outside the lock, so a subclass's work there does not block readers,
		// and other threads may already see the entries.
		if (notify && !added.isEmpty())
			entriesAdded(added);
	}

	private final void updateNextIndex(DvrManifestEntry entry)
	{
		// An audio entry with index 41 gives next 42, which raises nextChunkIndex to 42 only if it
		// was lower. Adding index 5 afterwards leaves it at 42.
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case CHANNEL_AUDIO:
			case CHANNEL_VIDEO:
			case CHANNEL_DATA:
				nextChunkIndex = Math.max(nextChunkIndex, next);
				break;
			case CHANNEL_TIMEMAP:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
				break;
			case CHANNEL_CODEC:
				nextCodecIndex = Math.max(nextCodecIndex, next);
				break;
			case CHANNEL_ONMETADATA:
				nextMetadataIndex = Math.max(nextMetadataIndex, next);
				break;
		}
	}

	/**
	 * Called after entries were added through addToManifest (or an import that notifies); subclasses persist or forward them here.
	 */
	protected void entriesAdded(List<DvrManifestEntry> entries)
	{
	}

	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		synchronized(this)
		{
			for (int type : CHANNEL_TYPES)
			{
				DvrChannelManifest channel = channels.get(type);
				if (channel == null || channel.isEmpty())
					continue;
				// Each non-empty channel contributes the range its getLiveRangeEndingBeforeTime
				// returns for purgeTime; empty ranges are left out, so an empty group means
				// nothing to purge.
				DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeTime);
				if (range != null && !range.isEmpty())
					group.addRange(range);
			}
		}
		return group;
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		// A null group gives an empty list, not null.
		if (entryGroup == null)
			return purged;

		synchronized(this)
		{
			for (DvrManifestEntryRange range : new ArrayList<DvrManifestEntryRange>(entryGroup.ranges))
			{
				if (range == null || range.isEmpty())
					continue;
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel != null)
					purged.addAll(channel.purge(range.getEndIndex()));
			}
		}
		return purged;
	}

	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives 0 here but -1 from getRecordedDuration. getClosestStartTime and
		// the expand methods return the time passed in.
		return channel == null ? 0 : channel.getDvrTime();
	}

	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a new empty list, so callers can iterate without a null check.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(timecode);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTimecode, endTimecode);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long time, int maxCount)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(time, maxCount);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(time);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long time, int maxCount)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(time, maxCount);
	}

	@Override
	public int getNumberLiveEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTimecode);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTimecode, endTimecode);
	}

	@Override
	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	@Override
	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	@Override
	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(CHANNEL_CODEC);
		if (channel == null)
			return null;
		// Takes the codec entry starting before time, with the true flag passed on to the channel.
		// When there is none, the first entry is used instead, and an entry of another class
		// yields null.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(CHANNEL_ONMETADATA);
		if (channel == null)
			return null;
		// Same lookup as getCodecEntryForTime, on the onMetadata channel.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	/**
	 * Serialized form: version byte, the four next-index counters, the channel count, then per channel
	 * its type, byte length and DvrChannelManifest serialization.
	 */
	@Override
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try
		{
			// The counters and all channels are written under one lock, so they describe the same
			// moment.
			synchronized(this)
			{
				out.writeByte(SERIALIZE_VERSION);
				out.writeInt(nextChunkIndex);
				out.writeInt(nextTimeMapIndex);
				out.writeInt(nextCodecIndex);
				out.writeInt(nextMetadataIndex);
				out.writeInt(channels.size());
				for (Map.Entry<Integer, DvrChannelManifest> channel : channels.entrySet())
				{
					// Each channel is prefixed by its type and byte length, so deserialize can
					// step over types it has no channel for.
					byte[] bytes = channel.getValue().serialize(skipEntries);
					out.writeInt(channel.getKey());
					out.writeInt(bytes.length);
					out.write(bytes);
				}
			}
			out.flush();
		}
		catch (Exception e)
		{
			// On failure the error is logged and the bytes written so far are returned, never
			// null.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: "+e.toString(), e);
		}
		return baos.toByteArray();
	}

	@Override
	public void deserialize(byte[] bytes)
	{
		// Null or empty input leaves the manifest unchanged.
		if (bytes == null || bytes.length == 0)
			return;
		try
		{
			ByteBuffer in = ByteBuffer.wrap(bytes);
			in.get(); // version
			int chunkIndex = in.getInt();
			int timeMapIndex = in.getInt();
			int codecIndex = in.getInt();
			int metadataIndex = in.getInt();
			int count = in.getInt();
			synchronized(this)
			{
				for (int i = 0; i < count; i++)
				{
					int type = in.getInt();
					int len = in.getInt();
					byte[] channelBytes = new byte[len];
					in.get(channelBytes, 0, len);
					DvrChannelManifest channel = channels.get(type);
					// A type with no channel here is skipped; its bytes were already consumed
					// above, so the next type still lines up.
					if (channel == null)
						continue;
					channel.deserialize(channelBytes);
					// Counters rise first from the loaded entries, then from the saved values,
					// taking the larger of each. Loaded entries up to index 47 give 48, and a
					// saved 50 then makes nextChunkIndex 50.
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndex(entry);
				}
				nextChunkIndex = Math.max(nextChunkIndex, chunkIndex);
				nextTimeMapIndex = Math.max(nextTimeMapIndex, timeMapIndex);
				nextCodecIndex = Math.max(nextCodecIndex, codecIndex);
				nextMetadataIndex = Math.max(nextMetadataIndex, metadataIndex);
			}
		}
		catch (Exception e)
		{
			// A short or malformed buffer throws partway through. Channels already loaded keep
			// their new entries, and the counters stay as raised so far, without the saved values.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: "+e.toString(), e);
		}
	}

	@Override
	public String toString()
	{
		return "DvrManifestBase{chunks:"+nextChunkIndex+", timeMaps:"+nextTimeMapIndex+", codecs:"+nextCodecIndex+", metadata:"+nextMetadataIndex+"}";
	}
}
