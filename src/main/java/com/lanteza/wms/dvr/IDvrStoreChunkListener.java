/*
 * Declares callbacks before and after a store adds a chunk or purges an entry group; the
 * post-purge call also receives a list of purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryGroup);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryGroup, List<DvrManifestEntry> purgedEntries);
}
