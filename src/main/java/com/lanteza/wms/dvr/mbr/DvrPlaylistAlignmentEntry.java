/*
 * Keeps the alignment for one bitrate store as anchor items kept in three sorted maps, keyed by
 * playlist index, by DVR start time and by store index. Lookups take the floor key, so an index or
 * time between anchors resolves to the anchor before it and is offset from there linearly. Items
 * that carry an alternate entry stand for resolved gaps; they are indexed by playlist index and
 * time only. markLastAlignment records where the next alignment pass should continue. Methods that
 * change the maps are synchronized, while the lookups are not.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName = null;
	private IDvrStreamStore store = null;
	private long bitRate = 0;

	/**
	 * An anchor marking where a run of consecutive playlist indexes begins, or a gap filled by an
	 * alternate entry.
	 */
	public class AlignerItem
	{
		public long playlistIndex;					// playlist index
		public long storeIndex;						// store index
		public long dvrStart;  						// dvr time start at this index
		public long delta;								// the delta of store time to dvr time
		public DvrMbrAlternateEntry altEntry;		// the resolved gap alternate entry
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		@Override
		public String toString()
		{
			if(altEntry == null)
			{
				return String.format(JSON.getChars("", 105 + 74), playlistIndex,storeIndex,dvrStart,delta);
			}
			else
			{
				return String.format(JSON.getChars("", -18 - -6), playlistIndex,dvrStart,delta,altEntry);
			}
		}
	}
	
	
	//items contain the playlist index to store items
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex =  new TreeMap<Long, AlignerItem>();
	/**
	 * Maps a DVR start time to the playlist index used as the key into itemsByPlaylistIndex.
	 */
	private final TreeMap<Long, Long> playlistIndexByTime =  new TreeMap<Long, Long>();
	/**
	 * Maps a store index to a playlist index, filled only by addSpan.
	 */
	private final TreeMap<Long, Long> playlistIndexByStore =  new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	/**
	 * Stop timecode of the last recorded entry seen when markLastAlignment ran.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	/**
	 * The playlist index and DVR time where the next item would go, rewound by
	 * removeAlternatesOnEnd.
	 */
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean endedOnGap = false;
	
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore dvrStore, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = dvrStore;
		this.streamName = dvrStore.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Returns a new list in playlist index order, copied while holding the lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> list = new ArrayList<AlignerItem>();
		list.addAll(itemsByPlaylistIndex.values());
		return list;
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long value)
	{
		lastAlignmentTime = value;
	}
	
	public synchronized void addSpan(long playlistIndex, long index, long dvrStartTime, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, index, dvrStartTime, delta, null));
		playlistIndexByTime.put(dvrStartTime, playlistIndex);
		// The store key is stored as an absolute value.
		playlistIndexByStore.put(Math.abs(index), playlistIndex);
	}
	
	/**
	 * Gap items are left out of playlistIndexByStore, so getPlaylistIndex never resolves to them.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long index, long dvrStartTime, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, index, dvrStartTime, delta, altEntry));
		playlistIndexByTime.put(dvrStartTime, playlistIndex);
	}
	
	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStartTime = item.dvrStart;
		long index = item.storeIndex;
		
		itemsByPlaylistIndex.remove(playlistIndex);
		playlistIndexByTime.remove(dvrStartTime);
		// Only non-negative store indexes are removed from the store map.
		if(index >= 0)
			playlistIndexByStore.remove(index);
	}
	
	
	/**
	 * Removes trailing gap items from the highest playlist index downward, stopping at the first
	 * real span. For example, with a span at 0 and gaps at 10 (start time 20000) and 12 (start
	 * time 24000), both gaps are removed and the next index and time become 10 and 20000.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while(!itemsByPlaylistIndex.isEmpty())
		{
			Long index = itemsByPlaylistIndex.lastKey();
			AlignerItem item = itemsByPlaylistIndex.get(index);
			if(item != null && item.altEntry != null)
			{
				nextPlaylistDvrTime = item.dvrStart;		// the next playlist time is this record
				nextPlaylistIndex = item.playlistIndex;
				removeItem(item);
			}
			else
				break;
		}
	}
	
	/**
	 * Uses a floor lookup, so any index covered by a span counts, whereas hasAlternative needs an
	 * exact key.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean has = false;
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if (item != null)
		{
			has = (item.altEntry == null);
		}
		return has;
	}

	public boolean hasAlternative(long playlistIndex)
	{
		boolean has = false;
		AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
		if (item != null)
		{
			has = (item.altEntry != null);
		}
		return has;
	}

	/**
	 * Resolves the time to the item whose start time is the greatest one not after dvrTime.
	 */
	public boolean hasEntryByTime(long dvrTime)
	{
		boolean has = false;
		Long index = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if(index == null)
			return has;
		Long idx = playlistIndexByTime.get(index);
		if(idx == null)
			return has;
		
		AlignerItem item = itemsByPlaylistIndex.get(idx);
		if (item != null)
		{
			has = (item.altEntry == null);
		}
		return has;
	}

	public boolean hasAlternativeByTime(long dvrTime)
	{
		boolean has = false;
		Long index = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if(index == null)
			return has;
		Long idx = playlistIndexByTime.get(index);
		if(idx == null)
			return has;
		
		AlignerItem item = itemsByPlaylistIndex.get(idx);
		if (item != null)
		{
			has = (item.altEntry != null);
		}
		return has;
	}
	
	/**
	 * For an anchor at playlist index 10 with store index 40, playlist index 13 maps to 13 - (10 -
	 * 40) = 43. An index before the first anchor is returned unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long idx = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
		if(idx == null)
			return playlistIndex;
			
		AlignerItem item = itemsByPlaylistIndex.get(idx);
		long index = playlistIndex - (idx - item.storeIndex);
		return index;
	}
	
	/**
	 * The inverse of getStoreIndex: store index 43 floors to key 40 and yields 10 + 3 = 13. The
	 * result is -1 before the first anchor.
	 */
	public long getPlaylistIndex(long storeIndex)
	{
		Long key = CollectionUtils.floorKey(playlistIndexByStore, storeIndex);
		
		if(key == null)
			return -1;
		
		Long mainIndex = playlistIndexByStore.get(key);
		if(mainIndex == null)
			return -1;
		
		return (mainIndex + (storeIndex - key));
	}
	
	/**
	 * Subtracts the delta of the covering item, so with a delta of -5000 a DVR time of 3000
	 * becomes store time 8000. A time before the first anchor is returned unchanged.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long index = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if(index == null)
			return dvrTime;
		Long idx = playlistIndexByTime.get(index);
		if(idx == null)
			return dvrTime;
		
		AlignerItem item = itemsByPlaylistIndex.get(idx);
		
		return dvrTime - item.delta;
	}
	
	/**
	 * Get the dvrTime adjustment based on the store time
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if(item == null)
			return 0;
		return item.delta;
	}
	
	/**
	 * The manifest DVR time at index minus the stop time recorded by the last markLastAlignment.
	 */
	public long getDeltaSinceLastAlignment(int index)
	{
		IDvrManifest manifest = store.getManifest();
		return manifest.getDvrTime(index) - lastAlignmentTime;
	}
	
	/**
	 * A null lastSpan keeps the previous span. The store fields are left unchanged when the
	 * manifest has no recorded entry of the alignment type.
	 */
	public void markLastAlignment(long nextIndex, long nextTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		this.nextPlaylistIndex = nextIndex;
		this.nextPlaylistDvrTime = nextTime;
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if (lastEntry != null)
		{
			lastAlignmentTime = lastEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		if(lastSpan != null)
			this.lastSpan = lastSpan;
	}
	
	public boolean endedOnGap()
	{
		return endedOnGap;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	/**
	 * Returns -1 when there are no items.
	 */
	public long getLastPlaylistIndex()
	{
		if(itemsByPlaylistIndex.isEmpty())
			return -1;
		return itemsByPlaylistIndex.lastKey();
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return playlistAlignment.getTimeScale();
	}
	
	@Override
	public String toString()
	{
		String str = JSON.getChars("", 9 + 77)+bitRate+Base64.lastIndexOf(39 * 15, "")+streamName+Base64.lastIndexOf(110 - 28, "");
		if(itemsByPlaylistIndex != null && !itemsByPlaylistIndex.isEmpty())
		{
			for(Long key:itemsByPlaylistIndex.keySet())
			{
				str += String.format(JSON.getChars("", -22 - -40), key, itemsByPlaylistIndex.get(key));
			}
		}
		return str;
	}
}
