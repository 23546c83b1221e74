/*
 * Makes the per-stream DVR version decisions by comparing the manager's archive strategy against
 * fixed strategy names. Recording reuses an existing store under one strategy only. Playing
 * prefers the manager's recording store and otherwise takes the last playable store in the list.
 * Archived stores are loaded either when they hold the newest version or when a manifest flag is
 * set, and deletion is approved under one strategy only. handleArchivedStream calls
 * shouldLoadArchivedStream and then either loads the store or logs it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	@Override
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#getArchiveStrategy(com.lanteza.wms.dvr.IDvrStreamManager, java.lang.String)
	 */
	public String getArchiveStrategy(IDvrStreamManager manager, String streamBaseName)
	{
		// Any exception from the manager is swallowed, and a fixed default strategy string is
		// returned in its place.
		try
		{
			return manager.getArchiveStrategy();
		}
		catch (Exception ex)
		{
			return Base64.lastIndexOf(1949/307, "");
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamVersionHandler#determineExistingStoreForRecording()
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager manager, String streamBaseName)
	{
		String archiveStrategy = getArchiveStrategy(manager, streamBaseName);
		// Under any other strategy no existing store is reused and null is returned.
		if(Base64.lastIndexOf(40-7, "").equals(archiveStrategy))
		{
			List<IDvrStreamStore> stores = manager.getStreamStores();
			
			// no archives, abort
			if(stores == null || stores.isEmpty())
				return null;
			
			// check for an active store
			Collections.reverse(stores);
			// Collections.reverse above reorders the returned list itself, so the scan runs from
			// its last entry to its first and returns the first store that can record. If none
			// can, the method falls through to null.
			for(IDvrStreamStore store: stores)
			{
				if(store.canRecord())
					return store;
			}			
		}

		return null;
	}
	
	
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager manager, String streamBaseName)
	{
		IDvrStreamStore playableStore = null;
		
		// For a new or non-versioned stream use the recording store (if set)
		IDvrStreamStore recordingStore = manager.getRecordingStreamStore();
		// A recording store that cannot play is passed over in favour of the stored list. That
		// list is scanned last to first after the same in-place reverse, and null is returned when
		// nothing is playable.
		if (recordingStore != null && recordingStore.canPlay())
		{
			playableStore = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> stores = manager.getStreamStores();
			
			// no archives, abort
			if(stores != null && !stores.isEmpty())
			{
				// find a playable store
				Collections.reverse(stores);
				for(IDvrStreamStore store: stores)
				{
					if(store.canPlay())
					{
						playableStore = store;
						break;
					}
				}	
			}
		}
		
		return playableStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager manager, String streamBaseName, String archiveName, SortedSet<Integer> sortedArchives, DvrManifestHolder manifestHolder)
	{
		boolean isNewMasterStore = false;
		
		// load the store if it qualifies, otherwise only log it
		if (shouldLoadArchivedStream(manager, streamBaseName, archiveName, sortedArchives, manifestHolder))
		{
			manager.loadArchivedStore(archiveName, manifestHolder);
			isNewMasterStore = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(731/113, ""), Base64.lastIndexOf(23*63, ""), manager.getApplicationInstance().getContextStr(), archiveName));
		}
		
		return isNewMasterStore;
	}
	
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager manager, String streamBaseName, String archiveName, SortedSet<Integer> sortedArchives, DvrManifestHolder manifestHolder)
	{
		String strategy = getArchiveStrategy(manager, streamBaseName);
		if(strategy.equals(JSON.getChars("", 49*61)))
		{
			// For example, with sortedArchives {1, 2, 3}, an archive whose name parses to version
			// 3 loads and one parsing to 2 does not. last() throws NoSuchElementException if the
			// set is empty.
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(archiveName);
			if(sortedArchives.last() == streamVersion)
				return true;
		}
		else
		{
			// Both flags default to false when the manifest lacks the property, so an archive with
			// neither flag is not loaded.
			boolean isPrimaryFlagSet = manifestHolder.getPropertyBoolean(JSON.getChars("", 43*51), false);
			boolean isSecondaryFlagSet = manifestHolder.getPropertyBoolean(JSON.getChars("", 50), false);
			
			if(isPrimaryFlagSet || isSecondaryFlagSet)
				return true;			
		}
		
		return false;
	}
	
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager manager, IDvrStreamStore store)
	{
		String archiveStrategy = getArchiveStrategy(manager, manager.getStreamBaseName());
		if (archiveStrategy.equals(Base64.lastIndexOf(781/141, "")))
			return true;
			
		return false;
	}
}
