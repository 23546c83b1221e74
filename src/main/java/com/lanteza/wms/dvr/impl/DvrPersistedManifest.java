package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Manifest of a recording stream store kept on its file system: new entries are appended to the
 * container manifests, and the main manifest (store state) is written when the manifest is created
 * and rewritten on each refresh.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super(store);
		this.persister = persister;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	protected void doRefreshManifest()
	{
		// A refresh rewrites the main manifest.
		if (persister != null)
			persister.persistMainManifest(true);
	}

	@Override
	protected void entriesAdded(List<DvrManifestEntry> entries)
	{
		// Each batch of new entries is appended as it is added; with a null persister nothing is
		// written.
		if (persister != null)
			persister.persistManifestRecord(entries);
	}
}
