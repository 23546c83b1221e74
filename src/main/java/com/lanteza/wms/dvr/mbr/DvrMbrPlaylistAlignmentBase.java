/*
 * Maps playlist indices and times in one bitrate rendition of a multi-bitrate DVR recording to the
 * manifest entry that should serve them, falling back to other renditions when that rendition's
 * own entry is missing. Alignment entries come in through add and are kept by stream name and by
 * bitrate, both under this object's lock. The bitrate order drives the fallback search: nearest
 * lower bitrate first, then higher ones. Before lookups, and on time resets reported through the
 * recording listener, the mapping is checked for gaps, drift or vanished entries and rebuilt by
 * the subclass's recalculateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Default gap thresholds for packet time and UTC time; the constructor may override both from
	 * the DVR properties, and getMinimumGapSize picks one by the current time scale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	
	/** StreamName -> DvrPlaylistAlignmentEntry */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<>();

	/** BitRate -> DvrPlaylistAlignmentEntry */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<>();
	
	/** BitRate -> IDvrStreamStore */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	
	/** the channel type used for determining alignment */
	protected int alignmentType = 9;
	
	/** The timescale (packet or UTC) used when generating playlist indices */
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	/** a unique identifier for this alignment */
	protected String id;

	/** a shorter unique ID for this alignment, used for debugging only */
	protected String debugId;
	
	/** enables debug logging */
	protected boolean doDebug = false;
	/** enables logging of resolved aligned entries */
	protected boolean doAlignmentResolutionDebug = false;
	
	/** properties copied from the application's DVR properties */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Pairs bitRates and stores by position, so stores must have at least as many elements as
	 * bitRates; a repeated bitrate keeps only the last store paired with it.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// keep list of lowest to highest bitrate. Basis of determining alignment
		int idx = 0;
		for (Long bitRate : bitRates)
		{
			orderedStores.put(bitRate, stores.get(idx++));
		}
		// The ids are derived from the stores in ascending bitrate order, not in the order they
		// were passed.
		this.id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		this.debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());
		
		for (IDvrStreamStore store : stores)
		{
			// Registers as a listener before construction finishes, so timeReset can arrive for
			// any of these stores from then on.
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance instance = null;
		for (IDvrStreamStore s : stores)
		{
			// Properties come from the first store's application instance only; if there is none,
			// the defaults above are kept.
			if (instance == null)
				instance = s.getAppInstance();
			
			if (!s.hasVideo())
				alignmentType = 8;
		}
		
		if (instance != null)
		{
			WMSProperties props = instance.getDvrProperties();
			this.properties.putAll(props);
		}
		
		// Each setting is read with the current field value as its default, so a missing property
		// leaves the default in place.
		this.minimumPacketTimeGapSize = properties.getPropertyInt(JSON.getChars("", -61 + 108), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.getChars("", 66 + 103), this.minimumUtcTimeGapSize);
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.getChars("", -47 + 99), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.getChars("", 61 - -45), this.doDebug);
		
		// An explicit property forces UTC time; otherwise DvrMbrUtils chooses the time scale from
		// the stores themselves.
		boolean useUtcTime = properties.getPropertyBoolean(Base64.lastIndexOf(32 - -20, ""), false);
		if (useUtcTime)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	

	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Walks entries in ascending bitrate and stops at the given store, so the result holds only
	 * lower bitrates in ascending order; if the store has no entry, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<>();
		
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
			list.add(entry);
		}
		return list;
	}
	
	/**
	 * Collects only the entries after the given store in ascending bitrate order; if the store has
	 * no entry, the result is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<>();
		boolean adding = false;
		
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				adding = true;
			else if (adding)
				list.add(entry);
		}
		return list;
	}

	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-13 - -27, ""), store.getStreamName(), storeIndex));

				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", -61 - -52) + entry);
				}
			}
		}
		
		// The store must already have an entry added, since the result of get is dereferenced
		// directly.
		return get(store.getStreamName()).getPlaylistIndex(storeIndex);
	}

	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		// If the store has no entry, the result keeps streamIndex equal to playlistIndex with no
		// aligned store and zero gap.
		long gap = 0;
		long streamIndex = playlistIndex;

		IDvrStreamStore alignedStore = null;
		
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(652 / 100, ""), debugId, store.getStreamName(), playlistIndex));

				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 1322 / 215) + entry);
				}
			}
		}
		
		// Ensure we don't have any unexpected gaps in the mapping before working with the mapping
		checkPlaylistIndexGap(playlistIndex);
		
		// Runs after checkPlaylistIndexGap, so any recalculation it triggered is already reflected
		// in the entry looked up here.
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			boolean tryAlternative = entry.hasAlternative(playlistIndex);
			if (!tryAlternative)
			{
				streamIndex = entry.getStoreIndex(playlistIndex);
				gap = entry.getStoreDelta(playlistIndex);
				alignedStore = store;
				
				// check to see if the store's manifest entry is available.
				if (streamIndex >= 0)
				{
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int) streamIndex);
					
					if (manifestEntry == null)
					{
						if (doDebug)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(204 / 31, ""),
									playlistIndex, store.getStreamName(), streamIndex));
						}
						// The playlist index mapped to an entry the store no longer has, so the
						// mapping is refreshed and the lookup moves to other bitrates.
						tryAlternative = true;
	
						// Force a recalculate
						recalculateAlignment(false);
						alignedStore = null;
						streamIndex = -1;
						gap = 0;
					}
				}
			}
			
			if (tryAlternative)
			{
				DvrPlaylistAlignmentEntry altEntry = findAlternativeByIndex(store, playlistIndex);
				if (altEntry != null)
				{
					alignedStore = altEntry.getStore();
					streamIndex = altEntry.getStoreIndex(playlistIndex);
					gap = altEntry.getStoreDelta(playlistIndex);
	
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int) streamIndex);
	
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(37 * 31, ""),
								playlistIndex, alignedStore, streamIndex, gap, manifestEntry));
					}
					
					// An alternative whose manifest entry is missing yields no aligned store,
					// index -1 and zero gap rather than a dangling index.
					if (manifestEntry == null)
					{
						alignedStore = null;
						streamIndex = -1;
						gap = 0;
					}
					
				}
				else if (doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(360 / 62, ""), store, playlistIndex));
				}
			}
		}
		
		// Callers can tell a failed resolution by a null aligned store and streamIndex -1.
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, playlistIndex, alignedStore, streamIndex, gap);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass)
					.info(String.format(JSON.getChars("", 73 - 48), store.getStreamName(), playlistIndex, alignedEntry));
		
		return alignedEntry;
	}
	
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		long streamIndex = -1;
		long adjustedGap;
		IDvrStreamStore alignedStore = null;
		
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 725 / 190), store.getStreamName(), time));
				
				for (DvrPlaylistAlignmentEntry ent : sortedMap.values())
				{
					logStoreManifest(ent.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 118 - 7) + ent);
				}
			}
		}
		// Ensure we don't have any unexpected gaps in the mapping before working with the mapping
		recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			boolean tryAlternative = entry.hasAlternativeByTime(time);
			long adjustedTime = time;
			if (!tryAlternative)
			{
				// adjust the time based on the gaps in the current stream
				adjustedTime = entry.getStoreAdjustedTime(time);
				
				DvrManifestEntry manifestEntry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
				if (manifestEntry == null)
				{
					// If no entry covers the adjusted time exactly, the entry starting closest to
					// it is used instead.
					long closestStartTime = store.getClosestStartTime(alignmentType, adjustedTime);
					manifestEntry = store.getRecordedEntryByTime(alignmentType, closestStartTime);
				}
				
				if (manifestEntry != null)
				{
					streamIndex = manifestEntry.getIndex();
					alignedStore = store;
				}
				else
				{
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 37 * 43), time, store.getStreamName(), adjustedTime));
					}
					
					tryAlternative = true;
					
					// Force a recalculate
					recalculateAlignment(false);
					alignedStore = null;
					streamIndex = -1;
				}
			}
			
			if (tryAlternative)
			{
				DvrPlaylistAlignmentEntry alt = findAlternativeByTime(store, time);
				if (alt != null)
				{
					// The alternative rendition applies its own gap adjustment to the original
					// time, not the primary stream's adjusted time.
					adjustedTime = alt.getStoreAdjustedTime(time);
					
					alignedStore = alt.getStore();
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByTime(alignmentType, adjustedTime);
					
					if (manifestEntry  == null)
					{
						alignedStore = null;
						streamIndex = -1;
					}
					else
					{
						streamIndex = manifestEntry.getIndex();
					}
					
					if (doDebug)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(62 - -56, ""), time, alignedStore, adjustedTime, manifestEntry));
					}
				}
				else if (doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(53 * 21, ""), store, time));
				}
			}
			
			// The gap is how far the requested time was shifted; for time 10000 adjusted to 9200
			// it is 800. If no alternative was found, adjustedTime is still the primary stream's
			// value.
			adjustedGap = time - adjustedTime;
		}
		else
		{
			adjustedGap = 0;
		}
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, time, alignedStore, streamIndex, adjustedGap);
		
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(loggerClass)
					.info(String.format(Base64.lastIndexOf(15 * 49, ""), store.getStreamName(), time, alignedEntry));
		
		return alignedEntry;
	}
	
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest storeManifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = storeManifest.getFirstEntry();
			DvrManifestEntry lastEntry = storeManifest.getLastRecordedEntry();
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 113 - 11), store.getStreamName(),
					firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}
	
	/**
	 * Only forces a partial recalculation, and only when at least two renditions are aligned.
	 */
	private final void checkPlaylistIndexGap(long index)
	{
		boolean doRecalculate = false;
		boolean hasFullRecalculate = false;
		
		DvrPlaylistAlignmentEntry[] entries;
		// Entries are copied under the lock and examined outside it, so entry calls and
		// recalculation run without holding this object's lock.
		synchronized (this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry ent : entries)
			{
				// A stream whose highwater mark is below the requested index and which has no
				// mapping for it means that stream's mapping has fallen behind.
				if (index > ent.getLastPlaylistIndex() && !ent.hasEntry(index))
				{
					// If the target index is greater than the stream's highwater mark, and the stream doesn't have an index mapping for it
					// force a recalculate to get the stream's highwater back in sync.
					doRecalculate = true;
					break;
				}
			}
		}
		
		if (doRecalculate)
			recalculateAlignment(hasFullRecalculate);
	}
	
	@Override
	public void recalculateHighwater()
	{
		// A full rebuild takes precedence; the partial check runs only when no full rebuild is
		// needed.
		if (needsFullRebuild())
			recalculateAlignment(true);
		else if (needsRecalculated())
			recalculateAlignment(false);
	}

	/**
	 * Called with true to rebuild from scratch and false to extend or correct the existing
	 * mapping.
	 */
	public abstract void recalculateAlignment(boolean fullReset);
		
	public boolean needsRecalculated()
	{
		boolean hasGap = false;
		boolean hasDrift = false;
		
		DvrPlaylistAlignmentEntry[] entries;
		synchronized(this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length <= 1)
				return false;
		}
		
		DvrPlaylistAlignmentEntry ent;
		for (int i = 0; i < entries.length; i++)
		{
			ent = entries[i];
			
			// hasGap and hasDrift accumulate across entries, so a gap in one rendition and drift
			// over 500 in another is enough to return true.
			if (ent.endedOnGap())
				hasGap = true;
			
			long delta = ent.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(delta) > 500)
				hasDrift = true;
			
			// We found both, we definitely need a recalculate
			if (hasGap && hasDrift)
				return true;
			
			// Any pair of renditions whose drift since last alignment differs by more than 100
			// triggers a recalculation; for deltas 40 and 180 the difference is 140, so it returns
			// true.
			for (int j = i + 1; j < entries.length; j++)
			{
				// if a recent alignment is too far off, trigger a recalculate
				long delta2 = entries[j].getDeltaSinceLastAlignment(alignmentType);
				if (Math.abs(delta - delta2) > 100)
					return true;
			}
		}

		// Don't recalculate by default
		return false;
	}
	
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] entries;
		synchronized(this)
		{
			entries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length < 1)
				return false;
		}
		
		// With a single rendition, a rebuild is needed only when its entry has no store items yet.
		if (entries.length == 1)
		{
			if (entries[0].getStoreItems().isEmpty())
				return true;
			else
				return false;
		}
		
		for (DvrPlaylistAlignmentEntry ent : entries)
		{
			boolean entryFailed = false;
			long lastIndex = ent.getLastAlignmentStoreIndex();
			
			try
			{
				IDvrStreamStore store = ent.getStore();
				// If the store no longer holds the manifest entry at the last aligned index, the
				// existing mapping cannot be extended and a full rebuild is requested.
				DvrManifestEntry manifestEntry = store.getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) lastIndex);
				
				if (manifestEntry == null)
					entryFailed = true;
			}
			catch(Exception e)
			{
			}
			
			if (entryFailed)
				return true;
		}
		
		// Don't recalculate by default
		return false;
	}
	
	private final DvrPlaylistAlignmentEntry findAlternativeByIndex(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry alt = null;
		
		List<DvrPlaylistAlignmentEntry> before = getAlignmentsBefore(store);
		if (!before.isEmpty())
		{
			// Try the nearest lower bitrate entries first.
			Collections.reverse(before);
			alt = findEntryByIndex(playlistIndex, before);
		}
		
		if (alt == null)
		{
			List<DvrPlaylistAlignmentEntry> after = getAlignmentsAfter(store);
			if (!after.isEmpty())
			{
				// No lower bitrate alternative, fall back to higher bitrates
				alt = findEntryByIndex(playlistIndex, after);
			}
		}
		
		return alt;
	}

	private final DvrPlaylistAlignmentEntry findAlternativeByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry alt = null;
		
		List<DvrPlaylistAlignmentEntry> before = getAlignmentsBefore(store);
		if (!before.isEmpty())
		{
			// Try the nearest lower bitrate entries first.
			Collections.reverse(before);
			// Same order as the index search: nearest lower bitrate first, then higher bitrates
			// from lowest up.
			alt = findEntryByTime(time, before);
		}
		
		if (alt == null)
		{
			List<DvrPlaylistAlignmentEntry> after = getAlignmentsAfter(store);
			if (!after.isEmpty())
			{
				// No lower bitrate alternative, fall back to higher bitrates
				alt = findEntryByTime(time, after);
			}
		}
		
		return alt;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry ret = null;
		
		// Returns the first entry in list order that covers the time, or null if none does.
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntryByTime(time))
			{
				ret = entry;
				break;
			}
		}
		
		return ret;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long playlistIndex, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry ret = null;
		
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntry(playlistIndex))
			{
				ret = entry;
				break;
			}
		}
		
		return ret;
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	@Override
	public String getDebugId()
	{
		return this.debugId;
	}

	@Override
	public int getAlignmentType()
	{
		return this.alignmentType;
	}

	@Override
	public synchronized Set<Long> getBitRates()
	{
		// Returns the TreeMap's live key view in ascending order rather than a copy.
		return orderedStores.keySet();
	}

	@Override
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes the given bitrate; for bitrates 300, 800 and 1500, asking for 800
		// yields only 300 as a new set.
		SortedMap<Long, IDvrStreamStore> headMap = orderedStores.headMap(bitRate);
		TreeSet<Long> lowerBitRates = new TreeSet<>();
		lowerBitRates.addAll(headMap.keySet());
		return lowerBitRates;
	}

	@Override
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes the given bitrate, so it is removed afterwards; for 300, 800 and 1500,
		// asking for 800 yields only 1500.
		SortedMap<Long, IDvrStreamStore> tailMap = orderedStores.tailMap(bitRate);
		TreeSet<Long> higherBitRates = new TreeSet<>();
		higherBitRates.addAll(tailMap.keySet());
		higherBitRates.remove(bitRate);
		return higherBitRates;
	}

	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		this.timeScale = scale;
	}

	@Override
	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}

	// IDvrRecordingListener implementations

	@Override
	public void timeReset(IDvrStreamStore store, long beforeTime, long afterTime, TimeMapRecord record)
	{
		// A time reset on any registered store reruns the rebuild and recalculation checks; the
		// other listener callbacks do nothing.
		this.recalculateHighwater();
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{		
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}
}
