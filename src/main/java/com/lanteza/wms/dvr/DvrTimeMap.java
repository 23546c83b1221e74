/*
 * Keeps a channel's DVR time map and uses it to convert between DVR time, packet time and UTC
 * time. Each mapping record ties one DVR time to a packet time and a UTC timecode. A conversion
 * picks the record that covers a value and adds the value's offset from that record's anchor to
 * the record's time in the target scale. The list getters copy matching entries into new lists
 * while holding this object's monitor, but the conversion lookups walk getRecordedEntries without
 * taking that lock. The lookups return -1 or null when no record fits the value.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Channel manifest holding the DVR time map entries.
 * Each time mapping record has the following fields:
 *      Entry Type - 0x01
 *      DVR time
 *      Packet Time - the time scale used in the media packets
 *      Reserved
 *      UTC Timecode
 *      Length - the length of the mapping name
 *      Mapping Name - a String identifying the time mapping
*/
public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	/**
	 * Class handed to WMSLoggerFactory for the error logs in the list getters.
	 */
	private static final Class<DvrTimeMap> loggerClass = DvrTimeMap.class;

	public DvrTimeMap()
	{
		super(998,false,1,0);
	}

	/**
	 * Collects the TimeMapRecord of each time map entry in the recorded index map and skips other
	 * entry kinds; on an exception the error is logged and the records gathered so far are
	 * returned.
	 */
	public List<TimeMapRecord> getTimeMap()
	{
		ArrayList<TimeMapRecord> matchedEntries = new ArrayList<TimeMapRecord>();
		
		// Holds this object's monitor while walking the index map, the same lock the other list
		// getters take.
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry tmap : getRecordedIndexMap().values())
				{
					if (tmap instanceof DvrManifestTimeMapEntry)
						matchedEntries.add(((DvrManifestTimeMapEntry)tmap).getTimeMapping());
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(366 / 118, ""),JSON.getChars("", -17 + 42),contextStr,type),e);
			}
		}
		return matchedEntries;
	}

	/**
	 * Same walk as getTimeMap, but returns the manifest entries themselves rather than their
	 * records.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries()
	{
		ArrayList<DvrManifestTimeMapEntry> matchedEntries = new ArrayList<DvrManifestTimeMapEntry>();
		
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry tmap : getRecordedIndexMap().values())
				{
					if (tmap instanceof DvrManifestTimeMapEntry)
						matchedEntries.add((DvrManifestTimeMapEntry)tmap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(30 - -52, ""),Base64.lastIndexOf(1032 / 209, ""),contextStr),e);
			}
		}

		return matchedEntries;
	}

	/**
	 * Restricts the walk to the map that getRecordedTimeMapTail returns for in, passing true as
	 * its flag.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long in)
	{
		ArrayList<DvrManifestTimeMapEntry> matchedEntries = new ArrayList<DvrManifestTimeMapEntry>();
		
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry tmap : getRecordedTimeMapTail(in, true).values())
				{
					if (tmap instanceof DvrManifestTimeMapEntry)
						matchedEntries.add((DvrManifestTimeMapEntry)tmap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", 744 / 142),JSON.getChars("", 294 / 45),contextStr,type,in,e.getMessage()),e);
			}
		}

		return matchedEntries;
	}

	/**
	 * Walks getRecordedTimeSubMap(in, true, out, false), so in and out are passed with opposite
	 * flags; on error both bounds are logged and the partial list is returned.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long in, long out)
	{
		ArrayList<DvrManifestTimeMapEntry> matchedEntries = new ArrayList<DvrManifestTimeMapEntry>();
		
		synchronized(this)
		{
			try
			{
				for (DvrManifestEntry tmap : getRecordedTimeSubMap(in, true, out, false).values())
				{
					if (tmap instanceof DvrManifestTimeMapEntry)
						matchedEntries.add((DvrManifestTimeMapEntry)tmap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", 269 / 49),JSON.getChars("", 41 - 11),contextStr,type,in,out,e.getMessage()),e);
			}
		}
		
		return matchedEntries;
	}

	/**
	 * Snaps utcTime onto mapped time first, then offsets from the mapping at or before it: with a
	 * record at utc 50000 and dvr 1000, utc 50200 gives dvr 1200. The result is -1 when
	 * getTimeMappingByUtc finds no record.
	 */
	public long utcToDvr(long utcTime)
	{
		long retval = -1;
		
		utcTime = mapUTCToClosestUTC(utcTime);
		
		TimeMapRecord map = this.getTimeMappingByUtc(utcTime);

		if (map != null)
		{
			long timeDiff = (utcTime - map.utcTimecode);
			retval = map.dvrTime + timeDiff;
		}
		
		return retval;
	}

	// return a time that corresponds to a time that we have a known mapping
	public long mapUTCToClosestUTC(long utcTime)
	{
		// m1 is the previous mapping; its span in UTC is taken to last as long as the DVR gap to
		// the next mapping, m2.
		TimeMapRecord m1 = null;

		for (DvrManifestEntry ticket : getRecordedEntries())
		{
			if (ticket instanceof DvrManifestTimeMapEntry)
			{			
				DvrManifestTimeMapEntry tmap = (DvrManifestTimeMapEntry) ticket;
				TimeMapRecord m2 = tmap.getTimeMapping();
				long m1end = -1;
				
				// A time at or before the first mapping snaps forward to that mapping's UTC
				// timecode.
				if (m1 == null)
				{
					if (utcTime <= m2.getUtcTimecode())
						return m2.getUtcTimecode();
				}
				else
				{
					long dur = (m2.getDvrTime() - m1.getDvrTime());
					m1end = m1.utcTimecode + dur;
					
					if (utcTime >= m1.utcTimecode && utcTime <= m1end)
						return utcTime;
					else if (utcTime <= m2.getUtcTimecode())
					{
						// In the gap between m1's span and m2 the nearer end wins, and a tie goes
						// to m2: with m1 at utc 100 dvr 0 and m2 at utc 300 dvr 150, m1end is 250,
						// so 270 gives 250 and 280 gives 300.
						if (utcTime - m1end < m2.getUtcTimecode() - utcTime)
							return m1end;
						else
							return m2.getUtcTimecode();
					}
				}					
			
				m1 = m2;
			}
		}
		
		// Times past the last mapping's start, and any time when there are no mappings, come back
		// unchanged.
		return utcTime;
	}

	/**
	 * Any scale other than UTC or packet time, DVR time included, is returned as is.
	 */
	public long toDvr(long val, IDvrConstants.DvrTimeScale scale)
	{
		if(scale==IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(val);
		if(scale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(val);
		
		return val;
	}

	/**
	 * Offsets pt from the packet timecode of the record chosen by getTimeMappingByPacketTime, and
	 * returns -1 when no record covers it.
	 */
	public long ptToDvr(long pt)
	{
		long retval = -1;
		TimeMapRecord map = getTimeMappingByPacketTime(pt);
		if (map != null)
		{
			long timeDiff = (pt - map.packetTimecode);
			retval = map.dvrTime + timeDiff;
		}
		return retval;
	}

	/**
	 * Takes the record from getRecordedEntryStartingBeforeTime and carries the same offset into
	 * UTC, returning -1 when there is none.
	 */
	public long dvrToUtc(long val)
	{
		long retval = -1;
		TimeMapRecord map = getTimeMappingByDvrTime(val);
		if (map != null)
		{
			long timeDiff = (val - map.dvrTime);
			retval = map.utcTimecode + timeDiff;
		}
		return retval;
	}

	public boolean containsTime(long val, IDvrConstants.DvrTimeScale scale)
	{
		if (getTimeMapping(val,scale) != null)
			return true;
		return false;
	}

	/**
	 * Same as dvrToUtc, but carries the offset into packet time.
	 */
	public long dvrToPt(long val)
	{
		long retval = -1;
		TimeMapRecord map = getTimeMappingByDvrTime(val);
		if (map != null)
		{
			long timeDiff = (val - map.dvrTime);
			retval = map.packetTimecode + timeDiff;
		}
		return retval;
	}

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrtime)
	{
		// The cast requires the entry found to be a time map entry; when no entry is found, the
		// mapping is null.
		DvrManifestTimeMapEntry ticket = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvrtime, true);
		if (ticket == null)
			return null;
		TimeMapRecord tmap = ticket.getTimeMapping();
		return tmap;
	}

	/**
	 * A null or unlisted scale yields null.
	 */
	protected TimeMapRecord getTimeMapping(long val, IDvrConstants.DvrTimeScale scale)
	{
		if (scale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(val);
		if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(val);
		if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(val);
		return null;
	}

	protected TimeMapRecord getTimeMappingByPacketTime(long packettime)
	{
		TimeMapRecord m1 = null;
		
		List<DvrManifestEntry> ticketArray = getRecordedEntries();
		// Walks the entries in the reverse of the order that getRecordedEntries gives.
		Collections.reverse(ticketArray);
		for (DvrManifestEntry ticket : ticketArray)
		{
			if (ticket instanceof DvrManifestTimeMapEntry)
			{			
				DvrManifestTimeMapEntry tmap = (DvrManifestTimeMapEntry) ticket;
				TimeMapRecord m2 = tmap.getTimeMapping();
				
				// The first record met is returned as soon as its packet timecode is at or below
				// the target.
				if (m1 == null)
				{
					if (m2.getPacketTimecode() <= packettime)
					{
						return m2;
					}
				}
				else
				{	
					// A later record m2 covers from its packet timecode for the DVR gap up to m1,
					// the record met just before it: with m2 at pt 5000 dvr 100 and m1 at dvr 400,
					// m2 covers 5000 to 5300.
					if ((packettime >= m2.getPacketTimecode()) && (packettime <= m2.getPacketTimecode() + (m1.getDvrTime() - m2.getDvrTime())))
						return m2;
				}
					
				m1 = m2;
			}
		}
		
		return null;
	}

	protected TimeMapRecord getTimeMappingByUtc(long utctime)
	{
		TimeMapRecord m1 = null;

		for (DvrManifestEntry ticket : getRecordedEntries())
		{
			if (ticket instanceof DvrManifestTimeMapEntry)
			{			
				DvrManifestTimeMapEntry tmap = (DvrManifestTimeMapEntry) ticket;
				TimeMapRecord m2 = tmap.getTimeMapping();
				
				// Stops at the first record whose UTC is past the target and returns the record
				// before it, which is null if the target precedes the first record; if no record
				// is past the target, the last one is returned.
				if(utctime < m2.getUtcTimecode())
					return m1;
				
				m1 = m2;
			}
		}
		return m1;
	}
}
