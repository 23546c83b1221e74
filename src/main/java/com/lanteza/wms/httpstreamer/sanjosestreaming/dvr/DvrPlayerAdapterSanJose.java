/*
 * Turns stored DVR recordings into what an HTTP streaming client asks for: a binary bootstrap box
 * listing segments and fragments, text manifests for one stream or for several bitrates, and media
 * chunks of re-packed audio, video and data packets. The bootstrap and manifest methods read
 * manifest entries from an IDvrStreamStore and map them through the base class helpers getEntries
 * and dvrEntriesToShiftedEntries. They take their settings from a DvrPlayerAdapterContextSanJose
 * that createContext builds anew on each call. Chunk conversion parses DVR chunks into AMF
 * packets, puts generated codec-config packets in front, sorts the rest by time, and feeds each
 * one through toPacketHolder, addPacketHolder and encryptAndAddHolder into a
 * LiveStreamPacketizerSanJoseChunk. The only state kept between calls is the bootstrap version
 * counter and the optional encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps state only in sequence and encryptor. Every other result comes from the arguments and the
 * stream store, so all streams this instance builds bootstraps for share one version counter.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;
	
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When set, every block passes through encryptChunk before it joins a chunk. While null,
	 * blocks are added as built.
	 */
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Written as the bootstrap info version and post-incremented, so the first bootstrap gets 0,
	 * the next 1, and so on. As an int it wraps to negative after Integer.MAX_VALUE, and the same
	 * four bytes are still written.
	 */
	private int sequence = 0;
	/**
	 * Holds a finished bootstrap byte array with the timecode span it covers. A value of -1 in
	 * either timecode means it was not set.
	 */
	class ABSTData
	{
		byte[] data = null;
		long startTimecode = -1;
		long stopTimecode = -1;
	}
			
	/**
	 * Resolves the debug flag in three steps: the base class value, then the HTTP context
	 * properties, then the application instance's DVR properties. Each lookup uses the previous
	 * result as its default, so a missing key keeps the earlier answer and the last one present
	 * wins.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean isDebug = super.isDebug(httpContext);

		if (httpContext != null)
		{
			isDebug = httpContext.getProperties().getPropertyBoolean(JSON.getChars("", -43 - 36), isDebug);
			if (httpContext.getAppInstance() != null)
				isDebug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(44 + 121, ""), isDebug);
		}

		return isDebug;
	}

	/**
	 * Filters and converts one packet holder for a chunk. Audio (8) and video (9) holders flagged
	 * as codec config are dropped here, so config packets found inside the stream never reach the
	 * chunk. The ones generateVideoConfigHolder and generateAudioConfigHolder build are flagged
	 * false and pass. If holderToRTMPBlock returns null, nothing is added.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		SanJoseTSHolder outHolder = null;
		byte[] block = null;

		// Audio path: the new holder wraps the whole converted block at offset 0 and carries no
		// key flag.
		if (holder.getType() == 8)
		{
			if (holder.isCodecConfig() == false)
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					// The copied data length, not the block length, is what addHolderToChunk adds
					// to the chunk's data size.
					outHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					outHolder.setDataLen(holder.getDataLen());

					encryptAndAddHolder(chunk, outHolder);
				}

			}
		}
		else if (holder.getType() == 9)
		{
			// Video path: same as audio, except the keyframe flag is carried over so
			// addHolderToChunk can count key frames.
			if (holder.isCodecConfig() == false)
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					outHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					outHolder.setDataLen(holder.getDataLen());

					if (holder.getType() == 9)
						outHolder.setKey(holder.isKey());

					encryptAndAddHolder(chunk, outHolder);
				}
			}
		}
		else
		{
			// Any other type, such as the type 18 leading block or data packets, is kept whenever
			// it converts, with no codec-config check.
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				outHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				outHolder.setDataLen(holder.getDataLen());

				encryptAndAddHolder(chunk, outHolder);
			}
		}
	}

	/**
	 * A null holder is ignored. With an encryptor, the holder's byte range is encrypted and the
	 * holder is pointed at the new array, offset 0 and full length, before it is added.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		byte[] block = null;
		int offset = 0;
		int length = 0;
		byte[] encBlock = null;

		if (holder != null)
		{
			if (this.encryptor != null)
			{
				block = holder.getBlock();
				offset = holder.getOffset();
				length = holder.getLen();
				encBlock = this.encryptor.encryptChunk(block, offset, length, true);

				// If encryptChunk returns null, the holder keeps its unencrypted block and is
				// still added.
				if (encBlock != null)
				{
					holder.setBlock(encBlock);
					holder.setOffset(0);
					holder.setLen(encBlock.length);
				}
			}

			addHolderToChunk(chunk, holder);
		}
	}

	/**
	 * Updates the chunk's counters and appends the holder's bytes. A null chunk leaves everything
	 * unchanged.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		byte[] block = null;
		if (chunk != null)
		{
			block = holder.getBlock();

			// Only audio and video move a counter. Type 18 and data blocks add bytes and data size
			// but are counted nowhere.
			switch (holder.getType())
			{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			}

			// Blocks are appended in call order, so the first holder added becomes block 0.
			// convertDvrChunks relies on this when it writes the chunk size.
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Builds the bootstrap for one rendition of a multi-bitrate set. It returns null if the store
	 * or its manifest is missing, or if no entries match. Otherwise it hands the alignment on to
	 * buildAbst so the entries are shifted together with the other renditions.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment sourceAlignment)
	{
		byte[] abst = null;

		try
		{
			if (dvrStreamStore == null)
				return null;

			if (sourceAlignment != null)
				sourceAlignment.get(dvrStreamStore.getStreamName());

			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			if (dvrManifest == null)
				return null;

			// The request is first converted to the DVR time scale through the manifest's time
			// map. The third argument is false here, unlike the single-stream variant.
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest), false);

			// An empty match returns null quietly, with nothing logged.
			if (dvrEntries != null && !dvrEntries.isEmpty())
			{
				abst = buildAbst(httpContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, sourceAlignment);
			}

		}
		catch (Exception e)
		{
			// The store is known to be non-null here, because the null case returned before
			// anything in the try block could throw.
			String errorStr = String.format(JSON.getChars("", 117 + 67), Base64.lastIndexOf(7 * 55, ""), dvrStreamStore.getContextStr());
			WMSLoggerFactory.getLogger(loggerClass).error(errorStr, e);
		}

		return abst;
	}

	/**
	 * Single-stream counterpart of getMultiBitratePlaylistAbst. It passes true to getEntries and
	 * no alignment, and any exception is logged and turned into a null result.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		byte[] abst = null;

		try
		{
			if (dvrStreamStore == null)
				return null;

			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			if (dvrManifest == null)
				return null;

			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest), true);

			if (dvrEntries != null && !dvrEntries.isEmpty())
			{
				abst = buildAbst(httpContext, dvrStreamStore, dvrEntries, dvrStreamStore.getStreamName(), dvrPlaylistRequest, null);
			}

		}
		catch (Exception e)
		{
			String errorStr = String.format(Base64.lastIndexOf(59 * 15, ""), JSON.getChars("", 41 + 100), dvrStreamStore.getContextStr());
			WMSLoggerFactory.getLogger(loggerClass).error(errorStr, e);
		}

		return abst;
	}

	/**
	 * Writes the bootstrap box: a header, one segment run table and one fragment run table. Each
	 * size field is reserved first and patched once its content is written. It returns null if
	 * there are no entries, no store, no shifted entries, or if writing fails.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment sourceAlignment)
	{
		boolean isDebug = isDebug(httpContext);

		if (CollectionUtils.isEmpty(dvrEntries) || dvrStreamStore == null)
			return null;

		// Settings such as timeScale and durationToleranceMs are read from a context built for
		// this call only.
		DvrPlayerAdapterContextSanJose context = this.createContext(httpContext);

		// Entry times are scaled by timeScale/1000 before they are written. With a timescale of
		// 1000 the factor is 1.0; with 90000 it is 90, so an entry start of 2000 becomes 180000.
		double fragAlignFactor = 1.0 * context.timeScale / 1000.0;

		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, dvrEntries, dvrPlaylistRequest, sourceAlignment);
		// An empty shift result ends the build. The failure details are logged only when the MBR
		// debug setting asks for them.
		if (CollectionUtils.isEmpty(shiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(httpContext))
			{
				logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, dvrPlaylistRequest, sourceAlignment);
			}
			return null;
		}

		int nShiftedEntries = shiftedEntries.size();
		// The bootstrap is marked live only when the request is live and the store is still live.
		boolean isLiveRequest = dvrPlaylistRequest.isLiveRequest();
		if (dvrStreamStore != null)
			isLiveRequest = isLiveRequest && dvrStreamStore.isLive();

		SanJoseRandomAccessBuffer rab = null;
		DvrMbrShiftedEntry startAbstEntry = null;
		DvrMbrShiftedEntry endAbstEntry = null;
		long startTimecode = -1;
		long stopTimecode = -1;
		// generate ABST
		try
		{
			// Exactly one segment run entry is written, which puts all fragments in segment 1.
			int segmentRunEntryCount = 1;
			String streamNameHereStr = streamName;
			String qualityName = Base64.lastIndexOf(74 + 103, "");
			String drmData = "";
			String metaData = "";
			String segmentQuality = "";
			String fragmentQuality = "";

			// The last entry's start becomes the current media time. The first entry is only
			// logged.
			startAbstEntry = (DvrMbrShiftedEntry) shiftedEntries.get(0);
			endAbstEntry = (DvrMbrShiftedEntry) shiftedEntries.get(nShiftedEntries - 1);
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1213 / 239), dvrStreamStore.getContextStr(), startAbstEntry));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 72 - 67), dvrStreamStore.getContextStr(), endAbstEntry));
			}

			// estimate the buffer size
			int estimatedABSTLength = 0;

			// The fixed fields below come to 88 bytes before any strings: 40 for the header up to
			// the quality count, 26 for the segment table with its one 8-byte run entry, and 22
			// for the fragment table header. Each string then adds getABSTStringLength.
			estimatedABSTLength += 8; // atom size + name
			estimatedABSTLength += 4; // version + flags
			estimatedABSTLength += 4; // bootstrap info version
			estimatedABSTLength += 1; // profile, live and update flags
			estimatedABSTLength += 4; // timescale
			estimatedABSTLength += 8; // current media time
			estimatedABSTLength += 8; // smpte time code

			estimatedABSTLength += SanJoseUtilities.getABSTStringLength(streamNameHereStr);

			estimatedABSTLength += 1; // server entry count
			estimatedABSTLength += 1; // empty server entry
			estimatedABSTLength += 1; // quality entry count

			estimatedABSTLength += SanJoseUtilities.getABSTStringLength(qualityName) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);

			estimatedABSTLength += 1; // segment run table count
			estimatedABSTLength += 8; // atom size + name
			estimatedABSTLength += 4; // version + flags
			estimatedABSTLength += 1; // quality entry count
			estimatedABSTLength += SanJoseUtilities.getABSTStringLength(segmentQuality);
			estimatedABSTLength += 4; // segment run entry count
			// Each segment run entry holds two 4-byte numbers, so one entry adds 8 bytes.
			estimatedABSTLength += segmentRunEntryCount << 3;

			estimatedABSTLength += 1; // fragment run table count
			estimatedABSTLength += 8; // atom size + name
			estimatedABSTLength += 4; // version + flags
			estimatedABSTLength += 4; // timescale
			estimatedABSTLength += 1; // quality entry count
			estimatedABSTLength += SanJoseUtilities.getABSTStringLength(fragmentQuality);
			estimatedABSTLength += 4; // fragment run entry count

			// Sixteen bytes are added per shifted entry, matching the 4-byte id, 8-byte start and
			// 4-byte duration of a fragment run entry. Ten entries add 160 bytes. Merged fragments
			// only make this larger than needed.
			rab = new SanJoseRandomAccessBuffer(estimatedABSTLength + (nShiftedEntries << 4));

			byte[] tmp4 = new byte[4];
			byte[] tmp8 = new byte[8];

			// Atom size + name : 4 + 4 bytes
			long abstAtomSizeOffset = rab.getFilePointer();
			// Reserves the outer box size at abstAtomSizeOffset. The zeros written here are
			// overwritten by writeAtomSize once everything is written.
			rab.write(tmp4);
			rab.write(JSON.getChars("", -60 - 51).getBytes());

			// version 1 byte + flags 3 bytes : 4 bytes
			BufferUtils.longToByteArray(1, tmp4, 0, 1);
			rab.write(tmp4, 0, 1);
			BufferUtils.longToByteArray(0, tmp4, 0, 3);
			rab.write(tmp4, 0, 3);

			// bootstrap info version
			BufferUtils.intToByteArray(sequence++, tmp4, 0, 4);
			// Each call consumes one version number, including calls whose bootstrap is later
			// discarded because of an error.
			rab.write(tmp4);

			int profile = 0;
			boolean isUrlStreaming = true;
			// Live adds 32 and URL streaming adds 1, with profile 0 shifted to the top two bits. A
			// live request gives 33; a non-live one gives 1.
			int flags = (profile << 6) + (isLiveRequest ? 32 : 0) + (isUrlStreaming ? 1 : 0);
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1013 / 165, ""), dvrStreamStore.getContextStr(), profile, isLiveRequest, isUrlStreaming, flags));
			}
			BufferUtils.intToByteArray(flags, tmp4, 0, 1);
			rab.write(tmp4, 0, 1);

			// writing timescale
			BufferUtils.longToByteArray(context.timeScale, tmp8, 0, 4);
			// Only the first four bytes of tmp8 are written, holding the timescale as a 4-byte
			// field.
			rab.write(tmp8, 0, 4);

			// writing current media time
			long currentMediaTime = Math.round(fragAlignFactor * endAbstEntry.start);
			// Rounded to the nearest unit. With a factor of 90 and a last entry start of 61000,
			// the value is 5490000.
			BufferUtils.longToByteArray(currentMediaTime, tmp8, 0, 8);
			rab.write(tmp8);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 53 * 49), dvrStreamStore.getContextStr(), currentMediaTime));
			}

			// writing smpte time code
			BufferUtils.longToByteArray(0L, tmp8, 0, 8);
			rab.write(tmp8);

			// The name is written with the platform default charset and then a zero terminator.
			rab.write(streamNameHereStr.getBytes());
			// null terminator
			rab.write(0);

			// one empty server entry
			rab.write(1);
			rab.write(0);

			// one quality entry
			rab.write(1);
			// A single quality entry is written, followed by the DRM and metadata strings, each
			// ending with a zero byte.
			rab.write(qualityName.getBytes());
			// null terminator
			rab.write(0);

			rab.write(drmData.getBytes());
			// null terminator
			rab.write(0);

			rab.write(metaData.getBytes());
			// null terminator
			rab.write(0);

			// segment run table count
			rab.write(1);

			// segment run table atom
			long segmentTableOffset = rab.getFilePointer();
			// These four bytes are whatever tmp4 last held. They only reserve space for the
			// segment table size, which writeAtomSize fills in below.
			rab.write(tmp4);
			rab.write(JSON.getChars("", 13 * 37).getBytes());

			BufferUtils.longToByteArray(1, tmp4, 0, 1);
			rab.write(tmp4, 0, 1);
			// The low flag bits repeat the URL streaming choice, so they come out as 1 while
			// isUrlStreaming is true.
			BufferUtils.longToByteArray(isUrlStreaming ? 1 : 0, tmp4, 0, 3);
			rab.write(tmp4, 0, 3);

			// quality entry count
			rab.write(1);

			rab.write(segmentQuality.getBytes());
			// null terminator
			rab.write(0);

			// segment run entry count
			BufferUtils.longToByteArray(segmentRunEntryCount, tmp4, 0, 4);
			rab.write(tmp4);

			int firstSegment = 1;
			// With one run entry this writes the pair (1, nShiftedEntries). For 12 shifted entries
			// that is segment 1 holding 12 fragments.
			for (int i = 0; i < segmentRunEntryCount; i++)
			{
				if (isDebug)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 9 * 39), dvrStreamStore.getContextStr(), i, firstSegment, nShiftedEntries));
				BufferUtils.longToByteArray(firstSegment, tmp4, 0, 4);
				rab.write(tmp4);
				BufferUtils.longToByteArray(nShiftedEntries, tmp4, 0, 4);
				rab.write(tmp4);
				firstSegment++;
			}

			// Patches the segment table size now that its last byte is written.
			rab.writeAtomSize(segmentTableOffset);

			// fragment run table count
			rab.write(1);

			// fragment run table atom
			long afragmentTableSizeOffset = rab.getFilePointer();
			// Reserves the fragment run table size field, which is patched after the fragment
			// loop.
			rab.write(tmp4);
			rab.write(JSON.getChars("", 60 + 34).getBytes());

			BufferUtils.longToByteArray(1, tmp4, 0, 1);
			rab.write(tmp4, 0, 1);
			BufferUtils.longToByteArray(isUrlStreaming ? 1 : 0, tmp4, 0, 3);
			rab.write(tmp4, 0, 3);

			// The fragment table repeats the same timescale, so its starts and durations use the
			// same units as the current media time.
			BufferUtils.intToByteArray(context.timeScale, tmp4, 0, 4);
			rab.write(tmp4);

			// quality entry count
			rab.write(1);

			rab.write(fragmentQuality.getBytes());
			// null terminator
			rab.write(0);

			// count of fragments
			FragmentEntries allFrags = buildFragmentEntries(shiftedEntries, context.durationToleranceMs);
			// The count written is the number of collapsed fragment runs, which can be smaller
			// than nShiftedEntries.
			BufferUtils.longToByteArray(allFrags.entries.size(), tmp4, 0, 4);
			rab.write(tmp4);

			for (FragmentEntry frag : allFrags.entries)
			{

				BufferUtils.longToByteArray(frag.id, tmp4, 0, 4);
				rab.write(tmp4);

				// Start and duration are rounded separately. With a factor of 1.0 a 3999.6 result
				// becomes 4000, so summed durations can differ from the gaps between starts by
				// rounding.
				long fragmentStart = (long) (Math.round(fragAlignFactor * frag.startTime));
				int fragDuration = (int) (Math.round(fragAlignFactor * frag.duration));
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 12 - 30), dvrStreamStore.getContextStr(), frag.id, frag.startTime, fragmentStart, frag.duration, fragDuration));
				}
				BufferUtils.longToByteArray(fragmentStart, tmp8, 0, 8);
				rab.write(tmp8);

				BufferUtils.intToByteArray(fragDuration, tmp4, 0, 4);
				rab.write(tmp4);
			}
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(61 * 29, ""), dvrStreamStore.getContextStr(), allFrags.totalDuration));

			}

			// update fragment run table size
			rab.writeAtomSize(afragmentTableSizeOffset);

			// write the ABST atom size
			rab.writeAtomSize(abstAtomSizeOffset);

			// Both the fragment table size and the outer size have been patched by this point, and
			// each one spans from its placeholder to the current end.
			rab.close();
		}
		catch (Exception e)
		{
			String errorStr = String.format(JSON.getChars("", 101 / 33), JSON.getChars("", 127 + 70), streamName);
			WMSLoggerFactory.getLogger(loggerClass).error(errorStr, e);
			// A partly written buffer is never returned.
			return null;
		}

		if (rab != null)
		{
			ABSTData absData = new ABSTData();
			absData.data = rab.toArray();
			absData.startTimecode = startTimecode;
			absData.stopTimecode = stopTimecode;
		}

		// rab is always set when execution gets here, because any failure before or after its
		// creation returned null in the catch.
		return rab.toArray();
	}

	/**
	 * Result of buildFragmentEntries. totalDuration sums every shifted entry, including those
	 * merged into an earlier run.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();

		@Override
		public String toString()
		{
			return String.format(JSON.getChars("", 11 * 5), entries.size() , totalDuration );
		}
	}

	/**
	 * One fragment run entry, with start and duration still in entry units before timescale
	 * scaling.
	 */
	protected class FragmentEntry
	{
		public long id; 
		public long startTime;
		public long duration;
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(75 + 5, ""), id , startTime , duration);
		}
	}

	/**
	 * Merges consecutive entries of similar duration into runs. An entry opens a new run only when
	 * its duration differs by more than the tolerance from the duration of the run's first entry.
	 * It is compared to that first entry, not to its direct neighbour, so drift cannot build up
	 * inside a run. An empty list gives no entries and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int propertyDurationToleranceMs)
	{
		FragmentEntries ret = new FragmentEntries();
		long crtFragDuration = -1;
		long totalDuration = 0;
		
		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			// For durations 4000, 4010, 3990, 6000 and a tolerance of 20, only the first and the
			// last open runs. That yields two entries, and totalDuration is 18000.
			long nextFragDuration = shiftedEntry.stop - shiftedEntry.start;
			
			totalDuration += nextFragDuration;
			
			// an entry whose duration is within tolerance of the previous run needs no own entry
			if (crtFragDuration != -1 && Math.abs(nextFragDuration - crtFragDuration) <= propertyDurationToleranceMs)
				continue;
	
			long crtFragStartTime = shiftedEntry.start;
			// Ids are one more than the entry's index, so a run starting at index 4 is listed as
			// fragment 5.
			FragmentEntry fe = new FragmentEntry(shiftedEntry.index + 1L, crtFragStartTime, nextFragDuration);
			ret.entries.add(fe);
	
			// A negative tolerance never matches the check above, so every entry gets its own run.
			crtFragDuration = nextFragDuration;
		}
		ret.totalDuration = totalDuration;
		return ret;
	}
					
	/**
	 * Builds one media chunk from matching video, audio and data DVR chunks. It returns null if
	 * the store is missing or if neither audio nor video has both an entry and a chunk. The result
	 * holds a size-prefixed leading block, generated codec configs, and every packet sorted by
	 * time.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, int incarnation, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isMp3Audio = false;
		boolean isDebug = isDebug(httpContext);

		if (isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(848 / 173, ""), JSON.getChars("", 46 - 45), dvrStreamStore.getContextStr(), incarnation, videoEntry, audioEntry, dataEntry, timecodeOffset));

		boolean isVideo = false;
		boolean isAudio = false;

		if (videoEntry != null && videoChunk != null)
			isVideo = true;

		if (audioEntry != null && audioChunk != null)
			isAudio = true;

		if (!isAudio && !isVideo)
			return null;

		boolean isData = false;

		if (dataEntry != null && dataChunk != null)
			isData = true;

		long startChunkTimecode = 0;
		long stopChunkTimecode = 0;

		// The chunk's time span comes from the video entry when video is present, and otherwise
		// from audio.
		if (isVideo)
		{
			if (videoEntry != null)
			{
				startChunkTimecode = videoEntry.getStartTimecode();
				stopChunkTimecode = videoEntry.getStopTimecode();
			}
		}
		else if (isAudio)
		{
			if (audioEntry != null)
			{
				startChunkTimecode = audioEntry.getStartTimecode();
				stopChunkTimecode = audioEntry.getStopTimecode();
			}
		}

		// The chunk is marked not cacheable, stream mode 1, with no encryption URL or repeater
		// bytes. Its start is shifted by timecodeOffset, but its duration is not.
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(incarnation);
		long chunkDuration = stopChunkTimecode - startChunkTimecode;

		// set start timecode
		chunk.setStartTimecode(startChunkTimecode + timecodeOffset);

		// set cacheable
		chunk.setCacheable(false);

		// set segment url
		chunk.setEncUrl(null);

		// set segment repeater
		chunk.setEncRepeaterBytes(null);

		// set stream mode
		chunk.setStreamMode(1);

		// set the chunk duration
		chunk.setDuration(chunkDuration);

		// set chunk audio media info
		if (audioChunk != null)
		{
			// Only codec id 2 turns on the MP3 packet filter used in the loop below.
			MediaCodecInfoAudio audioCodecInfo = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(audioCodecInfo);
	
			if (audioCodecInfo != null &&audioCodecInfo.getCodecId()== 2)
				isMp3Audio = true;
		}

		// set chunk video info
		if (videoChunk != null)
		{
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		}
		// start processing the packets

		// leading block: 4 byte size, filled in once the chunk is complete, and a 4 byte name
		byte[] blocks5 = new byte[8];
		// Bytes 4 to 7 get the block name. Bytes 0 to 3 stay zero until the whole chunk size is
		// known.
		System.arraycopy(JSON.getChars("", 39 * 41).getBytes(), 0, blocks5, 4, 4);
		SanJoseTSHolder metadataHolder = new SanJoseTSHolder(18, -1, blocks5, 0, blocks5.length, startChunkTimecode + timecodeOffset);
		// Added before any packet so it becomes block 0 of the chunk.
		encryptAndAddHolder(chunk, metadataHolder);

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		// The parser applies timecodeOffset, which is why later toPacketHolder calls pass 0 and
		// the offset is not added twice.
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null) 
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);

		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Only the first packet of each track is tried as a config source. If it does not
			// produce codec info, the chunk starts without a config for that track.
			AMFPacket videoCodecConfigPacket = videoPackets.get(0);
			SanJosePacketHolder videoCodecConfigHolder = generateVideoConfigHolder(startChunkTimecode + timecodeOffset, videoCodecConfigPacket);
			if (videoCodecConfigHolder != null)
			{
				this.addPacketHolder(chunk, videoCodecConfigHolder);
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			AMFPacket audioCodecConfigPacket = audioPackets.get(0);
			SanJosePacketHolder audioCodecConfigHolder = generateAudioConfigHolder(startChunkTimecode + timecodeOffset, audioCodecConfigPacket);
			if (audioCodecConfigHolder != null)
			{
				addPacketHolder(chunk, audioCodecConfigHolder);
			}
		}

		// Tracks are merged as audio, then video, then data. Collections.sort is stable, so
		// packets that compare equal keep that order.
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			packets.addAll(audioPackets);
		if (videoPackets != null && !videoPackets.isEmpty())
			packets.addAll(videoPackets);
		if (dataPackets != null && !dataPackets.isEmpty())
			packets.addAll(dataPackets);

		Collections.sort(packets, new DvrPlayerAdapterBase.PacketTimeComparator(this));

		if (packets != null && !packets.isEmpty())
		{
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = (AMFPacket) packets.get(i);
				// For MP3 audio the 5-byte size filter applies to every packet in the merged list,
				// video and data included.
				if (isMp3Audio)
				{
					if (packet.getData().length > 5)
						addPacketHolder(chunk, toPacketHolder(packet, 0));
				}
				else
					addPacketHolder(chunk, toPacketHolder(packet, 0));
			}
		}

		// write chunk Size
		LiveStreamingSanJoseBlock block5_ = (LiveStreamingSanJoseBlock) chunk.getBlockList().get(0);
		// Fills the leading block's zero size bytes with the final chunk size. This only works
		// because block 0 is the leading block added first.
		BufferUtils.longToByteArray(chunk.getSize(), block5_.getBuffer(), block5_.getOffset(), 4);

		if (isDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 21 * 3), Base64.lastIndexOf(57 * 41, ""), dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

		return chunk;
	}


	/**
	 * Builds a standalone H.264 sequence-header packet at the given timecode from the codec info
	 * toPacketHolder decoded. It returns null if the packet is not codec 7 or no config bytes were
	 * found.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode , AMFPacket videoCodecConfigPacket)
	{
		SanJosePacketHolder ret = null;
		SanJosePacketHolder videoCodecConfigHolder = toPacketHolder(videoCodecConfigPacket, 0);
		if (videoCodecConfigHolder.getCodec()==7)
		{
			MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)videoCodecConfigHolder.getCodecInfo();
			if (codecInfo != null)
			{
				byte[] videoCodecConfig = codecInfo.getCodecConfig();
				if (videoCodecConfig != null)
				{
					// Bytes 2 to 4 stay zero. A 40-byte AVCC record gives a 45-byte tag with the
					// record starting at index 5.
					byte[] videoTagCodecConfig = new byte[videoCodecConfig.length + 5];
					videoTagCodecConfig[0] = 0x17; // keyframe H264
					videoTagCodecConfig[1] = 0x00; // AVC sequence header
					System.arraycopy(videoCodecConfig, 0, videoTagCodecConfig, 5, videoCodecConfig.length);

					AMFPacket videoPacket = new AMFPacket(9, 0, videoTagCodecConfig.length);
					videoPacket.setAbsTimecode(timecode);
					videoPacket.addData(videoTagCodecConfig, 0, videoTagCodecConfig.length);
					// Flagged as not codec config so addPacketHolder keeps it while dropping the
					// stream's own config packets.
					ret = new SanJosePacketHolder(videoPacket, 9, 7, false, timecode);
				}
			}
		}
		
		return ret;
	}


	/**
	 * Builds a standalone AAC config packet at the given timecode, or returns null if the packet
	 * is not codec 10 or carries no decoded config.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioCodecConfigPacket)
	{
		SanJosePacketHolder ret = null;
		SanJosePacketHolder audioCodecConfigHolder = toPacketHolder(audioCodecConfigPacket, 0);
		if (audioCodecConfigHolder.getCodec()==10)
		{
			MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)audioCodecConfigHolder.getCodecInfo();
			if (codecInfo != null)
			{
				byte[] audioCodecConfig = codecInfo.getCodecConfig();
				if (audioCodecConfig != null)
				{
					// Two header bytes precede the config. A 2-byte AudioSpecificConfig gives a
					// 4-byte packet.
					byte[] audioTagCodecConfig = new byte[audioCodecConfig.length + 2];
					audioTagCodecConfig[0] = (byte) 0xaf; // audio AAC
					audioTagCodecConfig[1] = 0x00; // codec config
					System.arraycopy(audioCodecConfig, 0, audioTagCodecConfig, 2, audioCodecConfig.length);

					AMFPacket audioPacket = new AMFPacket(8, 0, audioTagCodecConfig.length);
					audioPacket.setAbsTimecode(timecode);
					audioPacket.addData(audioTagCodecConfig, 0, audioTagCodecConfig.length);

					ret = new SanJosePacketHolder(audioPacket, 8, 10, false, timecode);
				}
			}
		}
		return ret;
	}

	/**
	 * Wraps an AMF packet in a holder with its type, codec, keyframe flag and shifted timecode.
	 * For H.264 and AAC config packets it also decodes the config into codec info attached to the
	 * holder.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket packet, long timecodeOffset)
	{
		long timecode = packet.getAbsTimecode();
		// True for either an audio or a video config packet. addPacketHolder uses this flag to
		// drop such packets.
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet) ? true : false;

		int type = packet.getType();
		int codec = 0;

		// Packets that are neither audio nor video keep codec 0.
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode + timecodeOffset);

		if (type == 9)
		{
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

			// The AVCC record is decoded from offset 5, after the 5-byte video tag header. Packets
			// of 5 bytes or fewer are not decoded.
			if (isVideoCodecConfig && codec == 7)
			{
				H264CodecConfigInfo codecConfigInfo = null;

				if (packet.getSize() > 5)
					codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);

				if (codecConfigInfo != null)
				{
					// Copies every byte after the 5-byte header as the raw codec config, so a
					// 45-byte packet yields 40 bytes.
					byte[] codecConfig = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
					MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
					codecInfo.setCodecId(7);
					codecInfo.setVideoLevel(codecConfigInfo.levelIDC);
					codecInfo.setVideoProfile(codecConfigInfo.profileIDC);
					codecInfo.setVideoWidth(codecConfigInfo.width);
					codecInfo.setVideoHeight(codecConfigInfo.height);
					codecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
					codecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
					codecInfo.setFrameRate(codecConfigInfo.frameRate);
					codecInfo.setCodecConfig(codecConfig);
					holder.setCodecInfo(codecInfo);
				}
			}
		}
		else if (type == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet))
			{
				// AAC config
				if (codec == 10)
				{
					AACFrame aacFrame = null;

					// At least 4 bytes are needed so there is config data after the 2-byte audio
					// header.
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

					if (aacFrame != null)
					{
						// The raw AAC config is everything after the 2 header bytes.
						byte[] codecConfig = new byte[packet.getSize() - 2];

						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfig);
						holder.setCodecInfo(audioCodecInfo);
					}
				}
			}
			// MP3 config
			if (codec == 2 && packet.getSize() >= 5)
			{
				// The 4 MP3 header bytes are read from index 1, after the one audio header byte,
				// which is why 5 bytes are the minimum.
				byte[] header = new byte[4];
				MP3HeaderData mp3Data = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, header, 0, 4);

				// syncHeader returns 0 when no valid frame header is found, and then nothing is
				// decoded.
				int dwHeader = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3Data);
				if (dwHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(dwHeader, 0, mp3Data);

					// Mode 3 maps to one channel. Modes 0 to 2 and any other value give two.
					int iChannelCount = 2;

					switch (mp3Data.h_mode)
					{
					case 0:
						iChannelCount = 2;
						break;
					case 1:
						iChannelCount = 2;
						break;
					case 2:
						iChannelCount = 2;
						break;
					case 3:
						iChannelCount = 1;
						break;
					}

					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(2);
					audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Data.h_layer));
					audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Data));
					audioCodecInfo.setAudioChannels(iChannelCount);
					audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Data));
				}
			}
		}
		return holder;
	}
		
	/**
	 * Builds a single-stream manifest. It looks up the codec and metadata entries that apply at
	 * the first entry's start and passes them to the seven-argument overload. Missing entries are
	 * logged as a warning and return null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(httpContext);

		try
		{
			// The request is passed as given, without the timescale conversion that the bootstrap
			// methods apply before getEntries.
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, dvrPlaylistRequest, true);
			if (dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(38 + 20, ""), Base64.lastIndexOf(1446 / 218, ""), dvrStreamStore.getContextStr()));
				return null;
			}

			long startTimecode = dvrEntries.get(0).getStartTimecode();

			IDvrManifest dvrManifest = dvrStreamStore.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(startTimecode);

			if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) codecEntryForTime;

			DvrManifestOnMetadataEntry metadataEntry = null;
			DvrManifestOnMetadataEntry metadataEntryForTime = dvrManifest.getMetadataEntryForTime(startTimecode);
			if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
				metadataEntry = (DvrManifestOnMetadataEntry) metadataEntryForTime;

			String playlistContent = getPlaylistF4M(httpContext, dvrStreamStore, dvrStreamStore.getStreamName(), dvrEntries, codecEntry, metadataEntry, dvrPlaylistRequest);
			if (isDebug)
			{
				// The debug copy goes to standard output rather than to the logger.
				System.out.println(JSON.getChars("", 37 * 17) + playlistContent);
			}
			return playlistContent;
		}
		catch (Exception e)
		{
			String errorStr = String.format(JSON.getChars("", -34 - 21), Base64.lastIndexOf(965 / 149, ""), dvrStreamStore.getContextStr());
			WMSLoggerFactory.getLogger(loggerClass).error(errorStr, e);
		}

		return null;
	}

	/**
	 * Copies the entry's metadata bytes into a new packet. Null or empty data leaves the packet
	 * without a data buffer, and the result is never null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataEntry)
	{
		AMFPacket metadataPacket = null;
		metadataPacket = new AMFPacket();

		byte[] metadataData = metadataEntry.getData();
		if (metadataData != null)
		{
			int dataLen = metadataData.length;
			if (dataLen > 0)
			{
				byte[] data = new byte[dataLen];
				System.arraycopy(metadataData, 0, data, 0, dataLen);
				metadataPacket.setDataBuffer(data);
			}
		}

		return metadataPacket;
	}

	/**
	 * A byte range inside block: boffset is its start and bsize is its length.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Converts a metadata entry into an RTMP block and marks the region inside it that is encoded
	 * into manifests or parsed for dimensions. A null entry returns null.
	 */
	private final MetaBlockHolder toMetaBlockHolder(DvrManifestOnMetadataEntry metadataEntry, long timecode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();

		if (metadataEntry == null)
			return null;

		AMFPacket metaPacket = createAMFPacketFromMetadataRecord(metadataEntry);
		if (metaPacket == null)
			return null;

		SanJosePacketHolder metadataHolder = new SanJosePacketHolder(metaPacket, 18, -1, false, timecode);
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(metadataHolder);
		// The region skips the first 11 bytes and leaves off the last 4, so a 200-byte block gives
		// offset 11 and size 185.
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15;
		int skip = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset + skip] == 0)
			skip++;

		return metaBlockHolder;
	}

	/**
	 * The constructor takes height first and then width, the reverse of the field order.
	 */
	class DimensionHolder
	{
		public int width;
		public int height;
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Reads the width and height from the second AMF value of the metadata region when it is an
	 * object (type 3) or a mixed array (type 8). Parse failures and any other type give 0 by 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dh = new DimensionHolder(0, 0);
		if (metaBlockHolder == null || metaBlockHolder.block == null)
			return dh;

		AMFDataList metadataDataList = null;
		try
		{
			// Parse errors are ignored, and the null list then leads to the zero result.
			metadataDataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch (Exception e)
		{
		}

		if (metadataDataList != null && metadataDataList.size() >= 2)
		{
			int metadataType = metadataDataList.getType(1);
			if (metadataType == 3)
			{
				AMFDataObj metaObj = (AMFDataObj) metadataDataList.get(1);
				dh.width = metaObj.getInt(JSON.getChars("", 6 - -22));
				dh.height = metaObj.getInt(Base64.lastIndexOf(116 + 89, ""));
			}
			else if (metadataType == 8)
			{
				AMFDataMixedArray metaObj = (AMFDataMixedArray) (Object) metadataDataList.get(1);
				dh.width = metaObj.getInt(Base64.lastIndexOf(636 / 103, ""));
				dh.height = metaObj.getInt(Base64.lastIndexOf(3 - -19, ""));
			}
		}
		return dh;
	}
	
	/**
	 * Assembles a single-stream manifest. It fills in dimensions, stream type (live or recorded),
	 * DVR window or duration, bootstrap and media lines and optional base64 metadata, using values
	 * from the context and the store. It returns null for no entries or on any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, String storeName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metadataEntry, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		boolean isDebug = false;
		if (httpContext != null)
			isDebug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose context = createContext(httpContext);

		try
		{
			long playlistStart = 0;
			boolean isLiveRequest = true;

			// A recorded store or a non-live request both turn the manifest into the recorded
			// type.
			if (dvrStreamStore.isLive() == false || dvrPlaylistRequest.isLiveRequest() == false)
				isLiveRequest = false;

			if (dvrPlaylistRequest != null)
				playlistStart = dvrPlaylistRequest.getPlaylistStart();

			String prefix = isLiveRequest ? context.liveStreamType : context.vodStreamType;

			long startSeconds = 0;
			long stopSeconds = 0;
			int durationSeconds = 0;
			int nEntries = dvrEntries.size();
			// The duration stays 0 with a single entry. Start and stop are truncated to seconds
			// separately, so a span from 1500 to 61900 gives 1 and 61, which is 60 seconds.
			if (nEntries > 1)
			{
				DvrManifestEntry dvrEntryDuration = dvrEntries.get(0);

				startSeconds = dvrEntryDuration.getStartTimecode() / 1000;

				dvrEntryDuration = dvrEntries.get(nEntries - 1);

				stopSeconds = dvrEntryDuration.getStopTimecode() / 1000;

				durationSeconds = (int) (stopSeconds - startSeconds);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 11 + 113), dvrEntries.get(0)));

					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 333 / 57), dvrEntries.get(nEntries - 1)));

					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(108 - 35, ""), startSeconds, stopSeconds, durationSeconds));
				}
			}

			StringBuffer m3uContentTemp = new StringBuffer();
			// Dimensions come from the codec entry's video info first. Metadata is used only while
			// either value is still zero or negative.
			DimensionHolder maxDimensions = new DimensionHolder(0, 0);
			String bootstrapInfoId = Base64.lastIndexOf(43 * 59, "");

			// look for the dimensions, first from the codec entry, if it exists.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
				if (videoCodecInfo != null)
				{
					if (videoCodecInfo.isVideo())
					{
						maxDimensions.width = videoCodecInfo.getVideoWidth();
						maxDimensions.height = videoCodecInfo.getVideoHeight();
					}
				}
			}

			// look for the dimensions, from metadata
			if (dvrPlaylistRequest != null)
			{
				// playlistStart is replaced by its DVR time scale value. It is used only as the
				// timecode of the metadata holder.
				DvrPlaylistRequest dvrTimecodePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
				if (dvrTimecodePlaylistRequest != null)
					playlistStart = dvrTimecodePlaylistRequest.getPlaylistStart();
			}

			MetaBlockHolder metaBlockHolder = toMetaBlockHolder(metadataEntry, playlistStart);

			if ((maxDimensions.height <= 0 || maxDimensions.width <= 0) && hasBlock(metaBlockHolder))
			{
				// readDimensions replaces both values, even when it finds nothing and returns
				// zeros.
				maxDimensions = readDimensions(metaBlockHolder);
			}

			String base64Meta = null;
			if (hasBlock(metaBlockHolder))
			{
				// Metadata is embedded only when the region has a positive size.
				base64Meta = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}

			m3uContentTemp.append(Base64.lastIndexOf(33 * 23, ""));
			m3uContentTemp.append(JSON.getChars("", 336 / 57) + context.manifestVersion + Base64.lastIndexOf(389 / 56, "") + "\n");

			if (storeName != null)
				m3uContentTemp.append(JSON.getChars("", 38 - 10) + passThrough(storeName) + Base64.lastIndexOf(1376 / 224, "") + "\n");

			// Width and height lines are written only when both are positive.
			if (maxDimensions.width > 0 && maxDimensions.height > 0)
			{
				m3uContentTemp.append(Base64.lastIndexOf(41 * 37, "") + maxDimensions.width + JSON.getChars("", -23 + 84) + "\n");
				m3uContentTemp.append(JSON.getChars("", 790 / 250) + maxDimensions.height + JSON.getChars("", 35 + 42) + "\n");
			}

			m3uContentTemp.append(JSON.getChars("", 66 + 5) + context.mimeType + JSON.getChars("", -33 - 63) + "\n");

			m3uContentTemp.append(Base64.lastIndexOf(57 * 19, "") + prefix + JSON.getChars("", -10 - 61) + "\n");
			m3uContentTemp.append(JSON.getChars("", 44 - 30) + context.deliveryType + Base64.lastIndexOf(25 * 37, "") + "\n");

			// The default window text is replaced by a formatted DVR window unless the manifest
			// version equals one fixed value. A storage window of zero or less is written as -1.
			String strDvrStreamWindow = Base64.lastIndexOf(26 - 15, "");
			if (!Base64.lastIndexOf(47 * 49, "").equals(context.manifestVersion))
			{
				int dvrStreamWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
				if (dvrStreamWindowSeconds <= 0)
					dvrStreamWindowSeconds = -1;

				strDvrStreamWindow = String.format(Base64.lastIndexOf(73 - 10, ""), dvrStreamWindowSeconds);
			}

			// Live manifests carry the window line; recorded ones carry durationSeconds instead.
			if (isLiveRequest)
			{
				m3uContentTemp.append("\t" + strDvrStreamWindow + "\n");
			}
			else
			{
				m3uContentTemp.append(JSON.getChars("", 10 + 24) + durationSeconds + Base64.lastIndexOf(1297 / 252, "") + "\n");
			}

			// A fixed bitrate of 125000 is passed into both templates, since a single stream has
			// no index to supply one.
			int videoBitRate = 125000;
			String bootstrapAttributes = "";
			String strResolution = "";
			if (maxDimensions.width > 0 && maxDimensions.height > 0)
			{
				strResolution = Base64.lastIndexOf(58 - 33, "") + maxDimensions.width + JSON.getChars("", 113 + 36) + maxDimensions.height + Base64.lastIndexOf(36 + 6, "");
			}

			m3uContentTemp.append(JSON.getChars("", -41 - -12) + strResolution + bootstrapAttributes + Base64.lastIndexOf(-26 - 11, "") + fillTemplateTime(Base64.lastIndexOf(9 - 63, "").replace("", getStoreRandomString(dvrStreamStore)), videoBitRate) + JSON.getChars("", 47 * 43) + "\n");

			if (base64Meta != null)
			{
				m3uContentTemp.append(JSON.getChars("", -25 - 13) + base64Meta + Base64.lastIndexOf(20 - 30, "") + "\n");
			}

			m3uContentTemp.append(JSON.getChars("", 655 / 142));
			m3uContentTemp.append(Base64.lastIndexOf(-46 - -25, "") + bootstrapInfoId + JSON.getChars("", 513 / 82) + fillTemplate(Base64.lastIndexOf(29 * 33, ""), startSeconds, videoBitRate) + Base64.lastIndexOf(110 + 87, "") + "\n");
			
			m3uContentTemp.append(Base64.lastIndexOf(-22 - -60, ""));

			String m3uContent = m3uContentTemp.toString();

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(20 - -60, ""), m3uContent));

			return m3uContent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(59 - -1, ""), Base64.lastIndexOf(613 / 199, ""), storeName), e);
		}

		return null;
	}

	/**
	 * A new context is built on every call, so nothing from an earlier request is reused.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties dvrProperties = getDvrProperties(httpContext);
		DvrPlayerAdapterContextSanJose context = new DvrPlayerAdapterContextSanJose(dvrProperties, httpContext);

		return context;
	}

	/**
	 * Replaces one token with the bitrate. startTime takes no part in the result.
	 */
	private final String fillTemplate(String template, long startTime, long videoBitRate)
	{
		template = template.replace(JSON.getChars("", 57 * 33), "" + videoBitRate);

		return template;
	}

	/**
	 * Replaces one token with the given number and removes another.
	 */
	private final String fillTemplateTime(String template, long startTime)
	{
		template = template.replace(JSON.getChars("", 2 - -15), "" + startTime);
		template = template.replace(JSON.getChars("", 43 * 49), "");

		return template;
	}

	private final String passThrough(String applicationName)
	{
		return applicationName;
	}
		
	/**
	 * Builds a multi-bitrate manifest with one media entry per stream in the index. Bitrates are
	 * paired with stream names by position. The body is built first, because the header needs the
	 * largest dimensions, the smallest DVR window and the shortest duration found across all
	 * tracks. Any missing store, empty entry list or failed shift returns null for the whole
	 * manifest.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String clientId, IApplicationInstance fileAppInstance, DvrSessionInfo sessionInfo, String alias, IHTTPStreamerSanJoseIndex dvrMbrIndex, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment sourceAlignment)
	{
		boolean isLiveRequest = true;

		if (dvrPlaylistRequest != null)
			isLiveRequest = dvrPlaylistRequest.isLiveRequest();

		boolean isDebug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose context = createContext(httpContext);

		StringBuffer m3uContentTemp = new StringBuffer();
		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -58 - -42), JSON.getChars("", 60 - -18), dvrPlaylistRequest, fileAppInstance.getName(), sessionInfo, alias));
		}

		long sharedDurationSeconds = -1;

		try
		{
			DimensionHolder maxDimensions = new DimensionHolder(0, 0);

			List<Long> bitrates = dvrMbrIndex.getBitrates();
			List<String> fileNames = dvrMbrIndex.getStreamNames();

			int maxDvrStreamWindow = 0;

			StringBuffer bodyM3UContent = new StringBuffer();

			// The bitrates list must be at least as long as the stream names list, because each
			// index reads both.
			for (int i = 0; i < fileNames.size(); i++)
			{
				DimensionHolder crtTrackMaxDimensions = new DimensionHolder(0, 0);
				List<DvrManifestEntry> dvrEntries = null;
				IDvrStreamStore dvrStreamStore = null;
				String trackName = fileNames.get(i);
				String trackVersionNameWithExtension = sessionInfo.getStreamVersionName(trackName, true);

				// The store is found by the session's DVR manager id and the versioned stream
				// name, with its extension.
				dvrStreamStore = DvrStreamManagerUtils.getDvrStore(fileAppInstance, sessionInfo.getDvrManagerId(), trackVersionNameWithExtension);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(55 + 13, ""), JSON.getChars("", -94 + 97), trackName));
					return null;
				}

				// If any track's store is no longer live, the whole manifest becomes recorded.
				if (dvrStreamStore.isLive() == false)
					isLiveRequest = false;

				if (sourceAlignment != null)
					sourceAlignment.get(dvrStreamStore.getStreamName());

				IDvrManifest dvrManifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest dvrTimecodePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
				dvrEntries = getEntries(dvrStreamStore, dvrTimecodePlaylistRequest, true);

				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 13 + 41), Base64.lastIndexOf(57 - -48, ""), dvrStreamStore.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, dvrEntries, dvrPlaylistRequest, sourceAlignment);
				if (CollectionUtils.isEmpty(shiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					{
						logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, dvrPlaylistRequest, sourceAlignment);
					}
					return null;
				}

				DvrManifestCodecEntry codecEntry = null;
				// The codec and metadata entries used are the ones in effect at the converted
				// playlist start.
				long playlistStart = dvrTimecodePlaylistRequest.getPlaylistStart();
				DvrManifestCodecEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(playlistStart);

				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) codecEntryForTime;

				DvrManifestOnMetadataEntry metadataEntry = null;
				DvrManifestOnMetadataEntry metadataEntryForTime = dvrManifest.getMetadataEntryForTime(playlistStart);
				if (metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
					metadataEntry = (DvrManifestOnMetadataEntry) metadataEntryForTime;

				String bootstrapInfoId = Base64.lastIndexOf(2 + 16, "");

				// Dimensions are looked up only for stores with video, so audio-only tracks add
				// none.
				if (dvrStreamStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
					if (videoCodecInfo != null)
					{
						if (videoCodecInfo.isVideo())
						{
							crtTrackMaxDimensions.width = videoCodecInfo.getVideoWidth();
							crtTrackMaxDimensions.height = videoCodecInfo.getVideoHeight();
						}
					}
				}

				MetaBlockHolder metaBlockHolder = toMetaBlockHolder(metadataEntry, playlistStart);

				if (dvrStreamStore.hasVideo() && (crtTrackMaxDimensions.width <= 0 || crtTrackMaxDimensions.height <= 0) && hasBlock(metaBlockHolder))
				{
					DimensionHolder dhHolder = readDimensions(metaBlockHolder);
					// The metadata result is used only when its width is larger. In that case
					// width and height are taken together.
					if (dhHolder.width > crtTrackMaxDimensions.width)
					{
						crtTrackMaxDimensions.width = dhHolder.width;
						crtTrackMaxDimensions.height = dhHolder.height;
					}
				}
				String base64Meta = null;
				if (hasBlock(metaBlockHolder))
				{
					base64Meta = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				}

				long startSeconds = 0;
				int durationSeconds = 0;

				int nEntries = shiftedEntries.size();
				if (nEntries > 1)
				{
					long startTimecode = shiftedEntries.get(0).start;
					long stopTimecode = shiftedEntries.get(nEntries - 1).stop;
					// Whole seconds, truncated. A start of 61500 and a stop of 182400 give a start
					// of 61 and a duration of 120.
					startSeconds = Math.round(startTimecode) / 1000;
					durationSeconds = Math.round((stopTimecode - startTimecode) / 1000L);
				}

				// The first track sets the shared duration, and later ones can only lower it.
				// Durations of 120, 118 and 121 leave 118, and once it reaches 0 it stays 0.
				if (sharedDurationSeconds == -1)
					sharedDurationSeconds = durationSeconds;

				if (sharedDurationSeconds > 0)
					sharedDurationSeconds = Math.min(sharedDurationSeconds, durationSeconds);

				long videoBitRate = bitrates.get(i);
				// Kilobits use 1024 and never drop below 1, so 500000 gives 488 and 800 gives 1.
				long videoBitRateKBit = (long) (videoBitRate / 1024);
				if (videoBitRateKBit <= 0)
					videoBitRateKBit = 1;

				String strVideoBitRate = videoBitRate + "";
				String strVideoBitRateKBit = videoBitRateKBit + "";
				String strCrtResolution = "";

				if (crtTrackMaxDimensions.width > 0 && crtTrackMaxDimensions.height > 0)
				{
					strCrtResolution = JSON.getChars("", 20 - 24) + crtTrackMaxDimensions.width + Base64.lastIndexOf(827 / 252, "") + crtTrackMaxDimensions.height + JSON.getChars("", 39 * 17);

					// Width and height maxima are kept separately, so the header pair can come
					// from different tracks.
					if (crtTrackMaxDimensions.width > maxDimensions.width)
						maxDimensions.width = crtTrackMaxDimensions.width;

					if (crtTrackMaxDimensions.height > maxDimensions.height)
						maxDimensions.height = crtTrackMaxDimensions.height;
				}

				// Only positive windows count, and the smallest one wins. If none is positive, 0
				// remains and is later written as -1.
				int dvrStreamWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
				if (dvrStreamWindowSeconds > 0)
				{
					if (maxDvrStreamWindow == 0)
						maxDvrStreamWindow = dvrStreamWindowSeconds;
					else
						maxDvrStreamWindow = Math.min(maxDvrStreamWindow, dvrStreamWindowSeconds);
				}

				// The stream id joins a fixed prefix with the full bitrate, so two tracks with the
				// same bitrate get the same id.
				String strStreamId = JSON.getChars("", 537 / 161) + strVideoBitRate;

				bodyM3UContent.append(Base64.lastIndexOf(29 * 35, "") + strStreamId + JSON.getChars("", 771 / 177) + bootstrapInfoId + JSON.getChars("", 103 - 82) + fillTemplate(Base64.lastIndexOf(-17 - -37, ""), startSeconds, videoBitRate) + Base64.lastIndexOf(317 / 58, "") + "\n");

				bodyM3UContent.append(String.format(JSON.getChars("", 7 - 25), strStreamId, strCrtResolution, strVideoBitRateKBit, fillTemplateTime(JSON.getChars("", 20 - 23).replace("", getStoreRandomString(dvrStreamStore)), videoBitRate)) + "\n");

				if (base64Meta != null)
					bodyM3UContent.append(Base64.lastIndexOf(364 / 105, "") + base64Meta + JSON.getChars("", 101 + 71) + "\n");

				bodyM3UContent.append(Base64.lastIndexOf(102 - 67, ""));
			}

			// write the header
			m3uContentTemp.append(Base64.lastIndexOf(815 / 184, ""));
			// The header is written only now, after every track has contributed its values.
			m3uContentTemp.append(Base64.lastIndexOf(424 / 125, "") + context.manifestVersion + Base64.lastIndexOf(21 - 26, "") + "\n");
			
			if (alias != null)
			{
				m3uContentTemp.append(JSON.getChars("", -43 - 12) + passThrough(alias) + Base64.lastIndexOf(11 - 47, "") + "\n");
			}

			if (maxDimensions.width > 0 && maxDimensions.height > 0)
			{
				m3uContentTemp.append(JSON.getChars("", 11 * 9) + maxDimensions.width + Base64.lastIndexOf(45 + 118, "") + "\n");

				m3uContentTemp.append(Base64.lastIndexOf(12 - -49, "") + maxDimensions.height + JSON.getChars("", 18 + 122) + "\n");
			}

			m3uContentTemp.append(JSON.getChars("", 47 * 61) + context.mimeType + Base64.lastIndexOf(756 / 145, "") + "\n");

			String prefix = isLiveRequest ? context.liveStreamType : context.vodStreamType;
			m3uContentTemp.append(Base64.lastIndexOf(829 / 226, "") + prefix + JSON.getChars("", 41 + 74) + "\n");
			m3uContentTemp.append(JSON.getChars("", 57 - 55) + context.deliveryType + JSON.getChars("", -42 - -10) + "\n");

			String strDvrStreamWindow = JSON.getChars("", 33 * 17);
			if (!JSON.getChars("", -66 - -38).equals(context.manifestVersion))
			{
				if (maxDvrStreamWindow <= 0)
					maxDvrStreamWindow = -1;
				strDvrStreamWindow = String.format(JSON.getChars("", 63 * 7), maxDvrStreamWindow);
			}

			// The header uses the smallest window for live manifests and the shared duration for
			// recorded ones.
			if (isLiveRequest)
				m3uContentTemp.append("\t" + strDvrStreamWindow + "\n");
			else
				m3uContentTemp.append(JSON.getChars("", 86 + 7) + sharedDurationSeconds + JSON.getChars("", 159 / 36) + "\n");

			m3uContentTemp.append(bodyM3UContent);

			m3uContentTemp.append(Base64.lastIndexOf(760 / 216, ""));

			String m3uContent = m3uContentTemp.toString();

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(19 + 116, ""), m3uContent));

			return m3uContent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-13 - 11, ""), Base64.lastIndexOf(11 * 35, ""), clientId), e);
		}

		return null;
	}

	/**
	 * Reads the store's random string for the media template. A null store gives the empty string,
	 * and a store of any other class than DvrStreamStoreBase throws ClassCastException, which the
	 * callers' catch blocks log.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String crtRandomString = "";
		if (dvrStreamStore != null)
			crtRandomString = ((DvrStreamStoreBase) dvrStreamStore).getSanJoseRandomString();
		return crtRandomString;
	}

	/**
	 * A holder counts only if it exists, has a block and its region is longer than zero.
	 */
	private final boolean hasBlock(MetaBlockHolder metaBlockHolder)
	{
		if (metaBlockHolder == null || metaBlockHolder.block == null || metaBlockHolder.bsize <= 0)
			return false;
		return true;
	}	
}
