package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;
	
	// version byte written at the start of the serialized manifest
	private static final byte PKT_VERSION = 1;
	
	private int retainCount = 10;
	private int playlistShortenBy = 2;
	
	protected long dvrTime = 0;
	
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	
	// live/recorded start marker
	private long liveStartTime = 0;
	private int liveStartIndex = 0;
		
	protected String contextStr = "";
	
	// records the dvr timecode start for each entry added to the manifest
	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
	
	// records the segment index for each entry added to the manifest
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * @param type The channel type
	 * @param supportsPlaylistShorter
	 * @param retainCount
	 * @param playlistShortenBy
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int playlistShortenBy)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.playlistShortenBy = playlistShortenBy;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public void addToManifest(DvrManifestEntry entry)
	{
		long startTimecode = entry.getStartTimecode();
		putEntry(entry.getIndex(), startTimecode, entry);
	}
	
	private final void putEntry(Integer index, Long timecode, DvrManifestEntry entry)
	{
		synchronized(this)
		{
			indexMap.put(index, entry);
			timecodeMap.put(timecode, entry);
			
			// update the dvrTime
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * @param indexToDelete
	 * @return The list of entries removed from the manifest
	 */
	public synchronized List<DvrManifestEntry> purge(int indexToDelete)
	{				
		List<DvrManifestEntry> recycleList = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		
		try
		{
			int minIndex = indexMap.firstKey();
			
			int firstIndex = 0;
				
			// find the first available index in the manifest
			Integer indexKey = TreeMapUtils.ceilingKey(indexMap, indexToDelete + 1);
			if (indexKey == null)
				return recycleList;
			
			// get the index and startTimecode markers for the live entries
			firstIndex = indexKey.intValue();
			liveStartIndex = firstIndex;
			
			DvrManifestEntry firstEntry = indexMap.get(firstIndex);
			if (firstEntry == null)
				return recycleList;
			
			liveStartTime = firstEntry.dvrStart;
			
			// work out which index is the one that should be removed from the manifest
			final int retainedBackCount = liveStartIndex - retainCount;
			firstIndex = Math.min(retainedBackCount, indexToDelete);
			
			// if the first index marker is below the first index we know about 
			// or if it is below zero, then
			// there is nothing to do so return.
			if (firstIndex < minIndex || firstIndex < 0)
				return recycleList;
			
			range = new DvrManifestEntryRange(type, minIndex, firstIndex);
			recycleList = remove(range);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(245 / 39, ""), Base64.lastIndexOf(48 - -7, ""), contextStr, type, indexToDelete, e.getMessage()), e);
		}
		
		return recycleList;
	}
	
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{		
		List<DvrManifestEntry> removeList = new ArrayList<DvrManifestEntry>();
		
		try
		{
			// confirm the parameters
			if (range == null || range.isEmpty())
				return removeList;
			
			SortedMap<Integer, DvrManifestEntry> map;

			synchronized(this)
			{
				// get a sub map of the index map between the requested start and end index
				map = getIndexSubMap(range.getStartIndex(), range.getEndIndex());
				
				for (DvrManifestEntry entry : map.values())
				{
					removeList.add(entry);							
					removeEntry(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 9 * 23), JSON.getChars("", 21 - 14), contextStr, e.getMessage()), e);
		}
		return removeList;		
	}

	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{		
			if (entry == null)
				return;
			
			int index;
			long startTimecode;
			
			synchronized(this)
			{
				index = entry.getIndex();
				startTimecode = entry.getStartTimecode();
				indexMap.remove(index);
				timecodeMap.remove(startTimecode);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 35 * 5), JSON.getChars("", 97 - 60), contextStr, entry, e.getMessage()), e);
		}
	}
	
	/**
	 * Does the manifest contain any entries
	 * @return true if the timecodeMap is empty, otherwise false.
	 */
	@Override
	public boolean isEmpty()
	{
		return timecodeMap.isEmpty();
	}
	
	/**
	 * Returns the time that is currently being recorded by the DVR
	 * @return The current dvr time marker
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	/**
	 * Returns the channel type as declared in the constructor
	 */
	@Override
	public int getType()
	{
		return this.type;
	}
	
	/**
	 * Sets the current dvr time marker.
	 * This should be set to the most recent record the manifest
	 * @param dvrTime
	 */
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	/**
	 * Retrieves the highest segment number from the manifest
	 * @return The highest segment index in the manifest index map
	 */
	@Override
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		
		return indexMap.lastKey();		
	}
	
	/**
	 * Returns all the DvrManifestEntry objects in the manifest (past 
	 * and present)
	 * @return A list containing all of the DvrManifestEntry objects from the manifest index map
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> recordedEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> recordedMap = getRecordedIndexMap();
				recordedEntries.addAll(recordedMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 448 / 129), Base64.lastIndexOf(42 - -3, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return recordedEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> recordedEntries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> recordedMap = this.getIndexSubMap(startIndex, endIndex);
				recordedEntries.addAll(recordedMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 19 * 63), JSON.getChars("", 27 * 11), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return recordedEntries;
	}
	
	/**
	 * Returns the internal indexMap
	 * @return An unmodifiable map containing all of the DvrManifestEntry objects from the manifest index map
	 */
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// mark the list as unmodifiable because changes should only be made 
		// by calling add or remove methods on this class, not by adding or removing items directly from the map.
		return Collections.unmodifiableMap(indexMap);
	}

	/**
	 * Returns the DvrManifestEntry stored in this manifest that matches the time value passed into this method
	 * @param timeKey startTime of the DvrManifestEntry in milliseconds
	 * @return The DvrManifestEntry object matching the requested timeKey, otherwise null
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			entry = timecodeMap.get(timeKey);
		}
		
		return entry;
	}
	
	/**
	 * Finds the DvrManifestEntry that matches the requested timecode.
	 * [this method is used internally and is not public]
	 * @param timecode the requested timecode
	 * @return DvrManifestEntry if found, otherwise null
	 */
	private final DvrManifestEntry findEntryAtTime(long timecode)
	{
		// find the segment based on the most recent start time
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = timecodeMap.get(timecode);
				if (entry == null)
				{
					SortedMap<Long, DvrManifestEntry> sub = timecodeMap.headMap(timecode);					
					timecode = sub.lastKey();
					entry = timecodeMap.get(timecode);
				}
			}
			catch(Exception ex)
			{ }
		}
		return entry;
	}
	
	/**
	 * Find the DvrManifestEntry that matches the index value (the segment number)
	 * @param index Location of the DvrManifestEntry in the indexMap. Also the segment number in manifest
	 * @return DvrManifestEntry matching the index requested, otherwise null
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try
			{				
				entry = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(497 / 126, ""), JSON.getChars("", 40 - 6), contextStr, type, index, e.getMessage()), e);
			}
		}
		return entry;
	}

	/**
	 * Find the most recent DvrManifestEntry in the map that occurs before (or at) the time requested
	 * @param time The time which the most recent DvrManifestEntry should occur before (or at)
	 * @param atTime If true, get the closest entry that starts at or before the time requested. Otherwise get the closest entry that starts before the time requested.
	 * @return DvrManifestEntry that started most recently before (or at) the requested time, otherwise null
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean atTime)
	{
		DvrManifestEntry entry = null;

		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> sub = getTimeMapHead(time, atTime);
				if (!sub.isEmpty())
				{			
					// get the DvrManifestEntry with the latest start time from the map
					long timecode = sub.lastKey();
					entry = sub.get(timecode);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", -52 - -15), JSON.getChars("", 57 - 49), contextStr, type, time, e.getMessage()), e);
			}
		}
		return entry;
	}
	
	/**
	 * Gets the list of DvrManifestEntry objects in the manifest on (or after) the given time
	 * @param timecode Time at which the list of entries begins
	 * @return A list of DvrManifestEntry objects from the requested time
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long timecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// get a sub map of entries starting from the time requested and 
				// load into the sorted map.
				// set exact to true so we will get any entry that starts exactly at the time requested
				SortedMap<Long, DvrManifestEntry> tailMap = getRecordedTimeMapTail(timecode, true);
				entries.addAll(tailMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(255 / 41, ""), JSON.getChars("", -32 - 11), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	/**
	 * Returns a list of entries that starts with the entry that starts on or after the given start time
	 * and ends with the entry that starts before the given end time.
	 * @param startTimecode
	 * @param endTimecode
	 * @return The list of entries between the two times
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// get the sub map containing only the entries between the start time and stop time
				SortedMap<Long, DvrManifestEntry> recordedMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				entries.addAll(recordedMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(27 * 11, ""), JSON.getChars("", 34 + 17), contextStr, type, startTimecode, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean startTimeInclusive, long endTimecode, boolean endTimeInclusive)
	{
		SortedMap<Long, DvrManifestEntry> recordedTimeEntries = new TreeMap<Long, DvrManifestEntry>();

		synchronized(this)
		{
			try
			{
				// get the submap from the timecodeMap according to the parameters
				if (startTimecode <= endTimecode)
				{
					recordedTimeEntries.putAll(timecodeMap.subMap(startTimecode, endTimecode));
					
					if (!startTimeInclusive && recordedTimeEntries.containsKey(startTimecode))
						recordedTimeEntries.remove(startTimecode);

					if (endTimeInclusive)
					{
						DvrManifestEntry endEntry = timecodeMap.get(endTimecode);
						if (endEntry != null)
							recordedTimeEntries.put(endTimecode, endEntry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(45 * 49, ""), Base64.lastIndexOf(34 - 13, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return recordedTimeEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long time, int maxCount)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
				
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> fullList = getRecordedEntries(time);				
				entries = fullList.subList(0, Math.min(fullList.size(), maxCount));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(31 * 5, ""), JSON.getChars("", 616 / 168), contextStr, type, time, maxCount, e.getMessage()), e);
			}
		}
		return entries;
	}

	/**
	 * Gets the duration covered by all recorded entries in the manifest
	 * @return The time from the start of the first entry to the end of the last recorded entry, otherwise -1
	 */
	@Override
	public long getRecordedDuration()
	{
		long recordedDuration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry entry1 = getFirstEntry();
				DvrManifestEntry entry2 = getLastRecordedEntry();
				
				if (entry1 != null && entry2 != null)
				{
					long startTime = entry1.getStartTimecode();
					long stopTime = entry2.getStopTimecode();
					recordedDuration = stopTime-startTime;
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 7 + 47), JSON.getChars("", 85 + 84), contextStr, type, e.getMessage()), e);
			}
		}
		return recordedDuration;
	}
	
	/**
	 * Gets the duration covered by the live entries in the manifest
	 * @return The time from the start of the first entry to the end of the last live entry, otherwise -1
	 */
	@Override
	public long getLiveDuration()
	{
		long recordedDuration = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry entry1 = getFirstEntry();
				DvrManifestEntry entry2 = getLastLiveEntry();
				
				if (entry1 != null && entry2 != null)
				{
					long startTime = entry1.getStartTimecode();
					long stopTime = entry2.getStopTimecode();
					recordedDuration = stopTime-startTime;
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(90 - 10, ""), JSON.getChars("", 55 - -54), contextStr, type, e.getMessage()), e);
			}
		}
		return recordedDuration;
	}
	
	/**
	 * Finds the closest entry startTime for all recorded entries in the manifest
	 * @param timecode The timecode to search for
	 * @return The entry startTime that is closest to the timecode
	 */
	@Override
	public long getClosestStartTime(long timecode)
	{
		long closestStartTime = timecode;
		synchronized(this)
		{			
			try
			{
				long startCeilingTime = timecode;
				long startFloorTime = timecode;
				
				if (timecodeMap.isEmpty())
					return timecode;
				
				startCeilingTime = timecodeMap.lastKey();
				try
				{
					SortedMap<Long, DvrManifestEntry> submap = timecodeMap.tailMap(timecode);
					startCeilingTime = submap.firstKey();
				}
				catch (Exception ceilingexception)
				{ }
				
				startFloorTime = timecodeMap.firstKey();
				try
				{
					SortedMap<Long, DvrManifestEntry> submap = timecodeMap.headMap(timecode);
					startFloorTime = submap.lastKey();
				}
				catch (Exception floorexception)
				{ }
				
				long ceilingDiff = Math.abs(timecode - startCeilingTime);
				long floorDiff = Math.abs(timecode - startFloorTime);
				
				if(ceilingDiff == 0 || ceilingDiff <= floorDiff)
					closestStartTime = startCeilingTime;				
				else
					closestStartTime = startFloorTime;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 45 - 35), Base64.lastIndexOf(-65 - 41, ""), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		return closestStartTime;
	}
	
	/**
	 * Gets the live entries in the manifest in the form of an array list of DvrManifestEntry
	 * @return The list of live DvrManifestEntry elements in the manifest
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> liveIndexMap = getLiveIndexMap();

				liveEntries.addAll(liveIndexMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 101 - 37), JSON.getChars("", 63 * 45), contextStr, type, e.getMessage()), e);
			}
		}
		
		return liveEntries;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int start)
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> tailMap = getIndexMapTail(start);

				liveEntries.addAll(tailMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(58 - 1, ""), JSON.getChars("", 63 * 45), contextStr, type, e.getMessage()), e);
			}
		}
		
		return liveEntries;
	}
	
	@Override
	public int getNumberLiveEntries(long startTimecode)
	{
		int count = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> subMap = getLiveTimeMapTail(startTimecode, true);
			count = subMap.size();
		}
		
		return count;
	}
	
	@Override
	public int getNumberLiveEntries(long startTimecode, long endTimecode)
	{
		int count = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> subMap = getLiveTimeSubMap(startTimecode, true, endTimecode, false);
			count = subMap.size();
		}
		
		return count;
	}
	
	@Override
	public int getNumberRecordedEntries(long startTimecode)
	{
		int count = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> subMap = getRecordedTimeMapTail(startTimecode, true);
			count = subMap.size();
		}
		
		return count;
	}
	
	@Override
	public int getNumberRecordedEntries(long startTimecode, long endTimecode)
	{
		int count = 0;
		
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> subMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
			count = subMap.size();
		}
		
		return count;
	}
	
	/**
	 * Gets the list of DvrManifestEntry objects that are considered live starting on (or after) the given time
	 * @param time Time from which live entries are returned
	 * @return A list of live DvrManifestEntry objects from the given time
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntries(long time)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> liveTailMap = getLiveTimeMapTail(time, true);
				entries.addAll(liveTailMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(52 - 27, ""), Base64.lastIndexOf(59 - -59, ""), contextStr, type, time, e.getMessage()), e);
			}
		}
		
		return entries;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long time, int maxCount)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
				
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> fullList = getLiveEntries(time);				
				entries = fullList.subList(0, Math.min(fullList.size(), maxCount));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 14 + 24), Base64.lastIndexOf(-40 - -38, ""), contextStr, type, time, maxCount, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	/**
	 * Gets the index for the first available DvrManifestEntry in the DvrChannelManifest
	 * @return The index associated to the oldest segment in the Wowza DVR 
	 */
	@Override
	public int getFirstIndex()
	{		
		return Math.max(liveStartIndex, indexMap.firstKey());
	}
	
	/**
	 * Gets the first available DvrManifestEntry in the manifest
	 * @return The first DvrManifestEntry in the DvrChannelManifest otherwise null
	 */
	@Override
	public DvrManifestEntry getFirstEntry()
	{
		DvrManifestEntry firstEntry = null;
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			int firstIndex = getFirstIndex();
			firstEntry = indexMap.get(firstIndex);			
		}
		
		return firstEntry;
	}
	
	/**
	 * Gets the most recent live DvrManifestEntry in the manifest
	 * @return The last live DvrManifestEntry in the manifest
	 */
	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		DvrManifestEntry lastLiveEntry = null;
		
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			int lastLiveIndex = indexMap.lastKey();
			if(supportsPlaylistShorter)
				lastLiveIndex -= playlistShortenBy;
			lastLiveEntry = indexMap.get(lastLiveIndex);
		}
		
		return lastLiveEntry;
	}
	
	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;

			return indexMap.get(indexMap.lastKey());
		}
	}
	
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> sub = getLiveMapBeforeTime(time);
		
		// if there is nothing to remove then
		if (sub.isEmpty())
		{
			// set the range to empty and skip the rest of the code
			return new DvrManifestEntryRange(type);
		}
		
		// confirm the index values being requested
		int startIndex = sub.get(sub.firstKey()).index;
		int endIndex = sub.get(sub.lastKey()).index;
		return new DvrManifestEntryRange(type, startIndex, endIndex);			
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean at)
	{
		SortedMap<Long, DvrManifestEntry> liveRemoveMap = getLiveMapBeforeTime(time);
		
		// if there is nothing to remove then return
		if (liveRemoveMap.isEmpty())
			return new DvrManifestEntryRange(type);
		
		if (at && liveRemoveMap.size() < 2)
			return new DvrManifestEntryRange(type);
			
		if (at)
			liveRemoveMap.remove(liveRemoveMap.lastKey());
		
		// confirm the index values being requested
		int startIndex = liveRemoveMap.get(liveRemoveMap.firstKey()).index;
		int endIndex = liveRemoveMap.get(liveRemoveMap.lastKey()).index;
		DvrManifestEntryRange range = new DvrManifestEntryRange(type, startIndex, endIndex);	
		
		return range;
	}
	
	/**
	 * Gets a sub-map from the timecodeMap that contains only the entries starting before the given end time
	 * @param endTimecode Time before which the entries start
	 * @param at If true, an entry starting exactly at the end time is included
	 * @return A SortedMap of entries starting before the given end time
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeMapHead(long endTimecode, boolean at)
	{
		SortedMap<Long, DvrManifestEntry> timeMapHead = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> headMap = timecodeMap.headMap(endTimecode);
				timeMapHead.putAll(headMap);
				
				if (at)
				{
					DvrManifestEntry entry = timecodeMap.get(endTimecode);
					if (entry != null)
						timeMapHead.put(endTimecode, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 126 - 12), JSON.getChars("", 17 - -21), contextStr, type, endTimecode, at, e.getMessage()), e);
			}
		}
		
		return timeMapHead;
	}
	
	/**
	 * Gets a sub-map from the timecodeMap that contains entries from a starting time
	 * to the end of the timecodeMap
	 * @param time Time from which the tail will be built
	 * @return A sorted map containing entries from the time passed into this method
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long time, boolean at)
	{
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> tailMap = timecodeMap.tailMap(time);
				timeMapTail.putAll(tailMap);
				
				if (!at && timeMapTail.containsKey(time))
					timeMapTail.remove(time);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(59 - 10, ""), Base64.lastIndexOf(-14 - 49, ""), contextStr, type, time, at, e.getMessage()), e);
			}
		}
		
		return timeMapTail;
	}
	
	/**
	 * Gets a sub-map of indexes from the index map. The sub-map will include all entries starting
	 * with the startIndex and ending with the endIndex
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexSubMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> indexSubMap = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					SortedMap<Integer, DvrManifestEntry> sub = indexMap.subMap(startIndex, endIndex);
					indexSubMap.putAll(sub);
					
					DvrManifestEntry entry = indexMap.get(endIndex);
					if (entry != null)
						indexSubMap.put(endIndex, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(51 + 48, ""), JSON.getChars("", -22 - -62), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		
		return indexSubMap;
	}
	
	/**
	 * Gets the tail of all the recorded (past and present) entries in the index map
	 * @return A sorted map containing all the recorded DvrManifestEntry objects in the index map
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> recordedIndexMap = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap(0);
				recordedIndexMap.putAll(tailMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 2 - -58), JSON.getChars("", -25 - 54), contextStr, type, e.getMessage()), e);
			}
		}
		
		return recordedIndexMap;
	}
	
	/**
	 * Gets the map of live entries that end before the given time
	 * @param time Time before which the entries end
	 * @return A sorted map containing the live entries ending before the given time.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveMapBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> timeEntries;
				
		synchronized (this)
		{
			timeEntries = getTimeSubMapFromLiveStart(time, false);
			try
			{
				if(!timeEntries.isEmpty())
				{
					long last = timeEntries.lastKey();
					DvrManifestEntry lastEntry = timeEntries.get(last);
					if(lastEntry.getStopTimecode() >= time)
						timeEntries.remove(last);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 982 / 152), JSON.getChars("", 93 + 17), contextStr, type, time, e.getMessage()), e);
			}
		}
		
		return timeEntries;
	}	
	
	/**
	 * Gets a sub-map from the TimeMap that contains entries from a starting time
	 * to the end of the live map
	 * @param startTimecode Time after which the live tail will be built
	 * @param includeExact if true, then an entry with the same key will be included in the sub map if one exists. Otherwise the map will be exclusive.
	 * @return A sorted map containing live entries after the time passed into this method
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTimecode, boolean includeExact)
	{
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				long liveTimecode = Math.max(liveStartTime, startTimecode);
				SortedMap<Long, DvrManifestEntry> tailMap = timecodeMap.tailMap(liveTimecode);
				timeMapTail.putAll(tailMap);
				
				if (!includeExact && timeMapTail.containsKey(liveTimecode))
					timeMapTail.remove(liveTimecode);
				
				if(supportsPlaylistShorter)
					trimLiveTail(timeMapTail);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 268 / 41), Base64.lastIndexOf(5 * 45, ""), contextStr, type, startTimecode, includeExact, e.getMessage()), e);
			}
		}
		
		return timeMapTail;
	}
	
	/**
	 * Gets a sub-map from the TimeMap that contains entries from the live
	 * start time to the end time
	 * @param endTimecode Time at which the sub-map ends
	 * @param includeExact if true, then an entry with the same key as the endTime will be included in the sub map if one exists. Otherwise the map will only include entries with times before the endTime
	 * @return A sorted map containing live entries up to the time passed into this method
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeSubMapFromLiveStart(long endTimecode, boolean includeExact)
	{
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				if (liveStartTime <= endTimecode)
				{
					SortedMap<Long, DvrManifestEntry> subMap = timecodeMap.subMap(liveStartTime, endTimecode);
					timeMapTail.putAll(subMap);
					
					if (includeExact)
					{
						DvrManifestEntry lastEntry = timecodeMap.get(endTimecode);
						if (lastEntry != null)
							timeMapTail.put(endTimecode, lastEntry);
					}
				}
				
				if(supportsPlaylistShorter)
					trimLiveTail(timeMapTail);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1014 / 165, ""), Base64.lastIndexOf(1017 / 200, ""), contextStr, type, endTimecode, includeExact, e.getMessage()), e);
			}
		}
		
		return timeMapTail;
	}

	/**
	 * Gets a sub-map from the TimeMap that contains only live entries from the
	 * start time to the end time
	 * @param startTimecode Time from which data will be returned
	 * @param endTimecode Time up to which data will be returned
	 * @return A sorted map containing live entries between the start and end times passed into this method
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean startTimeInclusive, long endTimecode, boolean endTimeInclusive)
	{
		SortedMap<Long, DvrManifestEntry> liveTimeEntries = new TreeMap<Long, DvrManifestEntry>();
				
		synchronized(this)
		{
			try
			{
				// get the submap from the timecodeMap according to the parameters
				long startLiveTimecode = Math.max(liveStartTime, startTimecode);
				
				if (startLiveTimecode <= endTimecode)
				{
					SortedMap<Long, DvrManifestEntry> subMap = timecodeMap.subMap(startLiveTimecode, endTimecode);
					liveTimeEntries.putAll(subMap);
					
					if (!startTimeInclusive && liveTimeEntries.containsKey(startTimecode))
						liveTimeEntries.remove(startTimecode);
					
					if(endTimeInclusive)
					{
						DvrManifestEntry lastEntry = timecodeMap.get(endTimecode);
						if (lastEntry != null)
							liveTimeEntries.put(endTimecode, lastEntry);
					}					
				}
				
				if(supportsPlaylistShorter)
					trimLiveTail(liveTimeEntries);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1158 / 241, ""), Base64.lastIndexOf(351 / 114, ""), contextStr, type, e.getMessage()), e);
			}
		}
		
		return liveTimeEntries;
	}
	
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> timeMapTail)
	{
		if(CollectionUtils.isEmpty(indexMap))
			return;
		
		// trim live tail based on playlistShortenBy
		DvrManifestEntry lastIndexEntry = null;
		int idx = indexMap.lastKey();
		for(int i = 0; i < playlistShortenBy; i++)
		{
			if(!timeMapTail.isEmpty())
			{
				lastIndexEntry = indexMap.get(idx);
				if(lastIndexEntry != null)
				{
					long lastEntryStartTime = lastIndexEntry.dvrStart;
					if(timeMapTail.containsKey(lastEntryStartTime))
						timeMapTail.remove(lastEntryStartTime);
				}
			}
			idx--;
		}
	}
	
	/**
	 * Gets an index map containing only live entries.
	 * @return A sorted map containing live entries in the indexMap
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> timeMapTail = getIndexMapTail(liveStartIndex);
		return timeMapTail;
	}
	
	/**
	 * Gets the tail of the indexMap starting at the given index, without the entries removed by the playlist shortener
	 * @param startIndex First index to be added to the tail map
	 * @return A sorted map containing the entries in the indexMap from the given index
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexMapTail(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> indexTail = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap(startIndex);	
				indexTail.putAll(tailMap);		
				
				if(supportsPlaylistShorter)
				{
					for(int i = 0; i < playlistShortenBy; i++)
					{
						if(!indexTail.isEmpty())
							indexTail.remove(indexTail.lastKey());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", -13 - -7), Base64.lastIndexOf(61 - -55, ""), contextStr, type, e.getMessage()), e);
			}
		}
				
		return indexTail;
	}
	
	public void serialize(DataOutputStream stream, boolean skipEntries)
	{
		try
		{
			stream.writeByte(PKT_VERSION);
			stream.writeInt(this.type);
			stream.writeInt(this.playlistShortenBy);
			stream.writeInt(this.retainCount);
			stream.writeByte(this.supportsPlaylistShorter?1:0);
			stream.writeInt(this.liveStartIndex);
			stream.writeLong(this.liveStartTime);
			
			if(skipEntries)
			{
				stream.writeInt(0);
			}
			else
			{
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				
				if(entries != null && !entries.isEmpty())
				{
					stream.writeInt(entries.size());				
					for(DvrManifestEntry entry : entries)
					{
						byte[] entryBytes = entry.serialize();
						int entryLen = entryBytes.length;
						stream.writeInt(entryLen);
						stream.write(entryBytes);
					}
				}
				else
				{
					stream.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 49 * 35), e);
		}
	}
	
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(baos);
		serialize(stream, skipEntries);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] bytes)
	{
		ByteBuffer src = ByteBuffer.wrap(bytes);
		deserialize(src);
	}
	
	public void deserialize(ByteBuffer src)
	{
		try
		{
			byte version = src.get();
			int chType = src.getInt();
			int ps = src.getInt();
			int rc = src.getInt();
			byte spl = src.get();
			int lsi = src.getInt();
			long lst = src.getLong();
			
			int cnt = src.getInt();
			for(int i = 0; i < cnt; i++)
			{
				int len = src.getInt();
				byte[] bytes = null;
				if(len > 0)
				{
					bytes = new byte[len];
					src.get(bytes, 0, len);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(bytes);
					addToManifest(entry);
				}
			}
			
			this.type = chType;
			this.liveStartIndex = lsi;
			this.liveStartTime = lst;
			this.supportsPlaylistShorter = spl!=0;
			this.playlistShortenBy = ps;
			this.retainCount = rc;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 3 - -18)+src.capacity()+""+src.position()+JSON.getChars("", 61 - -32), e);
		}
	}

	/**
	 * Finds the entry that occurs at the time indicated and returns the start time of that entry.
	 * If no entry can be found at the time indicated, the time indicated is returned unchanged.
	 * @param time
	 * @return The entry start time, otherwise the original time if no entry was found
	 */
	@Override
	public long expandStartTime(long time)
	{
		long startTime = time;		
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryAtTime(time);			
			if (entry != null)
				startTime = entry.getStartTimecode();
		}		
		return startTime;	
	}
	
	/**
	 * Finds the entry that occurs at the time indicated and returns the end time of that entry.
	 * If no entry can be found at the time indicated, the time indicated is returned unchanged.
	 * @param time
	 * @return The entry end time, otherwise the original time if no entry was found
	 */
	@Override
	public long expandEndTime(long time)
	{
		long endTime = time;		
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryAtTime(time);			
			if (entry != null)
				endTime = entry.getStopTimecode();
		}		
		return endTime;
	}
	
}
