/*
 * Builds HLS-style playlist text and transport-stream chunks from recorded DVR data for the
 * Cupertino streamer. For playlists, a request is converted to the DVR time scale, matching
 * manifest entries are fetched and shifted through the bitrate alignment, and header lines,
 * per-entry duration, key, discontinuity and file-name lines, and an optional end tag are
 * assembled. For chunks, convertDvrChunks parses a stored video and/or audio chunk into AMF
 * packets, merges and sorts them, wraps them in packet holders, snaps AAC and MP3 timestamps to
 * the sample grid, groups audio into blocks, and feeds everything to a TS packetizer, optionally
 * with an encryptor. Encryptor creation is serialized on a per-instance lock, while the encryptor
 * failure log counter is static and shared by all instances.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * DVR player adapter for Cupertino streaming; its public methods are entry points that return null
 * instead of throwing, logging any exception they catch.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Prefix passed as the first argument to every log format in this class.
	 */
	private static final Object logPrefix = Base64.lastIndexOf(-22 - -25, "");
	/**
	 * Per-instance lock held while an encryptor is created, initialized and attached in
	 * convertDvrChunks.
	 */
	private Object							encryptorLock						= new Object();
	/**
	 * Shared by all instances and only ever incremented, so after eight encryptor failures later
	 * failures still return null but are no longer logged.
	 */
	private static int						encryptorErrorCount					= 0;

	/**
	 * Starts from the base class result, then lets an application property and then a
	 * per-application DVR property override it; each lookup uses the value so far as its default,
	 * so the last one set wins, and a null ctx keeps the base result.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		boolean debug = super.isDebug(ctx);
		if (ctx != null)
		{
			WMSProperties props = ctx.getProperties();
			debug = props.getPropertyBoolean(JSON.getChars("", 32 - 35), debug);

			if (ctx.getAppInstance()!=null)
			{
				// check per application
				debug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.getChars("", 55 + 110), debug);
			}
		}

		return debug;
	}

	/**
	 * Single-bitrate entry point: a null store or null request gives null, otherwise manifest
	 * entries are fetched in the DVR time scale and handed to the list-based overload, with any
	 * exception logged and turned into null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, boolean isMbrPlaylist, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(30 + 43, ""), logPrefix, dvrStreamStore));
			return null;
		}

		// for debugging
		if (isDebug(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-18 - -52, ""), logPrefix, dvrStreamStore.getContextStr(), request));

		if (request == null)
			return null;

		// Entries are selected with the converted request, but the unconverted request is passed
		// on, so the alignment and codec lookups below work in the caller's time scale.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);

		try
		{
			List<DvrManifestEntry> entryList = getEntries(dvrStreamStore, dvrRequest, true);
			if (entryList == null || entryList.isEmpty())
				return null;
			return getAbsolutePlaylist(ctx, dvrStreamStore, isMbrPlaylist, entryList, request, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(33 - 56, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Same flow as the single-bitrate entry point, except entries are fetched with false as the
	 * last getEntries flag, and the MBR case uses the overload that takes 8 as its first argument.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, boolean isMbrPlaylist, DvrPlaylistRequest request,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 936 / 143), logPrefix, dvrStreamStore));
			return null;
		}

		if (isDebug(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 105 + 26), logPrefix, dvrStreamStore.getContextStr(), request));

		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);

		try
		{
			List<DvrManifestEntry> entries;
			if (isMbrPlaylist)
			{
				entries = getEntries(8, dvrStreamStore, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(ctx, dvrStreamStore, isMbrPlaylist, entries, request, playlistAlignment);
			}
			else
			{
				entries = getEntries(dvrStreamStore, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(ctx, dvrStreamStore, isMbrPlaylist, entries, request, playlistAlignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(125 + 105, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Assembles the playlist text from the given manifest entries and returns it as bytes, or null
	 * when the list is empty, the request is null, no shifted entries result, or any step throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, boolean isMbrPlaylist, List<DvrManifestEntry> manifestList, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry alignmentEntry = null;

			if (manifestList == null || manifestList.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-54 - 49, ""), logPrefix));
				return null;
			}

			if (request == null)
				return null;

			// A playlist counts as live only if both the request and the store are live; the
			// adapter context can then force either state, and forceLivePlaylist is checked first,
			// so it wins when both flags are set.
			boolean isLiveRequestFinal = request.isLiveRequest();

			if (dvrStreamStore != null)
			{
				isLiveRequestFinal = isLiveRequestFinal && dvrStreamStore.isLive();
				if (playlistAlignment != null)
					alignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
			}

			DvrPlayerAdapterContextCupertino dvrProperties = getDvrAdapterContext(ctx);
			if (dvrProperties.forceLivePlaylist)
				isLiveRequestFinal = true;
			else if (dvrProperties.forceNonLivePlaylist)
				isLiveRequestFinal = false;

			// Entries are shifted by the base class using the playlist alignment; the shifted
			// start, stop and index values drive every duration and file name written below.
			List<DvrMbrShiftedEntry> chunkList = dvrEntriesToShiftedEntries(ctx, dvrStreamStore, manifestList, request, playlistAlignment);
			if (!CollectionUtils.isEmpty(chunkList))
			{
				// The first shifted entry's index is written as a header value and stays 0 if that
				// entry is null.
				int beginIndex = 0;
				DvrMbrShiftedEntry chunkEntry = chunkList.get(0);
				if (chunkEntry != null)
					beginIndex = (int) chunkEntry.index;

				int targetDuration = getTargetDuration(chunkList);

				// These casts require the Cupertino streamer context; any other context type
				// throws ClassCastException, which the outer catch turns into a null result.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) ctx).getExtXVersion();
				boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) ctx).isPacketizeAllStreamsAsTS();
				String dvrPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) ctx).getDVRPlaylistType();

				StringBuffer httpRes = new StringBuffer();
				httpRes.append(JSON.getChars("", 18 - 37));

				// The version line is written only when the configured version is positive.
				if (extXVersion > 0)
					httpRes.append(JSON.getChars("", 49 * 17).replace("", extXVersion + "") + "\n");
				// One of two texts is written depending on allowCaching.
				httpRes.append(JSON.getChars("", 123 + 20) + (dvrProperties.allowCaching == true ? Base64.lastIndexOf(680 / 140, "") : JSON.getChars("", 402 / 104)) + "\n");
				if (dvrPlaylistType != null)
					httpRes.append(JSON.getChars("", 41 * 3) + dvrPlaylistType + "\n");
				httpRes.append(Base64.lastIndexOf(27 - 43, "") + targetDuration + "\n");
				httpRes.append(Base64.lastIndexOf(62 - -18, "") + beginIndex + "\n");
				// The end tag is written either here, before the segments, or after them,
				// depending on putEndTagBeforeChunks, and never for a live playlist, so a playlist
				// carries at most one end tag.
				if (dvrProperties.putEndTagBeforeChunks && !isLiveRequestFinal)
					httpRes.append(JSON.getChars("", 473 / 109));

				String segmentFileNamePrefix = JSON.getChars("", 327 / 87);
				// Single-bitrate playlists, or those with all streams packetized as TS, use the
				// fixed prefix; otherwise the suffix depends on the codec entry at the playlist
				// start, switching when its audio codec id is 2, the id this class decodes as MP3.
				if (!isMbrPlaylist || packetizeAllStreamsAsTS)
				{
					httpRes.append(buildMediaSegments(segmentFileNamePrefix, ctx, dvrStreamStore, chunkList, alignmentEntry));
				}
				else
				{
					String ext = JSON.getChars("", 39 * 35);
					if (dvrStreamStore != null)
					{
						IDvrManifest manifest = dvrStreamStore.getManifest();
						if (manifest != null)
						{
							DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(request.getPlaylistStart());
							if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry && ((DvrManifestCodecEntry) codecEntry).getAudioCodec().getCodecId() == 2)
								ext = Base64.lastIndexOf(-8 - -24, "");
						}
					}

					httpRes.append(buildMediaSegments(ext, ctx, dvrStreamStore, chunkList, alignmentEntry));
				}
				
				if (!dvrProperties.putEndTagBeforeChunks && !isLiveRequestFinal)
					httpRes.append(Base64.lastIndexOf(-24 - 24, ""));

				// With debug on, the full playlist text is logged, with a fallback context text
				// when there is no store.
				if (isDebug(ctx))
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(15 + 72, ""), logPrefix, dvrStreamStore == null ? Base64.lastIndexOf(52 - 32, "") : dvrStreamStore.getContextStr(), httpRes.toString()));

				// getBytes() without a charset uses the platform default encoding.
				return httpRes.toString().getBytes();
			}
			else
			{
				// An empty shifted list yields null, optionally with detailed logging of why
				// shifting produced nothing.
				if (isMbrDebugOnEmptyShiftedEntries(ctx))
					logDetailsWhenShiftingFails(dvrStreamStore, manifestList, request, playlistAlignment);
				
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(850 / 136, ""), logPrefix, dvrStreamStore == null ? Base64.lastIndexOf(222 / 38, "") : dvrStreamStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Rounds the longest shifted entry to whole seconds by adding 0.5 before Math.round: a 5400 ms
	 * maximum gives 5.9 and then 6, 4100 ms gives 4.6 and then 5, and exactly 6000 ms gives 6.5
	 * and then 7; an empty or null list gives 2.
	 */
	private final int getTargetDuration(List<DvrMbrShiftedEntry> chunkList)
	{
		int targetDuration = 2;
		if (chunkList != null && !chunkList.isEmpty())
		{
			long maxDurationMS = 0;
			long durationMS = 0;
			for (DvrMbrShiftedEntry dvrDuracation : chunkList)
			{
				durationMS = dvrDuracation.stop - dvrDuracation.start;
				if (durationMS > maxDurationMS)
					maxDurationMS = durationMS;
			}
			targetDuration = (int) Math.round(((((double) maxDurationMS) / 1000) + 0.5));
		}
		return targetDuration;
	}

	/**
	 * Emits, for each shifted entry, an optional discontinuity line, an optional key tag, a
	 * duration line and a file-name line, skipping null entries and entries without a manifest
	 * entry.
	 */
	private final String buildMediaSegments(String segmentFileNamePrefix, IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> chunkList, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer segment = new StringBuffer();
		// The list must also be non-empty, because get(0) below runs before the length check; the
		// only caller in this class passes a non-empty list.
		if (chunkList == null)
			return "";

		String prevEncKey = "";
		boolean isFPDuration = true;
		// With a null ctx, both floating-point durations and relative playlist items default to
		// true.
		if (ctx != null)
		{
			isFPDuration = ((HTTPStreamerApplicationContextCupertinoStreamer) ctx).isFloatingPointDurations();
		}
		boolean isRelative = true;
		if (ctx != null)
		{
			isRelative = ((HTTPStreamerApplicationContextCupertinoStreamer) ctx).isRelativePlaylistItems();
		}
		
		int chunkListLength = chunkList.size();
		String mediaFileNameBase = getMediaName(dvrStreamStore);
		int k = 0;
		// Without a delegate no entry gets a key tag.
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		long firstChunkStart = chunkList.get(k).start;
		DvrMbrShiftedEntry shiftedEntry = null;
		DvrManifestEntry mde = null;
		
		long durationMS = -1;
		List<DvrManifestEntry> flaggedChunks = null;
		try
		{
			// Flagged entries come from manifest channel 999; any exception here, including one
			// from a null store, leaves the list empty, so no discontinuities are written.
			flaggedChunks = dvrStreamStore.getManifest().getManifestChannel(999).getRecordedEntries(k);
		}
		catch(Exception ex)
		{
			flaggedChunks = new ArrayList<DvrManifestEntry>();			
		}
		
		// remove the first element. this is to so that the entry is not 
		// considered a flagged chunk
		if (!flaggedChunks.isEmpty())
			flaggedChunks.remove(0);
				
		if (chunkListLength > 0)
		{			
			for (int i = k; i < chunkListLength; i++)
			{
				
				shiftedEntry = chunkList.get(i);
				
				if (shiftedEntry == null || shiftedEntry.entry == null)
					continue;
				
				mde = shiftedEntry.entry;
				durationMS = shiftedEntry.stop - shiftedEntry.start;
				
				boolean isDiscontinuity = false;
				
				// then check if this is withing the precision of the flagged chunks
				if (!flaggedChunks.isEmpty())
				{
					// Only the head of the flagged list is compared, so both lists are walked in
					// step by start time; for example, a flagged start of 10000 and an entry start
					// of 10120 differ by 120, under 250, so the entry is marked and the head is
					// consumed.
					final long frlc = flaggedChunks.get(0).getStartTimecode();
					if (Math.abs(shiftedEntry.entry.getStartTimecode() - frlc) < 250)
					{
						isDiscontinuity = true;
						flaggedChunks.remove(0);
					}
					
				}
				
				if (isDiscontinuity)
				{
					segment.append(JSON.getChars("", 15 + 56));
				}
				
				CupertinoEncInfo encryptionInfo = null;
				
				// Encryption is looked up only for chunk manifest entries, using the manifest
				// index as the sequence number; info of any type other than CupertinoEncInfo is
				// logged and ignored.
				if (encryptionDelegate != null && mde instanceof DvrManifestChunkEntry)
				{					
					final long mediaSequence = mde.getIndex();					
					IDvrEncryptionInfo dvrChunkEncryptionInfo = encryptionDelegate.getEncryptionInfo(1, (int) mediaSequence, mde, ctx, dvrStreamStore);					
					if (dvrChunkEncryptionInfo != null)
					{
						if (dvrChunkEncryptionInfo instanceof CupertinoEncInfo)
						{
							encryptionInfo = (CupertinoEncInfo) dvrChunkEncryptionInfo;
						}
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 26 - -25), logPrefix, dvrChunkEncryptionInfo));						
					}
				}
				
				String encKeyTag = null;
				// A key tag is written only when it differs from the last one written, so a run of
				// segments sharing a key gets a single tag; prevEncKey starts empty and
				// buildKeyTag never returns an empty string, so the first valid tag is always
				// written.
				if (encryptionInfo != null && encryptionInfo.isValid())
				{
					encKeyTag = buildKeyTag(encryptionInfo);
					if (encKeyTag != null && !encKeyTag.equals(prevEncKey))
					{
						segment.append(encKeyTag);
						prevEncKey = encKeyTag;
					}
				}

				String discard = "";
				// Floating durations print milliseconds divided by 1000.0, so 5967 ms prints as
				// 5.967; otherwise the shared utility converts the value.
				if (isFPDuration)
					segment.append(Base64.lastIndexOf(47 * 31, "") + durationMS / 1000.0 + discard + "\n");
				else
					segment.append(Base64.lastIndexOf(47 * 31, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMS) + discard + "\n");

				// The segment name is built by substituting the media name, the shifted entry's
				// index and the prefix into a template, and then wrapped in either the relative or
				// the absolute item template.
				String fixme = JSON.getChars("", 7 * 31).replace("", mediaFileNameBase).replace(Base64.lastIndexOf(33 * 21, ""), "" + shiftedEntry.index).replace(JSON.getChars("", 25 * 13), segmentFileNamePrefix);

				segment.append((isRelative ? Base64.lastIndexOf(17 - -12, "") : JSON.getChars("", 595 / 118)).replace(JSON.getChars("", -1 - -8), fixme)).append("\n");
			}
		}
		return segment.toString();
	}

	/**
	 * Returns null when the method is not reported in the playlist, or when a key-header method
	 * has no key URL; if a method is reported both with a key header and with a PlayReady header,
	 * the PlayReady text replaces the key tag.
	 */
	private final String buildKeyTag(CupertinoEncInfo encryptionInfo)
	{
		String result = null;
		
		int encMethod = encryptionInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			// methods reported with a key tag
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				final String keyUrl = encryptionInfo.getEncUrl();
				if (keyUrl == null)
					return result;
				
				String extensions = "";
				byte[] fullEncIV = encryptionInfo.getEncIVBytes();
				
				// The IV as hex, the key format and the key format version are each appended as
				// extensions only when present.
				if (fullEncIV != null)
					extensions += JSON.getChars("", 61 + 119) + BufferUtils.encodeHexString(fullEncIV);
				if (encryptionInfo.getEncKeyFormat() != null)
					extensions += Base64.lastIndexOf(891 / 246, "") + encryptionInfo.getEncKeyFormat() + "";
				if (encryptionInfo.getEncKeyFormatVersion() != null)
					extensions += Base64.lastIndexOf(5 * 13, "") + encryptionInfo.getEncKeyFormatVersion() + "";				
				
				String encKeyTagString = Base64.lastIndexOf(15 * 17, "").replace("", CupertinoEncInfo.encMethodToString(encryptionInfo.getEncMethod()));
				encKeyTagString += extensions + "\n";
				
				String clean = "";
				if (keyUrl.indexOf("") >= 0)
					clean = "";
				
				encKeyTagString = encKeyTagString.replace(JSON.getChars("", 278 / 48), keyUrl + clean + JSON.getChars("", 59 * 7) + "" + JSON.getChars("", 13 + 89));
				result = encKeyTagString;
			}
			
			// The PlayReady form writes an optional IV line followed by a line built from the PSSH
			// header string, and nothing at all when that header is null.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				final String playReadyPSSHBoxStr = encryptionInfo.getEncPlayReadyHeader();
				if (playReadyPSSHBoxStr != null)
				{
					String encKeyTagString = "";
					byte[] encIVBytes = encryptionInfo.getEncIVBytes();
					if (encIVBytes != null)
						encKeyTagString += Base64.lastIndexOf(6 - -64, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";		
												
					encKeyTagString += Base64.lastIndexOf(918 / 186, "").replace("", playReadyPSSHBoxStr) + "\n";				
					result = encKeyTagString;
				}
			}
		}			
		return result;
	}

	/**
	 * Uses the store's Cupertino media name and falls back to a fixed name when there is no store;
	 * a non-null store must be a DvrStreamStoreBase or the cast throws.
	 */
	private final String getMediaName(IDvrStreamStore dvrStreamStore)
	{
		String mediaName = JSON.getChars("", 101 + 105);
		if (dvrStreamStore != null)
			mediaName = ((DvrStreamStoreBase) dvrStreamStore).getCupertinoMediaName();
		return mediaName;
	}

	/**
	 * The PID helpers return the store's PIDs, or 256, 257 and 258 (0x100, 0x101, 0x102) for
	 * video, audio and data when there is no store.
	 */
	private final int getVideoPid(IDvrStreamStore dvrStreamStore)
	{
		int videoPID = 256;
		if (dvrStreamStore != null)
			videoPID = ((DvrStreamStoreBase) dvrStreamStore).getVideoPID();
		return videoPID;
	}

	private final int getAudioPid(IDvrStreamStore dvrStreamStore)
	{
		int audioPID = 257;
		if (dvrStreamStore != null)
			audioPID = ((DvrStreamStoreBase) dvrStreamStore).getAudioPID();
		return audioPID;
	}

	private final int getDataPid(IDvrStreamStore dvrStreamStore)
	{
		int dataPID = 258;
		if (dvrStreamStore != null)
			dataPID = ((DvrStreamStoreBase) dvrStreamStore).getDataPID();
		return dataPID;
	}

	/**
	 * Converts one stored video chunk and/or audio chunk into a finished TS chunk, returning null
	 * when both are absent, when the encryptor fails, or on any exception.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry videoMDE, DvrChunk videoChunk, DvrManifestEntry audioMDE, DvrChunk audioChunk, DvrManifestEntry dataMDE, DvrChunk dataChunk, long playlistStart)
	{
		try
		{
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", -5 - -19), logPrefix));
				return null;
			}

			boolean debug = isDebug(ctx);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 19 - 31), logPrefix, dvrStreamStore.getContextStr(), streamMode, videoMDE, audioMDE, playlistStart));

			// check for chunks with no audio or video packets
			boolean isVideo = videoMDE != null && videoChunk != null ? true : false;
			boolean isAudio = audioMDE != null && audioChunk != null ? true : false;
			// At least one complete pair of manifest entry and chunk, video or audio, is required.
			if (!isVideo && !isAudio)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", -58 - 33), logPrefix, dvrStreamStore.getContextStr(), audioMDE, videoMDE));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrProperties = getDvrAdapterContext(ctx);

			// audio packets grouped per block, default 3
			int numDVRChunksPerCupertinoBlock = dvrStreamStore.getProperties().getPropertyInt(Base64.lastIndexOf(27 * 23, ""), 3);

			long time = 0;
			long duration = 0;
			int chunkIndex = 0;

			// Start, stop and index come from the video entry when video is present, else from the
			// audio entry; duration holds the stop timecode until it is turned into a length
			// below.
			if (isVideo)
			{
				if (videoMDE != null)
				{
					time = videoMDE.getStartTimecode();
					duration = videoMDE.getStopTimecode();
					chunkIndex = videoMDE.getIndex();
				}
			}
			else if (audioMDE != null)
			{
				time = audioMDE.getStartTimecode();
				duration = audioMDE.getStopTimecode();
				chunkIndex = audioMDE.getIndex();
			}

			// For example, a start of 10000, a stop of 16000 and a playlistStart of 500 give a
			// startTime of 10500 and a chunk duration of 16000 - 10500 = 5500.
			long startTime = time + playlistStart;

			//DVR assumes the CodecInfo could be in the first packet of the chunk
			MediaCodecInfoAudio aCodecInfo = null;

			MediaCodecInfoVideo vCodedInfo = null;

			int aCodecId = -1;
			int vCodecId = -1;

			int samplesPerFrame = -1;
			int frequency = -1;

			// Without codec info, audio defaults to id 10, handled here as AAC, and frequency and
			// samples per frame stay -1 until they are read from the first packet.
			if (isAudio)
			{
				aCodecId = 10;
				aCodecInfo = audioChunk.getMediaInfoAudio();
				if (aCodecInfo != null)
				{
					aCodecId = aCodecInfo.getCodecId();
					frequency = aCodecInfo.getAudioSampleFrequency();
					samplesPerFrame = aCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (isVideo)
			{
				// Video defaults to codec id 7 when the chunk has no codec info.
				vCodecId = 7;
				vCodedInfo = videoChunk.getMediaInfoVideo();
				if (vCodedInfo != null)
				{
					vCodecId = vCodedInfo.getCodecId();
				}
			}

			long startTime90 = startTime * 90;

			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();

			packetizer.setVideoPID(getVideoPid(dvrStreamStore));
			packetizer.setAudioPID(getAudioPid(dvrStreamStore));
			packetizer.setDataPID(getDataPid(dvrStreamStore));

			// The zero packet length setting comes from the live stream packetizer properties,
			// with the packetizer's own current value as the default; ctx and its app instance
			// must be non-null here.
			packetizer.setCupertinoAlwaysSendZeroPacketLen(ctx.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(Base64.lastIndexOf(1 - 40, ""), packetizer.getCupertinoAlwaysSendZeroPacketLen()));

			//get the encryption info
			CupertinoEncInfo cupertinoEncInfo = null;

			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);

			// Encryption info is taken from the video entry when video is present, otherwise from
			// the audio entry; an invalid CupertinoEncInfo leaves the chunk unencrypted.
			if (encryptionDelegate != null)
			{
				IDvrEncryptionInfo dvrEncryptionInfo = null;

				if (isVideo && videoMDE instanceof DvrManifestChunkEntry)
				{
					dvrEncryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, videoMDE, ctx, dvrStreamStore);
				}
				else if (isAudio && audioMDE instanceof DvrManifestChunkEntry)
				{
					dvrEncryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, audioMDE, ctx, dvrStreamStore);
				}

				if (dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(422 / 100, ""), logPrefix, dvrEncryptionInfo));
					dvrEncryptionInfo = null;
				}

				if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof CupertinoEncInfo)
				{
					cupertinoEncInfo = (CupertinoEncInfo) dvrEncryptionInfo;

					if (cupertinoEncInfo.isValid())
					{

						// The encryption method is set if unset, and the encryptor is created and
						// initialized with the chunk index while holding the lock; if any of that
						// throws, the whole conversion returns null.
						synchronized (encryptorLock)
						{
							cupertinoEncInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								encryptor.init(cupertinoEncInfo, chunkIndex);
								packetizer.setEncryptor(encryptor);
							}
							catch (Exception e)
							{
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(281 / 81, ""), logPrefix, dvrStreamStore.getContextStr(), chunkIndex, cupertinoEncInfo, e.getMessage(), videoMDE, audioMDE), e);
									encryptorErrorCount++;
								}
								return null;
							}
						}
					}
					else
						cupertinoEncInfo = null;
				}
			}

			// The chunk is marked non-cacheable, and a valid encryption setup copies its URL,
			// method, IV, key format and PlayReady header onto the chunk.
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			cupertinoChunk.setStartTimecode(startTime);
			cupertinoChunk.setCacheable(false);
			cupertinoChunk.setStreamMode(streamMode);
			cupertinoChunk.setDuration(duration - startTime);

			if (cupertinoEncInfo != null)
			{
				cupertinoChunk.setEncUrl(cupertinoEncInfo.getEncUrl());
				cupertinoChunk.setEncRepeaterBytes(cupertinoEncInfo.getEncRepeaterBytes());
				cupertinoChunk.setEncMethod(cupertinoEncInfo.getEncMethod());
				cupertinoChunk.setEncIVBytes(cupertinoEncInfo.getEncIVBytes());
				cupertinoChunk.setEncKeyFormat(cupertinoEncInfo.getEncKeyFormat());
				cupertinoChunk.setEncKeyFormatVersion(cupertinoEncInfo.getEncKeyFormatVersion());
				cupertinoChunk.setEncPlayReadyHeader(cupertinoEncInfo.getEncPlayReadyHeader());
			}

			if (isAudio)
				cupertinoChunk.setCodecInfoAudio(aCodecInfo);
			if (isVideo)
				cupertinoChunk.setCodecInfoVideo(vCodedInfo);

			// The packetizer is initialized with the chunk and codec setup before any packet
			// holder is added.
			packetizer.init(cupertinoChunk, dvrProperties, streamMode, vCodecId, vCodedInfo, aCodecId, aCodecInfo, startTime);

			DvrChunkToAMFPacketParser chunkParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPAList = null;
			if (isVideo)
			{
				// Packets are rebuilt with playlistStart added to their timecodes; the parser
				// instance is used only to read the audio chunk's header.
				videoPAList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, playlistStart);
			}
			long msOffset90 = 0;
			List<AMFPacket> audioPAList = null;
			if (isAudio)
			{
				audioPAList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, playlistStart);

				UUIDDvrHeaderData uuidDvrHeaderData = chunkParser.extractHeaderInfo(audioChunk);
				if (uuidDvrHeaderData != null)
				{
					// The offset is the header's 90 kHz start minus its millisecond start times
					// 90: a start of 1000 ms with a 90 kHz value of 90045 gives 45 ticks, and any
					// offset beyond 180 ticks (2 ms) is dropped to 0.
					msOffset90 = uuidDvrHeaderData.packetStart90 - (uuidDvrHeaderData.packetStart * 90);
					if (Math.abs(msOffset90) > 180)
					{
						msOffset90 = 0;
					}
				}
			}

			// Missing audio parameters are read from the first audio packet; codecs other than 2
			// and 10 yield null here, leaving -1, and their audio packets are then skipped in the
			// loop below.
			if (isAudio && audioPAList != null && (frequency == -1 || samplesPerFrame == -1))
			{
				MediaCodecInfoAudio aci2 = extractAudioInfoFromPacket(aCodecId, audioPAList.get(0));
				if (aci2 != null)
				{
					frequency = aci2.getAudioSampleFrequency();
					samplesPerFrame = aci2.getAudioSamplesPerFrame();
				}
			}			

			List<AMFPacket> mergedList=new ArrayList<AMFPacket>();
			
			if (audioPAList != null && !audioPAList.isEmpty())
			{
				// For MP3 the first audio packet is removed before merging, after it has served
				// for parameter detection above.
				if (aCodecId == 2)
				{
					AMFPacket firstAudioPacket = audioPAList.remove(0);
				}
				mergedList.addAll(audioPAList);
			}

			if (videoPAList != null && !videoPAList.isEmpty())
			{
				mergedList.addAll(videoPAList);			
			}
			
			// Audio and video packets are interleaved in the order given by PacketTimeComparator
			// before packetizing.
			Collections.sort(mergedList, new PacketTimeComparator(this));

			CupertinoPacketHolder audioPacketHolder = null;

			int numDVRChunks = 0;
			int packetType = 0;			
			int lastFrequency = -1;
			long lastFrameTime = 0;
			long samplePos = 0;

			CupertinoPacketHolder videoPacketHolder = null;

			for (AMFPacket aps : mergedList)
			{
				packetType = aps.getType();
				videoPacketHolder = packetToHolder(aps);
				aps.setAbsTimecode(videoPacketHolder.getTimecode());

				// Type 9 (FLV video) holders go straight to the packetizer with the video codec
				// info; type 8 (FLV audio) is timed and grouped first.
				if (packetType == 9)
				{
					videoPacketHolder.setCodecInfo(vCodedInfo);
					packetizer.addToChunk(videoPacketHolder, streamMode);
				}
				else if (packetType == 8)
				{
					// Audio packets are dropped whenever the frequency or samples per frame are
					// still unknown.
					if(frequency>0 && samplesPerFrame>0)
					{
						long ts = videoPacketHolder.getTimecode();
						long ts90 = ts * 90 + msOffset90;

						// MP3 and AAC: keep timestamps on the sample grid
						if (aCodecId == 2 || aCodecId == 10)
						{
							// The first frame, or one at a new frequency, anchors the sample
							// position from its timecode: 1000 ms with no offset at 44100 Hz gives
							// sample 44100.
							if (lastFrequency == -1 || lastFrequency != frequency)
							{
								lastFrequency = frequency;
								samplePos = Math.round(((ts * 90 + msOffset90) * lastFrequency) / 90000.0);
							}
							else
							{
								// The next expected frame starts samplesPerFrame later; for
								// example, 44100 + 1024 = 45124 samples is 1023 ms, and if the
								// packet says 1023 (within 1 ms) its 90 kHz time becomes
								// round(45124 × 90000 / 44100) = 92090, otherwise the grid is
								// re-anchored from the packet's own timecode.
								long lastSamplePos = samplePos + samplesPerFrame;
								long lastFrameDuration = (int) Math.abs(Math.round((lastSamplePos * 1000.0) / lastFrequency) - ts);
	
								if (lastFrameDuration <= 1)
								{
									lastFrameTime = Math.round((double) (lastSamplePos * 90000) / lastFrequency);
									samplePos = lastSamplePos;
									ts90 = lastFrameTime;
								}
								else
								{
									samplePos = Math.round(((ts * 90 + msOffset90) * lastFrequency) / 90000.0);
									lastFrameTime = ts;
									ts90 = lastFrameTime * 90 + msOffset90;
								}	
	
							}
						}
						
						videoPacketHolder.setTimecode90(ts90);
											
						// A new block takes its type, codec info and both timecodes from its first
						// audio holder.
						if (audioPacketHolder == null)
						{
							audioPacketHolder = new CupertinoPacketHolder();
							audioPacketHolder.setType(8);
							audioPacketHolder.setCodecInfo(aCodecInfo);
							audioPacketHolder.setTimecode(ts);
							audioPacketHolder.setTimecode90(ts90);
						}
						
						audioPacketHolder.addHolder(videoPacketHolder);

						// Full blocks are flushed as they fill, so with the default of 3, ten
						// audio frames give three full blocks, and the leftover frame is flushed
						// after the loop, for four blocks in total.
						if (audioPacketHolder.getHolders().size() == numDVRChunksPerCupertinoBlock)
						{
							packetizer.addToChunk(audioPacketHolder, streamMode);
							numDVRChunks++;
							audioPacketHolder = null;
						}
					}
				}
			}

			if (audioPacketHolder != null)
			{
				packetizer.addToChunk(audioPacketHolder, streamMode);
				numDVRChunks++;
			}

			// The audio count is the number of blocks, not frames; flushChunk finalizes the chunk
			// data after all holders have been added.
			cupertinoChunk.setAudioCount(numDVRChunks);
			packetizer.flushChunk(null, true);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 10 - -7), logPrefix, dvrStreamStore == null ? Base64.lastIndexOf(58 - -18, "") : dvrStreamStore.getContextStr(), cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));

			return cupertinoChunk;
		}
		catch (Exception e)
		{
			// Any exception ends the conversion, is logged with the store context, and gives null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 63 * 27), logPrefix, dvrStreamStore == null ? JSON.getChars("", 276 / 75) : dvrStreamStore.getContextStr()), e);
		}

		return null;
	}


	/**
	 * Builds audio codec info from one FLV audio packet for AAC (10) or MP3 (2), returning null
	 * for other codecs, for packets too short, or for packets that cannot be parsed.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int aCodecId, AMFPacket aps)
	{
		MediaCodecInfoAudio aci = null;
		if (aCodecId == 10)
		{
			AACFrame f = null;
			// The AAC config starts at offset 2, after the FLV audio header byte and the AAC
			// packet type byte, and those same remaining bytes are stored as the codec config.
			if (aps.getSize() >= 4)
				f = AACUtils.decodeAACCodecConfig(aps.getData(), 2);
			if (f != null)
			{
				byte[] out = new byte[aps.getSize() - 2];
				System.arraycopy(aps.getData(), 2, out, 0, out.length);

				aci = new MediaCodecInfoAudio();
				aci.setCodecId(10);
				aci.setAudioObjectType(f.getProfileObjectType());
				aci.setAudioSamplesPerFrame(f.getSampleCount());
				aci.setAudioChannels(f.getChannels());
				aci.setAudioSampleFrequency(f.getSampleRate());
				aci.setCodecConfig(out);
			}

		}
		else if (aCodecId == 2)
		{
			if (aps.getSize() >= 5)
			{
				byte bte = 0;
				byte[] header = new byte[4];
				MP3HeaderData h = new MP3HeaderData();
				// The 4-byte MP3 frame header is read from offset 1, just after the FLV audio
				// header byte, and is decoded only when syncHeader finds a sync.
				System.arraycopy(aps.getData(), 1, header, 0, header.length);
				int result = MP3BufferedDecoder.syncHeader(bte, header, h);
				if (result != 0)
				{
					MP3BufferedDecoder.decodeHeader(result, 0, h);
					int channelCount = 2;
					// Only channel mode 3 gives one channel; modes 0 to 2 all give two.
					switch (h.h_mode)
					{
						case 0:
							channelCount = 2;
							break;
						case 1:
							channelCount = 2;
							break;
						case 2:
							channelCount = 2;
							break;
						case 3:
							// single channel
							channelCount = 1;
							break;
					}

					int objectType = MP3Utils.layerToObjectType(h.h_layer);
					int mp3Frequency = MP3BufferedDecoder.frequency(h);
					int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(h);

					aci = new MediaCodecInfoAudio();
					aci.setCodecId(2);
					aci.setAudioObjectType(objectType);
					aci.setAudioSamplesPerFrame(samplesPerFrame);
					aci.setAudioChannels(channelCount);
					aci.setAudioSampleFrequency(mp3Frequency);
				}
			}
		}

		return aci;
	}

	/**
	 * Wraps a packet with its type, its FLV codec id, a codec-config flag and its millisecond
	 * timecode plus the same time on the 90 kHz clock (1000 ms becomes 90000); the key-frame flag
	 * is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket p)
	{
		long absTimecode = p.getAbsTimecode();
		boolean isCodecInfo = FLVUtils.isAudioCodecConfig(p) || FLVUtils.isVideoCodecConfig(p);
		int type = p.getType();

		int codecId = 0;

		if (type == 8)
			codecId = FLVUtils.getAudioCodec(p);
		else if (type == 9)
			codecId = FLVUtils.getVideoCodec(p);

		CupertinoPacketHolder ph = new CupertinoPacketHolder(p, type, codecId, isCodecInfo, absTimecode, absTimecode * 90);
		if (type == 9)
		{
			ph.setKey(FLVUtils.isVideoKeyFrame(p));
		}

		return ph;
	}

	/**
	 * Builds a new context from the DVR properties on each call, so forced-live and caching
	 * settings are read again for every request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties props = getDvrProperties(ctx);
		DvrPlayerAdapterContextCupertino dpp = new DvrPlayerAdapterContextCupertino(props, ctx);
		return dpp;
	}
}
