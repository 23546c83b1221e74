package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest kept in memory only: the manifest read back from storage or received from an origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		// No store is passed to the base class.
		super();
	}
}
