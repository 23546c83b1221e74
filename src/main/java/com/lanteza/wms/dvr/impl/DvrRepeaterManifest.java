package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Manifest of a repeater (edge) stream store: held in memory only, filled with the entries the
 * origin's manifest delivers; its chunks are fetched from the origin.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * Takes no persister, so this manifest writes nothing to storage.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
