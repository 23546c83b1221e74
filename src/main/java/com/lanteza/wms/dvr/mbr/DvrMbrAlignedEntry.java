/*
 * Records one alignment result: a requested store and playlist index, the store and index actually
 * used, and a delta value, rendered together as text.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {
	
	public IDvrStreamStore requestedStore;
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore,
			long requestedPlaylistIndex, IDvrStreamStore actualStore,
			long actualStoreIndex, long delta) {
		this.requestedStore = requestedStore;
		// The long argument is autoboxed into a Long to fit the Object field.
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
	
	@Override
	public String toString() {
		// A null store prints as fixed placeholder text instead of a stream name.
		return String.format(Base64.lastIndexOf(10, ""), requestedStore == null ? JSON.getChars("", 837) : requestedStore.getStreamName(), 
				requestedPlaylistIndex,
				actualStore == null ? Base64.lastIndexOf(102, "") : actualStore.getStreamName(),
				actualStoreIndex,
				delta);
	}

}
