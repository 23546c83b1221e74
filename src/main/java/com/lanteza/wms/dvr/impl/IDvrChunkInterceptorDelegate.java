package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Asked by a recording stream store before each set of chunks is stored; false drops the chunks.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	/**
	 * Each byte size belongs to the holder that follows it; false drops all three.
	 */
	public boolean shouldStoreChunk(int audioSizeBytes, DvrPacketHolder audioHolder, int videoSizeBytes, DvrPacketHolder videoHolder, int dataSizeBytes, DvrPacketHolder dataHolder);
}
