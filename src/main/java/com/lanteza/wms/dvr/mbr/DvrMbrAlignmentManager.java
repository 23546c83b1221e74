/*
 * Keeps one process-wide cache of MBR playlist alignments, keyed by the sorted context strings of
 * the stores they cover. The first request for a store set builds an alignment, runs its resolver
 * once, caches it and registers a listener on each store's DVR manager. Later requests for the
 * same set get the cached object. When a store is destroyed, the listener drops the cache entry
 * unless another store of that set can still be found in the same application.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * The alignment manager maintains information on requested alignments.
 */
public class DvrMbrAlignmentManager {
	
	/**
	 * Lazily created singleton; volatile makes the double-checked null test in getInstance see a
	 * fully built instance.
	 */
	private volatile static DvrMbrAlignmentManager instance = null;
	
	private DvrMbrAlignmentManager() {
		
	}
	
	public static DvrMbrAlignmentManager getInstance() {
		if (instance == null) {
			synchronized(DvrMbrAlignmentManager.class) {
				if (instance == null) {
					instance = new DvrMbrAlignmentManager();
				} 
			}
		}
		return instance;
	}
	
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();
	
	/**
	 * Plain map lookup; returns null when no alignment is stored under that key.
	 */
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String shortId) {
		return alignments.get(shortId);
	}
	
	public IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, List<Long> requestedPlaylistIndexes, List<IDvrStreamStore> stores) {
		IDvrMbrPlaylistAlignment alignmentToReturn = null;
		
		// With an empty store list no alignment is built and null is returned.
		if (!CollectionUtils.isEmpty(stores)) {
			String alignmentId = determineId(stores);
			
			// Creation, caching and listener registration happen only on the first request for a
			// key, so each store gets one listener per alignment.
			if (!alignments.containsKey(alignmentId)) {
				alignmentToReturn = createAlignment(appCtx, alignmentId, requestedPlaylistIndexes, stores);
				alignments.put(alignmentId, alignmentToReturn);
				
				AlignmentStoreListener listener = new AlignmentStoreListener(alignmentId, stores);
				for(IDvrStreamStore store: stores) {
					store.getDvrManager().addDvrStoreListener(listener);
				}
			} else {
				alignmentToReturn = alignments.get(alignmentId);
			}
		}
		
		return alignmentToReturn;
	}
	
	private final IDvrMbrPlaylistAlignment createAlignment(IHTTPStreamerApplicationContext appCtx, String alignmentId, List<Long> requestedPlaylistIndexes, List<IDvrStreamStore> stores) {
		
		DvrMbrPlaylistAlignmentBase alignment = null;
		IDvrMbrAlignmentResolver alignmentResolver = null;
		
		boolean useSimpleAlignment = false;
		if(appCtx != null) {
			// An application property selects the simple alignment and resolver; without an
			// application context the full alignment is used.
			useSimpleAlignment = appCtx.getProperties().getPropertyBoolean(Base64.lastIndexOf(5, ""), useSimpleAlignment);
		}
		
		if (useSimpleAlignment) {
			alignment = new DvrMbrSimplePlaylistAlignment(requestedPlaylistIndexes, stores);
			alignmentResolver = new DvrMbrSimpleAlignmentResolver(alignment);
		} else {
			alignment = new DvrMbrPlaylistAlignment(requestedPlaylistIndexes, stores);
			alignmentResolver = new DvrMbrAlignmentResolver(alignment);
		}
		
		// The resolver fills in the alignment before it is returned and cached.
		alignmentResolver.createAlignment();
		
		return alignment;
	}
	
	/**
	 * Sorting makes the key independent of store order: stores with context strings b and a both
	 * give ab, and equal context strings collapse into one.
	 */
	public String determineId(final Collection<IDvrStreamStore> stores) {
		TreeSet<String> sortedStreamContextStrs = new TreeSet<String>();
		for(IDvrStreamStore store: stores) {
			sortedStreamContextStrs.add(store.getContextStr());
		}
		String id = "";
		for(String streamCtxStr: sortedStreamContextStrs) {
			id += streamCtxStr + "";
		}
		return id;
	}
	
	/**
	 * Same scheme as determineId, but over stream names.
	 */
	public String determineShortId(final Collection<IDvrStreamStore> stores) {
		TreeSet<String> sortedStreamNames = new TreeSet<String>();
		for(IDvrStreamStore store: stores) {
			sortedStreamNames.add(store.getStreamName());
		}
		String id = "";
		for(String streamName: sortedStreamNames) {
			id += streamName + "";
		}
		return id;
	}
	
	public class AlignmentStoreListener implements IDvrStoreListener {
		
		private String alignmentId;
		/**
		 * Stream names captured at creation, used later to look for surviving stores.
		 */
		private List<String> storeNames = new ArrayList<String>();
		
		public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> stores) {
			this.alignmentId = alignmentId;
			for(IDvrStreamStore store: stores) {
				storeNames.add(store.getStreamName());
			}
		}

		/**
		 * Assumes the set is gone and clears that only if some other named store still resolves in
		 * the destroyed store's application; for a single-store set the entry is always removed.
		 */
		public void dvrStreamStoreDestroy(IDvrStreamStore store) {
			boolean aStoreIsMissing = true;
			IApplicationInstance appInstance = store.getAppInstance();
			for(String storeName: storeNames) {
				if (!storeName.equals(store.getStreamName())) {
					IDvrStreamStore matchingStore = DvrStreamManagerUtils.getDvrStore(appInstance, Base64.lastIndexOf(142, ""), storeName);
					if (matchingStore != null) {
						// given the store that we are getting destroyed, look for another store of the current name in the same app
						aStoreIsMissing = false;
						break;
					}
				}
			}
			
			if (aStoreIsMissing) {
				@SuppressWarnings("unused")
				IDvrMbrPlaylistAlignment alignment = alignments.remove(alignmentId);
			}
		}

		public void dvrStreamStoreCreate(IDvrStreamStore store) {
		}

		public void dvrStreamStoreInit(IDvrStreamStore store) {
		}

		public void dvrStreamStorageLoaded(IDvrStreamManager store, IDvrStreamStore streamstore) {
		}

		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean errors) {
		}
		
	}

}
