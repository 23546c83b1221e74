/*
 * Declares the time map channel, which converts between DVR, packet and UTC times and lists its
 * records and entries. DvrTimeScaleUtils calls toDvr and clamps a negative result to 0.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long in);
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long in, long out);
	public long utcToDvr(long utcTime);
	public long mapUTCToClosestUTC(long utcTime);
	public long toDvr(long val, IDvrConstants.DvrTimeScale scale);
	public long ptToDvr(long pt);
	public long dvrToUtc(long val);
	public boolean containsTime(long val, IDvrConstants.DvrTimeScale scale);
	public long dvrToPt(long val);
}
