/*
 * Pushes a live stream, cut into chunks by a LiveStreamPacketizerSanJose, to an HTTP ingress as
 * one push-publish target. It also sends two manifest strings and a binary bootstrap that lists
 * the chunks currently in a sliding playlist. createOutputItem snapshots the new chunks and the
 * manifest text into a PushPublishHTTPOutputItem. sendOutput then posts, in order, playlist A,
 * each chunk, a freshly built bootstrap and playlist B, and finally prunes entries that fell out
 * of the playlist. playlistMap, locked on its own monitor, is shared by addPlaylistEntry,
 * buildBootstrap, the prune pass and groupPlaylistNeedsUpdating. The lock object guards the
 * manifest-resend state that resetNewPacketizer rearms.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Plays two roles. As an output builder, createOutputItem and sendOutput are driven by the
 * PushPublishHTTPPusher created in connect. As an adaptive-group member, it supplies a group id, a
 * rendition description and a group manifest that it can build and post itself. The statistics
 * counters are plain fields that sendOutput updates without locking. The message-count getters at
 * the end sum them.
 */
public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";
	public static final String SETLEVELPLAYLISTNAME = "";
	public static final String REPRESENTATIONID = "";
	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";
	public static final String TAB1 = "    ";
	public static final String TAB2 = "        ";
	
	/**
	 * Compared against the packetizer's chunk duration target in createOutputItem. A mismatch only
	 * logs a warning and the push goes ahead with whatever duration the packetizer produces.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;
	
	/**
	 * Created in connect, and disconnected and cleared in disconnect. It stays null between those
	 * calls.
	 */
	private PushPublishHTTPPusher			pusher = null;
	/**
	 * When true, the prune pass in sendOutput also issues an HTTP DELETE for each chunk dropped
	 * from the playlist. When false, dropped entries are only removed from the local playlist
	 * list.
	 */
	private boolean deleteSentChunks = false;

	// stats
	private int chunkPostAttempts = 0;
	/**
	 * Each attempts counter is bumped before the HTTP result is checked, and its successes counter
	 * only on a 2xx status. So attempts minus successes is the failure count that
	 * getMessagesFailedCount sums.
	 */
	private int chunkPostSuccesses = 0;
	private int deleteAttempts = 0;
	private int deleteSuccesses = 0;
	private int playlistPostAttempts = 0;
	private int playlistPostSuccesses = 0;
	private int playlistAPostAttempts = 0;
	private int playlistAPostSuccesses = 0;
	private int playlistBPostAttempts = 0;
	private int playlistBPostSuccesses = 0;
	/**
	 * Manifest posts add the string's length in chars, while chunk and bootstrap posts add the
	 * PacketFragmentList size.
	 */
	private long bytesSent = 0;

	/**
	 * Guards playlistNeedsSend and lastPlaylistF4M, which are read and written from
	 * createOutputItem, sendOutput and resetNewPacketizer.
	 */
	private Object lock = new Object();
	/**
	 * Result holder for buildBootstrap: the encoded bytes plus the first and last chunk-list ids
	 * written into them. Both ids stay -1 when no entries were written. Only the bytes are handed
	 * back to callers.
	 */
	class ABSTData
	{
		byte[] bootstrapBytes = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
	};

	/**
	 * Starts true, so the first output item carries playlist A. It is set true again by
	 * resetNewPacketizer and cleared only after a successful playlist A post, so a failed post is
	 * retried on the next sendOutput.
	 */
	private boolean playlistNeedsSend = true;
	/**
	 * Pre-incremented each time a bootstrap is written, so the first bootstrap carries 1 and each
	 * rebuild carries the next value.
	 */
	private int sequenceNumber = 0;
	/**
	 * Zero means not yet resolved. updateBitrate fills this and the two string forms once, and
	 * never recomputes them afterwards.
	 */
	private int bitrate = 0;
	private String bitrateString = null;
	private String bitrateKbpsString = null;
	/**
	 * Last stream-level manifest handed out. It starts as an empty string and is set to null by
	 * resetNewPacketizer, so the next comparison in createOutputItem always differs and playlist B
	 * is resent.
	 */
	private String lastPlaylistF4M = "";
	/**
	 * When non-empty, this replaces bitrateKbpsString in every chunk, chunklist, bootstrap and
	 * manifest name built by this class.
	 */
	private String representationId = null;
	
	/**
	 * Any failure inside the check, including a missing sinfo entry or a bad cast, is turned into
	 * the same LicensingException. A half-checked instance is never returned.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		super();
		
		try
		{
			String moduleVersion = (String)MediaStreamBase.sinfo.get("");
	    	BigInteger big = (BigInteger)MediaStreamBase.sinfo.get("");
	    	byte[] encByteBlock = big.toByteArray();
			String encryptedVersionStr = RTMPRequestAdapter.fS(encByteBlock, moduleVersion);
			// Throws unless the string from RTMPRequestAdapter.fS contains one of two expected
			// substrings. Both indexOf checks must miss for the exception.
			if (encryptedVersionStr.indexOf(Base64.lastIndexOf(982 / 230, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0
					&& encryptedVersionStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(20 - 15, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}

	/**
	 * The cross-session playlist name, playlist name and protocol name are assigned before
	 * super.init runs. The property reads come after it, each using the field's current value as
	 * the fallback, so an absent property leaves whatever init set.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String sourceStreamName, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> mediaParams, boolean intermittentDisable)
	{
		this.playlistCrossName = JSON.getChars("", 21 * 43) + appInstance.getContextStr() + "" + sourceStreamName;
		this.playlistName = Base64.lastIndexOf(-56 - -15, "");
		this.akamaiProtocolName = Base64.lastIndexOf(-4 - 18, "");
		super.init(appInstance, sourceStreamName, stream, params, mediaParams, intermittentDisable);
		
		WMSProperties props = appInstance.getProperties();
		// The ingress suffix is read under two keys in turn. If both are set, the second wins; if
		// only one is set, that one is used.
		this.httpIngressDomainSuffix = props.getPropertyStr(Base64.lastIndexOf(1102 / 159, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = props.getPropertyStr(Base64.lastIndexOf(15 * 37, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainOverride = props.getPropertyStr(JSON.getChars("", 1400 / 216), this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = props.getPropertyStr(Base64.lastIndexOf(51 * 57, ""), this.httpPlaybackDomainOverride);
		this.supportRedundancyManifests  = props.getPropertyBoolean(Base64.lastIndexOf(123 - 118, ""), this.supportRedundancyManifests);
	}

	/**
	 * Builds this rendition's single entry for the group manifest. It is also returned by
	 * getPlaylistRenditionDescription. Until updateBitrate has run in createOutputItem,
	 * bitrateKbpsString is null and the result is an empty string, so the group manifest gets
	 * nothing from this member.
	 */
	public String getSetLevelMediaElements()
	{
		String str = "";
		
		if (bitrateKbpsString != null)
		{
			StringBuffer buffer = new StringBuffer(); 
			
			try 
			{
				// The chunklist name comes from the representation-id template when
				// representationId is set, otherwise from the bitrate template. It is then
				// resolved into a full playback URL.
				String playingPlaylist = getAkamaiPlaybackChunklistURL(!StringUtils.isEmpty(this.representationId) ? Base64.lastIndexOf(21 * 45, "").replace("", this.representationId) : Base64.lastIndexOf(7 * 49, "").replace("", bitrateKbpsString));
				String mediaName = Base64.lastIndexOf(110 - 21, "") + playingPlaylist + "";
				String streamId = JSON.getChars("", 17 - -49) + bitrateKbpsString + "";
				buffer.append(Base64.lastIndexOf(71 + 19, "") + mediaName + streamId + JSON.getChars("", 35 + 40) + "\n");
			} 
			catch (Exception e) 
			{
				// Errors are logged, and whatever was appended before the failure is still
				// returned.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -122 + 123), e);	
			}		
			str = buffer.toString();
		}
		return str;		
	}

	/**
	 * Builds the body of the stream-level manifest (playlist B): a bootstrap-info element, a media
	 * element with optional resolution, the bitrate and a URL prefixed with the packetizer's
	 * random session string, and optional base64 metadata. On any exception it returns whatever
	 * was built so far.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose sanJosePacketizer)
	{
		StringBuffer buffer = new StringBuffer();
		String bootstrapStr = null;
		byte[] metaDataBytes = null;
		int metaChunkOffset = 0;
		int metaChunkLen = 0;
		int fileWidth = 0;
		int fileHeight = 0;
		
		try
		{
			// A null holder means the packetizer has no metadata chunk yet. The metadata element
			// is then left out below.
			SanJoseTSHolder holder = sanJosePacketizer.getMetaDataChunk();
			if (holder != null)
			{
				metaDataBytes = holder.getBlock();
				metaChunkOffset = holder.getOffset() + 11;   //skip ts header and tsheader data 
				// The metadata block is encoded from 11 bytes into the holder and stops 15 bytes
				// early. For example, offset 0 and length 200 encode 185 bytes starting at index
				// 11.
				metaChunkLen = holder.getLen() - 15;
				
				// skip 0 byte
				int zeroByte = 0;
				if (metaDataBytes[metaChunkOffset + zeroByte] == 0)
					zeroByte++;
			}
	
			// Base64.encodeBytes is called with option 8 over just that slice, not the whole
			// backing block.
			if (metaDataBytes != null)
				bootstrapStr = Base64.encodeBytes(metaDataBytes, metaChunkOffset, metaChunkLen, 8);
			
			// Display width and height are taken from the newest chunk's video codec info. An
			// audio-only stream or a missing chunk leaves both at zero.
			LiveStreamPacketizerSanJoseChunk chunk2 = sanJosePacketizer.getChunkByIndex(sanJosePacketizer.getLastChunkId());
			if (chunk2 != null)
			{
				MediaCodecInfoVideo videoCodec = chunk2.getCodecInfoVideo();
				if (videoCodec != null)
				{
					fileWidth = videoCodec.getDisplayWidth();
					fileHeight = videoCodec.getDisplayHeight();
				}
			}
			
			// The same representation-id versus bitrate choice as the other name templates. It
			// keeps playlist names consistent with the URLs sendOutput posts to.
			String playingPlaylist = !StringUtils.isEmpty(representationId) ? JSON.getChars("", 48 - -14).replace("", representationId) : Base64.lastIndexOf(35 - 1, "").replace("", bitrateKbpsString);
			String mediaName = Base64.lastIndexOf(1097 / 195, "") + playingPlaylist + "";
			String streamId = Base64.lastIndexOf(101 - 21, "");
			String bootstrapName = !StringUtils.isEmpty(representationId) ? JSON.getChars("", 39 * 63).replace("", representationId) : JSON.getChars("", 1498 / 235).replace("", bitrateKbpsString);
			String bootstrapUrl = Base64.lastIndexOf(3 * 59, "") + bootstrapName + "";
			String bootstrapInfo = Base64.lastIndexOf(1622 / 246, "") + mediaName + streamId + bootstrapUrl + JSON.getChars("", -53 - -12) + "\n";
			buffer.append(bootstrapInfo);
			
			String mediaResolution = "";
			// Resolution attributes are only written when both dimensions are positive. A width of
			// 1280 with a height of 0 gives no resolution at all.
			if (fileWidth > 0 && fileHeight > 0)
				mediaResolution = JSON.getChars("", 51 * 7) + fileWidth + Base64.lastIndexOf(20 + 10, "") + fileHeight + "";
			
			String mediaBitrate = JSON.getChars("", 60 + 1) + bitrateKbpsString + "";

			String mediaUrl = !StringUtils.isEmpty(representationId) ? Base64.lastIndexOf(678 / 110, "").replace(Base64.lastIndexOf(678 / 110, ""), representationId) : JSON.getChars("", 689 / 126).replace("", bitrateKbpsString);

			// The random session string is placed in front of the media URL. It matches the
			// session segment sendOutput puts in every chunk POST URL, so the manifest points at
			// the uploaded chunks.
			String randomSession = sanJosePacketizer.getRandomSessionStr();
			mediaUrl = Base64.lastIndexOf(37 * 47, "") + randomSession + "" + mediaUrl + "";

			String mediaInfo = JSON.getChars("", 828 / 152) + playingPlaylist + "" + mediaResolution + mediaBitrate + mediaUrl + "" + "\n";
			
			buffer.append(mediaInfo); 
	
			// The metadata element is only present when the metadata chunk was found. The closing
			// element is appended either way.
			if(bootstrapStr != null)
				buffer.append(JSON.getChars("", -103 + 116) + bootstrapStr + Base64.lastIndexOf(948 / 247, "") + "\n");
			buffer.append(JSON.getChars("", 566 / 84));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 776 / 228), e);
		}
		
		return buffer.toString();
	}

	/**
	 * setLevelPlaylist selects which manifest is built: true gives the set-level one (playlist A)
	 * and false gives the stream-level one (playlist B). Both share the same header and footer.
	 * Exceptions are logged and the partial text is returned.
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose sanJosePacketizer, boolean setLevelPlaylist)
	{
		StringBuffer playlistBuffer = new StringBuffer();
		
		try 
		{
			playlistBuffer.append(Base64.lastIndexOf(55 + 55, ""));
			playlistBuffer.append(Base64.lastIndexOf(-16 - -38, ""));
			// The name element is skipped when dstStreamName is null.
			if (dstStreamName != null)
				playlistBuffer.append(JSON.getChars("", 852 / 165) + dstStreamName + JSON.getChars("", 35 * 11) + "\n");

			// This extra element is only emitted for the stream-level manifest.
			if (!setLevelPlaylist)
				playlistBuffer.append(Base64.lastIndexOf(43 + 88, ""));
	
			String partialMediaElements = null;
			if (setLevelPlaylist)
				partialMediaElements = getSetLevelMediaElements();
			else
				partialMediaElements = getStreamLevelMediaElements(sanJosePacketizer);

			playlistBuffer.append(partialMediaElements);
			playlistBuffer.append(Base64.lastIndexOf(51 + 109, ""));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 53 * 51), e);
		}
		
		return playlistBuffer.toString();
	}

	/**
	 * Serializes the sliding chunk list of rendition 0 into a boxed binary bootstrap. Each box is
	 * written as a 4-byte size placeholder plus a type tag, and writeAtomSize later goes back to
	 * fill the real size in. Inner boxes are patched before the outer one, so the outer size
	 * covers their final contents.
	 */
	private final byte[] buildBootstrap()
	{
		ABSTData absBootstrap = null;
		SanJoseRandomAccessBuffer fileBuffer = null;
		int fileSize = 0;
		long minChunkId = -1;
		long maxChunkId = -1;
		
		try
		{
			// Held for the whole build so addPlaylistEntry and the prune pass in sendOutput cannot
			// change entries while they are counted and read.
			synchronized(playlistMap)
			{
				// Only rendition key 0 is read, whatever renditionIndex addPlaylistEntry used.
				PushPublishHTTPPlaylistList playlist = playlistMap.map.get(0);
				if (playlist != null)
				{
					long startTimecode = -1;
					long duration = -1;
					int firstChunkId = -1;
					int totalPlaylistEntries = 0;
					// Counts entries not flagged for deletion and records the chunk-list id of the
					// first such entry. That id is the start of the contiguous id range written
					// below.
					for (PushPublishHTTPPlaylistEntry playlistEntry : playlist.entries) 
					{
			             if (playlistEntry.delete)
			                     continue;
			             totalPlaylistEntries++;
			             
			             if (firstChunkId == -1)
			            	 firstChunkId = (int)((PushPublishHTTPSanJosePlaylistEntry)playlistEntry).chunkListId;
					}
		
					// With no live entries, fileBuffer stays null and no bootstrap content is
					// produced.
					if (totalPlaylistEntries > 0 && firstChunkId != -1)
					{
						int trackCount = 1;
						String streamId = dstStreamName;
						String chunkUrl = JSON.getChars("", 1 + 120);
						String movieId = "";
						String cacheId = "";
						String localId = "";
						String cacheUrl = "";
						
						int chunkCount = totalPlaylistEntries;
				
						// The first list entry's chunk supplies the bootstrap's current timestamp.
						LiveStreamPacketizerSanJoseChunk chunk1 = ((PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(0)).chunk;
				
						// Computes the initial capacity for SanJoseRandomAccessBuffer. The fixed
						// fields add up to 80 bytes, plus the lengths of six strings, 8 bytes per
						// track and 16 per chunk entry. With one track and 3 chunks that is 80 + 8
						// + 48 = 136 bytes before the strings.
						fileSize = 8;
						fileSize += 4;	//checksum
						fileSize += 4;	//bootstrap size
						fileSize += 1;	//bootstrap version
						fileSize += 4;	//bootstrap flags
						fileSize += 8; 	//current time
						fileSize += 8;	//resend time
						fileSize += SanJoseUtilities.getABSTStringLength(streamId);
						fileSize += 1;
						fileSize += 1;
						fileSize += 1;
						fileSize += SanJoseUtilities.getABSTStringLength(chunkUrl);
						fileSize += SanJoseUtilities.getABSTStringLength(movieId);
						fileSize += SanJoseUtilities.getABSTStringLength(cacheId);
						fileSize += 1;
						fileSize += 8;
						fileSize += 4;
						fileSize += 1;
						fileSize += SanJoseUtilities.getABSTStringLength(localId);
						fileSize += 4;  //number of local tracks
						fileSize += trackCount << 3;	//8 bytes per entry
						fileSize += 1;
						fileSize += 8;
						fileSize += 4;
						fileSize += 4;
						fileSize += 1;
						fileSize += SanJoseUtilities.getABSTStringLength(cacheUrl);
						fileSize += 4;	//chunklistsize
						// Each chunk entry written later is a 4-byte index, an 8-byte start time
						// and a 4-byte duration, which is where the 16 per entry (chunkCount << 4)
						// comes from.
						fileSize += chunkCount << 4;  //size of all chunk list entries 16 bytes per entry
						fileBuffer = new SanJoseRandomAccessBuffer(fileSize);
						
						byte[] writeBuffer4 = new byte[4];
						byte[] writeBuffer8 = new byte[8];
				
						// The start position is kept so the outer box size can be filled in after
						// everything else is written.
						long positionStart = fileBuffer.getFilePointer();
						fileBuffer.write(writeBuffer4);
						fileBuffer.write(JSON.getChars("", 697 / 121).getBytes());
				
						//Write bootstrap Version
						BufferUtils.longToByteArray(1, writeBuffer4, 0, 1);
						fileBuffer.write(writeBuffer4,0,1);

						//Write flags
						BufferUtils.longToByteArray(0, writeBuffer4, 0, 3);
						fileBuffer.write(writeBuffer4,0,3);

						// The sequence number is incremented here, so every rebuild bumps it even
						// when the chunk list is unchanged.
						BufferUtils.intToByteArray(++sequenceNumber, writeBuffer4, 0, 4);
						fileBuffer.write(writeBuffer4);
						
						int profile = 0;
						boolean live = true;
						boolean update = true;
						// Packs profile, live and update into one byte. With profile 0, live and
						// update it is 0x20 + 0x1 = 0x21.
						BufferUtils.intToByteArray((profile << 6) + (live ? 0x20 : 0) + (update ? 0x1 : 0), writeBuffer4, 0, 1);
						fileBuffer.write(writeBuffer4,0,1);

						//Time scale
						BufferUtils.longToByteArray(1000, writeBuffer8, 0, 4);
						fileBuffer.write(writeBuffer8,0,4);

						// 5000 is written when the first entry has no chunk, otherwise that
						// chunk's start timecode.
						long chunk1PtsMs = 5000;
						//current Timestamp
						if (chunk1 != null)
							chunk1PtsMs = chunk1.getStartTimecode();

						BufferUtils.longToByteArray(chunk1PtsMs, writeBuffer8, 0, 8);
						fileBuffer.write(writeBuffer8);
						
						//resend timestamp
						BufferUtils.longToByteArray(0, writeBuffer8, 0, 8);
						// A zero resend timestamp.
						fileBuffer.write(writeBuffer8);

						//streamId
						fileBuffer.write(streamId.getBytes());
						// Strings are written as raw bytes followed by a single 0 terminator. The
						// same pattern is used for every string below.
						fileBuffer.write(0);

						fileBuffer.write(1);
						fileBuffer.write(0);

						fileBuffer.write(1);

						fileBuffer.write(chunkUrl.getBytes());
						fileBuffer.write(0);

						fileBuffer.write(movieId.getBytes());
						fileBuffer.write(0);
						
						fileBuffer.write(cacheId.getBytes());
						fileBuffer.write(0);

						fileBuffer.write(1);
						
						//Start of track section
						long trackStart = fileBuffer.getFilePointer();
						fileBuffer.write(writeBuffer4);
						fileBuffer.write(Base64.lastIndexOf(8 - 58, "").getBytes());
						
						//Write version
						BufferUtils.longToByteArray(1, writeBuffer4, 0, 1);
						fileBuffer.write(writeBuffer4,0,1);

						//Write flags
						BufferUtils.longToByteArray(update ? 1 : 0, writeBuffer4, 0, 3);
						fileBuffer.write(writeBuffer4,0,3);

						fileBuffer.write(1);
						fileBuffer.write(localId.getBytes());
						fileBuffer.write(0);

						//Number of 8 byte entries
						BufferUtils.longToByteArray(trackCount, writeBuffer4, 0, 4);
						fileBuffer.write(writeBuffer4);

						// Track indexes start at 1. Each track entry is a 4-byte index followed by
						// a 4-byte -1, so one track adds 8 bytes.
						int indx = 1;
						for (int i = 0; i < trackCount; i++)
						{
							BufferUtils.longToByteArray(indx, writeBuffer4, 0, 4);
							fileBuffer.write(writeBuffer4);
							BufferUtils.longToByteArray(-1L, writeBuffer4, 0, 4);
							fileBuffer.write(writeBuffer4);
							indx++;
						}

						// Move back to beginning fill in size to makesure it is correct.
						fileBuffer.writeAtomSize(trackStart);
						
						fileBuffer.write(1);
						
						//chunklist header
						long chunkListStart = fileBuffer.getFilePointer();
						
						// Placeholder and type tag for the chunk-list box. Its start position is
						// patched once all entries are written.
						fileBuffer.write(writeBuffer4); 	
						fileBuffer.write(JSON.getChars("", -12 - -56).getBytes());

						long timeScale = 1000;

						//Write version
						BufferUtils.longToByteArray(1, writeBuffer4, 0, 1);
						fileBuffer.write(writeBuffer4,0,1);
		 
						//Write flags
						BufferUtils.longToByteArray(update ? 1 : 0, writeBuffer4, 0, 3);
						fileBuffer.write(writeBuffer4,0,3);

						//Time Scale
						BufferUtils.longToByteArray(timeScale, writeBuffer4, 0, 4);
						fileBuffer.write(writeBuffer4);

						fileBuffer.write(1);

						fileBuffer.write(cacheUrl.getBytes());
						fileBuffer.write(0);

						// write total chunks index records 
						BufferUtils.longToByteArray(chunkCount, writeBuffer4, 0, 4);
						fileBuffer.write(writeBuffer4);

						// Debug logging only. It reports the single chunk id, or the count and
						// first-to-last id range when there are several entries.
						if (pushPublishStreamDebug)
						{
							if (totalPlaylistEntries <= 1)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(120 / 35, "") + getContextStr() + Base64.lastIndexOf(18 - 29, "") + firstChunkId);
							else
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-48 - 12, "") + getContextStr() + JSON.getChars("", 41 * 33) + totalPlaylistEntries + JSON.getChars("", 35 + 30) + firstChunkId + "" + (firstChunkId + totalPlaylistEntries-1));
						}
						
						// Each entry's index is assumed to be firstChunkId + playlistIndex. With
						// firstChunkId 40 and 3 entries, the written indexes are 40, 41 and 42,
						// and minChunkId/maxChunkId end as 40 and 42. The chunks themselves are
						// read by list position from 0.
						for (int playlistIndex = 0; playlistIndex < totalPlaylistEntries; playlistIndex++) 
						{
							int entryIndex = firstChunkId+playlistIndex;
							
							if(minChunkId < 0)
								minChunkId = entryIndex;
							maxChunkId = entryIndex;
							
							LiveStreamPacketizerSanJoseChunk chunk2 = ((PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(playlistIndex)).chunk;
							// Duration is written in a 4-byte field and start time in an 8-byte
							// field, both on the 1000 timescale declared above.
							duration = chunk2.getDuration();
				        	startTimecode = chunk2.getStartTimecode();

				        	//indexEntry
				        	BufferUtils.longToByteArray(entryIndex, writeBuffer4, 0, 4);
							fileBuffer.write(writeBuffer4);

							//Start time
							BufferUtils.longToByteArray(startTimecode, writeBuffer8, 0, 8);
							fileBuffer.write(writeBuffer8);

							//Duration
							BufferUtils.longToByteArray(duration, writeBuffer4, 0, 4);
							fileBuffer.write(writeBuffer4);
						}

						//Update the list pointer with the size
						fileBuffer.writeAtomSize(chunkListStart);
						// The outer box is patched last so its size includes the already-patched
						// inner boxes. The buffer is then closed before toArray is taken below.
						fileBuffer.writeAtomSize(positionStart);
						fileBuffer.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged under the packetizer class's logger, not this class's.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(105 + 86, ""), e);
		}
		
		// The bytes are taken from the buffer only after the lock is released, together with the
		// min and max chunk ids recorded while writing.
		if(fileBuffer != null)
		{
			absBootstrap = new ABSTData();
			absBootstrap.bootstrapBytes = fileBuffer.toArray();
			absBootstrap.firstChunkId = minChunkId;
			absBootstrap.lastChunkId = maxChunkId;
		}

		return absBootstrap.bootstrapBytes;
	}
		
	/**
	 * Snapshots what sendOutput needs. It selects up to getPlaylistCount() of the newest
	 * packetizer chunks with an index above chunkId. It adds playlist A when a resend is pending,
	 * and playlist B only when its text changed. It returns null when the streamer context is
	 * missing or the packetizer is not a LiveStreamPacketizerSanJose.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int chunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;
		
		HTTPStreamerApplicationContextSanJoseStreamer appContext = (HTTPStreamerApplicationContextSanJoseStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.getChars("", 805 / 126), false);

		if (appContext == null)
			return null;

		if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSanJose))
			return null;

		outputItem = new PushPublishHTTPOutputItem(null);
		outputItem.liveStreamPacketizer = liveStreamPacketizer;
		LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;

		// Only a warning is logged on mismatch. The item is built with whatever duration the
		// packetizer uses.
		int chunkDuration = sanJosePacketizer.getChunkDurationTarget();
		if (chunkDuration != AKAMAISANJOSECHUNKDURATION)
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(7 - -5, "") + getContextStr() + JSON.getChars("", 63 * 55) + AKAMAISANJOSECHUNKDURATION + JSON.getChars("", 63 - -28) + chunkDuration + JSON.getChars("", 187 / 50));
		
		// Must run before either manifest is built, because both read bitrateKbpsString.
		updateBitrate((LiveStreamPacketizerSanJose)liveStreamPacketizer);

		String playlistA = null;
		String playlistContentsF4M = null;
		boolean outputPlaylistA = false;
		
		// Only the flag is read under the lock. Building the manifest happens outside it, so a
		// concurrent reset can still set the flag for the next item.
		synchronized (lock)
		{
			outputPlaylistA = playlistNeedsSend; 
		}
		
		if (outputPlaylistA)
			playlistA = getPlaylistF4M(sanJosePacketizer, true);
		
		playlistContentsF4M = getPlaylistF4M(sanJosePacketizer, false);
		
		// Worked window: with chunkCount 10, firstChunkId 100 and a playlist count of 4, maxQueue
		// is 4 and skipChunks is 106, so indexes 106 to 109 are considered. If the playlist count
		// exceeds chunkCount, every available chunk is taken.
		int chunkCount = sanJosePacketizer.getChunkCount();
		int firstChunkId = sanJosePacketizer.getFirstChunkId();
		
		int playlistChunkCount = getPlaylistCount();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(979 / 188, "") + getContextStr() + JSON.getChars("", 17 * 59) + chunkCount + JSON.getChars("", -50 - -32) + firstChunkId + Base64.lastIndexOf(6 - 63, "") + playlistChunkCount);

		int maxQueue = Math.min(playlistChunkCount, chunkCount);
		int skipChunks = firstChunkId + (chunkCount - maxQueue);
		
		for(int i=0; i < maxQueue; i++)
		{
			// The packetizer may already have dropped a chunk in the window; missing ones are
			// skipped without being counted.
			LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)sanJosePacketizer.getChunkByIndex(i+skipChunks);
			if (chunk == null)
				continue;
			
			// Chunks at or below chunkId were handed out before, so only newer chunks are queued.
			if (chunk.getChunkIndex() <= chunkId)
				continue;

			// Entries are created with the default renditionIndex of
			// PushPublishHTTPSanJoseOutputItemChunk. That value becomes the playlistMap key in
			// addPlaylistEntry.
			PushPublishHTTPOutputItemChunk outputChunk = new PushPublishHTTPSanJoseOutputItemChunk();
    		outputChunk.chunk = chunk;
    		outputItem.chunks.add(outputChunk);
		}
		
		// if send playlist A
		if (outputPlaylistA)
		{
			// playlistNeedsSend is not cleared here. That happens only after sendOutput's post
			// succeeds, so a failed send leaves playlist A pending.
			outputItem.playlistStrA = playlistA;
			if (pushPublishHTTPPlayListDebug)
			{
				String sendingTo = redundant ? (sendToBackupServer ? JSON.getChars("", 43 * 15) : Base64.lastIndexOf(86 + 39, "")) : "";
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 161 / 41) + getContextStr() + JSON.getChars("", 81 + 19) + sendingTo + JSON.getChars("", 3 * 5) + playlistA);
			}	
		}
		// if send playlist B
		if (!playlistContentsF4M.equals(lastPlaylistF4M))
		{
			// lastPlaylistF4M is updated as soon as the item is built, not when the post succeeds.
			// An unchanged manifest is therefore not re-queued even if its earlier post failed.
			outputItem.playlistStrB = playlistContentsF4M;	
			synchronized (lock)
			{
				lastPlaylistF4M = playlistContentsF4M;
			}
			if (pushPublishHTTPPlayListDebug)
			{
				String sendingTo = redundant ? (sendToBackupServer ? Base64.lastIndexOf(23 * 21, "") : Base64.lastIndexOf(19 * 11, "")) : "";
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(57 + 94, "") + getContextStr() + Base64.lastIndexOf(35 - -2, "") + sendingTo + JSON.getChars("", 57 * 51) + playlistContentsF4M);
			}
		}
		
		return outputItem;
	}
	
	/**
	 * Runs one publish round for an output item. A failed chunk post sets connected false and
	 * returns at once. Failures of playlist A, playlist B, the bootstrap or a delete let the round
	 * finish and then set connected false. Every post uses the shared httpWriter, closing it after
	 * each call unless reuseSockets is set.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpWriter, int chunkId)
	{
		boolean deleteFail = false;
		boolean muxPlaylistPostFail = false;
		boolean playlistAPostFail = false;
		
		// The loop body normally runs once and ends at the final break. Only the continue after a
		// null bootstrap starts another round.
		while (true)
		{
			// The ingress path is recomputed each round, so URLs follow the current primary or
			// backup target.
			String streamPath = getIngressPath();
			boolean sendPlaylistA = false;
    	
			// The flag is re-read here rather than trusted from createOutputItem, so a playlist A
			// already sent successfully by an earlier call is not posted again.
			synchronized (lock)
			{
				sendPlaylistA = playlistNeedsSend; 
			}

			// The failure flags are reset each round, so only the last round's results decide the
			// final disconnect.
			deleteFail = false;
			muxPlaylistPostFail = false;
			playlistAPostFail = false;
			
			// ** Send Playlist A
		   	if (outputItem.playlistStrA != null && sendPlaylistA)
	    	{
	    		HTTPByteReaderResult httpResult = null;
	    		String playlistUrl = streamPath + "" + Base64.lastIndexOf(-10 - -40, "");				
				// fakePosts skips the network and fabricates a 200 result, so the counters and
				// state changes below run as if the post succeeded.
				if (fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = httpWriter.write(JSON.getChars("", -16 - 16), playlistUrl, outputItem.playlistStrA);
					// Without socket reuse, the writer is closed after every request and
					// reconnects on the next.
					if (!reuseSockets)
						httpWriter.close();
				}
				
				// A null result or any status outside 200–299 counts as a failure. A success
				// reached only after retries still bumps retryCount.
				playlistAPostAttempts++;
				if (httpResult == null || httpResult.status < 200 || httpResult.status >= 300)
				{
					playlistAPostFail = true;
					retryCount++;
				}
				else
				{
					playlistAPostSuccesses++;
					bytesSent += outputItem.playlistStrA.length();

					if (httpResult.retries > 0)
						retryCount++;
					
					// Clearing the flag only on success makes a failed playlist A go out again on
					// the next output item.
					synchronized (lock)
					{
						playlistNeedsSend = false;
					}
				}
		    	
		    	if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-28 + 62, "") + getContextStr() + Base64.lastIndexOf(925 / 145, "") + playlistUrl + Base64.lastIndexOf(25 * 15, "") + (httpResult == null ? JSON.getChars("", 47 * 9) : httpResult.status));
	    	}
    	
	    	// ** Send Chunks
			PushPublishHTTPOutputItemChunk outputChunk;
			
			// The playlist count caps how many entries addPlaylistEntry keeps live before flagging
			// the oldest for removal.
			int playlistNumber = getPlaylistCount();

			LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)outputItem.liveStreamPacketizer;
			// The same random session string used in the stream-level manifest URL, so uploaded
			// chunk paths match what the manifest advertises.
			String randomSessionStr = sanJosePacketizer.getRandomSessionStr();
			for(Iterator<PushPublishHTTPOutputItemChunk> iterator = outputItem.chunks.iterator(); iterator.hasNext(); )
			{
				outputChunk = iterator.next();
				LiveStreamPacketizerSanJoseChunk sjChunk = (LiveStreamPacketizerSanJoseChunk)outputChunk.chunk;
				// Wraps the chunk's blocks without merging them; empty blocks are dropped.
				PacketFragmentList data = chunkToFragmentList(sjChunk);

				// The entry is added before the POST. Its chunk-list id and media name form the
				// upload URL, and the bootstrap built later lists it.
				PushPublishHTTPSanJosePlaylistEntry entry = addPlaylistEntry(outputChunk, playlistNumber);
	    		if (entry == null)
	    			continue;

	    		HTTPByteReaderResult httpResult = null;
	    		// Chunk URL = ingress path + random session string + the entry's media name, with
	    		// a literal separator between each part. Delete requests use the same form.
	    		String url = streamPath + "" + randomSessionStr + "" + entry.playlistChunkMediaName;
				if (fakePosts)
				{
			    	httpResult = new HTTPByteReaderResult();
			    	httpResult.status = 200;
				}
				else
				{
					httpResult = httpWriter.write(Base64.lastIndexOf(-53 - -13, ""), url, data);
					if (!reuseSockets)
						httpWriter.close();
				}
				
				chunkPostAttempts++;
				// The first failed chunk stops the loop, so later chunks in the item are neither
				// posted nor given playlist entries this round.
				if (httpResult == null || httpResult.status < 200 || httpResult.status >= 300)
				{
					connected = false;
					retryCount++;
					break;
				}
				else
				{
					chunkPostSuccesses++;
					bytesSent += data.size();
					connected = true;
					
					if (httpResult.retries > 0)
						retryCount++;
				}
		    	
		    	if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 13 * 61) + getContextStr() + Base64.lastIndexOf(107 - 91, "") + entry.chunkListId + JSON.getChars("", 19 + 121) + url + Base64.lastIndexOf(193 / 37, "") + (httpResult == null ? Base64.lastIndexOf(26 + 38, "") : httpResult.status));
			}

			// connected is only changed by chunk posts above. If the item had no chunks, the value
			// from earlier rounds decides whether the bootstrap and playlist B are sent.
			if (! connected)
				return;
			
			// The bootstrap is rebuilt from playlistMap after this round's entries were added, so
			// it lists the chunks just posted.
			byte[] bootstrapBytes = buildBootstrap();
			if (bootstrapBytes == null)
				continue;
			
			// The bootstrap URL uses the representation-id or bitrate template, in line with the
			// manifest's bootstrap reference.
			PacketFragmentList bootstrapPackageList = bytesToFragmentList(bootstrapBytes);
			String fragsCountUrl = !StringUtils.isEmpty(representationId) ? JSON.getChars("", 698 / 120).replace("", representationId) : JSON.getChars("", 850 / 135).replace("", bitrateKbpsString);

			// ** Bootstrap Content
			fragsCountUrl = streamPath + "" + fragsCountUrl;
			HTTPByteReaderResult httpResult = null;	
			if (fakePosts)
			{
				httpResult = new HTTPByteReaderResult();
				httpResult.status = 200;
			}
			else
			{
				httpResult = httpWriter.write(JSON.getChars("", 52 - -9), fragsCountUrl, bootstrapPackageList);
				if (!reuseSockets)
					httpWriter.close();
			}
			
			playlistPostAttempts++;
			// A failed bootstrap post does not stop playlist B or the prune pass. It only makes
			// the round end with connected set false.
			if (httpResult == null || httpResult.status < 200 || httpResult.status >= 300)
			{
				muxPlaylistPostFail = true;
				retryCount++;
			}
			else
			{
				playlistPostSuccesses++;
				bytesSent += bootstrapPackageList.size();
				
				if (httpResult.retries > 0)
					retryCount++;
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 8 - -13) + getContextStr() + JSON.getChars("", 55 * 45) + fragsCountUrl + Base64.lastIndexOf(29 - 13, "") + (httpResult == null ? Base64.lastIndexOf(120 - 18, "") : httpResult.status));

			// ** Send Playlist B
		   	if (outputItem.playlistStrB != null)
	    	{
	    		// Playlist B is sent after the bootstrap, so the stream-level manifest is updated
	    		// only once the bootstrap it refers to has been posted.
	    		httpResult = null;
	    		String playlistBUrl = !StringUtils.isEmpty(representationId) ? JSON.getChars("", 943 / 138).replace("", representationId) : JSON.getChars("", 578 / 94).replace("", bitrateKbpsString);
	    		playlistBUrl = streamPath + "" + playlistBUrl;
				if (fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = httpWriter.write(JSON.getChars("", 63 + 19), playlistBUrl, outputItem.playlistStrB);
					if (!reuseSockets)
						httpWriter.close();
				}
				
				playlistBPostAttempts++;
				// A playlist B failure sets the same playlistAPostFail flag as playlist A. Either
				// one ends the round with connected set false.
				if (httpResult == null || httpResult.status < 200 || httpResult.status >= 300)
				{
					playlistAPostFail = true;
					retryCount++;
				}
				else
				{
					playlistBPostSuccesses++;
					bytesSent += outputItem.playlistStrB.length();
					if (httpResult.retries > 0)
						retryCount++;
				}
		    	
		    	if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(15 * 31, "") + getContextStr() + JSON.getChars("", 34 - 41) + playlistBUrl + Base64.lastIndexOf(831 / 143, "") + (httpResult == null ? Base64.lastIndexOf(15 * 15, "") : httpResult.status));
	    	}
		
		    // ** Delete sent chunks
			synchronized(playlistMap)
			{
	            // Only rendition key 0 is pruned, the same list buildBootstrap reads.
	            PushPublishHTTPPlaylistList playlist = playlistMap.map.get(0);
	            if (playlist != null)
	            {
	                    PushPublishHTTPSanJosePlaylistEntry entry = null;
	                    while (true)
	                    {
	                             // Removes entries from the head while they are flagged for
	                             // deletion. addPlaylistEntry flags the oldest entries first, so
	                             // the flagged ones form a prefix and the loop stops at the first
	                             // live entry.
	                             entry = (PushPublishHTTPSanJosePlaylistEntry)playlist.entries.get(0);
	                             if (!entry.delete)
	                            	 break;
	 
	                             // The entry is removed from the local list before any DELETE is
	                             // tried, so a failed delete is counted but the entry is not kept
	                             // for another attempt.
	                             playlist.entries.remove(0);
	 
	                             if (deleteSentChunks)
	                             {
	     	    		    		// The DELETE targets the same URL the chunk was POSTed to.
	     	    		    		String url = streamPath + "" + randomSessionStr + "" + entry.playlistChunkMediaName;    				
	     	    		    		
	     	    					HTTPByteReaderResult deleteResult = null;
	     	    					if (fakePosts)
	     	    					{
	     	    						deleteResult = new HTTPByteReaderResult();
	     	    						deleteResult.status = 200;
	     	    					}
	     	    					else
	     	    					{
	     	    						deleteResult = httpWriter.delete(url);
		    	    					if (!reuseSockets)
		    	    						httpWriter.close();
	     	    					}

	     	    					deleteAttempts++;
	     							if (deleteResult == null || deleteResult.status < 200 || deleteResult.status >= 300)
	     							{
	     								deleteFail = true;
	     								retryCount++;
	     							}
	     							else
	     							{
	     								deleteSuccesses++;
	     								if (deleteResult.retries > 0)
	     									retryCount++;
	     							}

	     			    	    	if (pushPublishStreamDebug)
	     								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(1269 / 222, "") + getContextStr() + JSON.getChars("", 169 / 49) + entry.chunkListId + JSON.getChars("", -47 - -37) + url + Base64.lastIndexOf(-59 - -56, "") + (deleteResult == null ? JSON.getChars("", 23 + 29) : deleteResult.status));
	                             }
	                    }
	            }
			}
			
			// Ends the single pass. The failure flags collected in this round are then checked
			// once after the loop.
			break;
		}

		// if any failure
		if (muxPlaylistPostFail || playlistAPostFail || deleteFail)
			connected = false; // We have a problem with the connection so disconnect so we try to send the old playlist and chunks on reconnect.
	}
	
	/**
	 * Builds a fragment list that refers to each chunk block's buffer, offset and length directly.
	 * Blocks with a length of zero or less are skipped, so an empty chunk yields an empty list.
	 */
	private final PacketFragmentList chunkToFragmentList(LiveStreamPacketizerSanJoseChunk sjChunk)
	{
		List<LiveStreamingSanJoseBlock> blockList = sjChunk.getBlockList();
		LiveStreamingSanJoseBlock block;
		PacketFragmentList fragmentList = null;
		
		fragmentList = new PacketFragmentList();
		for(Iterator<LiveStreamingSanJoseBlock> iterator = blockList.iterator(); iterator.hasNext(); )
		{
			block = iterator.next();
	    		if (block.getLen() <= 0)
	    			continue;
	    		
			PacketFragment fragment = new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen());
	    	fragmentList.addPacketFragment(fragment);
		}
    	
		return fragmentList;
	}

	/**
	 * Wraps a whole byte array as one fragment covering offsets 0 to data.length.
	 */
	private final PacketFragmentList bytesToFragmentList(byte[] data)
	{
		PacketFragmentList fragmentList = null;
		
    	fragmentList = new PacketFragmentList();
   		PacketFragment fragment = new PacketFragment(data, 0, data.length);
   		fragmentList.addPacketFragment(fragment);
		
		return fragmentList;
	}

	/**
	 * Appends a playlist entry for the chunk under its renditionIndex and assigns the next
	 * chunk-list id and media name. It then flags the oldest entries for deletion until the list
	 * size is at or below maxEntries. It also stamps playlistMap.lastUpdate, which
	 * groupPlaylistNeedsUpdating compares against.
	 */
	private final  PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk outputChunk, int maxEntries)
	{
		PushPublishHTTPSanJosePlaylistEntry entry = null;
		
		int currentEntries = 0;
		long currentTime = System.currentTimeMillis();
		
		Integer playlistId = new Integer(outputChunk.renditionIndex);
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(playlistId);
			// A missing playlist for this rendition is created on first use, so its chunk-list ids
			// start from PushPublishHTTPPlaylistList's initial nextChunkId.
			if (playlist == null)
			{
				playlist = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(playlistId, playlist);
			}
			
	    	entry = new PushPublishHTTPSanJosePlaylistEntry();
	    	entry.chunk = (LiveStreamPacketizerSanJoseChunk)outputChunk.chunk;
	
	    	// Ids come from a per-playlist counter, not from the packetizer's chunk index. Chunks
	    	// retried after a failure therefore get fresh ids.
	    	entry.chunkListId = playlist.nextChunkId++;
	    	// The media name is the representation-id or bitrate template with the chunk-id
	    	// placeholder replaced by the new id. It names the upload URL and later the DELETE
	    	// URL.
	    	entry.playlistChunkMediaName = (!StringUtils.isEmpty(representationId) ? JSON.getChars("", 978 / 244).replace("", representationId) : JSON.getChars("", 298 / 44).replace("", bitrateKbpsString)).replace(Base64.lastIndexOf(744 / 183, ""), entry.chunkListId + "");	
	    	playlist.entries.add(entry);
	    	playlistMap.lastUpdate = currentTime;
	    	
	    	currentEntries = playlist.entries.size();
	    	// Worked trim: with maxEntries 3 and 5 entries, indexes 0 and 1 are flagged, the count
	    	// drops to 3 and the loop stops. Entries already flagged but not yet pruned still
	    	// count toward the 5.
	    	for(int idx = 0; idx < currentEntries; idx++)
	        {
	                if (currentEntries <= maxEntries)
	                        break;
	
	                PushPublishHTTPPlaylistEntry e1 = playlist.entries.get(idx);
	                e1.delete = true;
	                
	                currentEntries--;
	        }
		}
		
        return entry;
	}
	
	/**
	 * Identifies this target in log lines: application context, then source and destination stream
	 * names.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + JSON.getChars("", 495 / 75) + dstStreamName;
	}
	
	/**
	 * Playback URL for a chunklist name. It is made of the playback prefix and domain, the
	 * resolved stream id, the event name if set, the destination stream name and the given name.
	 */
	public String getAkamaiPlaybackChunklistURL(String chunkListName)
	{
		String streamId = getResolvedAkamaiStreamId();
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.lastIndexOf(1286 / 189, "") + "" + streamId + ( akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + chunkListName;
	}

	// Private utility methods
	private final void updateBitrate(LiveStreamPacketizerSanJose sanJosePacketizer)
	{
		// Runs only while bitrate is 0. The default of 125000 is non-zero, so the packetizer's
		// calculated bitrate is consulted at most once even if it was 0 then.
		if (bitrate == 0)
		{
			// defaults in case calculated bitrate is zero
			bitrate = 125000;	// Just an arbitrary value: 1Mbit as Bytes/sec
			bitrateString  = JSON.getChars("", 57 * 61);	
			bitrateKbpsString = Base64.lastIndexOf(521 / 136, "");
			
			int calcBitrate = sanJosePacketizer.getCalculatedBitrate();
			if (calcBitrate > 0)
			{
				bitrate = calcBitrate;
				bitrateString = bitrate + "";
				// Integer division by 1024. A calculated bitrate of 800000 gives a kbps string of
				// 781.
				bitrateKbpsString = bitrate / 1024 + "";
			}
		}
	}

	/**
	 * Called when a new packetizer takes over. It rearms playlist A, forces playlist B to be
	 * resent by nulling the last text, and takes the playlist size from the new packetizer. All of
	 * this is done under the lock that createOutputItem and sendOutput read.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized (lock) 
		{
			playlistNeedsSend = true;
			lastPlaylistF4M = null;
			
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)liveStreamPacketizer).getPlaylistChunkCount());
		}
	}

	/**
	 * Members with the same host id, stream id, event name and destination name share a group id,
	 * with a prefix that depends on the backup flag.
	 */
	@Override
	public String getGroupId()
	{
		String redundancyPair = sendToBackupServer ? "" : "";
		return redundancyPair + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
	}

	/**
	 * Member name is the same fields followed by markers for the backup and redundant flags.
	 */
	@Override
	public String getGroupMemberName()
	{
		String redundancyPair = sendToBackupServer ? "" : "";
		redundancyPair += (redundant ? "" : "");
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + redundancyPair;
	}

	/**
	 * Null when not redundant. Otherwise it joins the backup marker with the source and
	 * destination names and the Akamai identifiers.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String redundancyPair = null;

		if (isRedundant())
		{
			redundancyPair = sendToBackupServer ? "" : "";
			redundancyPair += "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.lastIndexOf(47 * 5, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();  
		}
		return redundancyPair;
	}
	
	/**
	 * Posts the group manifest with its own HTTPByteWriter configured from this target's retry,
	 * timeout and debug settings, then closes it. It returns the playback URL whatever the
	 * outcome, and exceptions are only logged at info level.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String groupPlaylistName, String playlistStr)
	{
		String adaptivePlaylistUrl = getAkamaiIngressAdaptiveGroupPath(groupPlaylistName) + "" + Base64.lastIndexOf(-24 - -8, "");	
		String adaptiveGroupPlaylistURL = getAkamaiPlaybackAdaptiveGroupURL(groupPlaylistName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 1179 / 182) + getContextStr() + JSON.getChars("", 920 / 220) + groupPlaylistName + Base64.lastIndexOf(48 + 41, "") + playlistStr);
				
			HTTPByteWriter httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			httpWriter.setMaxRetries(maxRetries);
			httpWriter.setConnectionTimeout(connectionTimeout);
			httpWriter.setReadWriteTimeout(readWriteTimeout);
			httpWriter.setDebugOn(httpWriterDebug);

			HTTPByteReaderResult httpResult = null;
			if (fakePosts)
			{
				httpResult = new HTTPByteReaderResult();
				httpResult.status = 200;
			}
			else
			{
				httpResult = httpWriter.write(JSON.getChars("", 2 + 103), adaptivePlaylistUrl, playlistStr);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(34 + 96, "") + getContextStr() + Base64.lastIndexOf(40 - -11, "") + adaptivePlaylistUrl + JSON.getChars("", 20 + 66) + (httpResult == null ? Base64.lastIndexOf(952 / 203, "") : httpResult.status));
			
			// Closed on success only. If write throws, control goes to the catch without closing.
			httpWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(574 / 143, "") + getContextStr() + JSON.getChars("", 115 - 111) + e.toString());
		}	
		
		return adaptiveGroupPlaylistURL;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		return getSetLevelMediaElements();
	}
	
	/**
	 * Returns true when any member's playlistMap was updated after lastUpdate. The break leaves
	 * only the inner loop, but the result stays true. Each member is cast to this class, and an
	 * empty group list returns false at once.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> playlistRenditionList, List<List<IPushPublishHTTPAdaptiveGroup>> groupList)
	{
		Boolean updateRequired = false;
		if (groupList.size() <= 0)
			return updateRequired;

		for(List<IPushPublishHTTPAdaptiveGroup> iterator : groupList) 
		{
			if (iterator.size() <= 0)
				continue;

			for(IPushPublishHTTPAdaptiveGroup pushPublishHTTP : iterator)
			{
				PushPublishHTTPSanJoseAkamai pushPublish = (PushPublishHTTPSanJoseAkamai)pushPublishHTTP;
				synchronized(pushPublish.playlistMap)
				{
					if (pushPublish.playlistMap.lastUpdate > lastUpdate)
					{
						updateRequired = true;
						break;
					}
				}		
			}
		}

		return updateRequired;
	}
	
	/**
	 * Joins every member's rendition description, group by group, between a header and footer.
	 * Optional redundancy markers wrap each non-empty group. If no group contributed anything, the
	 * buffer is cleared and an empty string is returned, so there is no manifest without
	 * renditions.
	 */
	@Override
	public String createGroupPlaylist(String groupPlaylistName, List<List<IPushPublishHTTPAdaptiveGroup>> playlistRenditionList, List<List<IPushPublishHTTPAdaptiveGroup>> groupList)
	{
        StringBuffer playlistBuffer = new StringBuffer();
        
		try 
		{
			playlistBuffer.append(Base64.lastIndexOf(57 - 34, ""));
			playlistBuffer.append(JSON.getChars("", -65 - -13));
			
			// With no group name given, the destination stream name is used.
			if (groupPlaylistName == null)
				groupPlaylistName = dstStreamName;

			if (groupPlaylistName != null)
				playlistBuffer.append(Base64.lastIndexOf(15 * 59, "") + groupPlaylistName + Base64.lastIndexOf(40 + 22, "") + "\n");

	        StringBuffer groupRenditions = new StringBuffer();
	        StringBuffer renditions = new StringBuffer();
			for(List<IPushPublishHTTPAdaptiveGroup> iterator : groupList) 
			{
				// The shared rendition buffer is cleared for each group, so only this group's
				// descriptions are wrapped together.
				renditions.setLength(0);
				for (IPushPublishHTTPAdaptiveGroup groupMember : iterator)
				{
					String groupPlaylistContent = groupMember.getPlaylistRenditionDescription();
					if (groupPlaylistContent != null)
						renditions.append(groupPlaylistContent);
				}
				
				if (renditions.length() > 0)
				{
					if (supportRedundancyManifests)
						groupRenditions.append(JSON.getChars("", 29 * 41));
					groupRenditions.append(renditions);
					if (supportRedundancyManifests)
						groupRenditions.append(Base64.lastIndexOf(-37 - 63, ""));
				}
			}
			
			if (groupRenditions.length() > 0)
			{
				playlistBuffer.append(groupRenditions);
				playlistBuffer.append(JSON.getChars("", 55 * 13));
			}
			else
				playlistBuffer.setLength(0);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", -5 - 56), e);
		}
		
		return playlistBuffer.toString();		
	}

	public String padInt(int value, int len)
	{
		String s1 = value + "";
		while (s1.length() < len)
			s1 = "" + s1;
		return s1;
	}
	
	/**
	 * Creates the pusher, which drives createOutputItem and sendOutput, under a prefixed source
	 * stream name, then logs the ingress and playback URLs.
	 */
	@Override
	public void connect()
	{
		// start pusher
		String srcStreamNameSuffix = Base64.lastIndexOf(53 * 51, "");
		pusher = new PushPublishHTTPPusher(this, srcStreamNameSuffix + srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", -55 - -47) + getContextStr() + JSON.getChars("", 21 * 59) + akamaiHostId + Base64.lastIndexOf(751 / 130, "") + getResolvedAkamaiStreamId() + JSON.getChars("", 9 + 47) + (akamaiEventName == null ? JSON.getChars("", 418 / 62) : akamaiEventName) + Base64.lastIndexOf(33 * 49, "") + getAkamaiIngressURL() + JSON.getChars("", 475 / 68) + getAkamaiPlaybackURL());
	}

	/**
	 * Logs the attempt and success counters, then detaches this builder from the cross-session
	 * playlist map only if it is still the registered builder. The pusher is disconnected last.
	 */
	@Override
	public void disconnect()
	{
   		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 27 * 45) + getContextStr() + JSON.getChars("", 1167 / 212) + akamaiHostId + JSON.getChars("", 4 + 43) + getResolvedAkamaiStreamId() + JSON.getChars("", -33 - -12) + (akamaiEventName == null ? Base64.lastIndexOf(53 * 39, "") : akamaiEventName) + JSON.getChars("", 47 * 55) + getAkamaiIngressURL() + JSON.getChars("", -48 - -40) + getAkamaiPlaybackURL());

   		WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 273 / 50) + getContextStr() + Base64.lastIndexOf(79 + 126, "") + JSON.getChars("", 55 - -60) + chunkPostSuccesses + "" + chunkPostAttempts + Base64.lastIndexOf(3 + 51, "") + deleteSuccesses + "" + deleteAttempts + JSON.getChars("", 1144 / 230) + playlistPostSuccesses + "" + playlistPostAttempts + Base64.lastIndexOf(11 - -49, "") + playlistAPostSuccesses + "" + playlistAPostAttempts + Base64.lastIndexOf(940 / 199, "") + playlistBPostSuccesses + "" + playlistBPostAttempts);

   		PushPublishContext contextPushPublish = appInstance.getVHost().getPushPublishContext();
		// The cross-session lock keeps the check and the clearing of the builder atomic against
		// other sessions using the same playlistCrossName.
		synchronized (contextPushPublish.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossSession = (PushPublishHTTPPlaylistMap)contextPushPublish.getCrossSession(playlistCrossName);
			if (crossSession != null)
				if (crossSession.getBuilder() == this)
					crossSession.setBuilder(null);					
    	}

		if (pusher!= null)
			pusher.disconnect();
		pusher = null;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}
	
	/**
	 * Read by sendOutput's prune pass on each round, so a change applies to the next entries
	 * pruned.
	 */
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	/**
	 * Affects every name built afterwards, so it should be set before the first output item; names
	 * already in playlist entries keep the old form.
	 */
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean debugLogging)
	{
		pushPublishStreamDebug = debugLogging;
	}

	@Override
	public String getLiveStreamPacketizerName() 
	{
		return JSON.getChars("", 36 - -4);
	}

	/**
	 * These packetizer accessors cast to LiveStreamPacketizerSanJose and return null or 0 for a
	 * null packetizer.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer) 
	{
		Object lock = null;
		if(liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return lock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer) 
	{
		int chunkId = 0;
		if(liveStreamPacketizer != null)
			chunkId = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return chunkId;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer) 
	{
		int duration = 0;
		if(liveStreamPacketizer != null)
			duration = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return duration;
	}
	
	@Override
	public Boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Sum of every attempts counter: chunk, bootstrap, playlist A, playlist B and delete.
	 * fakePosts attempts are included.
	 */
	@Override
	public long getMessagesAttemptedCount()
	{
		long count = chunkPostAttempts + playlistPostAttempts + playlistAPostAttempts + playlistBPostAttempts + deleteAttempts;
		return count;
	}	
	
	@Override
	public long getMessagesRetriedCount()
	{
		long count = retryCount;
		return count;
	}
	
	/**
	 * Failures are derived as attempts minus successes per kind. For example, 10 chunk attempts
	 * with 8 successes plus one failed delete gives 3.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		long count = (chunkPostAttempts - chunkPostSuccesses) + (playlistPostAttempts - playlistPostSuccesses) + (playlistAPostAttempts - playlistAPostSuccesses) + (playlistBPostAttempts - playlistBPostSuccesses) + (deleteAttempts - deleteSuccesses);
		return count;
	}

	// Private attributes
	private boolean connected = false;
	/**
	 * Bumped for each failed request and for each successful request that needed retries, across
	 * all request kinds.
	 */
	private long retryCount = 0;

}
