/*
 * Serves recorded DVR streams to Smooth Streaming clients: it builds text manifests for a single
 * store or for a multi-bitrate playlist, and returns single media fragments looked up by playlist
 * index or by timecode. The manifest builders fetch recorded entries per track and turn them into
 * shifted entries with inherited helpers. They then join a root header, stream headers, quality
 * levels, chunk timelines and an optional PlayReady protection header. The fragment fetchers load
 * a stored chunk, may encrypt its packets and embed protection atoms, then rewrite the index,
 * duration and read-ahead atoms before returning one fragment. Millisecond values are multiplied
 * by 10000 to reach the 10,000,000-per-second timescale that the manifests declare.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private final static Class<DvrPlayerAdapterSmoothStreaming> selfClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first format argument of every log message written here.
	 */
	private final static Object logTag = Base64.lastIndexOf(37 * 37, "");
	
	/**
	 * Passed as the clear-prefix length to every video encryption call in both fragment fetchers;
	 * it is protected, so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5; // clear bytes left at the start of each video sample
	/**
	 * Search window handed to getDvrChunkNearTime when fetching by timecode, in the same units as
	 * the requested timecode.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for encryptor setup and packet encryption; each encrypted fetch assigns a fresh
	 * object here before synchronizing on it.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so it is shared by every adapter instance: once it reaches 8, encryption and header
	 * failures are no longer logged, although they still return null or an empty header.
	 */
	private static int encryptionErrorCount = 0;
	
	/**
	 * Three steps decide the flag, and the last one present wins: the base class value, then a
	 * boolean property from the streamer context, then a boolean from the application instance's
	 * DVR properties.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		boolean debug = super.isDebug(httpStreamerContext);
		if(httpStreamerContext != null)
		{
			debug = httpStreamerContext.getProperties().getPropertyBoolean(Base64.lastIndexOf(19 + 52, ""), debug);
			
			if(httpStreamerContext.getAppInstance() != null)
				debug = httpStreamerContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.getChars("", 8 + 92), debug);
		}
		return debug;
	}
	
	/**
	 * Builds the manifest for one store and returns it as bytes in the platform default charset.
	 * It returns null when the store is null, has no video, has no video entries or has no shifted
	 * entries. Any exception is logged and also yields null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest streamInfo)
	{		
		if(dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpStreamerContext);
		
		if(debug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(302 / 95, ""), logTag, streamInfo, dvrStreamStore.getContextStr()));
		
		// A new context is built from the DVR properties on each call; it supplies the version,
		// chunk count, codec id and the feature flags that choose header text.
		DvrPlayerAdapterContextSmooth ctx = createSmoothContext(httpStreamerContext);

		try
		{
			// Both defaults apply when streamInfo is null: the codec lookup uses time 0 and the
			// request counts as live.
			long manifestTS = 0;
			boolean isLiveRequest = true;
			if (streamInfo != null)
			{
				// Only the playlist start is taken from the rescaled request; the unscaled
				// streamInfo is still what goes to getEntries and the shifting step.
				DvrPlaylistRequest scaledInfo = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, streamInfo);
				if (scaledInfo != null)
					manifestTS = scaledInfo.getPlaylistStart();
				isLiveRequest = streamInfo.isLiveRequest();
			}
			
			// The manifest is live only if both the request and the store say live; for example, a
			// live store asked for a non-live request gets the non-live header.
			int isLive =  isLiveRequest && dvrStreamStore.isLive() ? 1 : 0;
			// Used for the live header, which writes this value minus one.
			int availableChunksCount = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer out = new StringBuffer();
			out.append(JSON.getChars("", 85 - 4)).append("\n");
			// Audio-only stores are refused here before any manifest work is done, which lets the
			// video-only steps below assume a video track.
			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 1394 / 226), logTag, dvrStreamStore));
				return null;
			}
			
			// build the manifest
			List<DvrManifestEntry> manifestEntries = getEntries(9, dvrStreamStore, streamInfo, true);
			if(manifestEntries == null || manifestEntries.isEmpty())
			{
				return null;
			}
			
			DvrManifestCodecEntry codecEntry = null;
			// The lookup may return a non-codec object, so the instanceof check leaves codecEntry
			// null in that case; the video and audio sections then call its getters directly.
			Object rawCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(manifestTS);
			if( rawCodecEntry != null && rawCodecEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)rawCodecEntry;
			
			// Shifting maps recorded entries onto playlist start and stop times; no alignment is
			// passed here, so no cross-bitrate resync applies.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStreamStore, manifestEntries, streamInfo, null);
			if(CollectionUtils.isEmpty(shiftedEntries))
			{
				if(isMbrDebugOnEmptyShiftedEntries(httpStreamerContext))
				{
					logDetailsWhenShiftingFails(dvrStreamStore, manifestEntries, streamInfo, null);
				}
				return null;
			}
			// calculateDuration works on the shifted entries in milliseconds. Both values are
			// scaled by 10000; for example, a 300 second window is 300000 ms, which becomes
			// 3,000,000,000 units at the 10,000,000 timescale.
			long durationInMS = calculateDuration(shiftedEntries);
			long dvrWindowInMS = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
			long durationInDVRTimeScale = durationInMS * 10000;
			long dvrWinDuration = dvrWindowInMS * 10000;
			
			// Ten million units per second, so one millisecond equals 10000 units; this matches
			// every *10000 conversion in the class.
			long videoTimeScale = 10000000;
			// The live header carries cache and DVR flags plus the available chunk count minus one
			// and the window length. The non-live header carries slice and track flags and the
			// total duration, which is written as 0 unless keep-alive is enabled.
			if(isLive == 1)
			{
				String boolStrCache = ctx.cacheEnabled ? JSON.getChars("", 101 - 11) : Base64.lastIndexOf(66 - 36, "");
				String boolStrDVR = ctx.dvrEnabled ? JSON.getChars("", 13 - -20) : Base64.lastIndexOf(631 / 162, "");
				out.append(String.format(JSON.getChars("", 37 * 45), ctx.majorVersion, ctx.chunkCount, videoTimeScale, boolStrCache, boolStrDVR));
			
				out.append(String.format(Base64.lastIndexOf(55 * 45, ""), availableChunksCount-1, dvrWinDuration));
			} 
			else
			{
				String boolStrSlice = ctx.sliceEnabled ? Base64.lastIndexOf(124 + 93, "") : Base64.lastIndexOf(57 * 39, "");
				String boolStrTrack = ctx.trackEnabled ? Base64.lastIndexOf(1125 / 222, "") : JSON.getChars("", 933 / 158);
				out.append(String.format(JSON.getChars("", 68 - 40), ctx.majorVersion, ctx.chunkCount, videoTimeScale, boolStrSlice, boolStrTrack));
			
				out.append(String.format(Base64.lastIndexOf(391 / 108, ""), ctx.keepAliveEnabled ? durationInDVRTimeScale : 0L));
			}
			out.append("\n");
			
			// Calculate video bitrate for quality levels
			int totalBitrate = calcBitrate(manifestEntries);
			totalBitrate = totalBitrate > 0  ? totalBitrate : 400000; 
			
			// No resync entry is passed, so the stream section uses the shifted entries as they
			// are.
			out.append(videoStreamSection(dvrStreamStore, ctx, shiftedEntries, codecEntry, totalBitrate, null));
			
			// build audio
			if (dvrStreamStore.hasAudio())
			{
				// Both lists are overwritten with audio data, so from here on shiftedEntries holds
				// the audio entries.
				manifestEntries = getEntries(8, dvrStreamStore,  streamInfo, true);
				shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStreamStore, manifestEntries, streamInfo, null);
				totalBitrate = calcBitrate(manifestEntries);
				totalBitrate = totalBitrate > 0  ? totalBitrate : 12500; 
				
				out.append(audioStreamSection(dvrStreamStore, ctx, shiftedEntries, codecEntry, totalBitrate, null));
			}
						
			// drm header
			String drmHeader = playReadyHeaderBlock(httpStreamerContext, dvrStreamStore, shiftedEntries);
            if (!StringUtils.isEmpty(drmHeader))
                out.append(drmHeader);
                        
			// Closing text of the manifest, appended after the optional DRM header.
			out.append(JSON.getChars("", 81 + 55));
			
			if (debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 60 - 62), logTag, dvrStreamStore.getContextStr(), out.toString()));
			
			return out.toString().getBytes();
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-4 - -54, ""), logTag, dvrStreamStore.getContextStr()), e);
			return null;
		}
	}
	
	/**
	 * Returns an empty string when no encryption delegate exists, when the list is empty, when the
	 * info is not PlayReady or when building fails; otherwise it returns a three-part protection
	 * section. Only the first shifted entry's chunk index is used to fetch the key info.
	 */
	private final String playReadyHeaderBlock(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries) {
		StringBuffer out = new StringBuffer();
		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(dvrStreamStore);
		if(delegate == null || shiftedEntries.isEmpty())
			return out.toString();

		DvrMbrShiftedEntry e = shiftedEntries.get(0);
		DvrManifestEntry mEntry = e.entry;
		long chunkIdx = mEntry.getIndex();

		// Encryption type 2 is the same slot that the fragment fetchers read from a chunk entry's
		// encryption holder; the long index is cast to int here.
		IDvrEncryptionInfo eInfo = delegate.getEncryptionInfo(2, (int) chunkIdx, mEntry, httpStreamerContext, dvrStreamStore);
		if (eInfo != null )
		{
			if(eInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo ki = (PlayReadyKeyInfo) eInfo;
				String drmPRO = "";
				try
				{
					// The header is requested with 10240 as its size argument; a null result
					// leaves drmPRO empty, but the surrounding text is still written.
					byte[] protectionDataBytes = ki.getProtectionHeaderBytes(10240);
					if (protectionDataBytes != null)
						drmPRO = Base64.encodeBytes(protectionDataBytes, 8);
					
					out.append(JSON.getChars("", 901 / 251));
					out.append(JSON.getChars("", 63 * 47) + drmPRO + Base64.lastIndexOf(928 / 240, "") + "\n");
					out.append(JSON.getChars("", 1455 / 245));
				}
				catch (Exception ce)
				{
					// Failures are logged only while the shared static counter is below 8, and the
					// partial output up to the failure is still returned.
					if(encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-62 - 17, ""), logTag, dvrStreamStore.getContextStr(), chunkIdx, eInfo, ce.getMessage(), mEntry), ce);
						encryptionErrorCount++;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(947 / 188, ""), logTag, eInfo));
			}
		}
		
		return out.toString();
	}
	
	/**
	 * Converts seconds to milliseconds; zero or negative input gives 0, for example 120 gives
	 * 120000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds)
	{
		long dvrWindowLength = 0;
		if(dvrStorageWindowSeconds > 0)
			dvrWindowLength = dvrStorageWindowSeconds * 1000;
		
		return dvrWindowLength;
	}
	
	/**
	 * Builds the multi-bitrate manifest for every bitrate in the playlist and returns it as a
	 * string; any exception ends in an empty string. Audio comes from one chosen store, and video
	 * headers, duration and timeline come from the first bitrate whose store has entries. Every
	 * bitrate with entries adds a video quality level, and the alignment, when present, resyncs
	 * the shifted times.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, Map<String, String> queryStr, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String fullUrl, boolean exactBitrateTags, SmoothStreamingLivePlaylist playList, DvrPlaylistRequest streamInfo, IDvrMbrPlaylistAlignment resyncManifest)
	{		
		try
		{
			StringBuffer out = new StringBuffer();	
			boolean debug = isDebug(httpStreamerContext);

			if(debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(107 + 122, ""), logTag, streamInfo, appInstance.getName(), dvrSessionInfo, fullUrl));
			
			String managerName = dvrSessionInfo.getDvrManagerId();
			// -1 means not yet read; the first store that reaches a manifest step fills it, and
			// the live header later writes this value minus one.
			int availableChunks = -1;
			DvrPlayerAdapterContextSmooth ctx = createSmoothContext(httpStreamerContext);
						
			List<String> keyList;
			SmoothStreamingLivePlaylistEntry entry;
			IDvrStreamStore expectedStore = null;
			String openingStream = null;
			// Fallback audio bitrate, replaced by the first named playlist entry's bitrate in the
			// scan below.
			int bitrate = 12500;
			String audioName = playList.getAudioStreamName();
			String firstStream = null;
			
			// Get the root stream store if possible
			keyList = playList.getBitrates();
			// First pass: prefer the entry whose stream name equals the playlist's audio stream
			// name, otherwise the first named entry. Entries with no stream name are skipped, and
			// each bitrate key must parse as an int.
			for(String bitrateStr : keyList) 
			{
				int n = Integer.parseInt(bitrateStr);
				entry = playList.get(bitrateStr);
				String storeName = entry.getStreamName();
				if(storeName == null)
					continue;
				
				if(firstStream == null)
				{
					firstStream = storeName;
					bitrate = n;
				}
				
				if(storeName.equals(audioName))
				{
					openingStream = storeName;
				}
			}
			
			if(openingStream == null)
				openingStream = firstStream;
			
			// The chosen opening stream's store becomes the audio source; if its manager or store
			// is missing, a warning is logged and the second pass may pick another store.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerName, openingStream, true);	
			if( dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 51 * 41), logTag, (appInstance == null?"":appInstance.getContextStr()), openingStream));
			}
			else
			{
				String versionStr = determineStreamVersion(dvrStreamManager, openingStream);
				expectedStore = dvrStreamManager.getStreamStore(versionStr);
				if(expectedStore == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 21 * 47), logTag, (appInstance == null?"":appInstance.getContextStr()), openingStream, versionStr));
				}
			}

			// Second pass: map each bitrate key to a live store object, skipping names with no
			// manager or store. It also records whether every mapped store is live and adopts the
			// first store with audio if none was found yet.
			boolean bIsAllLive = true;
			Map<String, IDvrStreamStore> bitrateToStoreMap = new HashMap<String, IDvrStreamStore>();
			keyList = playList.getBitrates();
			for(String bitrateStr : keyList) 
			{
				entry = playList.get(bitrateStr);
				IDvrStreamStore dvrStreamStore = null;
				String storeName = entry.getStreamName();
				dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerName, storeName, true);	
				if( dvrStreamManager == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(28 - -35, ""), logTag, (appInstance == null?"":appInstance.getContextStr()), storeName));
					continue;
				}
				String versionStr = determineStreamVersion(dvrStreamManager, storeName);
				dvrStreamStore = dvrStreamManager.getStreamStore(versionStr);		
				if(dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 48 - 39), logTag, (appInstance == null?"":appInstance.getContextStr()), storeName, versionStr));
					continue;
				}
				
				bitrateToStoreMap.put(bitrateStr, dvrStreamStore);
				
				if(!dvrStreamStore.isLive())
					bIsAllLive = false;
				
				if(expectedStore == null && dvrStreamStore.hasAudio())
				{
					expectedStore = dvrStreamStore;
				}
			}
			
			// Parsed as (bIsAllLive && streamInfo != null) ? request flag : bIsAllLive, so a
			// request can only turn off live when every store is live; a null request keeps the
			// stores' answer.
			boolean isLive =  bIsAllLive && streamInfo != null ? streamInfo.isLiveRequest() : bIsAllLive;			
			
			long timescale = 10000000;
			// Holds the first video bitrate's shifted duration in ms, while dur holds that store's
			// window in ms; both are scaled by 10000 further down.
			long duration = 0; // generally in MS
			long dur = 0;
			
			// write out the stream properties for audio
			String audioSection = "";
			// The audio section is built once, from expectedStore only; if no store has audio, the
			// manifest carries no audio section.
			if(expectedStore != null && expectedStore.hasAudio())
			{			
				IDvrManifest manifest = expectedStore.getManifest();
				List<DvrManifestEntry> manifestEntryList;
				List<DvrMbrShiftedEntry> shiftedEntries;
				// The request is rescaled with this manifest's time map; the unscaled request
				// still goes to the shifting step, while the scaled one goes to getEntries.
				DvrPlaylistRequest scaledInfo = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), streamInfo);
				
				long manifestTS = scaledInfo.getPlaylistStart();
				DvrManifestCodecEntry codecEntry = null;
				Object rawCodecEntry = manifest.getCodecEntryForTime(manifestTS);
				if( rawCodecEntry != null && rawCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)rawCodecEntry;
				
				if(availableChunks == -1) //we just need one - usually grab that from first generated track
					availableChunks = expectedStore.getDvrManager().getMinimumAvailableChunks(); 
				
				manifestEntryList = getEntries(8, expectedStore, scaledInfo, false);
				if(manifestEntryList == null || manifestEntryList.isEmpty())
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 9 * 29), logTag, expectedStore.getContextStr()));
				}
				else
				{
					// Without exact tags, the audio bitrate comes from the playlist's own entry
					// bitrate or its audio bitrate string, else it keeps the first entry's
					// bitrate.
					if(!exactBitrateTags)
					{
						// use the manifest playlist bitrate
						if(playList.getEntryBitrateAudio() > 0)
							bitrate = playList.getEntryBitrateAudio();
						else if(playList.getAudioBitrate() != null)
							bitrate = Integer.parseInt(playList.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry resyncEntry = null;
					if (resyncManifest != null)
						resyncEntry = resyncManifest.get(expectedStore.getStreamName());

					shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, expectedStore, manifestEntryList, streamInfo, resyncManifest);
					// An empty shift only triggers optional debug logging; audioStreamSection then
					// writes nothing because its list is empty.
					if(CollectionUtils.isEmpty(shiftedEntries))
					{
						if(isMbrDebugOnEmptyShiftedEntries(httpStreamerContext))
						{
							logDetailsWhenShiftingFails(expectedStore, manifestEntryList, streamInfo, resyncManifest);
						}
					}
					int writeAudioBitrate = bitrate;
					// With exact tags, the bitrate is computed from the entries and falls back to
					// the playlist value when the result is zero or less.
					if(exactBitrateTags)
					{
						writeAudioBitrate = calcBitrate(manifestEntryList);
						writeAudioBitrate = writeAudioBitrate > 0 ? writeAudioBitrate : bitrate; 
					}

					audioSection = audioStreamSection(expectedStore, ctx, shiftedEntries, codecEntry, writeAudioBitrate, resyncEntry);
				}
			}
			
			// now process each video chunk
			String drmHeader = "";
			String qualityLevels = "";
			StringBuffer sBuff = new StringBuffer();
			String dvrTimeLine = "";
			// idx counts the bitrates that produced entries; it sets each quality level's index
			// and marks the first such bitrate as the source of the shared header data.
			int idx = 0;
			// -1 until the first non-empty shifted list is seen; its first index is stored in the
			// session as the first chunk index.
			long startIndex = -1;
			// Uses keyList from the second pass, so the order of the quality levels follows the
			// playlist's bitrate order.
			for(String bitrateStr : keyList) 
			{
				int videoBitrate = Integer.parseInt(bitrateStr);
				IDvrStreamStore dvrStreamStore = bitrateToStoreMap.get(bitrateStr);
				if(dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", -16 - 44), logTag, (appInstance == null?"":appInstance.getContextStr()), bitrateStr));
					continue;
				}

				// build the manifest
				if( availableChunks == -1) //we just need one - usually grab that from first generated track
					availableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest scaledInfo = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), streamInfo);		
				List<DvrManifestEntry> manifestEntries = getEntries(9, dvrStreamStore, scaledInfo, false);			
				DvrManifestCodecEntry rootCodecEntry;
				
				long manifestTS = scaledInfo.getPlaylistStart();
				rootCodecEntry = null;
				Object rawCodecEntry = manifest.getCodecEntryForTime(manifestTS);
				if( rawCodecEntry != null && rawCodecEntry instanceof DvrManifestCodecEntry)
					rootCodecEntry = (DvrManifestCodecEntry)rawCodecEntry;
				
				// Bitrates with no entries add no quality level and do not advance idx.
				if(manifestEntries.size() > 0)
				{
					if (resyncManifest != null)
					{
						resyncManifest.get(dvrStreamStore.getStreamName());
					}
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStreamStore, manifestEntries, streamInfo, resyncManifest);
					
					if(startIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						startIndex = firstEntryIndex(shiftedEntries);
						dvrSessionInfo.setFirstChunkIndex(startIndex);
					}
					
					// Only the first bitrate with entries supplies the DRM header, stream header,
					// duration, window and the timeline shared by all quality levels.
					if(idx == 0)
					{
						drmHeader = playReadyHeaderBlock(httpStreamerContext, dvrStreamStore, shiftedEntries);
				
						// The stream header's second argument is the count of mapped bitrate
						// stores.
						sBuff.append(videoStreamHeader(dvrStreamStore, bitrateToStoreMap.size(), shiftedEntries, rootCodecEntry));
						sBuff.append("\n");
						
						duration = calculateDuration(shiftedEntries);
						dur = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						dvrTimeLine = chunkTimeline(ctx, shiftedEntries);
					}
				
					qualityLevels = videoQualityLevel(ctx, idx, shiftedEntries, rootCodecEntry, videoBitrate);
					sBuff.append(qualityLevels);
					sBuff.append("\n");
					
					idx++;
				}
			}
			
            // The timeline and its closing text are appended only if some bitrate produced a
            // timeline.
            if (!StringUtils.isEmpty(dvrTimeLine))
            {
			    sBuff.append(dvrTimeLine);
			    sBuff.append(Base64.lastIndexOf(92 - 71, ""));
			    sBuff.append("\n");
            }
			
			// Convert ms to timescale units; for example, a 60000 ms duration becomes 600,000,000.
			long dur_dvr = duration * 10000;
			long windowDur_dvr = dur * 10000;
			
			if(isLive)
			{
				String boolStrCache = ctx.cacheEnabled ? Base64.lastIndexOf(31 * 55, "") : Base64.lastIndexOf(30 + 36, "");
				String boolStrDVR = ctx.dvrEnabled ? JSON.getChars("", 296 / 98) : JSON.getChars("", 400 / 98);
				out.append(String.format(JSON.getChars("", 23 * 57), ctx.majorVersion, ctx.chunkCount, timescale, boolStrCache, boolStrDVR));
			
				out.append(String.format(JSON.getChars("", -17 - -31), availableChunks-1, windowDur_dvr));
			} 
			else
			{
				String boolStrSlice = ctx.sliceEnabled ? JSON.getChars("", 53 * 17) : Base64.lastIndexOf(9 * 55, "");
				String boolStrTrack = ctx.trackEnabled ? Base64.lastIndexOf(1287 / 222, "") : Base64.lastIndexOf(13 + 96, "");
				out.append(String.format(Base64.lastIndexOf(9 * 53, ""), ctx.majorVersion, ctx.chunkCount, timescale, boolStrSlice, boolStrTrack));
				
				out.append(String.format(Base64.lastIndexOf(659 / 119, ""), ctx.keepAliveEnabled ? dur_dvr : 0L));
			}
			out.append("\n");

			// Final order: root header, audio section, video header, quality levels and timeline,
			// optional DRM header, then the closing text.
			out.append(audioSection);
			out.append(sBuff);
			
			// drm header
            if (!StringUtils.isEmpty(drmHeader))
                out.append(drmHeader);

			out.append(Base64.lastIndexOf(-1 - -46, ""));

			if(debug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 371 / 104), logTag, out.toString()));
			
			return out.toString();
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.getChars("", 57 * 21), logTag, fullUrl), e);
			return "";
		}
	}

	/**
	 * Writes one audio stream element with a single quality level and a full chunk timeline; an
	 * empty list gives an empty string. The URL is built from the store's random string between
	 * two fixed pieces.
	 */
	private final String audioStreamSection(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int totalBitrate, DvrPlaylistAlignmentEntry resyncEntry) {
		StringBuffer out = new StringBuffer();
		int numberOfChunks = shiftedEntries.size();
		String rndStr = smoothRandomString(dvrStreamStore);

		if (numberOfChunks > 0)
		{
			String url = Base64.lastIndexOf(3 * 43, "") + rndStr
				+ JSON.getChars("", 7 * 47)
				+ JSON.getChars("", 112 - 60);

			String streamHeader = String.format(Base64.lastIndexOf(33 * 15, ""), numberOfChunks, 1, url);
			out.append(streamHeader).append("\n");
			out.append(audioQualityLevel(ctx, 0, shiftedEntries, codecEntry, totalBitrate));
			out.append("\n");
			out.append(chunkTimeline(ctx, shiftedEntries));
			out.append(Base64.lastIndexOf(225 / 62, "")).append("\n");
		}
		
		return out.toString();
	}
	
	/**
	 * Requires a non-empty list; callers check with CollectionUtils.isEmpty first.
	 */
	private final long firstEntryIndex(List<DvrMbrShiftedEntry> dvrEntries) {
		return dvrEntries.get(0).index;
	}
	
	/**
	 * The FOURCC and tag strings have a default pair that codec ids 10 and 2 each replace with
	 * their own pair; any other id keeps the defaults. The private data is the hex form of the
	 * codec config bytes.
	 */
	private final String audioQualityLevel(DvrPlayerAdapterContextSmooth ctx, int counter, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int calculatedBitrate) {
		String out = "";
		MediaCodecInfoAudio codecInfo = codecEntry.getAudioCodec();
		int aCodecId = codecInfo.getCodecId();
		int aSampleRate = codecInfo.getAudioSampleFrequency();
		String privateDataHex = BufferUtils.encodeHexString(codecInfo.getCodecConfig());
		String FOURCC = Base64.lastIndexOf(51 + 109, "");
		String AudioTag = Base64.lastIndexOf(104 - 99, "");
		if (aCodecId == 10) {
			FOURCC = JSON.getChars("", 93 + 9);
			AudioTag = Base64.lastIndexOf(18 - -34, "");
		} else if(aCodecId == 2) {
			FOURCC = Base64.lastIndexOf(100 + 105, "");
			AudioTag = JSON.getChars("", 374 / 119);
		}
		
		String levelStr = String.format(JSON.getChars("", 9 + 38), counter, calculatedBitrate, FOURCC, aSampleRate, codecInfo.getAudioChannels(), AudioTag, privateDataHex);
		out = levelStr + JSON.getChars("", 22 + 115);
		
		return out;
	}
	
	/**
	 * Mirrors audioStreamSection for video: one quality level, width and height written twice, and
	 * the full timeline. It returns an empty string for an empty list.
	 */
	private final String videoStreamSection(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int totalBitrate, DvrPlaylistAlignmentEntry resyncEntry) {
		StringBuffer out = new StringBuffer();
		int numberOfChunks = shiftedEntries.size();
		String rndStr = smoothRandomString(dvrStreamStore);

		if (numberOfChunks > 0) {
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();
		
			String url = JSON.getChars("", -27 - -58) + rndStr
				+ Base64.lastIndexOf(29 - 35, "")
				+ JSON.getChars("", 122 + 108);
			
			String streamHeader = String.format(JSON.getChars("", 123 - 100), shiftedEntries.size(), 1, videoWidth, videoHeight, videoWidth, videoHeight, url);
			out.append(streamHeader).append("\n");
			out.append(videoQualityLevel(ctx, 0, shiftedEntries, codecEntry, totalBitrate));
			out.append("\n");
			out.append(chunkTimeline(ctx, shiftedEntries));	
			out.append(JSON.getChars("", 101 + 92)).append("\n");
		}
		
		return out.toString();
	}
		
	/**
	 * Writes only the opening element; the multi-bitrate caller adds the quality levels and the
	 * timeline after it.
	 */
	private final String videoStreamHeader(IDvrStreamStore dvrStreamStore, int streamIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry) {
		String out = "";
		int numberOfChunks = shiftedEntries.size();
		String rndStr = smoothRandomString(dvrStreamStore);

		if (numberOfChunks > 0)
		{
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			String url = Base64.lastIndexOf(1193 / 210, "") + rndStr
				+ JSON.getChars("", 21 * 15);
			out = String.format(Base64.lastIndexOf(1149 / 232, ""), numberOfChunks, streamIndex, videoWidth, videoHeight, videoWidth, videoHeight, url);
		}
		
		return out;
	}
	
	/**
	 * The private data comes from splitting the AVCC config into parts and converting them; if
	 * splitting fails, the field is left empty but the level is still written. The FOURCC comes
	 * from the context's codec id.
	 */
	private final String videoQualityLevel(DvrPlayerAdapterContextSmooth ctx, int counter, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int calculatedBitrate) 
	{
		String out = "";
		if(CollectionUtils.isEmpty(shiftedEntries))
			return out;
		
		if (shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();
			
			byte[] codecPrivData = videoCodec.getCodecConfig();
			String privateDataHex = "";
			H264CodecConfigParts h264CodecConfigData = H264Utils.breakApartAVCC(codecPrivData, 0, codecPrivData.length);
			if (h264CodecConfigData != null)
			{
				byte[] pData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigData);
				privateDataHex = JSON.getChars("", -45 - 38) + BufferUtils.encodeHexString(pData) + "";
			}
			
			String FOURCC = ctx.codecId;
			String levelStr = String.format(Base64.lastIndexOf(363 / 69, ""), counter, calculatedBitrate, FOURCC, videoWidth, videoHeight, privateDataHex);
			out = levelStr + JSON.getChars("", -39 - -34);
		}
		return out;
	}
	
	/**
	 * Each entry yields one line with its start scaled by 10000. A duration is added only on the
	 * last entry, or on every entry when verbose logging is on. For example, start 2000 and stop
	 * 4000 on the last entry give start 20,000,000 and duration 20,000,000.
	 */
	private final String chunkTimeline(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> shiftedEntries) {
		StringBuffer out = new StringBuffer();
		long duration;
		for (int i = 0; i < shiftedEntries.size(); i++) {
			DvrMbrShiftedEntry entry = shiftedEntries.get(i);
			String strDuration = "";
			if (ctx.verboseLogging || i+1 == shiftedEntries.size()) {
				duration = entry.stop - entry.start;
				strDuration = String.format(Base64.lastIndexOf(53 * 27, ""), duration * 10000);
			}
			String strStart = "";
			long startVal = entry.start * 10000;
			
			out.append(String.format(Base64.lastIndexOf(8 - 2, ""), startVal, strDuration)).append("\n");
		}
		
		return out.toString();
	}

	/**
	 * Each manifest request reads the DVR properties again through a new context, so property
	 * changes apply to the next request.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpStreamerContext) {
		WMSProperties dvrProps = getDvrProperties(httpStreamerContext);
		DvrPlayerAdapterContextSmooth ctx = new DvrPlayerAdapterContextSmooth(dvrProps, httpStreamerContext);
		return ctx;
	}

	/**
	 * Returns the chunk behind one playlist index as a single fragment, or null when the lookup,
	 * the chunk or the entry is missing, or when encryption fails. The alignment maps the index to
	 * the store that actually holds it, that store's own index and a time delta.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, int trackType, long chunkIndex, IDvrMbrPlaylistAlignment alignment, boolean noEncrypt)
	{	
		if(dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpStreamerContext);	
		if(debug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(-23 + 126, ""), logTag, dvrStreamStore.getContextStr(), trackType, chunkIndex, noEncrypt));
		}
		
		DvrChunk chunk = null;
		DvrEncryptionInfoHolder encInfoHolder = null;		
		DvrManifestEntry entry = null;		
		long resyncTransformTime = 0;
		
		DvrMbrAlignedEntry alignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		
		if(alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(31 + 38, ""), logTag, chunkIndex, dvrStreamStore.getStreamName()));
			return null;
		}
		
		if(alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 696 / 100), logTag, chunkIndex, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return null;
		}
		
		PacketFragmentList pfList = null;
		// Read-ahead length is the manager's minimum available chunk count minus one, so a count
		// of 1 or less disables the rebuild below.
		int readAheadCount = backwardChunkCount(dvrStreamStore);
		
		chunk = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int) alignedEntry.actualStoreIndex);
		entry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int) alignedEntry.actualStoreIndex);
		// The delta is added to the chunk's duration atom and to each read-ahead start, so times
		// line up with the aligned playlist.
		resyncTransformTime = alignedEntry.delta;

		if(debug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(1275 / 208, ""), logTag, dvrStreamStore.getContextStr(), entry, chunk));
		
		if (chunk == null || entry == null)
		{
			return null;
		}
		
		// The clear path never looks at encryption info: it strips codec config packets from
		// chunks below header version 3, rebuilds the atoms if read-ahead applies and clears one
		// atom's data before serializing.
		if (noEncrypt)
		{
			// no encryption requested
			if( getChunkHeader(chunk).version < 3 )
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
		
			if(chunk != null && readAheadCount > 0)
			{
				List<DvrStartDuration> readAheadInfo = new ArrayList<DvrStartDuration>();
				long rai_offset = 1; 
			
				// Collects the next readAheadCount indexes after chunkIndex; for example, index 40
				// with count 2 looks up 41 and 42. Missing or storeless entries are skipped, so
				// the list can be shorter.
				for(int i = 0; i < readAheadCount; i++)
				{	
					DvrMbrAlignedEntry rai_alignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex + rai_offset + i);
					if (rai_alignedEntry == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 47 * 35), logTag, dvrStreamStore.getContextStr(), chunkIndex + rai_offset + i));
						continue;
					}
						
					if (rai_alignedEntry.actualStore == null)
						continue;
						
					DvrManifestChunkEntry rai_entry = (DvrManifestChunkEntry) rai_alignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int) rai_alignedEntry.actualStoreIndex);
						
					if (rai_entry == null)
						continue;

					long start = rai_entry.getStartTimecode();
					long stop = rai_entry.getStopTimecode();						

					readAheadInfo.add(new DvrStartDuration(start + rai_alignedEntry.delta, stop - start));
				}

				// Only reached when read-ahead is on; otherwise the stored index and duration
				// atoms are returned as stored.
				chunk = buildIndexedChunk(trackType, dvrStreamStore.isLive(), (int) chunkIndex, chunk, resyncTransformTime, readAheadInfo);
			}
			
			if( chunk != null )
			{	
				byte[] chunkBytes = clearAtomData(chunk);
				pfList = new PacketFragmentList();
				pfList.addPacketFragment(new PacketFragment(chunkBytes));
			}

			if(debug)
			{
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(39 * 39, ""), logTag, dvrStreamStore.getContextStr(), pfList == null ? -1 : pfList.size(), chunk));
			}
			return pfList;
		}

		// Same stripping as the clear path, done before the packets are split for encryption.
		if( getChunkHeader(chunk).version < 3 )
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
		
		if(entry instanceof DvrManifestChunkEntry)
			encInfoHolder = ((DvrManifestChunkEntry) entry).getEncryptions();
				
		PlayReadyEncryptor encryptor = null;
		encryptorLock = new Object();

		// Encryption applies only when the chunk entry carries type 2 info that is PlayReady key
		// info. Other types are logged and the chunk continues unencrypted, without the atom
		// clearing of the clear path.
		if(encInfoHolder != null && !encInfoHolder.isEmpty())
		{
			IDvrEncryptionInfo encInfo = encInfoHolder.getEncryption(2);
			if (encInfo != null) // stream configured for some form of encryption
			{
				if(!(encInfo instanceof PlayReadyKeyInfo)) 
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(361 / 75, ""), logTag, encInfo));
					encInfo = null;
				}
				
				if(encInfo != null && encInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo ki = (PlayReadyKeyInfo) encInfo;
					
					// A new encryptor is made per request; if it cannot initialize, the whole
					// request returns null instead of sending clear data.
					synchronized(encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(ki);
						}
						catch (Exception ce)
						{
							if(encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(53 * 53, ""), logTag, dvrStreamStore.getContextStr(), chunkIndex, ki, ce.getMessage(), entry), ce);
								encryptionErrorCount++;
							}
							return null;
						}
					}
				}
			}
		}
		
		// Each raw packet is encrypted on its own: audio in full, video with a clear prefix.
		// Fragments collect in pfList and sample data in psd, which is flushed before the
		// protection atoms are built. Track types other than 8 and 9 add nothing.
		if (encryptor != null)
		{
			PlayReadySampleData psd = new PlayReadySampleData();

			synchronized(encryptorLock)
			{
				try
				{
					// Final list of packets to write to stream
					pfList = new PacketFragmentList();
					
					// break apart the chunk data and encrypt each packet
					List<byte[]> encPacketFrags = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);

					for(byte[] packetData : encPacketFrags)
					{
						int len = packetData.length;
						PlayReadyEncryptionResult encData = null;
					
						if(trackType == 8)
						{
							encData = PlayReadyUtils.encryptAudio(encryptor, packetData,  0, len);		
						}
						else if(trackType == 9)
						{
							encData = PlayReadyUtils.encryptVideo(encryptor, packetData,  0, len, dvrSmoothPlayReadyH264ClearSize);
						}
						if(encData != null)
						{
							pfList.addPacketFragments(encData.getFragments());
							psd.add(encData);
						}
					}
					
					psd.flush();
				}
				catch (Exception ce)
				{
					psd = null;
					if(encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(1041 / 218, ""), logTag, dvrStreamStore.getContextStr(), chunkIndex, encryptor, ce.getMessage(), entry), ce);
						encryptionErrorCount++;
					}
					return null;
				}
			}
			if (psd != null)
			{
				try
				{
					// Rebuilds the chunk with the encrypted bytes and the protection track atom;
					// pfList is then replaced below by the single serialized chunk.
					chunk = addPlayReadyProtection(chunk, encryptor.getKeyInfo(), psd, pfList);
				}
				catch (Exception he)
				{
					if(encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(-55 - 21, ""), logTag, dvrStreamStore.getContextStr(), chunkIndex, encryptor, he.getMessage(), entry), he);
						encryptionErrorCount++;
					}
					return null;
				}
			}
		}
		
		// Same read-ahead gathering as the clear path, applied to the encrypted or unencrypted
		// chunk.
		if( chunk != null && readAheadCount > 0)
		{
			List<DvrStartDuration> readAheadInfo = new ArrayList<DvrStartDuration>();
			long rai_offset = 1; 
			
				for(int i = 0; i < readAheadCount; i++)
				{
					DvrMbrAlignedEntry rai_alignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex + rai_offset + i);
			
					if(rai_alignedEntry == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 15 * 29), logTag, dvrStreamStore.getContextStr(), chunkIndex + rai_offset + i));
						continue;
					}
						
					if(rai_alignedEntry.actualStore == null)
						continue;
				
					DvrManifestChunkEntry rai_entry = (DvrManifestChunkEntry) rai_alignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int) rai_alignedEntry.actualStoreIndex);
				
					if (rai_entry == null)
						continue;

					long start = rai_entry.getStartTimecode();
					long stop = rai_entry.getStopTimecode();						

					readAheadInfo.add(new DvrStartDuration(start + rai_alignedEntry.delta, stop - start));
				}

				chunk = buildIndexedChunk(trackType, dvrStreamStore.isLive(), (int) chunkIndex, chunk, resyncTransformTime, readAheadInfo);
		}
		
		if ( chunk != null)
		{	
			// Unlike the clear path, the bytes are sent as they are, without clearing any atom.
			byte[] chunkBytes = chunk.getBytes();

			pfList = new PacketFragmentList();
			pfList.addPacketFragment(new PacketFragment(chunkBytes));
		}

		if(debug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(51 - -30, ""), logTag, dvrStreamStore.getContextStr(), pfList == null ? -1 : pfList.size(), chunk));
		}
		
		return pfList;
	}
	
	/**
	 * Returns the chunk nearest a timecode as a single fragment, or null on a miss or an
	 * encryption failure. Chunk and manifest entry are looked up separately by time, and no
	 * alignment delta or index rewrite applies.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, int trackType, long timecode, boolean noEncrypt)
	{	
		if(dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpStreamerContext);
		if(debug)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(81 + 6, ""), logTag, dvrStreamStore.getContextStr(), trackType, timecode, noEncrypt));
		
		DvrChunk chunk = null;
		DvrEncryptionInfoHolder encInfoHolder = null;
		DvrManifestEntry entry = null;
		
		PacketFragmentList pfList = null;
		
		if(dvrStreamStore != null)
		{ 
			int readAheadCount = backwardChunkCount(dvrStreamStore);
			
			// now lets try to load the actual data store if not already
			chunk = dvrStreamStore.getDvrChunkNearTime(trackType, timecode, nearTimeTolerance);
			entry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, timecode);
			
			// A request for timecode 1 that finds nothing retries at 0 for both the chunk and the
			// entry.
			if(chunk == null && timecode == 1)
			{
				chunk = dvrStreamStore.getDvrChunkNearTime(trackType, 0, nearTimeTolerance); 
				entry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0);
			}
			
			if ( chunk == null || entry == null)
				return null;
			
			if (noEncrypt)
			{
				// no encryption requested
				if( getChunkHeader(chunk).version < 3 )
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
			
				if(chunk != null && readAheadCount > 0)
				{
					// Asks for one more entry than the read-ahead count because the first returned
					// entry is the current chunk; for example, count 2 fetches 3 and keeps the
					// last 2. If only one comes back, the chunk is left as it is.
					List<DvrManifestEntry> entriesToModify = dvrStreamStore.getRecordedEntriesWithLimit(trackType, timecode, readAheadCount + 1);
					if( entriesToModify.size() > 1)
					{
						entriesToModify = entriesToModify.subList(1, entriesToModify.size());
						List<DvrStartDuration> readAheadInfo = new ArrayList<DvrStartDuration>();
					
						for(DvrManifestEntry e : entriesToModify)
						{
							long start = e.getStartTimecode();
							long stop = e.getStopTimecode();
						
							readAheadInfo.add(new DvrStartDuration(start, stop - start));						
						}
					
						chunk = buildReadAheadChunk(trackType, dvrStreamStore.isLive(), chunk, readAheadInfo);					
					}
				}
				
				if( chunk != null )
				{	
					byte[] chunkBytes = clearAtomData(chunk);
					pfList = new PacketFragmentList();
					pfList.addPacketFragment(new PacketFragment(chunkBytes));
				}

				if(debug)
				{
					WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(119 + 106, ""), logTag, dvrStreamStore.getContextStr(), pfList == null ? -1 : pfList.size(), chunk));
				}
				
				return pfList;
			}

			if( getChunkHeader(chunk).version < 3 )
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
		
			if(entry instanceof DvrManifestChunkEntry)
			{				
				encInfoHolder = ((DvrManifestChunkEntry)entry).getEncryptions();
			}
			
			PlayReadyEncryptor encryptor = null;
			// As in the index fetcher, the lock object is replaced before the encryptor is set up.
			encryptorLock = new Object();

			if(encInfoHolder != null && !encInfoHolder.isEmpty())
			{
				IDvrEncryptionInfo encInfo = encInfoHolder.getEncryption(2);
				if (encInfo != null) // stream configured for some form of encryption
				{
					if(!(encInfo instanceof PlayReadyKeyInfo)) 
					{
						WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(45 * 3, ""), logTag, encInfo));
						encInfo = null;
					}
					
					if(encInfo != null && encInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo ki = (PlayReadyKeyInfo) encInfo;
						
						synchronized(encryptorLock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(ki);
							}
							catch (Exception ce)
							{
								if(encryptionErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(1273 / 247, ""), logTag, dvrStreamStore.getContextStr(), timecode, ki, ce.getMessage(), entry), ce);
									encryptionErrorCount++;
								}
								return null;
							}
						}
					}
				}
			}
			
			if (encryptor != null)
			{
				PlayReadySampleData psd = new PlayReadySampleData();

				// Same per-packet encryption as the index fetcher; any exception drops the whole
				// fragment and returns null.
				synchronized(encryptorLock)
				{
					try
					{
						// Final list of packets to write to stream
						pfList = new PacketFragmentList();
						
						// break apart the chunk data and encrypt each packet
						List<byte[]> encPacketFrags = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);

						for(byte[] packetData : encPacketFrags)
						{
							int len = packetData.length;
							PlayReadyEncryptionResult encData = null;
						
							if(trackType == 8)
							{
								encData = PlayReadyUtils.encryptAudio(encryptor, packetData,  0, len);		
							}
							else if(trackType == 9)
							{
								encData = PlayReadyUtils.encryptVideo(encryptor, packetData,  0, len, dvrSmoothPlayReadyH264ClearSize);
							}
							if(encData != null)
							{
								pfList.addPacketFragments(encData.getFragments());
								psd.add(encData);
							}
						}

						psd.flush();
					}
					catch (Exception ce)
					{
						
						psd = null;
						if(encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.getChars("", -64 - 50), logTag, dvrStreamStore.getContextStr(), timecode, encryptor, ce.getMessage(), entry), ce );
							encryptionErrorCount++;
						}
						return null;
					}
				}
				
				if (psd != null)
				{
					try
					{
						chunk = addPlayReadyProtection(chunk, encryptor.getKeyInfo(), psd, pfList);
					}
					catch (Exception he)
					{
						if(encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.getChars("", 10 + 33), logTag, dvrStreamStore.getContextStr(), timecode, encryptor, he.getMessage(), entry), he);
							encryptionErrorCount++;
						}
						return null;
					}
				}
			}
			
			// Read-ahead times here are raw start and stop times with no delta, and they are
			// rebuilt with buildReadAheadChunk.
			if(chunk != null && readAheadCount > 0)
			{
				List<DvrManifestEntry> entriesToModify = dvrStreamStore.getRecordedEntriesWithLimit(trackType, timecode, readAheadCount + 1);
				if( entriesToModify.size() > 1)
				{
					entriesToModify = entriesToModify.subList(1, entriesToModify.size());
					List<DvrStartDuration> readAheadInfo = new ArrayList<DvrStartDuration>();
					
					for(DvrManifestEntry e : entriesToModify)
					{
						long start = e.getStartTimecode();
						long stop = e.getStopTimecode();
						
						readAheadInfo.add(new DvrStartDuration(start, stop - start));						
					}
					
					chunk = buildReadAheadChunk(trackType, dvrStreamStore.isLive(), chunk, readAheadInfo);					
				}
			}
			
			if( chunk != null )
			{	
				byte[] chunkBytes = chunk.getBytes();
				pfList = new PacketFragmentList();
				pfList.addPacketFragment(new PacketFragment(chunkBytes));
			}
		}
		
		if(debug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.getChars("", 1 - 20), logTag, dvrStreamStore.getContextStr(), pfList == null ? -1 : pfList.size(), chunk));
		}
		
		return pfList;
	}
	
	/**
	 * Parses the chunk into an atom tree, sets one named atom's data to null and serializes it
	 * again; the stored chunk is not changed. It assumes that atom exists.
	 */
	private final byte[] clearAtomData(DvrChunk dvrChunk) {
		byte[] chunkBytes = dvrChunk.getBytes();
		IAtom parentAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		
		IAtom atom = parentAtom.getAtom(Base64.lastIndexOf(26 - -48, ""));
		atom.setData(null);
		
		return new AtomTreeToBytes().toBytes(parentAtom);
	}
	
	/**
	 * Works on a deep copy so the stored chunk is not changed. It removes the header and
	 * codec-info atoms by GUID and writes currentIndex into bytes 4 to 7 of the index atom. It
	 * also updates the duration atom and then either fills or removes the read-ahead atom.
	 */
	private final DvrChunk buildIndexedChunk(int trackType, boolean isLive, int currentIndex, DvrChunk dvrChunk, long offset, List<DvrStartDuration> nextPackets)
	{
		DvrChunk indexedChunk = new DvrChunk();
		
		indexedChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = indexedChunk.getBytes();
		IAtom parentAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom contentsAtom = parentAtom.getAtom(JSON.getChars("", 61 * 5));
		contentsAtom.removeAtom(JSON.getChars("", 120 - 41), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		contentsAtom.removeAtom(Base64.lastIndexOf(101 - 67, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom chunkIdxAtom = contentsAtom.getAtom(Base64.lastIndexOf(19 + 29, ""));
		if (chunkIdxAtom != null)
		{
			 byte[] data = chunkIdxAtom.getData();
			 BufferUtils.intToByteArray(currentIndex, data, 4, 4);
			 chunkIdxAtom.setData(data);
		}
			
		IAtom moofAtom = contentsAtom.getAtom(Base64.lastIndexOf(43 * 5, ""));
		IAtom atom;
		// The 8-byte duration at offset 20 grows by offset*10000; for example, a 500 ms delta adds
		// 5,000,000 units. A zero offset leaves it untouched.
		if (offset != 0)
		{
			atom = moofAtom.getAtom(Base64.lastIndexOf(121 + 49, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (atom != null)
			{
				byte[] data = atom.getData();

				long duration = BufferUtils.byteArrayToLong(data, 20, 8);
				long newDuration = duration + (10000 * offset);

				BufferUtils.longToByteArray(newDuration, data, 20, 8);
				
				atom.setData(data);
			}
		}
		
		// Live chunks get the next-chunk timing list; non-live chunks have the read-ahead atom
		// removed, since no further chunks are pending.
		if(isLive)
		{
			atom = moofAtom.getAtom(Base64.lastIndexOf(-46 - 62, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if( atom != null )
			{
				byte[] newData = buildReadAheadBytes(nextPackets);
				atom.setData(newData);
			}
		}
		else
		{
			moofAtom.removeAtom(JSON.getChars("", 579 / 110), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		
		byte[] toMemory = new AtomTreeToBytes().toBytes(parentAtom);
		
		indexedChunk.setBytes(toMemory);
		
		return indexedChunk;
	}
	
	/**
	 * Does the same as buildIndexedChunk without the index and duration rewrites; a copy with no
	 * bytes is returned as is, before any parsing.
	 */
	private final DvrChunk buildReadAheadChunk(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> nextPackets)
	{
		DvrChunk readAheadChunk = new DvrChunk();
		
		readAheadChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = readAheadChunk.getBytes();
		
		if(chunkBytes.length == 0)
			return readAheadChunk;
		
		IAtom parentAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom contentsAtom = parentAtom.getAtom(Base64.lastIndexOf(47 - -50, ""));
		contentsAtom.removeAtom(Base64.lastIndexOf(3 - -24, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		contentsAtom.removeAtom(JSON.getChars("", 28 - 17), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom moofAtom = contentsAtom.getAtom(JSON.getChars("", 43 * 11));
		if(isLive)
		{
			IAtom atom = moofAtom.getAtom(Base64.lastIndexOf(-15 - -63, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if( atom != null )
			{
				byte[] newData = buildReadAheadBytes(nextPackets);
				atom.setData(newData);
			}
		}
		else
		{
			moofAtom.removeAtom(JSON.getChars("", 120 + 38), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		byte[] toMemory = new AtomTreeToBytes().toBytes(parentAtom);
		
		readAheadChunk.setBytes(toMemory);
		
		return readAheadChunk;
	}
	
	/**
	 * Copies the chunk and swaps one atom's data for the concatenated encrypted fragments. It then
	 * adds the PlayReady track atom under the protection parent. The tree is serialized only when
	 * that atom is non-null; otherwise the copy keeps its original bytes.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData psd, PacketFragmentList fragList) 
	{
		DvrChunk playReadyChunk = new DvrChunk();
		playReadyChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = playReadyChunk.getBytes();
		IAtom parentAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		IAtom atom = parentAtom.getAtom(Base64.lastIndexOf(671 / 157, ""));
		IAtom protectionParentAtom = atom.getAtom(JSON.getChars("", -31 - 52));
		
		// replace the media data with the encrypted fragments
		IAtom encryptAtom = parentAtom.getAtom(JSON.getChars("", 7 - 1));
		byte[] encryptedData = fragList.toByteArray();
		encryptAtom.setData(encryptedData);

		IAtom playReadyAtom = playReadyTrackAtom(psd);
		if(playReadyAtom != null)
		{
			protectionParentAtom.addAtom(playReadyAtom);

			// write the data!
			byte[] toMemory = new AtomTreeToBytes().toBytes(parentAtom);
			playReadyChunk.setBytes(toMemory);
		}

		return playReadyChunk;
	}
	
	/**
	 * Sizes the buffer as 29 + 16 per entry and has the fragment writer fill a read-ahead UUID
	 * atom with times scaled by 10000. It then drops the first 8 header bytes so only the payload
	 * remains; for example, 2 entries give 61 bytes and return 53.
	 */
	private final byte[] buildReadAheadBytes(List<DvrStartDuration> nextPackets)
	{
		int readAheadCount = nextPackets.size();
		int bufferLen = 29 + (readAheadCount << 4);
		byte[] readAheadArray = new byte[bufferLen];
		int offset = 0;
		
		MP4FragmentWriterContext playReadyContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia playReadyMedia = new MP4FragmentWriterMedia();
		playReadyMedia.readAheadStartTimes = new long[nextPackets.size()];
		playReadyMedia.readAheadDurations = new long[nextPackets.size()];
		for(int i = 0; i < nextPackets.size(); i++)
		{
			DvrStartDuration e = nextPackets.get(i);
			playReadyMedia.readAheadStartTimes[i] = (long) e.startTime * 10000;
			playReadyMedia.readAheadDurations[i] = (long) e.duration * 10000;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(readAheadArray, offset, playReadyContext, playReadyMedia);
		
		// we need to skip the atom headers
		bufferLen = readAheadArray.length - 8;
		byte[] readAheadOnly = new byte[bufferLen];
		offset = 8;
		System.arraycopy(readAheadArray, offset, readAheadOnly, 0, bufferLen);
		
		return readAheadOnly;
	}
	
	// Builds the PlayReady track atom from the collected sample data
	private final IAtom playReadyTrackAtom(PlayReadySampleData psd) 
	{
		IAtom atom = null;
		int offset = 0;
		int dataSize = MP4FragmentWriter.getPlayReadySize(psd);
		byte[] buffer = new byte[dataSize];
		
		MP4FragmentWriterContext playReadyContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia playReadyMedia = new MP4FragmentWriterMedia();
		playReadyMedia.playReadySampleData = psd;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, offset, playReadyContext, playReadyMedia);
		
		atom = new AtomBytesToTree().bytesToAtom(buffer);

		return atom;
	}
	
	/**
	 * For example, a minimum of 3 available chunks gives 2 read-ahead entries; 0 gives -1, which
	 * callers treat as none.
	 */
	private final int backwardChunkCount(IDvrStreamStore dataStream)
	{
		return (int) (dataStream.getDvrManager().getMinimumAvailableChunks() - 1);
	}
	
	/**
	 * Null stores give an empty string; non-null stores are cast to DvrStreamStoreBase to read the
	 * random string used in the stream URLs.
	 */
	private final String smoothRandomString(IDvrStreamStore dvrStreamStore) {
		String rndStr = "";
		if (dvrStreamStore != null)
			rndStr = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		
		return rndStr;
	}
	
	/*
	 * Start time and duration of a read-ahead entry
	 */
	public class DvrStartDuration
	{
		/**
		 * Values are in milliseconds; buildReadAheadBytes multiplies both by 10000.
		 */
		private long startTime = 0;
		private long duration = 0;
		
		public DvrStartDuration(long startTime, long duration) {
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(300 / 48, ""), startTime, duration);
		}
	}
	
	/**
	 * Maps a timecode to a playlist index through the alignment: time to aligned entry, then the
	 * actual store and its index, then the playlist index. It returns -1 for a null store, an
	 * unaligned time or a missing actual store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, int trackType, long timecode, IDvrMbrPlaylistAlignment alignment)
	{
		if(dvrStreamStore == null)
		{
			return -1;
		}
		
		boolean debug = isDebug(httpStreamerContext);
		
		if(debug)
		{
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.lastIndexOf(63 * 35, ""), logTag, dvrStreamStore.getContextStr(), trackType, timecode));
		}
		
		long indexTime = -1;
		DvrMbrAlignedEntry ae = alignment.getAlignedEntryByTime(dvrStreamStore, timecode);
		if(debug)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(33 * 37, ""), logTag, ae));
		}
		if(ae == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 441 / 122), logTag, timecode, dvrStreamStore.getStreamName()));
			return -1;
		}
		if(ae.actualStore == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.getChars("", 1121 / 189), logTag, timecode, dvrStreamStore.getStreamName(), ae));
			return -1;
		}
		long dvrChunkIndex = ae.actualStoreIndex;
		indexTime = alignment.getPlaylistIndexByStoreIndex(ae.actualStore, dvrChunkIndex);

		return indexTime;
	}
}
