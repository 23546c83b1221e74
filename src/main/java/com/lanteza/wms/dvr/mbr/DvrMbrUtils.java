/*
 * Static helpers that choose the time scale used to align stores, find the store or manifest entry
 * that starts earliest across the audio and video tracks, and check whether packet timecodes
 * strictly increase. A value of -1 means "no time" throughout, and null stores or manifests are
 * tolerated rather than rejected.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Look to see if all the times are increasing, if not we pick UTC_TIME as the Time Scale
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> streamStoreList)
	{
		// Starts at PACKET_TIME, which is also the result for an empty collection. A single store
		// with non-increasing packet times switches the result to UTC_TIME.
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore dvrStore : streamStoreList)
		{
			if (dvrStore == null)
				continue;

			if (!arePacketTimesIncreasing(dvrStore))
			{
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}

	
	/**
	 * Stores that give -1 are ignored. On a tie the earlier store in the list wins, and the result
	 * is null when no store has a time.
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale scale, List<IDvrStreamStore> storeList)
	{
		long earliest = -1;
		IDvrStreamStore earliestStore = null;
		
		for(IDvrStreamStore store:storeList)
		{
			if(store == null)
				continue;
			
			long time = getEarliestStartTime(scale,store);
			if(time != -1)
			{
				if(earliestStore == null || time < earliest)
				{
					earliest = time;
					earliestStore = store;
				}
			}
		}
		return earliestStore;
	}
	
	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale scale, IDvrStreamStore dvrStore) 
	{
		DvrManifestEntry entry = getEarliestEntry(scale, dvrStore);
		if(entry == null)
			return -1;

		return getTimeForScale(scale, entry);
	}


	/**
	 * Video replaces audio only when it is strictly earlier. For example, audio at 1000 and video
	 * at 1000 gives the audio entry, while video at 900 gives the video entry. Entries whose time
	 * is -1 are never chosen.
	 */
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale scale,	IDvrStreamStore dvrStore)
	{
		if (dvrStore == null)
			return null;
		IDvrManifest manifest = dvrStore.getManifest();
		if(manifest == null)
			return null;

		DvrManifestEntry firstEntry = null;
		long earliestTime = -1;

		// 8 = audio items, 9 = video items
		if (manifest.hasAudio())
		{
			DvrManifestEntry audioEntry = manifest.getFirstEntry(8);
			if (audioEntry != null)
			{
				long audioTime = getTimeForScale(scale, audioEntry);
				if(audioTime != -1)
				{
					firstEntry = audioEntry;
					earliestTime = audioTime;
				}
			}
		} 
		if (manifest.hasVideo())
		{
			DvrManifestEntry videoEntry = manifest.getFirstEntry(9);
			if (videoEntry != null)
			{
				long videoTime = getTimeForScale(scale, videoEntry);
				if(videoTime != -1 && (firstEntry == null || videoTime < earliestTime))
				{
					earliestTime = videoTime;
					firstEntry = videoEntry;
				}
			}
		}
		return firstEntry;
	}

	/**
	 * Returns -1 for a null entry or an unlisted scale, so a stored time of -1 cannot be told
	 * apart from no time.
	 */
	private static long getTimeForScale(IDvrConstants.DvrTimeScale scale, DvrManifestEntry entry)
	{
		if(entry == null)
			return -1;
		switch (scale)
		{
			case DVR_TIME:
				return entry.getStartTimecode();
			case PACKET_TIME:
				return entry.getPacketStartTime();
			case UTC_TIME:
				long utcTime = entry.getUtcStartTime();
				return utcTime;
			default:
				return -1;
		}
	}

	
	/**
	 * A null store or manifest counts as increasing, so it never forces UTC time.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore dvrStore)
	{
		if(dvrStore == null)
			return true;
		IDvrManifest manifest = dvrStore.getManifest();
		if(manifest == null)
			return true;
		IDvrTimeMap timeMap = manifest.getTimeMap();
		return isTimeMapIncreasing(timeMap);
	
	}

	/**
	 * The check is strict: the sequence 100, 200, 200 returns false. Lists with fewer than two
	 * records return true.
	 */
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if(timeMap == null)
			return true;
		
		List<TimeMapRecord> timeMapList = timeMap.getTimeMap();
		if(CollectionUtils.isEmpty(timeMapList))
			return true;
		
		if(timeMapList.size() < 2)
			return true;
		
		TimeMapRecord next = timeMapList.get(0);
		long lastPacketTime = next.packetTimecode;
		for(int i=1;i<timeMapList.size();i++)
		{
			next = timeMapList.get(i);
			if(next.packetTimecode <= lastPacketTime)
				return false;
			lastPacketTime = next.packetTimecode;
		}
		return true;
	}	
	
}
