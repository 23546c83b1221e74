package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private final static Class<DvrRepeaterItemsHolder> logClass = DvrRepeaterItemsHolder.class;

	/** Assigned repeaterItem sequence number, incremented for every request generated */
	public long repeaterSeq;
	/** Generated repeater data items, keyed by repeaterSeq number */
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems;
	/** Key is chunkId, value is repeaterSeq, so given a purge chunkId, purge the correct repeaterItems */
	public TreeMap<Long, Long> chunkToRepeaterMap;

	/** Lock context */
	private Object lock;
	/** Debug logging context */
	private String loggingContext;
	/** Enable request logging */
	private boolean debug;
	/** Log request to sysout */
	private boolean logToSysout;

	public DvrRepeaterItemsHolder()
	{
		this.repeaterSeq = 0L;
		this.repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
		this.chunkToRepeaterMap = new TreeMap<Long, Long>();
		this.lock = new Object();
		this.loggingContext = "";
		this.debug = false;
		this.logToSysout = false;
	}

	/**
	 * Get the last added repeater sequence value
	 * 
	 * @return last assigned repeater sequence, or -1 if no data exists
	 */
	public long getRepeaterLastSequence()
	{
		long lastSequence = -1L;

		synchronized (lock)
		{
			// If data exists, find its last sequence
			if (!repeaterItems.isEmpty())
			{
				Long seq = repeaterItems.lastKey();
				lastSequence = (seq != null) ? seq.longValue() : -1L;
			}
		}

		return lastSequence;
	}

	/**
	 * Store the specified repeater item for later retrieval by a subscribing repeater thread.
	 * 
	 * @param chunkIdx The associated entry chunk id, used for safe deletion later
	 * @param repeaterItem The item to store for later reference
	 */
	public void addItem(long chunkIdx, DvrRepeaterHolder repeaterItem)
	{
		synchronized (lock)
		{
			// Get the item's repeater sequence
			long repeaterSequence = repeaterItem.getSequence();

			// Map the sequence to the item
			repeaterItems.put(repeaterSequence, repeaterItem);

			// Map the chunk index to the item
			if (chunkIdx >= 0)
				chunkToRepeaterMap.put(chunkIdx, repeaterSequence);
		}
	}

	/**
	 * Remove all repeater items mapped to chunks before the specified chunk, along with those chunk references.
	 * 
	 * @param chunkIdx The associated entry chunk id use as the repeaterItem high water mark
	 */
	public void purgeItems(long chunkIdx)
	{
		// If clearing is enabled
		if (chunkIdx < 0)
			return;

		synchronized (lock)
		{
			// Get a sub-map of all chunk items older than the specified chunk
			TreeMap<Long, Long> tailMap;
			tailMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, 0L, true, chunkIdx, false);

			// If empty, nothing to purge
			if (tailMap.isEmpty())
				return;

			// Determine the highest chunk to purge
			Long highChunkIdx = tailMap.lastKey();

			// Determine the highest repeatItem sequence to purge
			Long highRepeaterSequence = chunkToRepeaterMap.get(highChunkIdx);

			// Get a sub-map of all repeater items older than or equal to the specified chunk
			TreeMap<Long, DvrRepeaterHolder> repeaterMap = TreeMapUtils.subMapCopy(repeaterItems, 0L, true, highRepeaterSequence, true);

			// Remove repeater entries up to the highest repeater sequence
			for (Long repeaterIdx : repeaterMap.keySet())
				repeaterItems.remove(repeaterIdx);

			// Remove chunk reference for the range of chunkIdx to highest chunk to purge
			for (Long key : tailMap.keySet())
				chunkToRepeaterMap.remove(key);
		}
	}

	/**
	 * Based on sequence value, retrieve items from the store
	 * 
	 * @param sourceDvrRepeaterItems The list the items are added to
	 * @param repeaterSequence First sequence to retrieve or -1L to retrieve all
	 */
	public void getRepeaterItems(List<DvrRepeaterHolder> sourceDvrRepeaterItems, long repeaterSequence)
	{
		synchronized (lock)
		{
			// Retrieve all?
			if (repeaterSequence < 0)
			{
				// Log all if debugging on
				if (debug)
				{
					for (DvrRepeaterHolder dvrRepeaterHolder : repeaterItems.values())
						logMessage(String.format(Base64.lastIndexOf(31 * 49, ""), loggingContext, dvrRepeaterHolder));
				}

				// Return all repeater items
				sourceDvrRepeaterItems.addAll(repeaterItems.values());
			}
			else if (repeaterItems.size() > 0)
			{
				// Entries at or after the specified sequence
				SortedMap<Long, DvrRepeaterHolder> tailMap = repeaterItems.tailMap(repeaterSequence);

				// Return each of these repeater entries
				for (Long seq : tailMap.keySet())
				{
					// Get the item
					DvrRepeaterHolder dvrRepeaterHolder = repeaterItems.get(seq);

					// Log if debugging on
					if (debug)
						logMessage(String.format(Base64.lastIndexOf(78 + 97, ""), this.loggingContext, seq, dvrRepeaterHolder));

					// Return the item
					sourceDvrRepeaterItems.add(dvrRepeaterHolder);
				}
			}
		}
	}

	/**
	 * Set the logging context for this class instance
	 * 
	 * @param loggingContext The logging context to use
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	/**
	 * Enable extended logging
	 * 
	 * @param debugEnabled When true, enable extended logging
	 */
	public void setDebug(boolean debugEnabled)
	{
		this.debug = debugEnabled;
	}

	/**
	 * Enable output logging to the sysout stream
	 * 
	 * @param enabled When true, log all output to sysout
	 */
	public void setLogToSysout(boolean enabled)
	{
		this.logToSysout = enabled;
	}

	public long getNextRepeaterSequence()
	{

		synchronized (lock)
		{
			// Get next repeater sequence
			long seqIdx = this.repeaterSeq;
			this.repeaterSeq++;
			return seqIdx;
		}
	}

	public static long getLowestAVIndex(DvrManifestEntryRangeGroup dvrManifestEntryRangeGroup)
	{
		// No set specified?
		if (dvrManifestEntryRangeGroup == null || dvrManifestEntryRangeGroup.isEmpty())
			return -1;

		// Loop through all a/v elements, find lowest index value
		long lowestIndex = Long.MAX_VALUE;
		for (DvrManifestEntryRange manifestRange : dvrManifestEntryRangeGroup.ranges)
		{
			// Valid range?
			if (manifestRange.getType() == 8 || manifestRange.getType() == 9)
				lowestIndex = Math.min(lowestIndex, manifestRange.getStartIndex());
		}

		// If no a/v manifest entries found
		if (lowestIndex == Long.MAX_VALUE)
			return -1L;

		return lowestIndex;
	}

	public static long getLowestAVIndex(List<DvrManifestEntry> listOfManifestEntries)
	{
		// No set specified?
		if (listOfManifestEntries == null || listOfManifestEntries.isEmpty())
			return -1;

		// Loop through all a/v elements, find lowest index value
		long lowestIndex = Long.MAX_VALUE;
		for (DvrManifestEntry manifestEntry : listOfManifestEntries)
		{
			// Valid manifest entry?
			if (manifestEntry != null)
			{
				// If audio or video track, keep the lowest index
				if (manifestEntry.getType() == 8 || manifestEntry.getType() == 9)
					lowestIndex = Math.min(lowestIndex, manifestEntry.index);

			}
		}

		// If no a/v manifest entries found
		if (lowestIndex == Long.MAX_VALUE)
			return -1L;

		return lowestIndex;
	}

	/**
	 * Helper method to perform output logging
	 * 
	 * @param message To message
	 */
	private final void logMessage(String message)
	{
		if (logToSysout)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
}
