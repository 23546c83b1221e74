/*
 * Builds a per-bitrate playlist alignment for a multi-bitrate DVR stream so that all bitrates
 * share one timeline. Each bitrate's store manifest and time map are turned into chunk spans, gaps
 * are found inside each bitrate and at its start and end, and time ranges missing from every
 * bitrate are removed from the gap sets. The spans and remaining gaps are then written into
 * alignment entries, with gaps filled by chunks borrowed from other bitrates. createAlignment
 * builds everything from the first recorded entry; updateAlignment continues from each bitrate's
 * last alignment entry. The playlistAlignment object is the shared state: it supplies stores,
 * bitrates, time scale and minimum gap size, and it receives the finished entries.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no alignment data of its own between calls; every pass rebuilds the span arrays and writes
 * results back into playlistAlignment.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver {
    
    /**
     * Diagnostic switches: span listings, gap search and interval matching. The constructor reads
     * them from properties and setLogging replaces them.
     */
    private boolean logSpans = false;
    private boolean logGaps = false;
    private boolean logMatching = false;

    /**
     * When set, logInfo and logWarning print to standard output instead of going to the logger.
     */
    private boolean logToSystem = false;
    
    /**
     * Source of stores, bitrates, time scale, alignment type and existing alignment entries, and
     * the receiver of new ones; it must not be null, since the constructor dereferences it at
     * once.
     */
    private IDvrMbrPlaylistAlignment playlistAlignment = null;
    
    /**
     * Only the class object is kept; it is the category key passed to WMSLoggerFactory each time a
     * message is logged.
     */
    private static final Class<DvrMbrAlignmentResolver> logger = DvrMbrAlignmentResolver.class;

    /**
     * Maximum distance, in units of the time scale being compared, at which a chunk of another
     * bitrate still counts as matching. It defaults to 1000 and can be overridden by a property.
     */
    private int tolerance = 1000;
    /**
     * Copy taken at construction and used by isGapLongEnough and the gap-fill loops. Most other
     * methods read a fresh value from playlistAlignment into a local of the same name.
     */
    private int minimumGapSize = 0;

    /**
     * Each property lookup passes the field's current value as the fallback, so a missing property
     * keeps the default. Both playlistAlignment and its properties must be non-null.
     */
    public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment) {
        this.playlistAlignment = playlistAlignment;
        this.minimumGapSize = playlistAlignment.getMinimumGapSize();
        
        WMSProperties properties = playlistAlignment.getProperties();
        // The property key comes from a library call. The boolean read here replaces the
        // span-logging default only when the key is present.
        this.logSpans = properties.getPropertyBoolean(Base64.lastIndexOf(55 - -43, ""), logSpans);
        this.logGaps = properties.getPropertyBoolean(JSON.getChars("", 360 / 92), logGaps);
        this.logMatching = properties.getPropertyBoolean(JSON.getChars("", 97 - 56), logMatching);
        
        this.logToSystem = properties.getPropertyBoolean(Base64.lastIndexOf(-51 - 47, ""), logToSystem);
        
        // used for matching entries of other bitrates
        this.tolerance = properties.getPropertyInt(JSON.getChars("", 1281 / 229), tolerance);
    }

    /**
     * Reports whether diagnostics currently go to standard output rather than the logger.
     */
    public boolean isLogToSystem() {
        return logToSystem;
    }
    
    /**
     * Overrides all four switches at once, including any values read from properties in the
     * constructor.
     */
    public void setLogging(boolean logToSystem, boolean logSpans, boolean logGaps, boolean logMatching) {
        this.logToSystem = logToSystem;
        this.logSpans = logSpans;
        this.logGaps = logGaps;
        this.logMatching = logMatching;
    }

    @Override
    public void createAlignment() {

        DvrChunkSpans[] spans = getStoreSpans();
        // trying to find gaps in each spans
        deduceInteriorGaps(spans);
        deduceExteriorGaps(spans);
        removeDuplicateGaps(spans);
        createPlaylistMap(spans);
    }

    @Override
    public void updateAlignment() {
        // getting store spans from the last alignment entries
        DvrChunkSpans[] spans = getStoreSpansUpdate();
        // trying to find gaps in each spans
        deduceInteriorGaps(spans);
        deduceExteriorGaps(spans);
        removeDuplicateGaps(spans);
        updatePlaylistMap(spans);
    }

    /**
     * This returns DvrChunkSpans for the associated store of the each bitrate
     */
    public DvrChunkSpans[] getStoreSpans() {

        // The iteration order of this set fixes the array positions. createPlaylistMap later
        // indexes the array by the same order.
        Set<Long> bitrates = playlistAlignment.getBitRates();

        // The array is sized to the bitrate count, but a slot is filled only for bitrates whose
        // store exists. Results are packed toward the front, and any slots left at the end stay
        // null.
        DvrChunkSpans[] arrDvrChunkSpans = new DvrChunkSpans[bitrates.size()];
        int i = 0;
        for (Long bitrate : bitrates) {

            IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
            // in case bitrate was changed and associated store was deleted
            if (dvrStore == null) {
                continue;
            }
            // The alignment type selects which manifest entries (entryIndex) the spans are built
            // from.
            arrDvrChunkSpans[i] = getSpansFromStore(dvrStore, playlistAlignment.getAlignmentType());
            arrDvrChunkSpans[i].setBitrate(bitrate);
            
            if (logSpans) {
                String identifier = Base64.lastIndexOf(49 * 63, "") + dvrStore.getContextStr();
                logSpans(identifier, arrDvrChunkSpans[i]);
            }
            i++;
        }

        // The second logging pass uses its own counter that advances only past existing stores, so
        // it stays in step with the packed array.
        if (logSpans) {
            int counter = 0;
            for (Long bitrate : bitrates) {
                IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
                // in case bitrate was changed and associated store was deleted
                if (dvrStore == null) {
                    continue;
                }
                String identifier = Base64.lastIndexOf(5 * 27, "");
                identifier = identifier + dvrStore.getContextStr();
                logSpans(identifier, arrDvrChunkSpans[counter]);
                counter++;
            }
        }

        return arrDvrChunkSpans;
    }

    /**
     * This returns DvrChunkSpans for the associated store of the each bitrate beginning from the last alignment entries
     */
    public DvrChunkSpans[] getStoreSpansUpdate() {

        // Same layout rules as getStoreSpans: the result is packed by bitrate order, and slots for
        // missing stores are skipped.
        Set<Long> bitrates = playlistAlignment.getBitRates();

        DvrChunkSpans[] arrDvrChunkSpans = new DvrChunkSpans[bitrates.size()];
        int i = 0;
        for (Long bitrate : bitrates) {

            // The last entry is fetched before the store check. getSpansFromAlignment dereferences
            // it, so a bitrate with a store but no alignment entry fails there.
            DvrPlaylistAlignmentEntry lastPlaylistAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);

            IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
            // in case bitrate was changed and associated store was deleted
            if (dvrStore == null) {
                continue;
            }
            arrDvrChunkSpans[i] = getSpansFromAlignment(lastPlaylistAlignmentEntry, dvrStore, playlistAlignment.getAlignmentType());
            arrDvrChunkSpans[i].setBitrate(bitrate);
            if (logSpans) {
                String identifier = Base64.lastIndexOf(11 * 19, "") + dvrStore.getContextStr();
                logSpans(identifier, arrDvrChunkSpans[i]);
            }
            i++;
        }

        if (logSpans) {
            int counter = 0;
            for (Long bitrate : bitrates) {
                IDvrStreamStore dvrStore = playlistAlignment.getStore(bitrate);
                // in case bitrate was changed and associated store was deleted
                if (dvrStore == null) {
                    continue;
                }
                // Logs every span again after all bitrates are built, using a counter that skips
                // missing stores so it matches the packed array.
                String identifier = Base64.lastIndexOf(1561 / 236, "");
                identifier = identifier + dvrStore.getContextStr();
                logSpans(identifier, arrDvrChunkSpans[counter]);
                counter++;
            }
        }

        return arrDvrChunkSpans;
    }

    /**
     * Logs each span with its position in the collection, then hands the collection's gap set to
     * logGaps under a combined identifier.
     */
    private final void logSpans(String identifier, DvrChunkSpans chunkSpans) {
        DvrChunkSpan chunkSpan = null;
        int size = chunkSpans.size();
        for (int i = 0; i < size; i++) {
            chunkSpan = chunkSpans.get(i);
            logInfo(String.format(Base64.lastIndexOf(226 / 36, ""), identifier, chunkSpans.identifier, i, chunkSpan));
        }

        TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
        logGaps(identifier + " " + chunkSpans.identifier, gaps);
    }

    /**
     * Logs one line for each gap in the set's sorted order. An empty set logs nothing.
     */
    private final void logGaps(String identifier, TreeSet<DvrSpanGap> gaps) {
        for (DvrSpanGap gap : gaps) {
            logInfo(String.format(Base64.lastIndexOf(116 + 52, ""), identifier, gap));
        }
    }

    /**
     * This returns a collection of the DvrChunkSpan for specific Store
     * 
     * @param dvrStore
     * @param entryIndex - alignment type used to select the manifest entries
     * @return DvrChunkSpans
     */
    private final DvrChunkSpans getSpansFromStore(IDvrStreamStore dvrStore, int entryIndex) {

        // Holds the store's monitor while the manifest and time map are read, so other code
        // synchronizing on the same store cannot run in between.
        synchronized (dvrStore) {

            String streamName = dvrStore == null ? "" : dvrStore.getStreamName();
            if (streamName == null)
                streamName = "";

            DvrChunkSpans chunkSpans = new DvrChunkSpans(streamName);

            // Each missing piece (manifest, first or last entry, time map, time map entries) only
            // logs a warning. Exceptions are caught as well, so the caller always receives a
            // non-null collection that may be empty.
            try {

                IDvrManifest manifest = dvrStore.getManifest();
                if (manifest == null) {
                    logWarning(String.format(Base64.lastIndexOf(982 / 157, ""), Base64.lastIndexOf(3 * 57, ""), streamName));

                } else {
                    DvrManifestEntry firstManifestEntry = manifest.getFirstEntry(entryIndex);
                    DvrManifestEntry lastManifestEntry = manifest.getLastRecordedEntry(entryIndex);
                    // check if stream empty
                    if (firstManifestEntry == null || lastManifestEntry == null) {
                        logWarning(String.format(JSON.getChars("", 17 - 54), Base64.lastIndexOf(614 / 115, ""), streamName, firstManifestEntry, lastManifestEntry));
                    } else {
            
                        IDvrTimeMap timeMap = manifest.getTimeMap();
                        if (timeMap == null) {
                            logWarning(String.format(JSON.getChars("", 1407 / 242), JSON.getChars("", -21 - -34), streamName));
                            
                        } else {
                            // Starts from the time map entry that begins at or before the first
                            // manifest entry, so the first span covers that entry even when it
                            // starts partway through a time map interval.
                            DvrManifestTimeMapEntry firstValidTimemapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstManifestEntry.getStartTimecode(), true);
                            if (firstValidTimemapEntry == null) {
                                logWarning(String.format(Base64.lastIndexOf(30 + 4, ""), JSON.getChars("", 103 + 92), streamName, firstManifestEntry));
                            } else {
            
                                int firstManifestEntryIn = firstValidTimemapEntry.getIndex();
                                DvrManifestTimeMapEntry lastValidTimemapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
                                if (lastValidTimemapEntry == null) {
                                    logWarning(String.format(JSON.getChars("", 16 + 49), Base64.lastIndexOf(41 - 47, ""), streamName));
                                    
                                } else {
                                
                                    // Covers every recorded time map entry from that start entry
                                    // through the last one.
                                    List list = timeMap.getRecordedEntriesInRange(firstManifestEntryIn, lastValidTimemapEntry.getIndex());
                                    if (list == null) {
                                        logWarning(String.format(JSON.getChars("", 718 / 104), JSON.getChars("", 61 * 53), streamName, firstManifestEntryIn, lastValidTimemapEntry.getIndex()));
                                    } else {
                                        int count = list.size();
                                        // chunkIndex has one extra slot, so each span's end index
                                        // can be taken as the next span's start minus one.
                                        long chunkDurations[] = new long[count];
                                        long chunkIndex[] = new long[count + 1];
                                        // Example: first entry starts at 1000 with index 10, time
                                        // map dvr times are 900, 5000 and 9000 with chunk indexes
                                        // 14 and 18 for the later two, and the last entry (index
                                        // 20) stops at 12000. The durations become 4000, 4000 and
                                        // 3000, and the spans cover chunks 10–13, 14–17 and 18–20.
                                        long chunkStart = firstManifestEntry.getStartTimecode();
                                        chunkIndex[0] = firstManifestEntry.getIndex();
                                        // The loop starts at 1 because slot 0 takes its start from
                                        // the first manifest entry, not from time map entry 0. The
                                        // local named duration holds the entry's dvr time, and the
                                        // gap to the previous start becomes the previous span's
                                        // length.
                                        for (int i = 1; i < count; i++) {
                                            DvrManifestTimeMapEntry obj = (DvrManifestTimeMapEntry) list.get(i);
                                            long duration = obj.getTimeMapping().dvrTime;
                                            chunkIndex[i] = obj.getChunkIndex();
                                            chunkDurations[i - 1] = duration - chunkStart;
                                            chunkStart = duration;
                                        }
        
                                        // The last span ends at the last recorded entry's stop
                                        // time. With an empty list, index -1 here throws; the
                                        // catch turns that into a warning and an empty result.
                                        chunkDurations[count - 1] = lastManifestEntry.getStopTimecode() - chunkStart;
                                        chunkIndex[count] = lastManifestEntry.getIndex() + 1;
        
                                        for (int i = 0; i < count; i++) {
                                            DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry) list.get(i);
                                            DvrChunkSpan span = DvrChunkSpan.create(timemapEntry.getTimeMapping());
                                            // need to set duration and indexes
                                            span.duration = chunkDurations[i];
                                            span.startIndex = chunkIndex[i];
                                            span.endIndex = chunkIndex[i + 1] - 1L;
                                            // corrects the start of the first span
                                            if (i == 0) {
                                                span.dvrTime = Math.max(span.dvrTime, firstManifestEntry.getStartTimecode());
                                                span.utcTimecode = Math.max(span.utcTimecode, firstManifestEntry.getUtcStartTime());
                                                span.packetTimecode = Math.max(span.packetTimecode, firstManifestEntry.getPacketStartTime());
                                            }
                                            chunkSpans.addSpan(span);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logWarning(String.format(JSON.getChars("", 126 - 79), JSON.getChars("", 51 * 59), streamName, e.getMessage()));
            }

            return chunkSpans;
        }
    }

    /**
     * Builds spans the same way as getSpansFromStore, but only from the entry after the last
     * aligned store index. There is no catch here, so a missing manifest, time map or time map
     * entry throws to the caller.
     */
    private final DvrChunkSpans getSpansFromAlignment(DvrPlaylistAlignmentEntry lastPlaylistAlignmentEntry, IDvrStreamStore dvrStore, int entryIndex) {

        synchronized (dvrStore) {

            DvrChunkSpans chunkSpans = new DvrChunkSpans(dvrStore.getStreamName());

            IDvrManifest manifest = dvrStore.getManifest();
            // Looks up the store entry that directly follows the last one already written into the
            // alignment.
            DvrManifestEntry firstManifestEntry = manifest.getRecordedEntryByIndex(entryIndex, lastPlaylistAlignmentEntry.getLastAlignmentStoreIndex() + 1);

            if (logSpans) {
                logWarning(String.format(JSON.getChars("", 109 - 40), dvrStore.getContextStr(), lastPlaylistAlignmentEntry.getBitRate(), lastPlaylistAlignmentEntry.getLastAlignmentStoreIndex(), lastPlaylistAlignmentEntry.getLastPlaylistIndex(), firstManifestEntry));
            }

            // the entry after the last aligned one may be gone, start from the first entry then
            if (firstManifestEntry == null) {
                firstManifestEntry = manifest.getFirstEntry(entryIndex);
                if (logSpans) {
                    logWarning(String.format(Base64.lastIndexOf(104 - 14, ""), dvrStore.getContextStr(), lastPlaylistAlignmentEntry.getBitRate(), firstManifestEntry));
                }
                if (firstManifestEntry != null && firstManifestEntry.getIndex() <= lastPlaylistAlignmentEntry.getLastAlignmentStoreIndex()) {
                    firstManifestEntry = null;
                }
            }

            DvrManifestEntry lastManifestEntry = manifest.getLastRecordedEntry(entryIndex);
            
            // With no usable first or last entry the collection is returned empty, and
            // updatePlaylistMap leaves that bitrate's entry as it is.
            if (firstManifestEntry == null || lastManifestEntry == null) {
                if (logSpans) {
                    logWarning(String.format(JSON.getChars("", 37 - -34), dvrStore.getContextStr(), firstManifestEntry, lastManifestEntry));
                    
                }
            } else {

                IDvrTimeMap timeMap = manifest.getTimeMap();
                // Span construction mirrors getSpansFromStore: the time map entries run from the
                // one starting at or before the first entry to the last recorded one.
                DvrManifestTimeMapEntry firstValidTimemapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstManifestEntry.getStartTimecode(), true);
                int index = firstValidTimemapEntry.getIndex();
                DvrManifestTimeMapEntry lastValidTimemapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
                
                List timemapEntries = timeMap.getRecordedEntriesInRange(index, lastValidTimemapEntry.getIndex());
                int count = timemapEntries.size();
                long chunkDurations[] = new long[count];
                long chunkIndex[] = new long[count + 1];
                // Durations and index bounds are derived exactly as in getSpansFromStore: each
                // span lasts until the next time map dvr time, and the last one lasts until the
                // last entry's stop time.
                long chunkStart = firstManifestEntry.getStartTimecode();
                chunkIndex[0] = firstManifestEntry.getIndex();
                for (int i = 1; i < count; i++) {
                    DvrManifestTimeMapEntry obj = (DvrManifestTimeMapEntry) timemapEntries.get(i);
                    long duration = obj.getTimeMapping().dvrTime;
                    chunkIndex[i] = obj.getChunkIndex();
                    chunkDurations[i - 1] = duration - chunkStart;
                    chunkStart = duration;
                }
                chunkDurations[count - 1] = lastManifestEntry.getStopTimecode() - chunkStart;
                chunkIndex[count] = lastManifestEntry.getIndex() + 1;
                for (int i = 0; i < count; i++) {
                    DvrManifestTimeMapEntry timemapEntry = (DvrManifestTimeMapEntry) timemapEntries.get(i);
                    DvrChunkSpan span = DvrChunkSpan.create(timemapEntry.getTimeMapping());
                    // need to set duration and indexes
                    span.duration = chunkDurations[i];
                    span.startIndex = chunkIndex[i];
                    span.endIndex = chunkIndex[i + 1] - 1L;
                    // corrects the start of the first span
                    if (i == 0) {
                        span.dvrTime = Math.max(span.dvrTime, firstManifestEntry.getStartTimecode());
                        span.utcTimecode = Math.max(span.utcTimecode, firstManifestEntry.getUtcStartTime());
                        span.packetTimecode = Math.max(span.packetTimecode, firstManifestEntry.getPacketStartTime());
                    }
                    chunkSpans.addSpan(span);
                }
            }

            return chunkSpans;
        }
    }

    /**
     * Searches the lower bitrates first, walking their set array from the last element down, then
     * the higher bitrates in set order. The first candidate closer than tolerance is returned at
     * once; otherwise the closest candidate found is returned, or null if none is found.
     */
    final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int entryIndex, long currentTime, IDvrConstants.DvrTimeScale currentTimeScale, Long currentBitRate) {

        DvrMbrAlternateEntry bestEntry = null;
        long bestDiff = Long.MAX_VALUE;
        
        if (logGaps) {
            logInfo(JSON.getChars("", 49 * 9) + currentTime + JSON.getChars("", 19 - 38) + currentTimeScale + JSON.getChars("", -15 - 6) + currentBitRate);
        }

        boolean storeHasAudio = store.hasAudio() ? true : false;
        boolean storeHasVideo = store.hasVideo() ? true : false;
        
        // Lower bitrates are searched first, so a lower-bitrate match within tolerance wins even
        // when a higher bitrate would match more closely.
        Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(currentBitRate);
        if (!CollectionUtils.isEmpty(lowerBitRates)) {
            String key = Base64.lastIndexOf(49 * 49, "");
            Long lowerBitRatesArray[] = lowerBitRates.toArray(new Long[0]);
            // start from the highest lower bitrate
            for (int i = lowerBitRatesArray.length - 1; i >= 0; i--) {
                IDvrStreamStore lowerStore = playlistAlignment.getStore(lowerBitRatesArray[i]);
                // A candidate store must offer every track type the current store has. A store
                // that adds a track the current store lacks is still accepted.
                if (storeHasAudio && !lowerStore.hasAudio() || storeHasVideo && !lowerStore.hasVideo()) {
                    continue;
                }
                DvrManifestEntry lowerEntry = getClosestEntryOrNull(entryIndex, currentTime, currentTimeScale, lowerStore);
                if (lowerEntry == null) {
                    continue;
                }
                DvrMbrAlternateEntry lowerAlternate = new DvrMbrAlternateEntry(lowerEntry, lowerStore);
                // The distance is measured in the scale of currentTime: packet start, UTC start,
                // or dvr start time for any other scale.
                long diff = 0;
                if (currentTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                    diff = Math.abs(lowerEntry.getPacketStartTime() - currentTime);
                } else if (currentTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
                    diff = Math.abs(lowerEntry.getUtcStartTime() - currentTime);
                } else {
                    diff = Math.abs(lowerEntry.getStartTimecode() - currentTime);
                }
                // close enough, take it right away
                if (diff < tolerance) {
                    if (logGaps) {
                        logInfo(String.format(JSON.getChars("", 637 / 98), JSON.getChars("", 443 / 107), key, currentBitRate, lowerStore.getStreamName(), lowerEntry));
                    }
                    return lowerAlternate;
                } else if (diff < bestDiff) {
                    if (logGaps) {
                        logInfo(String.format(JSON.getChars("", 37 * 17), JSON.getChars("", 998 / 168), key, currentBitRate, diff, lowerStore.getStreamName(), lowerEntry));
                    }
                    bestEntry = lowerAlternate;
                    bestDiff = diff;
                }
            }
        }

        Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(currentBitRate);
        if (!CollectionUtils.isEmpty(higherBitRates)) {
            // Higher bitrates are checked with the same track and tolerance rules, continuing from
            // the best distance left by the lower search.
            String key = JSON.getChars("", 25 - 2);
            for (Long higherBitrate : higherBitRates) {
                IDvrStreamStore higherStore = playlistAlignment.getStore(higherBitrate);
                if (storeHasAudio && !higherStore.hasAudio() || storeHasVideo && !higherStore.hasVideo()) {
                    continue;
                }
                DvrManifestEntry higherEntry = getClosestEntryOrNull(entryIndex, currentTime, currentTimeScale, higherStore);
                if (higherEntry == null) {
                    continue;
                }
                DvrMbrAlternateEntry higherAlternate = new DvrMbrAlternateEntry(higherEntry, higherStore);
                long diff = 0;
                if (currentTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                    diff = Math.abs(higherEntry.getPacketStartTime() - currentTime);
                } else if (currentTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
                    diff = Math.abs(higherEntry.getUtcStartTime() - currentTime);
                } else {
                    diff = Math.abs(higherEntry.getStartTimecode() - currentTime);
                }
                // close enough, take it right away
                if (diff < tolerance) {
                    if (logGaps) {
                        logInfo(String.format(Base64.lastIndexOf(106 + 54, ""), Base64.lastIndexOf(127 + 38, ""), key, currentBitRate, higherStore.getStreamName(), higherEntry));
                    }
                    return higherAlternate;
                } else if (diff < bestDiff) {
                    if (logGaps) {
                        logInfo(String.format(JSON.getChars("", 864 / 170), JSON.getChars("", 25 - -25), key, currentBitRate, diff, higherStore.getStreamName(), higherEntry));
                    }
                    bestEntry = higherAlternate;
                    bestDiff = diff;
                }
            }
        }
        
        // A warning is logged only when gap logging is on, so a gap that cannot be filled is
        // otherwise silent.
        if (logGaps && bestEntry == null) {
            WMSLoggerFactory.getLogger(logger).warn(String.format(Base64.lastIndexOf(62 + 40, ""), JSON.getChars("", 57 * 45)));
        }

        return bestEntry;
    }

    /**
     * Returns null when the candidate store's time map does not cover currentTime, or when its
     * closest chunk start lies farther than tolerance from the converted dvr time. The final
     * lookup by time key can also return null.
     */
    private final DvrManifestEntry getClosestEntryOrNull(int entryIndex, long currentTime, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) {

        DvrManifestEntry entry = null;
        IDvrManifest manifest = store.getManifest();

        IDvrTimeMap tml = manifest.getTimeMap();
        if (!tml.containsTime(currentTime, timeScale)) {
            return null;
        }

        // currentTime is converted to this store's own dvr time, because manifests are keyed by
        // dvr time and each store keeps its own mapping.
        long dvrTime = tml.toDvr(currentTime, timeScale);
        long closest = manifest.getClosestStartTime(entryIndex, dvrTime);

        // only find close chunks
        if (Math.abs(closest - dvrTime) > tolerance) {
            return null;
        }
        entry = manifest.getRecordedEntryByTimeKey(entryIndex, closest);
        return entry;
    }


    /**
     * Compares each span with the previous one: the previous start plus its duration is where the
     * next span should begin. A later start beyond minimumGapSize becomes a gap; an earlier start
     * (overlap) is only logged. Any scale other than packet time is compared on UTC timecodes.
     */
    protected void deduceInteriorGaps(DvrChunkSpans[] arrayDvrChunkSpans) {

        IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
        int minimumGapSize = playlistAlignment.getMinimumGapSize();

        DvrChunkSpan lastChunkSpan = null;

        long startPacketTimecode = 0, startUtcTimecode = 0;
        long endPacketTimecode = 0, endUtcTimecode = 0;
        long chunkDuration = 0;
        
        // Counts processed bitrates for log output only; it advances only for non-null, non-empty
        // collections.
        int index = 0;

        for (DvrChunkSpans chunkSpans : arrayDvrChunkSpans) {

            if (chunkSpans == null) {
                continue;
            }

            // number of spans from chunkSpans used for gap searching
            int countArrayList = chunkSpans.size();
            if (countArrayList == 0) {
                // no chunks
                continue;
            }

            // The first span is the baseline for the comparison with span 1. Collections with zero
            // spans were skipped above, so get(0) exists.
            lastChunkSpan = chunkSpans.get(0);
            startPacketTimecode = lastChunkSpan.packetTimecode;
            startUtcTimecode = lastChunkSpan.utcTimecode;
            endPacketTimecode = startPacketTimecode;
            endUtcTimecode = startUtcTimecode;
            chunkDuration = lastChunkSpan.duration;

            // search for gaps starting with 1, each span is compared with the previous one
            for (int toIndex = 1; toIndex < countArrayList; toIndex++) {
                DvrChunkSpan currentChunkSpan = chunkSpans.get(toIndex);
                if (logGaps) {
                    logInfo(String.format(JSON.getChars("", 31 * 23), JSON.getChars("", 13 * 43), index, toIndex, currentChunkSpan, timeScale));
                }
                // A null span is skipped without moving the baseline, so the next span is compared
                // with the last non-null one.
                if (currentChunkSpan == null)
                    continue;
                endPacketTimecode = currentChunkSpan.packetTimecode;
                endUtcTimecode = currentChunkSpan.utcTimecode;
                if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                    // Example: previous packet start 10000 with duration 4000 gives an expected
                    // start of 14000. A next start of 20000 with minimum 0 yields the gap
                    // 14000–20000.
                    long expectedTimecode = startPacketTimecode + chunkDuration;
                    long gap = Math.abs(expectedTimecode - endPacketTimecode);
                    if (gap > minimumGapSize) {
                        if (endPacketTimecode > expectedTimecode) {
                            DvrSpanGap foundGap = new DvrSpanGap(timeScale, expectedTimecode, endPacketTimecode);
                            // adding found gap
                            chunkSpans.addGap(foundGap);
                            if (logGaps) {
                                logInfo(String.format(JSON.getChars("", 19 * 7), JSON.getChars("", 59 * 51), foundGap));
                            }
                        } else {
                            if (logGaps) {
                                logInfo(String.format(Base64.lastIndexOf(3 * 21, ""), JSON.getChars("", 124 + 24), expectedTimecode, endPacketTimecode));
                            }
                        }
                    }
                } else {
                    // The same check on UTC timecodes; the span's duration is added to the UTC
                    // start as it is.
                    long expectedTimecode = startUtcTimecode + chunkDuration;
                    long gap = Math.abs(expectedTimecode - endUtcTimecode);
                    if (gap > minimumGapSize) {
                        if (endUtcTimecode > expectedTimecode) {
                            DvrSpanGap foundGap = new DvrSpanGap(timeScale, expectedTimecode, endUtcTimecode);
                            // adding found gap
                            chunkSpans.addGap(foundGap);
                            if (logGaps) {
                                logInfo(String.format(Base64.lastIndexOf(474 / 99, ""), JSON.getChars("", 59 * 15), foundGap));
                            }
                        } else {
                            if (logGaps) {
                                logInfo(String.format(Base64.lastIndexOf(449 / 94, ""), JSON.getChars("", 47 * 9), expectedTimecode, endUtcTimecode));
                            }
                        }
                    }
                }
                // prepare differences for next step
                startPacketTimecode = endPacketTimecode;
                startUtcTimecode = endUtcTimecode;
                chunkDuration = currentChunkSpan.duration;
            }
            
            index++;
        }
    }

    /**
     * First finds the earliest start and latest end over all bitrates, then gives each bitrate
     * leading and trailing gaps so that it covers the same overall range. -1 marks a value not yet
     * found, and nothing is added when no bitrate has new spans.
     */
    protected void deduceExteriorGaps(DvrChunkSpans[] arrayDvrChunkSpans) {
        IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
        int minimumGapSize = playlistAlignment.getMinimumGapSize();
        boolean hasRecordedChunks = false;
        
        long firstStartTime = -1;
        long lastEndTime = -1;
        
        // find the earliest start time and the latest end time among all bitrates
        for (DvrChunkSpans chunkSpans : arrayDvrChunkSpans) {
            
            if (chunkSpans == null)
                continue;

            // A bitrate with no new spans still extends the common end to where its last aligned
            // span ends, but it does not affect the common start.
            if (chunkSpans.size() == 0) {
                // no new spans, use the end of the last alignment
                long bitrate = chunkSpans.getBitrate();
                DvrPlaylistAlignmentEntry lastAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
                if (lastAlignmentEntry != null) {
                    
                    DvrChunkSpan lastChunkSpan = lastAlignmentEntry.getLastSpan();
                    if (lastChunkSpan == null)
                        continue;
                    
                    long chunkDuration = lastChunkSpan.duration;
                    long maxEndTime;
                    // The end is taken on the configured scale, with dvr time used for any scale
                    // other than packet or UTC.
                    if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                        maxEndTime = lastChunkSpan.getPacketTimecode() + chunkDuration;
                    } else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
                        maxEndTime = lastChunkSpan.getUtcTimecode() + chunkDuration;
                    } else {
                        maxEndTime = lastChunkSpan.getDvrTime() + chunkDuration;
                    }
                    if (lastEndTime == -1) {
                        lastEndTime = maxEndTime;
                    } else {
                        lastEndTime = Math.max(lastEndTime, maxEndTime);
                    }
                }
            } else {
                hasRecordedChunks = true;
                TimeMapRecord beginStreamTimeMap = chunkSpans.getFirstSpan();
                DvrChunkSpan lastChunkSpan = chunkSpans.getLastSpan();
                long firstTime, lastTime;
                if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                    firstTime = beginStreamTimeMap.packetTimecode;
                    lastTime = lastChunkSpan.packetTimecode + lastChunkSpan.duration;
                } else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
                    firstTime = beginStreamTimeMap.utcTimecode;
                    lastTime = lastChunkSpan.utcTimecode + lastChunkSpan.duration;
                } else {
                    firstTime = beginStreamTimeMap.dvrTime;
                    lastTime = lastChunkSpan.dvrTime + lastChunkSpan.duration;
                }
                if (firstStartTime == -1) {
                    firstStartTime = firstTime;
                } else {
                    firstStartTime = Math.min(firstStartTime, firstTime);
                }
                if (lastEndTime == -1) {
                    lastEndTime = lastTime;
                } else {
                    lastEndTime = Math.max(lastEndTime, lastTime);
                }
            }
        }

        // Without any new spans there is no common start, so no leading or trailing gaps are
        // added.
        if (!hasRecordedChunks) {
            return;
        }
        
        // search gaps in the begin and the end of the streams
        for (DvrChunkSpans chunkSpans : arrayDvrChunkSpans) {

            if (chunkSpans == null)
                continue;
            
            // The leading gap starts where this bitrate's existing alignment ends, or at the
            // common earliest start when it has no aligned span yet.
            long lastTimeInAlign = -1;
            
            long bitrate = chunkSpans.getBitrate();
            DvrPlaylistAlignmentEntry lastAlignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
            if (lastAlignmentEntry != null) {

                DvrChunkSpan lastChunkSpan = lastAlignmentEntry.getLastSpan();
                if (lastChunkSpan != null) {

                    long chunkDuration = lastChunkSpan.duration;
                    if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                        lastTimeInAlign = Math.max(lastChunkSpan.getPacketTimecode() + chunkDuration, lastTimeInAlign);
                    } else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
                        lastTimeInAlign = Math.max(lastChunkSpan.getUtcTimecode() + chunkDuration, lastTimeInAlign);
                    } else {
                        lastTimeInAlign = Math.max(lastChunkSpan.getDvrTime() + chunkDuration, lastTimeInAlign);
                    }
                }
            }
            
            // nothing aligned yet, start from the earliest start time
            if (lastTimeInAlign == -1) {
                lastTimeInAlign = firstStartTime;
            }

            // A bitrate with no new spans gets one gap from its aligned end to the common end, if
            // the two differ by more than minimumGapSize.
            if (chunkSpans.size() == 0) {
                if (Math.abs(lastTimeInAlign - lastEndTime) > minimumGapSize) {
                    chunkSpans.addGap(new DvrSpanGap(timeScale, lastTimeInAlign, lastEndTime));
                }
            } else {
                TimeMapRecord firstRecord = chunkSpans.get(0);
                long firstPacketTimecode = firstRecord.packetTimecode;
                long firstUtcTimecode = firstRecord.utcTimecode;
                // gap in the begin of the stream
                if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                    if (Math.abs(lastTimeInAlign - firstPacketTimecode) > minimumGapSize) {
                        chunkSpans.addGap(new DvrSpanGap(timeScale, lastTimeInAlign, firstPacketTimecode));
                    }
                } else if (Math.abs(lastTimeInAlign - firstUtcTimecode) > minimumGapSize) {
                    chunkSpans.addGap(new DvrSpanGap(timeScale, lastTimeInAlign, firstUtcTimecode));
                }

                // gap in the end of the stream
                DvrChunkSpan endStreamSpan = chunkSpans.getLastSpan();
                if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
                    long lastTime = endStreamSpan.packetTimecode + endStreamSpan.duration;
                    if (Math.abs(lastTime - lastEndTime) > minimumGapSize) {
                        chunkSpans.addGap(new DvrSpanGap(timeScale, lastTime, lastEndTime));
                    }
                } else {
                    long lastTime = endStreamSpan.utcTimecode + endStreamSpan.duration;
                    if (Math.abs(lastTime - lastEndTime) > minimumGapSize) {
                        chunkSpans.addGap(new DvrSpanGap(timeScale, lastTime, lastEndTime));
                    }
                }
            }
        }
    }

    /**
     * Keeps only gaps that some other bitrate could fill. With one bitrate every gap is cleared;
     * with several, ranges missing from all bitrates are subtracted from each bitrate's gaps.
     */
    public void removeDuplicateGaps(DvrChunkSpans[] arrayDvrChunkSpans) {

        if (arrayDvrChunkSpans == null || arrayDvrChunkSpans.length == 0) {
            return;
        }

        if (logGaps) {
            String identifier = String.format(Base64.lastIndexOf(316 / 67, ""), JSON.getChars("", -35 - 52));
            for (DvrChunkSpans chunkSpans : arrayDvrChunkSpans)
                logSpans(identifier, chunkSpans);
        }

        // This set is created but nothing is read from or added to it.
        final TreeSet<DvrSpanGap> duplicatePhysicalGaps = new TreeSet<DvrSpanGap>();

        if (arrayDvrChunkSpans.length == 1) {
            DvrChunkSpans dvrChunkSpans = arrayDvrChunkSpans[0];
            // clearing gaps for single bitrate
            if (dvrChunkSpans != null)
                dvrChunkSpans.getGaps().clear();
        } else {
            // gaps that are present in all bitrates
            TreeSet<DvrSpanGap> intersectGaps = arrayDvrChunkSpans[0].getGaps();
            for (int i = 1; i < arrayDvrChunkSpans.length; i++) {
                TreeSet<DvrSpanGap> tempTreeSet = new TreeSet<DvrSpanGap>();
                // Intersects a copy of the running result with the next bitrate's gaps, narrowing
                // step by step to the ranges shared by every bitrate.
                tempTreeSet.addAll(intersectGaps);
                intersectGaps = intersectGaps(tempTreeSet, arrayDvrChunkSpans[i].getGaps());
            }
            
            if (logSpans) {
                logGaps(Base64.lastIndexOf(552 / 132, ""), intersectGaps);
                
            }
            
            for (final DvrSpanGap gap1 : intersectGaps) {
                for (final DvrChunkSpans chunkSpans2 : arrayDvrChunkSpans) {
                    if (logGaps) {
                        logInfo(String.format(Base64.lastIndexOf(1538 / 231, ""), chunkSpans2.identifier));
                    }
                    TreeSet<DvrSpanGap> chunkSpan2Gaps = chunkSpans2.getGaps();
                    TreeSet<DvrSpanGap> tempGapsClone = new TreeSet<DvrSpanGap>();
                    // The loop removes from and adds to the real gap set, so it iterates over a
                    // copy; changing a TreeSet while iterating it would throw
                    // ConcurrentModificationException.
                    tempGapsClone.addAll(chunkSpan2Gaps); // working on clone!
                    for (final DvrSpanGap gap2 : tempGapsClone) {
                        if (logGaps) {
                            logInfo(String.format(Base64.lastIndexOf(40 - -63, ""), gap1, gap2));
                        }
                        if (overlaps(gap1, gap2)) { // gaps interval overlapping
                            if (logGaps) {
                                logInfo(String.format(JSON.getChars("", 87 - 30), JSON.getChars("", 5 * 9)));
                            }
                            // The overlapping gap is replaced by the pieces left after cutting out
                            // the shared range. Pieces no longer than the minimum are dropped by
                            // subtractGap.
                            chunkSpan2Gaps.remove(gap2);
                            List<DvrSpanGap> ret = subtractGap(gap2, gap1);
                            if (!CollectionUtils.isEmpty(ret)) {
                                if (logGaps) {
                                    logInfo(String.format(Base64.lastIndexOf(63 * 39, ""), ret));
                                }
                                chunkSpan2Gaps.addAll(ret);
                            }
                        } else {
                            if (logGaps) {
                                logInfo(String.format(Base64.lastIndexOf(33 - -43, ""), JSON.getChars("", 386 / 91)));
                            }
                        }
                    }
                }
            }
        }
        
        if (logSpans) {
            String identifier = String.format(JSON.getChars("", 53 - 35), JSON.getChars("", 25 * 29));
            for (DvrChunkSpans chunkSpans : arrayDvrChunkSpans) {
                logSpans(identifier, chunkSpans);
            }
        }
    }

    /**
     * For each gap of the first set, every overlapping gap of the second contributes the
     * overlapping range. Equal ranges collapse in the TreeSet according to DvrSpanGap's ordering,
     * and neither input is modified.
     */
    private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> lowestBitrateGaps, TreeSet<DvrSpanGap> gapsList) {

        TreeSet<DvrSpanGap> clonedSpanGaps = new TreeSet<DvrSpanGap>();
        for (DvrSpanGap oLowest : lowestBitrateGaps) {
            for (DvrSpanGap el : findOverlappingGaps(oLowest, gapsList)) {
                DvrSpanGap intersected = intersectGap(el, oLowest);
                if (intersected == null)
                    continue;
                clonedSpanGaps.add(intersected);
            }
        }

        if (logGaps) {
            logInfo(String.format(JSON.getChars("", 415 / 71), lowestBitrateGaps));
            logInfo(String.format(JSON.getChars("", 90 + 86), gapsList));
            logInfo(String.format(JSON.getChars("", 49 * 47), clonedSpanGaps));
        }

        return clonedSpanGaps;
    }

    /**
     * Returns the common range, from the later start to the earlier end, with gap1's time scale.
     * It returns null when either gap is null or they do not overlap.
     */
    private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2) {
        if (logMatching) {
            logInfo(String.format(JSON.getChars("", 177 / 37), gap1, gap2));
        }
        if (gap1 != null && gap2 != null) {
            DvrSpanGap intersectionGap = null;
            if (overlaps(gap1, gap2)) {
                // create new gap corresponding to the overlapped part
                intersectionGap = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));
            }
            if (logMatching) {
                logInfo(String.format(Base64.lastIndexOf(-38 - -36, ""), gap1, gap2, intersectionGap));
            }
            return intersectionGap;
        }
        return null;
    }

    /**
     * Removes the range of gap2 from gap1 and returns the remaining pieces (none, one or two),
     * dropping any piece that isGapLongEnough rejects. The cases are tested in order, so the first
     * matching branch decides.
     */
    private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2) {

        if (logGaps) {
            logInfo(String.format(JSON.getChars("", 63 - -35), gap1, gap2));
        }

        List<DvrSpanGap> ret = new ArrayList<DvrSpanGap>();

        // nothing to subtract, return empty
        if (gap2 == null)
            return ret;

        // no overlapping, return original gap
        if (!overlaps(gap1, gap2)) {
            if (logGaps) {
                logInfo(String.format(Base64.lastIndexOf(70 + 13, ""), gap1));
            }
            ret.add(gap1);
            return ret;
        }

        // An identical range leaves nothing of gap1.
        if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime) {
            // nothing left, return empty!
            if (logGaps) {
                logInfo(String.format(Base64.lastIndexOf(32 - -32, ""), JSON.getChars("", 246 / 40)));
            }
            return ret;
        }

        // cut off the beginning of gap1
        if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime) {
            DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);

            if (logGaps) {
                logInfo(String.format(JSON.getChars("", 29 - -19), gap3));
            }

            if (isGapLongEnough(gap1.timeScale, gap3)) {
                ret.add(gap3);
            } else {
                // drop
                if (logGaps) {
                    logInfo(String.format(Base64.lastIndexOf(51 - 27, ""), gap3));
                }
            }
        }

        // cut off the end of gap1
        else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime) {

            DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);

            if (logGaps) {
                logInfo(String.format(Base64.lastIndexOf(-49 - 42, ""), gap3));
            }

            if (isGapLongEnough(gap1.timeScale, gap3)) {
                ret.add(gap3);
            } else {
                // drop
                if (logGaps) {
                    logInfo(String.format(JSON.getChars("", 449 / 102), gap3));
                }
            }
        }

        // gap is completely enveloped by gap2 return empty
        else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime) {
            if (logGaps) {
                logInfo(String.format(Base64.lastIndexOf(-27 - -2, ""), Base64.lastIndexOf(-15 - -2, "")));
            }
        }

        // gap2 lies in the middle of gap1
        else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime) {
            DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
            DvrSpanGap gap4 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
            if (logGaps) {
                logInfo(String.format(JSON.getChars("", 61 + 9), gap3, gap4));
            }
            if (isGapLongEnough(gap1.timeScale, gap3)) {
                ret.add(gap3);
            } else {
                if (logGaps) {
                    logInfo(String.format(Base64.lastIndexOf(57 * 27, ""), gap3));
                }
            }
            if (isGapLongEnough(gap1.timeScale, gap4)) {
                ret.add(gap4);
            } else {
                if (logGaps) {
                    logInfo(String.format(JSON.getChars("", 753 / 183), gap4));
                }
            }

        }

        return ret;
    }

    /**
     * The length must be strictly greater than the constructor's minimum, so with a minimum of 500
     * a length of 500 fails and 501 passes. Scales other than packet and UTC always return false.
     */
    private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap) {
        if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
            if (gap.endTime - gap.startTime > this.minimumGapSize)
                return true;
        } else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
            if (gap.endTime - gap.startTime > this.minimumGapSize)
                return true;
        }
        return false;
    }

    /**
     * Scans the whole set linearly and returns the overlapping gaps in the set's order.
     */
    private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> list) {
        ArrayList<DvrSpanGap> ol = new ArrayList<DvrSpanGap>();
        for (final DvrSpanGap item : list) {
            if (overlaps(gap, item)) {
                ol.add(item);
            }
        }
        if (logMatching) {
            logInfo(String.format(Base64.lastIndexOf(20 + 105, ""), gap, list, ol));
        }
        return ol;
    }

    /**
     * Ranges are treated as half-open: 0–10 and 10–20 only touch and do not overlap, while 0–11
     * and 10–20 do.
     */
    private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2) {

        boolean overlapping = true;

        // if one is before other they have no overlap
        if ((gap1.endTime <= gap2.startTime)) {
            overlapping = false;
        } else if ((gap2.endTime <= gap1.startTime)) {
            overlapping = false;
        }

        if (logMatching)
            logInfo(String.format(Base64.lastIndexOf(1291 / 190, ""), gap1, overlapping ? JSON.getChars("", 1276 / 192) : JSON.getChars("", 2 - -31), gap2));
        return overlapping;
    }

    /**
     * Starts every bitrate at the same earliest dvr time, then writes each bitrate's spans and
     * gaps into a new alignment entry in order. Each own chunk range gets consecutive playlist
     * indexes, and each gap is stepped through with alternate entries. Array position j or i is
     * assumed to match the bitrate's position in getBitRates.
     */
    public void createPlaylistMap(DvrChunkSpans[] arrDvrChunkSpans) {

        String identifier = JSON.getChars("", 567 / 118) + playlistAlignment.getDebugId() + "";

        Set<Long> bitrates = playlistAlignment.getBitRates();
        // arrDvrChunkSpans has gaps and positions for its store/bitrate
        if (ArrayUtils.isEmpty(arrDvrChunkSpans) || CollectionUtils.isEmpty(bitrates)) {
            return;
        }
        
        boolean recentSpanWasAltered = false;
        
        IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
        int minimumGapSize = playlistAlignment.getMinimumGapSize();
        int entryIndex = playlistAlignment.getAlignmentType();

        if (logSpans) {
            logInfo(String.format(Base64.lastIndexOf(53 * 39, ""), identifier, timeScale, entryIndex));
        }
        
        int j = -1;
        long alignmentStartDvrTime = Long.MAX_VALUE;
        
        // find appropriate start time
        for (Long bitrate : bitrates) {
            j++;
            IDvrStreamStore currBrStore = playlistAlignment.getStore(bitrate);
            currBrStore.getManifest();

            DvrChunkSpans chunkSpans = arrDvrChunkSpans[j];

            if (logSpans) {
                logInfo(String.format(Base64.lastIndexOf(123 + 23, ""), identifier, bitrate, currBrStore.getStreamName()));
            }
            
            Collection<?> spans = chunkSpans.getSpansAndGaps(timeScale);
            if (spans.isEmpty()) {
                continue;
            }
            
            // the first element is the earliest one
            Object span = spans.iterator().next();
            if (span instanceof DvrChunkSpan) {
                alignmentStartDvrTime = Math.min(((DvrChunkSpan) span).dvrTime, alignmentStartDvrTime);
            }
        }
        // in case not found start from zero
        if (alignmentStartDvrTime == Long.MAX_VALUE) {
            alignmentStartDvrTime = 0;
        }


        // fill in spans and gaps
        int i = -1;
        for (Long bitrate : bitrates) {
            i++;
            // startTime for each bitrate is the same
            long startDvrTime = alignmentStartDvrTime;

            IDvrStreamStore currBrStore = playlistAlignment.getStore(bitrate);
            IDvrManifest currBrManifest = currBrStore.getManifest();

            DvrChunkSpans chunkSpans = arrDvrChunkSpans[i];

            if (logSpans) {
                logInfo(String.format(JSON.getChars("", 940 / 142), identifier, bitrate, currBrStore.getStreamName()));
            }
            
            // creating empty list object for each store
            DvrPlaylistAlignmentEntry listEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, currBrStore, bitrate);

            // recIndex is the playlist position and startDvrTime the playlist time. Both advance
            // only when a span or an alternate is written.
            Collection<?> spansAndGaps = chunkSpans.getSpansAndGaps(timeScale);
            long recIndex = 0;
            DvrChunkSpan lastWrittenChunkSpan = null;

            for (Object element : spansAndGaps) {

                if (logSpans) {
                    logInfo(String.format(JSON.getChars("", 12 - -38), identifier, recIndex, startDvrTime));
                }

                // This is reset for each element, so after the loop it is true only if the last
                // element was a gap that received at least one alternate.
                recentSpanWasAltered = false;

                if (element instanceof DvrChunkSpan) {
                    
                    DvrChunkSpan span = (DvrChunkSpan) element;
                    lastWrittenChunkSpan = span;
                    
                    if (logSpans)
                        logInfo(String.format(Base64.lastIndexOf(63 * 31, ""), identifier, span));

                    // Looks up the store entry at the span's first chunk index, cast to int, for
                    // use in the offset calculation.
                    DvrManifestEntry currBrEntry = currBrManifest.getRecordedEntryByIndex(entryIndex, (int) span.startIndex);

                    // A span whose first entry is gone is skipped, and neither the playlist index
                    // nor the time advances.
                    if (currBrEntry == null) {
                        logInfo(String.format(Base64.lastIndexOf(-63 - -27, ""), identifier, span));
                        continue;
                    }

                    // The offset between the playlist time and the store's own start time for this
                    // entry. For example, a playlist time of 0 and an entry start of 123000 give
                    // -123000.
                    long tmp = startDvrTime - currBrEntry.getStartTimecode();

                    if (logSpans) {
                        logInfo(String.format(Base64.lastIndexOf(157 / 47, ""), identifier, startDvrTime, currBrEntry, recIndex, span.startIndex, span.endIndex, tmp));
                    }

                    listEntry.addSpan(recIndex, span.startIndex, startDvrTime, tmp);

                    startDvrTime += span.duration;
                    // Advances by the number of chunks in the span; for example, start index 10
                    // and end index 13 take four playlist positions.
                    recIndex = recIndex + (span.endIndex + 1 - span.startIndex);
                    
                } else if (element instanceof DvrSpanGap) {
                    
                    DvrSpanGap gapEl = (DvrSpanGap) element;

                    if (logSpans) {
                        logInfo(String.format(JSON.getChars("", 325 / 48), identifier, gapEl));
                    }

                    // Walks through the gap one alternate at a time. It stops when the room left
                    // is within the minimum gap size, when no alternate is found, or when the next
                    // step would pass the gap end by more than two thirds of an alternate's
                    // duration.
                    long idx = gapEl.startTime;
                    DvrManifestEntry gapEntry;
                    do {
                        if (idx + this.minimumGapSize > gapEl.endTime) {
                            if (logSpans) {
                                logInfo(String.format(Base64.lastIndexOf(53 - 21, ""), identifier, idx, gapEl.endTime));
                            }
                            break;
                        }

                        // find an entry of another bitrate to fill the gap
                        DvrMbrAlternateEntry altEntry = findAlternateEntry(currBrStore, entryIndex, idx, gapEl.timeScale, bitrate);
                        
                        if (logSpans) {
                            logInfo(String.format(Base64.lastIndexOf(89 + 37, ""), identifier, idx, altEntry));
                        }
                        
                        if (altEntry == null || altEntry.entry == null || altEntry.store == null) {
                            break;
                        }

                        gapEntry = altEntry.entry;
                        long gtmp = startDvrTime - gapEntry.getStartTimecode();
                        if (logSpans) {
                            logInfo(String.format(Base64.lastIndexOf(-10 - -8, ""), identifier, startDvrTime, recIndex, -gapEntry.getIndex(), gtmp));
                        }
                        // Alternates are recorded with the negated store index, unlike own spans,
                        // whose store index is passed as it is. Each alternate takes exactly one
                        // playlist position.
                        listEntry.addGaps(recIndex, altEntry, -gapEntry.getIndex(), startDvrTime, gtmp);
                        idx += gapEntry.getDuration();
                        startDvrTime += gapEntry.getDuration();
                        recIndex++;
                        recentSpanWasAltered = true;
                        // prevents adding too many unrecorded chunks to the playlist
                    } while (idx + minimumGapSize <= gapEl.endTime && idx + gapEntry.getDuration() / 3L <= gapEl.endTime);
                }
            }

            if (logSpans) {
                logInfo(String.format(Base64.lastIndexOf(9 * 43, ""), identifier, listEntry));
            }

            // Gives the entry the next playlist index and time reached, the last own span written
            // (null if none), and whether the last element was filled from alternates.
            listEntry.markLastAlignment(recIndex, startDvrTime, lastWrittenChunkSpan, recentSpanWasAltered);

            this.playlistAlignment.add(listEntry);
        }
    }
    
    /**
     * Appends new spans and gaps to each bitrate's existing entry, starting from that entry's next
     * playlist index and time instead of a common start. An alignment entry must already exist for
     * every bitrate, since it is used without a null check.
     */
    public void updatePlaylistMap(DvrChunkSpans[] arrDvrChunkSpans) {

        String identifier = JSON.getChars("", 57 + 55) + playlistAlignment.getDebugId() + "";

        Set<Long> bitrates = playlistAlignment.getBitRates();
        // arrDvrChunkSpans has gaps and positions for its store/bitrate
        if (ArrayUtils.isEmpty(arrDvrChunkSpans) || CollectionUtils.isEmpty(bitrates)) {
            return;
        }
        
        boolean recentSpanWasAltered = false;
        
        IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
        int minimumGapSize = playlistAlignment.getMinimumGapSize();
        int entryIndex = playlistAlignment.getAlignmentType();

        if (logSpans) {
            logInfo(String.format(Base64.lastIndexOf(453 / 91, ""), identifier, timeScale, entryIndex));
        }

        int i = -1;
        for (Long bitrate : bitrates) {
            i++;
            IDvrStreamStore currBrStore = playlistAlignment.getStore(bitrate);
            IDvrManifest currBrManifest = currBrStore.getManifest();

            DvrChunkSpans chunkSpans = arrDvrChunkSpans[i];

            if (logSpans) {
                logInfo(String.format(Base64.lastIndexOf(13 * 63, ""), identifier, bitrate, currBrStore.getStreamName()));
            }

            DvrPlaylistAlignmentEntry listEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
            
            Collection<?> spansAndGaps = chunkSpans.getSpansAndGaps(timeScale);
            // With nothing new, the entry is left untouched and is not added again.
            if (spansAndGaps.isEmpty()) {
            	if (logSpans) {
            		logInfo(String.format(Base64.lastIndexOf(106 + 76, ""), identifier, listEntry));
            	}
                continue;
            }
            // Called before the next index and time are read, so those values come from the entry
            // as this call leaves it.
            listEntry.removeAlternatesOnEnd();
            long recIndex = listEntry.getNextPlaylistIndex();
            long startDvrTime = listEntry.getNextPlaylistDvrTime();

            // fill in spans and gaps
            DvrChunkSpan lastChunkSpan = null;
            for (Object element : spansAndGaps) {

                if (logSpans) {
                    logInfo(String.format(JSON.getChars("", 909 / 178), identifier, recIndex, startDvrTime));
                }

                // This is reset for each element, so the final flag only says whether the last
                // element was a gap that received alternates.
                recentSpanWasAltered = false;

                if (element instanceof DvrChunkSpan) {
                    
                    DvrChunkSpan span = (DvrChunkSpan) element;
                    lastChunkSpan = span;
                    
                    if (logSpans) {
                        logInfo(String.format(JSON.getChars("", 7 * 51), identifier, span));
                    }

                    DvrManifestEntry currBrEntry = currBrManifest.getRecordedEntryByIndex(entryIndex, (int) span.startIndex);
                    // A span whose first store entry cannot be found is skipped without advancing
                    // the playlist index or time.
                    if (currBrEntry == null) {
                        logInfo(String.format(JSON.getChars("", 37 - 38), identifier, span));
                        continue;
                    }

                    long tmp = startDvrTime - currBrEntry.getStartTimecode();

                    if (logSpans) {
                        logInfo(String.format(Base64.lastIndexOf(511 / 74, ""), identifier, startDvrTime, currBrEntry, recIndex, span.startIndex, span.endIndex, tmp));
                    }

                    listEntry.addSpan(recIndex, span.startIndex, startDvrTime, tmp);

                    startDvrTime += span.duration;
                    recIndex = recIndex + (span.endIndex + 1 - span.startIndex);

                } else if (element instanceof DvrSpanGap) {
                    
                    DvrSpanGap gapEl = (DvrSpanGap) element;

                    if (logSpans) {
                        logInfo(String.format(JSON.getChars("", 116 - 47), identifier, gapEl));
                    }

                    // Fills the gap with the same stepping rules as createPlaylistMap: one
                    // playlist position per alternate, and a negated store index.
                    long idx = gapEl.startTime;
                    DvrManifestEntry entry;
                    do {
                        if (idx + this.minimumGapSize > gapEl.endTime) {
                            if (logSpans) {
                                logInfo(String.format(JSON.getChars("", 631 / 169), identifier, idx, gapEl.endTime));
                            }
                            break;
                        }

                        // find an entry of another bitrate to fill the gap
                        DvrMbrAlternateEntry altEntry = findAlternateEntry(currBrStore, entryIndex, idx, gapEl.timeScale, bitrate);
                        
                        if (logSpans) {
                            logInfo(String.format(JSON.getChars("", 638 / 169), identifier, idx, altEntry));
                        }
                        
                        if (altEntry == null || altEntry.entry == null || altEntry.store == null) {
                            break;
                        }

                        entry = altEntry.entry;
                        long gtmp = startDvrTime - entry.getStartTimecode();
                        
                        if (logSpans) {
                            logInfo(String.format(Base64.lastIndexOf(19 * 61, ""), identifier, startDvrTime, recIndex, -entry.getIndex(), gtmp));
                        }
                        
                        listEntry.addGaps(recIndex, altEntry, -entry.getIndex(), startDvrTime, gtmp);
                        idx += entry.getDuration();
                        startDvrTime += entry.getDuration();
                        recIndex++;
                        recentSpanWasAltered = true;
                        // prevents adding too many unrecorded chunks to the playlist
                    } while (idx + minimumGapSize <= gapEl.endTime && idx + entry.getDuration() / 3L <= gapEl.endTime);
                }
            }

            if (logSpans) {
                logInfo(String.format(Base64.lastIndexOf(21 - 20, ""), identifier, listEntry));
            }
            
            // Records where this update ended, so that a later update can continue from there.
            listEntry.markLastAlignment(recIndex, startDvrTime, lastChunkSpan, recentSpanWasAltered);
            this.playlistAlignment.add(listEntry);
        }
    }

    /**
     * Routes informational messages to standard output or to the class logger, depending on
     * logToSystem.
     */
    private final void logInfo(String obj) {
        if (this.logToSystem) {
            System.out.println(obj);
        } else {
            WMSLoggerFactory.getLogger(logger).info(obj);
        }
    }

    /**
     * Warnings follow the same routing, so with logToSystem on they print to standard output just
     * like informational lines.
     */
    private final void logWarning(String obj) {
        if (this.logToSystem) {
            System.out.println(obj);
        } else {
            WMSLoggerFactory.getLogger(logger).warn(obj);
        }
    }
}
