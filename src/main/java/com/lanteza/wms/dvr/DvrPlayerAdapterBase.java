/*
 * Shared helpers for DVR player adapters. They pick the stream store for a requested quality and
 * clamp start and end times to a store's retention window. They also check whether a playlist has
 * entries, estimate bitrate, fetch live or recorded manifest entries, and build playlist requests
 * through a configured delegate. Shifting runs from the instance wrapper into a static overload:
 * with no session alignment it copies entries that pass the time filters, and with one it walks
 * that store's aligner items to shift indices and times. Debug flags start from instance fields
 * and are overridden by application properties, then DVR properties. All logging goes either to
 * stdout or to the class logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Base class for IDvrPlayerAdapter. Provides utility methods common for all players.
 */
public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {

	/**
	 * Class handed to WMSLoggerFactory by every logging path here, including the static helpers.
	 */
	private final static Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;

	/**
	 * Extra format argument placed first in the warning that isPlaylistReady logs when a store has
	 * no DVR manager.
	 */
	private final static Object warnFormat = JSON.getChars("", 433 / 62);

	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";

	/**
	 * Defaults for the four debug checks below, used when there is no context or the properties
	 * lack the key.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;

	/**
	 * Each lookup passes the value so far as its default, so a DVR property overrides an
	 * application property, which overrides the field. For example, with the field false, an
	 * application property true and no DVR property, the result is true.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext context) {
		boolean bDebug = debug;
		if (context != null) {
			bDebug = context.getProperties().getPropertyBoolean(Base64.lastIndexOf(1253 / 252, ""), bDebug);

			if (context.getAppInstance() != null)
				bDebug = context.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(15 * 11, ""), bDebug);

		}
		return bDebug;
	}

	/**
	 * Same layering as isDebug, for the flag that turns on logging in the aligned shifting path.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext context) {
		boolean bDebug = debugDvrShifted;
		if (context != null) {
			bDebug = context.getProperties().getPropertyBoolean(Base64.lastIndexOf(637 / 96, ""), bDebug);

			if (context.getAppInstance() != null)
				bDebug = context.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.getChars("", -49 - -26), bDebug);
		}
		return bDebug;
	}

	/**
	 * Same layering as isDebug, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext context) {
		boolean bDebug = debugOnEmptyDvrShifted;
		if (context != null) {
			bDebug = context.getProperties().getPropertyBoolean(Base64.lastIndexOf(518 / 98, ""), bDebug);

			if (context.getAppInstance() != null)
				bDebug = context.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.getChars("", 481 / 114), bDebug);
		}
		return bDebug;
	}

	/**
	 * Same layering as isDebug, for the flag that adds store and aligner details when an alternate
	 * entry's record is missing.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext context) {
		boolean bDebug = debugDvrDetailsOnRecordDNE;
		if (context != null) {
			bDebug = context.getProperties().getPropertyBoolean(Base64.lastIndexOf(-24 - 41, ""), bDebug);

			if (context.getAppInstance() != null)
				bDebug = context.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(39 + 10, ""), bDebug);
		}
		return bDebug;
	}

	/**
	 *
	 * @see IDvrPlayerAdapter#determineStreamVersion(IDvrStreamManager,
	 *      String)
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager manager, String quality) {
		// Fallback order is: the store named by quality, tried only when the quality parses to a
		// version above -1; then the default streaming store; then the highest versioned store.
		// The result is null when the manager is null or no store is found.
		String dvrStreamName = null;
		IDvrStreamStore store = null;
		if (manager != null) {
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(quality) > -1) {
				store = manager.getStreamStore(quality);
			}
			if (store == null) {
				store = manager.getDefaultStreamingStore();
			}
			if (store == null) {
				store = manager.getHighestVersionedStore();
			}

			if (store != null) {
				dvrStreamName = store.getStreamName();
			}
		}
		return dvrStreamName;
	}

	/**
	 * Determines the closest valid start time in the specified dvr stream store for the given start time.
	 * Video entries are used unless the store only has audio.
	 *
	 * @param startTime
	 *            The start time to use for determining the return value
	 * @param store
	 *            The store to use to get the closest valid start time
	 * @return Returns a start time that is valid for the store, or the given start time if there is no store.
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore store) {
		// Media type 9 is used when the store has video, and 8 only when it is audio-only. The
		// window clamp is then applied by the three-argument overload.
		if (store == null) {
			return startTime;
		}
		int mediaType = 9;
		if (!store.hasVideo() && store.hasAudio()) {
			mediaType = 8;
		}
		return determineDvrStartTime(mediaType, startTime, store);
	}

	/**
	 * Unlike the start-time path, no retention-window clamp is applied. The end time is only
	 * snapped to the store's closest start time.
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore store) {
		if (store == null) {
			return endTime;
		}
		int mediaType = 9;
		if (!store.hasVideo() && store.hasAudio()) {
			mediaType = 8;
		}
		return store.getClosestStartTime(mediaType, endTime);
	}

	protected long determineDvrStartTime(int mediaType, long startTime, IDvrStreamStore store) {
		if (store == null) {
			return startTime;
		}

		// A window of zero or less means no clamp. Otherwise the window is converted from seconds
		// by multiplying by 1000L, in long arithmetic so large windows cannot overflow int.
		int dvrStorageWindowSize = store.getDvrStorageWindowSeconds();
		if (dvrStorageWindowSize > 0) {
			// Example: window 60, current time 100000 gives a floor of 40000, so a start of 10000
			// becomes 40000 before snapping. If the current time is below the window length, the
			// floor is 0.
			long currentTime = store.getPurgeController().getCurrentTime();
			long timeWindowToStart = currentTime - dvrStorageWindowSize * 1000L;
			if (timeWindowToStart < 0) {
				timeWindowToStart = 0;
			}
			if (startTime < timeWindowToStart) {
				startTime = timeWindowToStart;
			}
		}

		return store.getClosestStartTime(mediaType, startTime);
	}

	/**
	 *
	 * @see IDvrPlayerAdapter#isPlaylistReady(IDvrStreamStore,
	 *      DvrPlaylistRequest)
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest) {
		// Readiness needs a loaded store, its DVR manager and a manifest. A missing manager also
		// logs a warning.
		if (store == null || !store.isLoaded()) {
			return false;
		}

		IDvrStreamManager dvrManager = store.getDvrManager();
		if (dvrManager == null) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 780 / 133), warnFormat, store));
			return false;
		}

		IDvrManifest manifest = store.getManifest();
		if (manifest == null) {
			return false;
		}

		// Video entries (9) are counted whenever the store has video, otherwise audio entries (8).
		int mediaType = 8;
		if (store.hasVideo()) {
			mediaType = 9;
		}

		// A null request is replaced by a default one, so the live flag and times come from
		// DvrPlaylistRequest's defaults.
		if (playlistRequest == null) {
			playlistRequest = new DvrPlaylistRequest();
		}

		// Times are converted into the DVR time scale using the manifest's time map before
		// counting. A null conversion falls back to a default request.
		DvrPlaylistRequest requestPktTime = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
		if (requestPktTime == null) {
			requestPktTime = new DvrPlaylistRequest();
		}

		long startTime = requestPktTime.getPlaylistStart();
		long endTime = requestPktTime.getPlaylistEnd();

		int outNumberOfEntries = 0;
		// Live requests count live entries from the start time onward. Other requests count
		// recorded entries between start and end. The playlist is ready when at least one entry is
		// found.
		if (playlistRequest.isLiveRequest()) {
			outNumberOfEntries = manifest.getNumberLiveEntries(mediaType, startTime);
		} else {
			outNumberOfEntries = manifest.getNumberRecordedEntries(mediaType, startTime, endTime);
		}
		return outNumberOfEntries > 0;
	}

	/**
	 *
	 * @see IDvrPlayerAdapter#isPlaylistReady(List,
	 *      DvrPlaylistRequest)
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> storeList, DvrPlaylistRequest playlistRequest) {
		// A null or empty list is never ready. Otherwise every store must be ready, and checking
		// stops at the first store that is not.
		if (CollectionUtils.isEmpty(storeList)) {
			return false;
		}
		for (IDvrStreamStore store : storeList) {
			if (!isPlaylistReady(store, playlistRequest)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Span from the first entry's start to the last entry's stop, which relies on list order.
	 * Null, empty and one-entry lists give 0. Example: first start 1000 and last stop 7000 give
	 * 6000.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shifted) {
		long totalTime = 0;
		if (shifted != null) {
			int size = shifted.size();
			if (size > 1) {
				DvrMbrShiftedEntry last = shifted.get(size - 1);
				totalTime = last.stop - shifted.get(0).start;
			}
		}
		return totalTime;
	}

	@Override
	public int calcBitrate(IDvrStreamStore store, int mediaType, long startOffset) {
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> entryList = manifest.getRecordedEntriesWithLimit(mediaType, startOffset, 5);
		return calcBitrate(entryList);
	}

	/**
	 * Bits per second over chunk entries only; other entry kinds add neither bytes nor duration.
	 * Example: 250000 bytes over 2000 ms gives 8*250000*1000/2000 = 1000000. The result is 0 when
	 * the list is null or empty or the total duration is 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> entryList) {
		int bitrate = 0;
		if (entryList != null && !entryList.isEmpty()) {
			long totalBytes = 0;
			long totalDurationMs = 0;
			for (DvrManifestEntry entry : entryList) {
				if (entry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
					totalBytes += (long) chunkEntry.getDvrArtifact().size;
					totalDurationMs += chunkEntry.getDuration();
				}
			}
			if (totalDurationMs > 0) {
				bitrate = (int) (8 * totalBytes * 1000 / totalDurationMs);
			}
		}
		return bitrate;
	}

	/**
	 * Prefers video (9), falls back to audio (8), and returns null when the store is null or has
	 * neither.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest request, boolean expandTimes) {
		if (store == null) {
			return null;
		}

		if (store.hasVideo()) {
			return getEntries(9, store, request, expandTimes);
		} else if (store.hasAudio()) {
			return getEntries(8, store, request, expandTimes);
		}

		return null;
	}

	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore store, DvrPlaylistRequest request, boolean expandTimes) {
		if (store == null) {
			return null;
		}

		IDvrManifest manifest = store.getManifest();
		// With no request, every live entry from time 0 is returned.
		if (request == null) {
			return manifest.getLiveEntries(mediaType, 0);
		}

		// An entry list is treated as live only when both the request and the store are live. A
		// live request against a store that is not live reads recorded entries.
		boolean isLiveRequest = request.isLiveRequest() && store.isLive();
		DvrPlaylistRequest request2 = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
		long startTime = request2.getPlaylistStart();

		// When expandTimes is set, the manifest widens the start, and the end if one is given,
		// before entries are fetched.
		if (expandTimes) {
			startTime = manifest.expandStartTime(mediaType, startTime);
		}

		if (isLiveRequest) {
			return manifest.getLiveEntries(mediaType, startTime);
		} else {
			// Recorded requests without a specified end read every recorded entry from the start
			// time on.
			if (request2.hasSpecifiedEnd()) {
				long endTime = request2.getPlaylistEnd();
				if (expandTimes) {
					endTime = manifest.expandEndTime(mediaType, endTime);
				}
				return manifest.getRecordedEntries(mediaType, startTime, endTime);
			} else {
				return manifest.getRecordedEntries(mediaType, startTime);
			}
		}
	}

	/**
	 * Never returns null. A fresh empty WMSProperties is returned when the context, app instance
	 * or DVR properties are missing.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpCtx) {
		WMSProperties props = new WMSProperties();
		if (httpCtx == null) {
			return props;
		}
		IApplicationInstance appInstance = httpCtx.getAppInstance();
		if (appInstance == null) {
			return props;
		}
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null) {
			return props;
		}
		return dvrProperties;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, Map<String, String> map) {
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest result = new DvrPlaylistRequest();

		String delegateClassName = getDvrProperties(httpCtx).getPropertyStr(JSON.getChars("", 35 * 59), "");
		if (StringUtils.isEmpty(delegateClassName)) {
			delegateClassName = Base64.lastIndexOf(21 * 7, "");
		}

		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);

		if (delegate != null) {
			result = delegate.getDvrPlaylistRequest(httpCtx, store, map);
		}
		return result;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> storeList, Map<String, String> map) {
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest result = new DvrPlaylistRequest();

		String delegateClassName = getDvrProperties(httpCtx).getPropertyStr(Base64.lastIndexOf(61 * 27, ""), "");
		if (StringUtils.isEmpty(delegateClassName)) {
			delegateClassName = Base64.lastIndexOf(1318 / 206, "");
		}

		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);

		if (delegate != null) {
			result = delegate.getDvrPlaylistRequest(httpCtx, storeList, map);
		}
		return result;
	}

	/**
	 * Returns null when the store or its DVR manager is absent.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store) {
		if (store != null) {
			IDvrStreamManager dvrManager = store.getDvrManager();
			if (dvrManager != null) {
				return dvrManager.getEncryptionDelegate();
			}
		}
		return null;
	}

	/**
	 * Reads both debug flags from the context and always logs through the logger rather than
	 * stdout.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, List<DvrManifestEntry> dvrEntryList, DvrPlaylistRequest playRequest, IDvrMbrPlaylistAlignment sessionMbrAlignment) {
		return dvrEntriesToShiftedEntries(
			isMbrShiftDebug(httpCtx),
			isDebugDetailsOnRecordDNE(httpCtx),
			false, // set to true if wanting to log to stdout, i.e. to console
			store,
			dvrEntryList,
			playRequest,
			sessionMbrAlignment
		);
	}

	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean logDetailsOnRecordDNE, boolean logToStdout, IDvrStreamStore store, List<DvrManifestEntry> manifestEntryList, DvrPlaylistRequest playRequest, IDvrMbrPlaylistAlignment sessionMbrAlignment) {
		// An empty input list gives an empty result. The first entry supplies the media type, and
		// the first and last entries supply the index bounds, so the list is expected in index
		// order.
		List<DvrMbrShiftedEntry> shiftedEntryList = new ArrayList<DvrMbrShiftedEntry>();

		String log_id = store == null ? Base64.lastIndexOf(49 * 43, "") : store.getContextStr();
		int manifestEntryListSize = manifestEntryList.size();
		if (manifestEntryListSize > 0) {
			DvrManifestEntry first = manifestEntryList.get(0);
			int mediaType = first.type;
			int startIdx = first.getIndex();
			int endIdx = manifestEntryList.get(manifestEntryListSize - 1).getIndex();
			// Without a request, filtering uses the packet-time scale with a playlist start of 0,
			// so the range checks pass every non-null entry.
			IDvrConstants.DvrTimeScale scaleType = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long playlistStart = 0;
			if (playRequest != null) {
				scaleType = playRequest.getTimeScale();
				playlistStart = playRequest.getPlaylistStart();
			}

			// The high-water mark is recalculated before the store's alignment entry is looked up
			// by stream name. No alignment entry for this stream yields an empty list.
			if (sessionMbrAlignment != null) {
				sessionMbrAlignment.recalculateHighwater();
				DvrPlaylistAlignmentEntry entry = sessionMbrAlignment.get(store.getStreamName());
				if (entry == null) {
					return shiftedEntryList;
				}
				List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems = entry.getStoreItems();
				shiftedEntryList = dvrEntriesToShiftedEntries(debug, logDetailsOnRecordDNE, logToStdout, store, playRequest, log_id + log_id + "" + sessionMbrAlignment.getDebugId(), mediaType, startIdx, endIdx, scaleType, playlistStart, alignerItems);
			} else {
				// Unaligned path: each non-null entry that passes both range checks keeps its own
				// index and start and stop timecodes.
				for (int ii = 0; ii < manifestEntryListSize; ii++) {
					DvrManifestEntry manifestEntry = manifestEntryList.get(ii);
					if (manifestEntry == null) {
						continue;
					}
					long startTime = manifestEntry.getStartTimecode();
					if (isEntryInRange(scaleType, playlistStart, manifestEntry) && isTimeInRange(scaleType, playlistStart, startTime)) {
						long stopTime = manifestEntry.getStopTimecode();
						long index = manifestEntry.getIndex();
						DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(store, manifestEntry, index, startTime, stopTime);
						shiftedEntryList.add(entry);
					}
				}
			}
		}
		return shiftedEntryList;
	}

	/**
	 * Method that takes the 'dvr' entries for a store (and media type from the
	 * manifest entry) and shifts the entries using information from the
	 * alignment designed to line up all stores in session including the entries
	 * from this store.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean logDetailsOnRecordDNE, boolean logToStdout, IDvrStreamStore store, DvrPlaylistRequest playRequest, String debugId, int mediaType, int startIdx, int endIdx, IDvrConstants.DvrTimeScale scaleType, long playlistStart, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems) {
		// Each aligner item starts a run of playlist indices. Entries are placed by adding the
		// item's delta to their DVR start and by offsetting their index by playlistIndex minus
		// storeIndex.
		List<DvrMbrShiftedEntry> shiftedEntryList = new ArrayList<DvrMbrShiftedEntry>();

		if (debug) {
			String prefix = JSON.getChars("", 25 * 23) + debugId + "";
			logMessage(logToStdout, String.format(JSON.getChars("", -60 - 32), prefix, playlistStart, scaleType, playRequest));
			logMessage(logToStdout, String.format(JSON.getChars("", 60 - 10), prefix, startIdx, endIdx));
			logAlignerItems(logToStdout, prefix, alignerItems);
		}

		// No aligner items gives an empty result, apart from debug logging.
		int alignerItemListSize = alignerItems.size();
		if (alignerItemListSize > 0) {

			boolean bHasBreak = false;
			DvrPlaylistAlignmentEntry.AlignerItem alignerItem;

			// work backward through the aligner list nd find the next lower
			// aligner entry.
			int startIdxPos = 0;
			// Finds the last item whose store index is non-negative and below startIdx. Example:
			// store indices 0, 10, 20 with startIdx 15 give position 1. Item 0 is never tested in
			// the loop and stays the default.
			if (startIdx > alignerItems.get(0).storeIndex) {
				for (int ii = alignerItemListSize - 1; ii > 0; ii--) {
					long lastAlignerIndex = alignerItems.get(ii).storeIndex;
					if (lastAlignerIndex >= 0 && lastAlignerIndex < startIdx) {
						startIdxPos = ii;
						break;
					}
				}
			}

			if (debug) {
				logMessage(logToStdout, String.format(Base64.lastIndexOf(31 * 11, ""), debugId, startIdxPos, alignerItemListSize));
			}

			// bHasBreak ends the walk once a record index passes endIdx inside a middle item.
			for (int ai = startIdxPos; ai < alignerItemListSize && !bHasBreak; ai++) {
				alignerItem = alignerItems.get(ai);
				// An item with an alternate entry names a record in another store. Its time comes
				// from the item's dvrStart, its stop is that time plus the record's duration, and
				// its index is the item's playlist index.
				if (alignerItem.altEntry != null) {
					DvrMbrAlternateEntry alternateEntry = alignerItem.altEntry;
					long start = alignerItem.dvrStart;
					if (isEntryInRange(scaleType, playlistStart, alternateEntry.entry) && isTimeInRange(scaleType, playlistStart, start)) {
						// The record is looked up again by index in the alternate store. A missing
						// record is logged whether or not debug is on, with extra details only
						// when requested.
						DvrManifestEntry manifestEntry = alternateEntry.store.getRecordedEntryByIndex(mediaType, alternateEntry.entry.getIndex());
						if (manifestEntry != null) {
							long stop = start + manifestEntry.getDuration();

							DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(alternateEntry.store, manifestEntry, alignerItem.playlistIndex, start, stop);
							if (debug) {
								logShiftedEntry(logToStdout, debugId + JSON.getChars("", 486 / 125), entry);
							}
							shiftedEntryList.add(entry);
						} else {
							logMessage(logToStdout, String.format(JSON.getChars("", 6 + 20), debugId, mediaType, alternateEntry));
							if (logDetailsOnRecordDNE) {
								logMessage(logToStdout, String.format(Base64.lastIndexOf(29 * 31, ""), debugId, playRequest));
								logAlignmentFailure(logToStdout, alignerItems, alternateEntry.store, alternateEntry.entry.getIndex());
							}
						}
					}
				} else if (ai == alignerItemListSize - 1) {
					// last item in the list, do all remaining packets in the
					// store
					long delta = alignerItem.delta;
					// The last item has no following item to bound its run, so it covers store
					// indices from max(storeIndex, startIdx) through endIdx. Example:
					// playlistIndex 50 and storeIndex 45 map record 47 to playlist index 52.
					long playlistIdxToStoreIdx = alignerItem.playlistIndex - alignerItem.storeIndex;

					int idx = (int) Math.max(alignerItem.storeIndex, startIdx);
					for (; idx <= endIdx; idx++) {
						DvrManifestEntry manifestEntry = store.getRecordedEntryByIndex(mediaType, idx);
						if (manifestEntry == null) {
							continue;
						}
						long start = manifestEntry.dvrStart + delta;
						if (isEntryInRange(scaleType, playlistStart, manifestEntry) && isTimeInRange(scaleType, playlistStart, start)) {
							long stop = start + manifestEntry.getDuration();
							long shiftedIndex = manifestEntry.getIndex() + playlistIdxToStoreIdx;

							DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(store, manifestEntry, shiftedIndex, start, stop);
							if (debug) {
								logShiftedEntry(logToStdout, debugId + JSON.getChars("", 33 + 91), entry);
							}
							shiftedEntryList.add(entry);
						}
					}
				} else {
					// A middle item covers as many records as the gap to the next item's playlist
					// index. Example: playlist indices 10 and 14 cover storeIndex through
					// storeIndex+3.
					long size = alignerItems.get(ai + 1).playlistIndex - alignerItem.playlistIndex;
					long delta = alignerItem.delta;
					long playlistIdxToStoreIdx = alignerItem.playlistIndex - alignerItem.storeIndex;

					int ii = 0;
					for (; ii < size; ii++) {
						try {
							long recordIdx = alignerItem.storeIndex + ii;
							// Records before startIdx are skipped. The first record past endIdx
							// ends this run and, through bHasBreak, the outer walk.
							if (recordIdx < startIdx) {
								continue;
							}
							if (recordIdx > endIdx) {
								bHasBreak = true;
								break;
							}
							DvrManifestEntry manifestEntry = store.getRecordedEntryByIndex(mediaType, (int) recordIdx);
							if (manifestEntry == null) {
								continue;
							}
							long start = manifestEntry.dvrStart + delta;
							if (isEntryInRange(scaleType, playlistStart, manifestEntry) && isTimeInRange(scaleType, playlistStart, start)) {
								long stop = start + manifestEntry.getDuration();
								long shiftedIndex = manifestEntry.getIndex() + playlistIdxToStoreIdx;

								DvrMbrShiftedEntry entry = new DvrMbrShiftedEntry(store, manifestEntry, shiftedIndex, start, stop);
								if (debug) {
									logShiftedEntry(logToStdout, debugId + Base64.lastIndexOf(57 * 23, ""), entry);
								}
								shiftedEntryList.add(entry);
							}
						} catch (Exception e) {
							if (debug)
								logMessage(logToStdout, String.format(Base64.lastIndexOf(52 - -10, ""), debugId, e.toString(), DebugUtils.stackTraceToString(e)));
						}
					}
				}
			}

		}

		if (debug) {
			logShiftedEntries(logToStdout, debugId, shiftedEntryList);
		}
		return shiftedEntryList;
	}

	/**
	 * Null or empty messages are dropped. Otherwise the message goes to stdout or to the logger at
	 * info level.
	 */
	private static void logMessage(boolean logToStdout, String message) {
		if (StringUtils.isEmpty(message)) {
			return;
		}
		if (logToStdout) {
			System.out.println(message);
		} else {
			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
	}

	/**
	 * logs the store details, the manifest entries and the shifting of the
	 * entries with debugging turned on
	 *
	 * @param store
	 * @param manifestEntryList
	 * @param playRequest
	 * @param sessionMbrAlignment
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> manifestEntryList, DvrPlaylistRequest playRequest, IDvrMbrPlaylistAlignment sessionMbrAlignment) {
		// Logs store ranges and records, then reruns the shifting with debug and missing-record
		// details forced on, always through the logger. The shifted list is discarded.
		logStoreDetails(false, store);
		logStoreRecords(false, manifestEntryList);
		dvrEntriesToShiftedEntries(true, true, false, store, manifestEntryList, playRequest, sessionMbrAlignment);
	}

	/**
	 * logs the relevant information for a missing manifest entry where an
	 * aligner item or alternate entry references it.
	 *
	 * @param logToStdout
	 * @param alignerItems
	 * @param store
	 * @param recordIndex
	 */
	private static void logAlignmentFailure(boolean logToStdout, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems, IDvrStreamStore store, int recordIndex) {
		// Logs both the audio (8) and video (9) record at the index, then the store ranges and
		// aligner items. Any exception is printed to stderr instead of being thrown.
		try {
			WMSLoggerFactory.getLogger(loggerClass);

			DvrManifestEntry audioEntry = store.getRecordedEntryByIndex(8, recordIndex);
			DvrManifestEntry videoEntry = store.getRecordedEntryByIndex(9, recordIndex);

			logMessage(logToStdout, Base64.lastIndexOf(47 + 68, ""));
			logMessage(logToStdout, String.format(JSON.getChars("", 57 + 69), recordIndex, audioEntry));
			logMessage(logToStdout, String.format(Base64.lastIndexOf(42 + 35, ""), recordIndex, videoEntry));
			logStoreDetails(logToStdout, store);
			logAlignerItems(logToStdout, "", alignerItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs ranges only for the media types the store reports having.
	 */
	public static void logStoreDetails(boolean logToStdout, IDvrStreamStore store) {
		if (store.hasAudio()) {
			logStoreRange(logToStdout, store, 8);
		}

		if (store.hasVideo()) {
			logStoreRange(logToStdout, store, 9);
		}
	}

	/**
	 * Logs each entry's manifest representation. An exception stops the loop and is printed to
	 * stderr.
	 */
	public static void logStoreRecords(boolean logToStdout, List<DvrManifestEntry> manifestEntryList) {
		try {
			for (DvrManifestEntry entry : manifestEntryList) {
				logMessage(logToStdout, entry.getManifestRepresentation());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void logStoreRange(boolean logToStdout, IDvrStreamStore store, int mediaType) {
		WMSLoggerFactory.getLogger(loggerClass);
		try {
			// First and last indices and the start, packet and UTC times are logged for the media
			// type. An exception, such as a missing entry, ends the method and is printed.
			DvrManifestEntry first = store.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry last = store.getManifest().getLastRecordedEntry(mediaType);
			String streamName = store.getStreamName();
			logMessage(logToStdout, String.format(JSON.getChars("", 51 * 9), streamName, mediaType, first.getIndex(), last.getIndex()));
			logMessage(logToStdout, String.format(Base64.lastIndexOf(602 / 181, ""), streamName, mediaType, first.getStartTimecode(), last.getStartTimecode()));
			logMessage(logToStdout, String.format(Base64.lastIndexOf(19 - -45, ""), streamName, mediaType, first.getPacketStartTime(), last.getPacketStartTime()));
			logMessage(logToStdout, String.format(Base64.lastIndexOf(-23 - 34, ""), streamName, mediaType, first.getUtcStartTime(), last.getUtcStartTime()));

			List<DvrManifestEntry> recordedEntries = store.getManifest().getRecordedEntries(mediaType);
			int lastIdx = -1;
			int idx;
			boolean bGapped = false;
			// Every break in consecutive indices is logged. Example: indices 4 then 7 log the pair
			// 4 and 7. A separate message is logged only when no break was found.
			for (DvrManifestEntry entry : recordedEntries) {
				idx = entry.getIndex();
				if (lastIdx != -1) {
					if (lastIdx + 1 != idx) {
						bGapped = true;
						logMessage(logToStdout, String.format(JSON.getChars("", 1320 / 211), streamName, mediaType, lastIdx, idx));
					}
				}
				lastIdx = idx;
			}
			if (!bGapped) {
				logMessage(logToStdout, String.format(Base64.lastIndexOf(98 - 14, ""), streamName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty or null list logs one message; otherwise each entry gets one line.
	 */
	private static void logShiftedEntries(boolean logToStdout, String debugId, List<DvrMbrShiftedEntry> entries) {
		if (CollectionUtils.isEmpty(entries)) {
			logMessage(logToStdout, Base64.lastIndexOf(10 + 31, "") + debugId + JSON.getChars("", 635 / 133));
		} else {
			for (DvrMbrShiftedEntry entry : entries) {
				logMessage(logToStdout, JSON.getChars("", 37 * 61) + debugId + JSON.getChars("", 951 / 145) + entry);
			}
		}
	}

	private static void logShiftedEntry(boolean logToStdout, String debugId, DvrMbrShiftedEntry entry) {
		logMessage(logToStdout, JSON.getChars("", -15 - 43) + debugId + JSON.getChars("", 51 * 21) + entry);
	}

	/**
	 * Items are numbered from 0 in list order.
	 */
	private static void logAlignerItems(boolean logToStdout, String debugId, List<DvrPlaylistAlignmentEntry.AlignerItem> alignerItems) {
		WMSLoggerFactory.getLogger(loggerClass);

		long count = 0;
		for (DvrPlaylistAlignmentEntry.AlignerItem item : alignerItems) {
			logMessage(logToStdout, debugId + JSON.getChars("", 17 * 53) + count + JSON.getChars("", 97 + 55) + item);
			count++;
		}
	}

	/**
	 * Only the DVR_TIME scale filters here, with a 100-unit tolerance. Example: with playlistStart
	 * 5000, a start of 4900 passes and 4899 fails.
	 */
	private static boolean isTimeInRange(IDvrConstants.DvrTimeScale scaleType, long playlistStart, long startTime) {
		if (scaleType == IDvrConstants.DvrTimeScale.DVR_TIME && startTime + 100L < playlistStart) {
			return false;
		}
		return true;
	}

	/**
	 * Null entries are out of range. Packet time allows 100 units before the playlist start and
	 * UTC time allows 1000. Any other scale passes here and is left to isTimeInRange.
	 */
	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale scaleType, long playlistStart, DvrManifestEntry entry) {
		if (entry == null) {
			return false;
		}
		if (scaleType == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			if (entry.packetTime + 100L < playlistStart) {
				return false;
			}
		} else if (scaleType == IDvrConstants.DvrTimeScale.UTC_TIME) {
			if (entry.utcTime + 1000L < playlistStart) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession) {
		if (httpSession == null) {
			return null;
		}
		DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();
		if (dvrInfo == null) {
			return null;
		}
		String alignId = dvrInfo.getPlaylistAlignmentId();
		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignId);
	}

	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) {
		// Returns null when the chunk bytes are empty, when the first atom is absent, or when no
		// child atom matches the DVR header GUID bytes. Otherwise the matching atom is parsed.
		byte[] headerBytes = chunk.getBytes();
		if (headerBytes.length == 0)
			return null;

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom atom = atomBytesToTree.bytesToAtoms(headerBytes).getAtom(JSON.getChars("", 60 + 37));
		if (atom == null)
			return null;

		atom = atom.getAtom(Base64.lastIndexOf(17 * 9, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (atom == null)
			return null;

		UUIDDvrHeaderData chunkHeader = AtomDetailParser.parseUUIDDvrHeader(atom);

		return chunkHeader;
	}

	/**
	 * Orders packets by absolute timecode, earliest first, with equal timecodes comparing as 0.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket> {
		public PacketTimeComparator(DvrPlayerAdapterBase adapter) {
		}

		@Override
		public int compare(AMFPacket arg0, AMFPacket arg1) {
			long diff = arg0.getAbsTimecode() - arg1.getAbsTimecode();
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			}
			return 0;
		}
	}

}
