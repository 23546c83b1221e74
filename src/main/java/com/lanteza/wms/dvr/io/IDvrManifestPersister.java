/*
 * Contract for writing a stream store's manifests: the main manifest, records appended for new
 * entries, and purging the per-container manifests of removed containers.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init( IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void purgeIndividualManifests( SortedSet<String> purgedContainersSet );
	/**
	 * The persisted manifest passes false when it is first initialized and true on each refresh.
	 */
	public void persistMainManifest( boolean overWrite );
	public void persistManifestRecord( List<DvrManifestEntry> manifestEntries );
}
