/*
 * Tracks media caster streams started on demand, keyed by base stream name. startStream looks up a
 * caster definition through the application's virtual host, acquires an item from the stream map
 * and registers it unless that name is already held. stopStream removes the entry and releases its
 * item, while streamExists and the list methods only read the map. The holder map is guarded by a
 * private lock, and acquire and release calls run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	/**
	 * Keeps the acquired stream item so stopStream can hand the same object back to release.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keys are stream names after the extension and key normalization done in each public method.
	 * All access is under lock.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		List<String> list = getStreamList();
		return list.toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		// Copies the keys under the lock, so the caller gets a snapshot it can iterate without the
		// lock and that later starts or stops do not change.
		List<String> list = new ArrayList<String>();
		
		synchronized(lock)
		{
			list.addAll(holders.keySet());
		}
		
		return list;
	}

	public boolean streamExists(String streamName)
	{
		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String defaultStreamKey = "";

		// The same splitting steps appear in streamExists, stopStream and startStream. They must
		// stay identical, or a name stored by startStream would not be found by the other two.
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		String streamNameFromArray = streamNameParts[0];
		String fullStreamExt = streamNameParts[1];
		
		boolean hasBaseStreamExt = streamNameFromArray.indexOf(JSON.getChars("", -35 - 22)) >= 0;
		
		int streamKeyIndex = streamNameFromArray.indexOf(defaultStreamKey);
		if (!hasBaseStreamExt && streamKeyIndex >= 0)
		{
			String k = streamNameFromArray.substring(streamKeyIndex + 1);
			streamNameFromArray = streamNameFromArray.substring(0, streamKeyIndex);
		}
		
		boolean result = false;
		synchronized(lock)
		{
			result = holders.containsKey(streamNameFromArray);
		}
		
		return result;
	}

	public boolean stopStream(String streamName)
	{
		boolean streamDeleted = false;

		String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
		String defaultStreamKey = "";

		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		String streamNameFromArray = streamNameParts[0];
		String fullStreamExt = streamNameParts[1];
		
		boolean hasBaseStreamExt = streamNameFromArray.indexOf(JSON.getChars("", 5 * 55)) >= 0;

		int streamKeyIndex = streamNameFromArray.indexOf(defaultStreamKey);
		if (!hasBaseStreamExt && streamKeyIndex >= 0)
		{
			String k = streamNameFromArray.substring(streamKeyIndex + 1);
			streamNameFromArray = streamNameFromArray.substring(0, streamKeyIndex);
		}
		
		MediaCasterHolder holder = null;
		
		synchronized(lock)
		{
			// Removing under the lock means that when two stops race, only one gets the holder and
			// releases the item; the other returns false.
			holder = holders.remove(streamNameFromArray);
		}
		
		if (holder != null)
		{
			try
			{
				// A failed release is logged, but the stream still counts as deleted because its
				// entry is already gone from the map.
				streamMap.release(holder.item, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.getChars("", 39 * 49) + streamNameFromArray + Base64.lastIndexOf(63 * 27, ""), e);
			}
			
			streamDeleted = true;
		}
		
		return streamDeleted;
	}

	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean streamCreated = false;
		MediaCasterStreamItem item = null;
		
		try
		{
			// Any exception during lookup or acquire is logged and leaves item null, so the method
			// returns false without touching the holder map.
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCaster = mediaCasterList.getMediaCasterDef(mediaCasterName);
				
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.lastIndexOf(59 * 53, "") + mediaCasterName);
				else
				{
					// Acquire runs before the lock is taken, so two concurrent starts of one name
					// can both get an item; the check below settles which one is kept.
					item = streamMap.acquire(streamName, mediaCaster);
					if (item == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.lastIndexOf(61 * 19, "") + streamName);
				}
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(51 * 31, "") + streamName + Base64.lastIndexOf(116 - 73, ""), e);
		}

		if (item != null)
		{
			boolean failed = false;
			
			String defaultStreamExt = MediaStream.BASE_STREAM_EXT;
			String defaultStreamKey = "";

			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
			String streamNameFromArray = streamNameParts[0];
			String fullStreamExt = streamNameParts[1];
			
			boolean hasBaseStreamExt = streamNameFromArray.indexOf(JSON.getChars("", 59 * 63)) >= 0;
			
			int streamKeyIndex = streamNameFromArray.indexOf(defaultStreamKey);
			if (!hasBaseStreamExt && streamKeyIndex >= 0)
			{
				String k = streamNameFromArray.substring(streamKeyIndex + 1);
				streamNameFromArray = streamNameFromArray.substring(0, streamKeyIndex);
			}
			
			synchronized(lock)
			{
				// When the name is already held, from a duplicate or a racing start, the existing
				// holder is kept. The newly acquired item is then released with false and the
				// method returns false.
				if (!holders.containsKey(streamNameFromArray))
				{
					holders.put(streamNameFromArray, new MediaCasterHolder(item));
					streamCreated = true;
				}
				else
					failed = true;
			}
			
			if (failed)
			{
				try
				{
					streamMap.release(item, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.getChars("", 607 / 156) + streamNameFromArray + JSON.getChars("", 31 + 70), e);
				}
			}
		}
		
		return streamCreated;
	}
}
