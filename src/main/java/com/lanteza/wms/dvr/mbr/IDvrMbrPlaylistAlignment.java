/*
 * Declares how playlists for several bitrates are lined up with each other. Each bitrate maps to a
 * stream store and an alignment entry. Aligned entries can be found by playlist index or by
 * absolute time within a given store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public abstract int getAlignmentType();

	public abstract IDvrConstants.DvrTimeScale getTimeScale();

	public abstract WMSProperties getProperties();

	public abstract Set<Long> getBitRates();

	public abstract IDvrStreamStore getStore(Long bitRate);

	public abstract DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public abstract void add(DvrPlaylistAlignmentEntry alignmentEntry);

	public abstract String getId();

	public abstract String getDebugId();

	public abstract int size();

	public abstract DvrPlaylistAlignmentEntry get(String entryId);

	/**
	 * The index is in playlist numbering, not the store's own numbering;
	 * getPlaylistIndexByStoreIndex converts from the latter.
	 */
	public abstract DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStreamStore, long playlistIndex);
	
	public abstract DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStreamStore, long absTime);

	public abstract long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);

	public abstract int getMinimumGapSize();

	/**
	 * Both neighbour queries take a bitrate from getBitRates and return a set of the others.
	 */
	public abstract Set<Long> getHigherBitRates(Long thisBitrate);

	public abstract Set<Long> getLowerBitRates(Long videoBitrate);

	public abstract void recalculateHighwater();
}
