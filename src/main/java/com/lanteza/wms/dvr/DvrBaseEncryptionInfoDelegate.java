package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands a player the encryption info of a chunk: by default the info of the requested type that was
 * stored with the chunk entry. Subclasses named in the DVR properties change or log the answer.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int encryptionBitrate, DvrManifestEntry chunkGroupEntry, IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore store)
	{
		// Only chunk entries carry encryption info; any other entry gets null.
		if (!(chunkGroupEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)chunkGroupEntry).getEncryptions();
		// Null also comes back when no encryptions were stored, so callers must handle null.
		if (encryptions == null)
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
