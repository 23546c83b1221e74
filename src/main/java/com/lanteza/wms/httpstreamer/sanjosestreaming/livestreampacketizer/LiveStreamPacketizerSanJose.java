/*
 * Splits a live media stream into numbered chunks and publishes, for HTTP clients, an XML playlist
 * string, a playlist fragment used in multi-bitrate manifests, and binary abst bootstrap boxes
 * that list the recent chunks. Packets enter through internalHandlePacket into a
 * SanJosePacketHandler, which calls back into this class through the ISanJoseChunkWriter methods
 * (startChunk, addToChunk, setMetaData, the codec setters, endChunk). Those callbacks interleave
 * audio and video by timecode, pass blocks through an optional encryptor with a one-block delay,
 * and append them to the open chunk. Every change is also recorded as a numbered repeater holder
 * so another server can replay the stream. Finished chunks go into a sorted map guarded by lock,
 * where old chunks and holders are purged and the playlists and boxes are rebuilt at each chunk
 * end. init must run before any packet, because it configures the handler and the encryption info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> selfClass = LiveStreamPacketizerSanJose.class;
	
	public final static int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public final static int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	/**
	 * purgeOldChunks keeps at most this many finished chunks in chunkMap, dropping the oldest
	 * first.
	 */
	public final static int DEFAULT_MAXCHUNKCOUNT = 10;
	
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true once chunkMap holds at least this many finished chunks.
	 */
	private int playlistMinChunks = 1;
	/**
	 * endChunkTS logs per-chunk counts when this is 0 (every chunk) or when the chunk index is at
	 * most this value; a negative value turns that logging off.
	 */
	private int debugLogChunkLimit = 10;		
	/**
	 * Size of the fragment window in the bootstrap boxes: the full box lists playlistChunkCount +
	 * 1 chunks and the start box lists playlistChunkCount, each limited by the chunks held.
	 */
	private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;			// repeater items older than currentChunk - repeaterChunkCount are purged
	/**
	 * The skip logic in buildABSTData and getMetaDataChunk runs only when this is above 1 and
	 * skipThreshold is at least 1.
	 */
	private int maxSkipChunks = 1;
	private int skipThreshold = 2;											// when lastChunk - firstChunk > skipThreshold + 1, the start chunk is moved back from the last chunk by up to maxSkipChunks - 1
	/**
	 * configureHandler passes the duration target and tolerance on to the packet handler, which
	 * decides where chunks break.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;	// 8 seconds
	private boolean verboseLogging = false;
	private boolean debugAACTimecodes = false;
	
	/**
	 * These four handler settings are only stored here and copied into the handler by
	 * configureHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * When set, init builds the encryption info from the vhost key and uses this string as the
	 * start of the key URL; when null, the info comes from LiveStreamPacketizerSanJoseUtils.
	 */
	private String encryptionKeyStr = null;
	/**
	 * When set, this string converts between encryption and repeater key bytes in both directions;
	 * when null, the Ex conversions with encryptionKeyContext are used.
	 */
	private String repeaterKeyStr = null;
	private String encryptionKeyContext = null;

	private boolean cacheEnabled = true;
	private boolean debugBitrate = false;
	
	private String titleStr = null;
	
	/**
	 * Copied onto every chunk that startChunkTS creates.
	 */
	private boolean cacheable = false;
		
	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the bootstrap data; getLock
	 * exposes it so getMultibitratePlaylistF4M can read another packetizer's map under that
	 * packetizer's own lock.
	 */
	private Object lock = new Object();						// synchronize multithreaded editable values
	
	/**
	 * Finished chunks keyed by chunk index; because the map is sorted, firstKey is the oldest
	 * chunk kept and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented once in each startChunk call before use, so the first chunk gets index 1, and
	 * the count continues across resets.
	 */
	private int chunkCounter = 0;
	
	/**
	 * Rebuilt by buildPlaylistStrings on each refresh; both strings stay empty until a first chunk
	 * has been stored.
	 */
	private String playlistStr = "";
	private String playlistFragmentStr = "";

	/**
	 * A built bootstrap box and the first and last chunk indexes it lists; -1 means no chunk was
	 * listed.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
	}
	
	/**
	 * The full box lists one chunk more than the start box; refreshPlaylists replaces both
	 * together.
	 */
	private ABSTData fullABSTData = new ABSTData();
	private ABSTData startABSTData = new ABSTData();
	/**
	 * When true, getABSTStartData hands out the full box instead of the start box.
	 */
	private boolean useFullABST = true;
	/**
	 * abstVersion rises by one on every refresh with chunks present, and abstBootstrapVersion
	 * copies it; it stays -1 until the first such refresh.
	 */
	private int abstBootstrapVersion = -1;
	private int abstVersion = 0;
	
	/**
	 * Bits per second measured once from the oldest chunk held at a refresh; 0 until a chunk with
	 * data and duration has been seen.
	 */
	private int calculatedBitrate = 0;	
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set by the first encrypted startChunkTS call so that key recovery from repeater bytes is
	 * tried at most once.
	 */
	private boolean encKeyUpdated = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private IHTTPStreamerApplicationContext httpAppContext = null;

	/**
	 * Next repeater sequence number; each holder appended takes the current value and then raises
	 * it, so the list holds consecutive numbers, which getRepeaterItemsSanJose relies on.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();	
	
	/**
	 * Set by startChunk; sortTS interleaves audio and video only when both chunkAudioIndex and
	 * chunkVideoIndex are not -1.
	 */
	private int chunkSourceIndex = -1;
	private int chunkAudioIndex = -1;
	private int chunkVideoIndex = -1;
	
	/**
	 * Null between endChunkTS and the next startChunkTS; the metadata, codec and block methods
	 * ignore input while it is null.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Holds the newest block back by one step so that the encryptor can be told which block ends
	 * the chunk.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio and video blocks wait here until sortTS can release them in timecode order; both are
	 * cleared by resetStream.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	/**
	 * High-water mark of repeaterHolders' size, returned by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Eight random characters made for every packetizer; they go into randomSessionParam, and from
	 * there into the playlist URLs, only when session auto start is enabled.
	 */
	private String randomSessionStr = "";
	private String randomSessionParam = "";
	/**
	 * This server's GUID joined to the context string; it is carried in every chunk-start repeater
	 * holder and binds the repeater key derived in init.
	 */
	protected String originRepeaterContext = null;

	/**
	 * Reads the settings, prepares the HTTP streamer context, the encryption and repeater keys and
	 * caption ingestion, then configures the packet handler. Most settings are read under two keys
	 * in turn, each read taking the previous value as its default, so the second key wins when
	 * both are present and the field default applies when neither is.
	 */
	@Override
	public void init(String name, String srcName, IApplicationInstance appInstance, LiveStreamPacketizerItem localAppInfo)
	{
		super.init(name, srcName, appInstance, localAppInfo);
		
		WMSProperties props = getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();

		streamName = name;

		httpAppContext = appInstance.getHTTPStreamerApplicationContext(JSON.getChars("", 260 / 59), true);
		
		// The title becomes the movie identifier in the bootstrap box; without a property it falls
		// back to the stream name.
		titleStr = props.getPropertyStr(Base64.lastIndexOf(791 / 250, ""), titleStr);
		if (titleStr == null)
			titleStr = name;
		
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		// Four reads in turn; the application instance properties are read last, so they override
		// the packetizer properties.
		cacheEnabled = props.getPropertyBoolean(Base64.lastIndexOf(96 + 46, ""), cacheEnabled);
		cacheEnabled = props.getPropertyBoolean(JSON.getChars("", 39 + 19), cacheEnabled);
		cacheEnabled = instanceProps.getPropertyBoolean(Base64.lastIndexOf(35 * 35, ""), cacheEnabled);
		cacheEnabled = instanceProps.getPropertyBoolean(Base64.lastIndexOf(57 * 15, ""), cacheEnabled);
		
		// Read only from the application instance properties, not from the packetizer properties.
		useFullABST = instanceProps.getPropertyBoolean(JSON.getChars("", -29 - -30), useFullABST);
		maxChunkCount = props.getPropertyInt(JSON.getChars("", 25 + 57), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.lastIndexOf(49 * 45, ""), maxChunkCount);
		playlistMinChunks = props.getPropertyInt(JSON.getChars("", 23 * 13), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(JSON.getChars("", 35 * 39), playlistMinChunks);
		debugLogChunkLimit = props.getPropertyInt(Base64.lastIndexOf(691 / 116, ""), debugLogChunkLimit);
		debugLogChunkLimit = props.getPropertyInt(Base64.lastIndexOf(1092 / 158, ""), debugLogChunkLimit);
		playlistChunkCount = props.getPropertyInt(JSON.getChars("", 49 * 27), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(JSON.getChars("", 15 + 19), playlistChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.lastIndexOf(13 * 37, ""), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.lastIndexOf(17 - 24, ""), repeaterChunkCount);
		maxSkipChunks = props.getPropertyInt(JSON.getChars("", 14 - 44), maxSkipChunks);
		skipThreshold = props.getPropertyInt(Base64.lastIndexOf(949 / 149, ""), skipThreshold);
		chunkDurationTarget = props.getPropertyInt(JSON.getChars("", 31 * 43), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.getChars("", 76 + 34), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(41 * 49, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(63 * 53, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(29 - -41, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(1072 / 215, ""), waitForCodecTime);
				
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(31 * 53, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(47 - 50, ""), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(JSON.getChars("", 25 * 57), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.lastIndexOf(42 + 41, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.getChars("", 1145 / 201), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.getChars("", -49 - 3), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(-60 - -29, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(-12 - 22, ""), packetSortTime);
		verboseLogging = props.getPropertyBoolean(Base64.lastIndexOf(92 - 37, ""), verboseLogging);
		verboseLogging = props.getPropertyBoolean(Base64.lastIndexOf(48 - 16, ""), verboseLogging);
		debugAACTimecodes = props.getPropertyBoolean(JSON.getChars("", 45 - 37), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.getChars("", 97 - 58), debugAACTimecodes);
		
		debugBitrate = props.getPropertyBoolean(JSON.getChars("", 39 - -63), debugBitrate);
		
		cacheable = props.getPropertyBoolean(Base64.lastIndexOf(1226 / 188, ""), cacheable);
		cacheable = props.getPropertyBoolean(JSON.getChars("", 35 * 11), cacheable);
		
		// Each of the three key settings is read from the packetizer properties and then from the
		// instance properties, so an instance value wins.
		encryptionKeyStr = props.getPropertyStr(Base64.lastIndexOf(893 / 226, ""), encryptionKeyStr);
		encryptionKeyStr = instanceProps.getPropertyStr(JSON.getChars("", 31 * 31), encryptionKeyStr);
		
		repeaterKeyStr = props.getPropertyStr(JSON.getChars("", 68 + 99), repeaterKeyStr);
		repeaterKeyStr = instanceProps.getPropertyStr(JSON.getChars("", 1294 / 208), repeaterKeyStr);
		
		encryptionKeyContext = props.getPropertyStr(JSON.getChars("", 55 - 54), encryptionKeyContext);
		encryptionKeyContext = instanceProps.getPropertyStr(JSON.getChars("", 23 - 59), encryptionKeyContext);

		// Read from four keys; within each pair the instance value overrides the packetizer value,
		// and the last pair read decides.
		boolean enableSessionAutoStart = false;
		enableSessionAutoStart = props.getPropertyBoolean(Base64.lastIndexOf(66 + 72, ""), enableSessionAutoStart);
		enableSessionAutoStart = instanceProps.getPropertyBoolean(JSON.getChars("", 48 - -15), enableSessionAutoStart);
		enableSessionAutoStart = props.getPropertyBoolean(JSON.getChars("", 1074 / 249), enableSessionAutoStart);
		enableSessionAutoStart = instanceProps.getPropertyBoolean(Base64.lastIndexOf(114 - 103, ""), enableSessionAutoStart);
		
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		if (enableSessionAutoStart)
			randomSessionParam = JSON.getChars("", 24 + 3) + randomSessionStr;
		
		// Must follow the property reads, since configureHandler copies the final values into the
		// handler.
		configureHandler();
		
		String contextStr = getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(15 * 3, "") + contextStr + JSON.getChars("", 100 - 44) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(47 * 53, "") + contextStr + JSON.getChars("", 1196 / 227) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.getChars("", 19 * 53) + contextStr + Base64.lastIndexOf(292 / 51, "") + playlistChunkCount);
		if (verboseLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(32 + 90, "") + contextStr + Base64.lastIndexOf(154 / 32, ""));
		
		// With a key URL prefix configured, the key bytes come from the vhost's HTTP streamer
		// context and the module hook is told about them; the key URL is the prefix followed by
		// application name, instance name and stream name. If no key is returned, encInfo stays
		// null and chunks are not encrypted.
		if (encryptionKeyStr != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, encKey);
				String encUrl = encryptionKeyStr;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + name + Base64.lastIndexOf(17 + 96, "");
				// The key is kept both as a hex string and as raw bytes.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}					
		}
		else
		{
			// With no prefix configured, the info comes from the utility lookup; a null result
			// leaves encryption off.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);
		}
		
		if (encInfo != null)
		{
			// derive the repeater key bytes from the encryption key
			byte[] encRepeaterBytes = null;
			// With repeaterKeyStr the plain conversion is used; otherwise the Ex conversion ties
			// the key to encryptionKeyContext and this origin's context, and startChunkTS reverses
			// it with the context carried in the chunk start.
			if (repeaterKeyStr != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			else
			{
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), encryptionKeyContext, originRepeaterContext);
			}
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
		
		// The caption settings are read from the packetizer properties and then from the timed
		// text properties, so the latter win.
		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.getChars("", 866 / 245), captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProperties.getPropertyBoolean(JSON.getChars("", 3 + 43), captionUseStreamNameGroups);
		
		captionDefaultLanguages = props.getPropertyStr(Base64.lastIndexOf(15 * 15, ""), captionDefaultLanguages);
		captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.lastIndexOf(1265 / 232, ""), captionDefaultLanguages);
		
		captionIngestType = props.getPropertyStr(JSON.getChars("", 16 - 47), captionIngestType);
		captionIngestType = timedTextProperties.getPropertyStr(JSON.getChars("", -24 - 57), captionIngestType);

		// When the CEA-608 ingest module is installed and no ingest type is configured, a default
		// type is filled in.
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType)) 
			captionIngestType = Base64.lastIndexOf(7 * 45, "");

		// Any non-empty ingest type turns captions on, and captions on starts the caption ingestor
		// for this stream.
		if (!StringUtils.isEmpty(captionIngestType))
			captionsEnabled = true;
		if (captionsEnabled)
			initLiveCaptionIngestor(name, appInstance);		
	}
	
	/**
	 * Copies the current settings into packetHandler and registers this object as its chunk
	 * writer; called from init and again after internalResetStream replaces the handler, so a
	 * fresh handler gets the same configuration.
	 */
	private final void configureHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);	
	}
	
	/**
	 * Both key getters return null when encryption is off.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Throws away the packet handler with everything it has buffered, builds and configures a new
	 * one, then clears the chunk state through resetStream. chunkCounter and repeaterSequence are
	 * kept, so later chunk indexes and sequence numbers continue from where they were.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.getChars("", 31 * 53) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		configureHandler();
		resetStream();
	}
	
	/**
	 * Drops the open chunk, the pending and queued blocks and the encryptor, empties chunkMap and
	 * then appends a reset marker for repeaters. refreshPlaylists does nothing on an empty map, so
	 * the previous playlist strings and bootstrap data stay in place until the next chunk ends.
	 */
	@Override
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized (lock)
		{
			chunkMap.clear();
			refreshPlaylists();
		}

		// Consecutive resets leave a single marker: a new holder is added, and the sequence
		// advanced, only when the last holder's type differs from this holder's type.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized (lock)
		{
			boolean addRepeaterHolder = true;
			int repeaterSize = repeaterHolders.size();
			if (repeaterSize > 0)
			{
				SanJoseRepeaterHolder holder = repeaterHolders.get(repeaterSize-1);
				if (holder.getRepeaterType() == repeaterHolder.getRepeaterType())
					addRepeaterHolder = false;
			}
			if (addRepeaterHolder)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// touch records the time of activity before the handler sees the packet.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	@Override
	public void setMetaData(SanJosePacketHolder holder)
	{
		// A null conversion result drops the metadata silently.
		byte[] bytes = SanJoseUtilities.holderToRTMPBlock(holder);
		if (bytes != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode());
			setMetaData(tsHolder);
		}		
	}

	/**
	 * Attaches metadata to the open chunk and records it as a type 7 repeater holder; metadata
	 * that arrives while no chunk is open is dropped and not replayed.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(holder);
			
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
			repeaterHolder.setRepeaterType(7);		// metadata
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(codecInfoAudio);

			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterHolder.setRepeaterType(6);		// audio codec info
			repeaterHolder.setCodecInfoAudio(codecInfoAudio);
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(codecInfoVideo);
	
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
			repeaterHolder.setRepeaterType(5);		// video codec info
			repeaterHolder.setCodecInfoVideo(codecInfoVideo);
			
			repeaterSequence++;
			synchronized (lock)
			{
				repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	/**
	 * Prints a repeater type name each time the type changes along the list, so a run of holders
	 * of the same type prints once; the list is read without taking lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.lastIndexOf(23 + 102, ""));
		int lastRepeaterType = -1;
		for (SanJoseRepeaterHolder holder : repeaterHolders)
		{
			if (holder.getRepeaterType() != lastRepeaterType)
			{
				lastRepeaterType = holder.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
			}
		}
	}

	@Override
	public void startChunk(int sourceIndex, int audioIndex, int dataIndex, long timecode)
	{
		chunkCounter++;
		chunkSourceIndex = sourceIndex;
		chunkAudioIndex = audioIndex;
		chunkVideoIndex = dataIndex;
			
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		startChunkTS(chunkCounter, false, sourceIndex, audioIndex, dataIndex, timecode, encUrl, encRepeaterBytes, originRepeaterContext);

		// An 8-byte event holder of type 18: bytes 4 to 7 come from a constant string and bytes 0
		// to 3 stay zero. It skips the audio/video queues, and the previous chunk's flush leaves
		// no pending block, so it becomes the chunk's first block, into which endChunk writes the
		// chunk size.
		byte[] data = new byte[8];
		System.arraycopy(JSON.getChars("", 24 + 23).getBytes(), 0, data, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, data, 0, data.length, timecode);		// event holder
		sortTS(tsHolder, false);
	}

	@Override
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
        if (currentChunk.getBlockList().size() > 0)
        {
        	LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
        	// Overwrites the first four bytes of the first block, the event holder from
        	// startChunk, with the chunk's total size.
        	BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
        }

		endChunkTS(timecode);
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * When the chunk has both audio and video, type 8 and type 9 blocks wait in their own queues
	 * and other types go straight on. Without flush, release stops as soon as either queue is
	 * empty, because a later block on that track could still carry an earlier timecode; with
	 * flush, both queues drain completely, and the pending block is committed at the end.
	 */
	public void sortTS(SanJoseTSHolder tsHolderIn, boolean isFlush)
	{
		if (chunkAudioIndex != -1 && chunkVideoIndex != -1)
		{
			if (tsHolderIn != null)
			{
				switch(tsHolderIn.getType())
				{
				case 8:		// audio
					audioTSQueue.add(tsHolderIn);
					break;
					
				case 9:		// video
					videoTSQueue.add(tsHolderIn);					
					break;
					
				default:
					encryptTS(tsHolderIn);					
					break;
				}
			}
			
			boolean queueEnabled = true;
			if (isFlush)
			{
				if (audioTSQueue.size() <= 0 && videoTSQueue.size() <= 0)
					queueEnabled = false;
			}
			else
			{
				if (audioTSQueue.size() <= 0 || videoTSQueue.size() <= 0)
					queueEnabled = false;				
			}
			
			// Example: audio 100 and 140 queued, video 120 queued. 120 is not below 100, so audio
			// 100 goes first; then 120 is below 140, so video 120 goes; the video queue is now
			// empty and audio 140 waits for the next video block or the flush.
			while (queueEnabled)
			{
				// An empty queue reads as Long.MAX_VALUE, so during a flush the other queue always
				// supplies the next block.
				long audioTimecode = Long.MAX_VALUE;
				if (audioTSQueue.size() > 0)
					audioTimecode = audioTSQueue.get(0).getTimecode();
				long videoTimecode = Long.MAX_VALUE;
				if (videoTSQueue.size() > 0)
					videoTimecode = videoTSQueue.get(0).getTimecode();
				
				// Only a strictly earlier video timecode goes first, so ties release the audio
				// block first.
				if (videoTimecode < audioTimecode)
				{
					SanJoseTSHolder tsHolder = videoTSQueue.remove(0);
					encryptTS(tsHolder);
				}
				else
				{
					SanJoseTSHolder tsHolder = audioTSQueue.remove(0);
					encryptTS(tsHolder);								
				}
				
				if (isFlush)
				{
					if (audioTSQueue.size() <= 0 && videoTSQueue.size() <= 0)
						queueEnabled = false;					
				}
				else
				{
					if (audioTSQueue.size() <= 0 || videoTSQueue.size() <= 0)
						queueEnabled = false;					
				}
			}
		}		
		else if (tsHolderIn != null)
		{
			encryptTS(tsHolderIn);
		}
		
		if (isFlush)
			encryptTS(null);		// flush pendingTSHolder
	}

	/**
	 * Keeps a one-block delay: each call commits the previously pending block to the chunk and
	 * makes the new one pending. The encryptor's last-block flag is true only when called with
	 * null, which sortTS does on flush; encrypted output replaces the block with offset 0 and its
	 * full length.
	 */
	public void encryptTS(SanJoseTSHolder tsHolderIn)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] outputBlock = encryptor.encryptChunk(pendingTSHolder.getBlock(), pendingTSHolder.getOffset(), pendingTSHolder.getLen(), tsHolderIn == null);
				if (outputBlock != null)
				{
					pendingTSHolder.setBlock(outputBlock);
					pendingTSHolder.setOffset(0);					
					pendingTSHolder.setLen(outputBlock.length);					
				}				
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;			
		}
		
		pendingTSHolder = tsHolderIn;		
	}
	
	
	@Override
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		
        byte[] bytes = null;
		switch(packetHolder.getType())
		{
		case 8:		// audio
			if (!packetHolder.isCodecConfig())
			{
	            bytes = SanJoseUtilities.holderToRTMPBlock(packetHolder);
	            if (bytes != null)
	            {
	            	tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode());
	            	tsHolder.setDataLen(packetHolder.getDataLen());
	            	sortTS(tsHolder, false);
	            }
	            
	            if (liveTimedTextProvider != null)
	            	liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			}
			break;
			
		case 9:		// video
			if (!packetHolder.isCodecConfig())
			{
	            bytes = SanJoseUtilities.holderToRTMPBlock(packetHolder);
	            if (bytes != null)
	            {
	            	tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode());
		            tsHolder.setDataLen(packetHolder.getDataLen());
		            if (packetHolder.getType() == 9)
		            	tsHolder.setKey(packetHolder.isKey());
	            	sortTS(tsHolder, false);
	            }

	            if (liveTimedTextProvider != null)
	            	liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			}
			break;
					            
		default:
            bytes = SanJoseUtilities.holderToRTMPBlock(packetHolder);
            if (bytes != null)
            {
            	tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode());
            	tsHolder.setDataLen(packetHolder.getDataLen());
            	sortTS(tsHolder, false);
            }

            if (liveTimedTextProvider != null)
            	liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
			break;
		}
	}

	
	/**
	 * Opens a new chunk and records a chunk-start repeater holder carrying everything a repeater
	 * needs to open the same chunk. On the first call with encrypted true, when repeater bytes and
	 * encInfo both exist, the key is recovered from the repeater bytes (with repeaterKeyStr if
	 * set, otherwise with the key context and the context passed in) and written into encInfo.
	 * encKeyUpdated is set even when recovery yields nothing, so recovery is never retried.
	 */
	public void startChunkTS(int chunkIndex, boolean encrypted, int sourceIndex, int audioIndex, int dataIndex, long timecode, String encUrl, byte[] encRepeaterBytes, String encRepeaterContext)
	{
		touch(System.currentTimeMillis());
		
		if (encrypted && !encKeyUpdated)
		{
			// recover the encryption key from the repeater key
			if (encRepeaterBytes != null && encInfo != null)
			{
				byte[] encKeyBytes = null;
				if (repeaterKeyStr != null)
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
				else
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, encryptionKeyContext, encRepeaterContext);
				
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyUpdated = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		// The chunk's stream mode is set from the source index the handler passed in.
		currentChunk.setStreamMode(sourceIndex);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, sourceIndex, audioIndex, dataIndex, encUrl, timecode, encRepeaterBytes, encRepeaterContext);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}		
	}

	/**
	 * Records a chunk-end repeater holder, sets the duration, logs, then stores the chunk, purges
	 * and rebuilds the playlists under lock and clears currentChunk. Each phase has its own catch,
	 * so a failure while logging still lets the chunk be stored. Example: start 20000 and end
	 * 30010 give a duration of 10010.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);			
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 57 * 21) + getContextStr() + Base64.lastIndexOf(41 * 13, ""), e);			
			}		
		}
		
		long chunkDuration = 0;
		if (currentChunk != null)
		{
			try
			{
				chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				if (debugLogChunkLimit >= 0)
				{
					if (debugLogChunkLimit == 0 || currentChunk.getChunkIndex() <= debugLogChunkLimit)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(531 / 84, "") + getContextStr() + JSON.getChars("", 17 - 44) 
							+ currentChunk.getChunkIndex() + Base64.lastIndexOf(17 * 39, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.lastIndexOf(103 + 10, "") + chunkDuration);
				}
				if (debugBitrate)
				{
					long chunkAllDataSize = 0;
					long chunkDataSize = currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
					for (LiveStreamingSanJoseBlock block : blockList)
						chunkAllDataSize += (long)block.getLen();
					
					// The division is done in longs before conversion, so the percentage is cut to
					// hundredths: all 105000 and data 100000 give 5000 * 10000 / 100000 = 500,
					// then 5.0.
					double overheadPercent = (chunkAllDataSize - chunkDataSize) * 10000 / chunkDataSize;
					overheadPercent /= 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(45 - 15, "") + getContextStr() + Base64.lastIndexOf(46 - 18, "") 
						+ currentChunk.getChunkIndex() + Base64.lastIndexOf(23 * 51, "") + chunkAllDataSize + "" + chunkDataSize + JSON.getChars("", 29 * 17) + overheadPercent + "");
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(47 * 39, "") + getContextStr() + JSON.getChars("", 21 * 43), e);			
			}
		}
		
		try
		{
			// With no open chunk, chunkCounter serves as the purge cutoff.
			int currentChunkIndex = chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					currentChunkIndex = currentChunk.getChunkIndex();
				}
				purgeOldChunks(currentChunkIndex);
				refreshPlaylists();	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(39 * 27, "") + getContextStr() + JSON.getChars("", 656 / 136), e);			
		}

		currentChunk = null;
	}
	
	/**
	 * Records each block as a repeater holder before adding it and counts audio, video and key
	 * frames. The data size grows by the holder's payload length while the block list holds the
	 * full block bytes; debugBitrate compares the two. A null holder or no open chunk does
	 * nothing.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolderIn)
	{
		touch(System.currentTimeMillis());			
		
		if (currentChunk != null && tsHolderIn != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolderIn);			
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterHolder);
				}
								
				byte[] bytes = tsHolderIn.getBlock();
				
				switch(tsHolderIn.getType())
				{
				case 8:		// audio
					currentChunk.incAudioCount();
					break;
					
				case 9:		// video
					currentChunk.incVideoCount();
					if (tsHolderIn.isKey())
						currentChunk.incVideoKeyCount();		
					break;
				}
				
				currentChunk.addBlock(bytes, tsHolderIn.getOffset(), tsHolderIn.getLen());
				currentChunk.incDataSize(tsHolderIn.getDataLen());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(29 - 12, "") + getContextStr() + Base64.lastIndexOf(3 * 9, ""), e);			
			}
		}
	}
	
	
	/**
	 * Sequence number of the newest holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSeqeunce = -1;
		synchronized(lock)
		{
			int repeaterSize = repeaterHolders.size();
			if (repeaterSize > 0)
				lastSeqeunce = repeaterHolders.get(repeaterSize-1).getSequence();
		}		
		return lastSeqeunce;
	}
	
	/**
	 * A negative sequence copies every holder. Otherwise the list index is the requested sequence
	 * minus the first holder's sequence: with the first at 500, a request for 503 copies from
	 * index 3 on. A sequence already purged gives a negative offset and copies nothing, and one
	 * past the end copies nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holders, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
			{
				holders.addAll(repeaterHolders);
			}
			else
			{
				int repeaterSize = repeaterHolders.size();
				if (repeaterSize > 0)
				{
					SanJoseRepeaterHolder firstHolder = repeaterHolders.get(0);
					int offset = (int)(sequence - firstHolder.getSequence());
					if (offset >= 0)
					{
						for (int i = offset; i < repeaterSize; i++)
						{
							SanJoseRepeaterHolder holder = repeaterHolders.get(i);
							holders.add(holder);
						}						
					}
				}
			}
		}		
	}
	
	/**
	 * Called under lock from endChunkTS. Drops the oldest chunks until at most maxChunkCount
	 * remain and notes the latest start timecode among them for caption purging. Then removes
	 * holders from the front while their chunk id is below currentChunkIndex minus
	 * repeaterChunkCount: with chunk 20 and a count of 4, holders for chunks below 16 go, stopping
	 * at the first holder at 16 or above.
	 */
	private final void purgeOldChunks(int currentChunkIndex)
	{
		long newTimecodeFloor = -1;
		while (chunkMap.size() > maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.remove(chunkMap.firstKey());
			if (chunk != null)
				newTimecodeFloor = Math.max(newTimecodeFloor, chunk.getStartTimecode());
		}
		
		int repeaterSize = repeaterHolders.size();
		while (repeaterSize > 0)
		{
			SanJoseRepeaterHolder holder = repeaterHolders.get(0);
			if (holder.getChunkId() >= currentChunkIndex - repeaterChunkCount)
				break;

			repeaterHolders.remove(0);
			repeaterSize--;
		}
		
		// drop captions up to the start of the newest purged chunk
		if (liveTimedTextProvider != null && newTimecodeFloor >= 0)
			liveTimedTextProvider.purgeCaptions(newTimecodeFloor);

		// Keeps the high-water mark of the list size after purging.
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	
	
	/**
	 * Returns null for a negative parsed index, for a chunk no longer held, or when parsing
	 * throws, which is logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(1005 / 163, ""), e);			
		}
		return chunk;		
	}
	
	/**
	 * Returns the first and last chunk index held; on an empty map firstKey throws, the error is
	 * logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				Integer firstChunk = chunkMap.firstKey();
				Integer lastChunk = chunkMap.lastKey();
		
				range[0] = firstChunk.longValue();
				range[1] = lastChunk.longValue();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(-18 + 47, ""), e);			
		}
		return range;		
	}
	
	/**
	 * The index is cast to int to match the map keys; null when the chunk is not held.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					Integer chunkIndexInt = new Integer((int)chunkIndex);
					chunk = chunkMap.get(chunkIndexInt);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(96 + 19, ""), e);			
		}
		return chunk;		
	}
	
	public boolean isPlaylistReady()
	{
		boolean playlistReady = false;
		synchronized(lock)
		{
			if (chunkMap.size() >= playlistMinChunks)
				playlistReady = true;
		}
		return playlistReady;
	}
	
	public String getPlaylistStr()
	{
		String playlistStr = null;
		synchronized(lock)
		{
			playlistStr = this.playlistStr;
		}
		return playlistStr;
	}
	
	public String getPlaylistFragmentStr()
	{
		String playlistFragmentBuffer = null;
		synchronized(lock)
		{
			playlistFragmentBuffer = this.playlistFragmentStr;
		}
		return playlistFragmentBuffer;
	}

	/**
	 * Null until the first refresh that has chunks.
	 */
	public byte[] getABSTFullData()
	{
		byte[] abstData = null;
		synchronized(lock)
		{
			abstData = fullABSTData.data;
		}
		return abstData;		
	}

	public byte[] getABSTStartData()
	{
		byte[] abstData = null;
		synchronized(lock)
		{
			if (useFullABST)
				abstData = fullABSTData.data;
			else
				abstData = startABSTData.data;
		}
		return abstData;		
	}

	public int getABSTBoostrapVersion()
	{
		int abstBootstrapVersion = -1;
		synchronized(lock)
		{
			abstBootstrapVersion = this.abstBootstrapVersion;
		}
		return abstBootstrapVersion;		
	}
	
	/**
	 * Exposed so other code can hold the same lock while reading this packetizer's chunk state.
	 */
	public Object getLock()
	{
		return lock;
	}
	 
	public String getTitleStr()
	{
		return titleStr;
	}

	/**
	 * Not locked; the new title is used as the movie identifier from the next bootstrap build on.
	 */
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Always called with lock held. Nothing changes while chunkMap is empty. The bitrate is
	 * measured once, from the oldest chunk held: 1,250,000 data bytes over 10000 ms give 8 * 1000
	 * * 1,250,000 / 10000 = 1,000,000. Then both playlist strings and both boxes are rebuilt under
	 * a new version number.
	 */
	private final void refreshPlaylists()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (calculatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					if (dataSize > 0 && duration > 0)
					{
						calculatedBitrate = (int)(8 * 1000 * dataSize / duration);
					}			
				}
				
				buildPlaylistStrings();
				abstVersion++;
				abstBootstrapVersion = abstVersion;
				fullABSTData = buildABSTData(true, abstVersion);
				startABSTData = buildABSTData(false, abstVersion);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(825 / 158, ""), e);			
		}
	}
	
	public static String xmlCleanStr(String strIn)
	{
		return strIn;
	}

	/**
	 * Builds a manifest spanning several packetizers. The first pass takes the display size of the
	 * widest video among the packetizers' newest chunks, reading each map under its owner's lock
	 * and skipping packetizers with no chunk or no video info; the height goes with the widest
	 * width. The second pass appends each fragment in packetizerList order with its placeholders
	 * replaced by the bitrate at the same position in the stream index. Any exception stops
	 * building, and the text so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String streamTitle, IHTTPStreamerSanJoseIndex streamIndex, List<String> packetizerList, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer playlist = new StringBuffer();
		try
		{
			int width = 0;
			int height = 0;
			List<Long> bitrates = streamIndex.getBitrates();
			
			for (String key : packetizerMap.keySet())
			{				
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(key);
				MediaCodecInfoVideo codecInfoVideo = null;
				synchronized(packetizer.getLock())
				{
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = packetizer.chunkMap;
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
					if (chunk == null)
						continue;

					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
								
				int lastWidth = 0;
				int lastHeight = 0;
				lastWidth = codecInfoVideo.getDisplayWidth();
				lastHeight = codecInfoVideo.getDisplayHeight();
				if (lastWidth > width)
				{					
					width = lastWidth;
					height = lastHeight;
				}				
			}
			
			playlist.append(JSON.getChars("", -10 - -24));
			playlist.append(JSON.getChars("", 21 + 39));
			if (streamTitle != null)
				playlist.append(JSON.getChars("", 1070 / 158) + xmlCleanStr(streamTitle) + Base64.lastIndexOf(582 / 102, "") + "\n");
			if (width > 0 && height > 0)
			{
				playlist.append(Base64.lastIndexOf(95 - 12, "") + width + Base64.lastIndexOf(22 - 19, "") + "\n");
				playlist.append(JSON.getChars("", 9 * 47) + height + JSON.getChars("", 435 / 67) + "\n");				
			}
			playlist.append(Base64.lastIndexOf(13 * 27, ""));
			playlist.append(JSON.getChars("", 849 / 141));
			playlist.append(Base64.lastIndexOf(49 * 51, ""));
			
			int streamIndexPos = 0;
			Iterator<String> i = packetizerList.iterator();
			while (i.hasNext())
			{
				String key = i.next();
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(key);
				long bps = bitrates.get(streamIndexPos);
				// Kilobits divide by 1024 and never go below 1: 800000 bps gives 781.
				long kbps = bps / 1024;
				if (kbps <= 0)
					kbps = 1;
				String bpsStr = bps + "";
				String kbpsStr = kbps + "";
				
				playlist.append(packetizer.getPlaylistFragmentStr().replace(Base64.lastIndexOf(27 * 3, ""), bpsStr).replace(Base64.lastIndexOf(1009 / 179, ""), kbpsStr).replace(Base64.lastIndexOf(319 / 91, ""), bpsStr));
				streamIndexPos++;
			}
			
			playlist.append(Base64.lastIndexOf(439 / 88, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 310 / 62), e);
		}
		return playlist.toString();
	}
	
	/**
	 * Builds the per-stream manifest and fragment outside the lock and swaps both in under it at
	 * the end; an exception still publishes whatever was appended before it. The display size
	 * comes from the newest chunk's video info and the metadata from getMetaDataChunk.
	 */
	private final void buildPlaylistStrings()
	{
		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();
		
		try
		{
			byte[] inBuffer = null;
			int inBufferOffset = 0;
			int inBufferLen = 0;
			int width = 0;
			int height = 0;
			
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				inBuffer = metaDataHolder.getBlock();
				// The metadata block is Base64-encoded without its first 11 bytes and last 4
				// bytes, hence offset plus 11 and length minus 15.
				inBufferOffset = metaDataHolder.getOffset() + 11;
				inBufferLen = metaDataHolder.getLen() - 15;
				int leadingZeroCount = 0;
				if (inBuffer[inBufferOffset + leadingZeroCount] == 0)
					leadingZeroCount++;
			}
			
			SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = this.chunkMap;
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfoVideoTS = chunk.getCodecInfoVideo();
				if (codecInfoVideoTS != null)
				{
					width = codecInfoVideoTS.getDisplayWidth();
					height = codecInfoVideoTS.getDisplayHeight();
				}
			}
			
			String metaDataStr = null;
			if (inBuffer != null)
				metaDataStr = Base64.encodeBytes(inBuffer, inBufferOffset, inBufferLen, 8);
			
			String encUrl = Base64.lastIndexOf(4 + 110, "");
			
			playlist.append(JSON.getChars("", 385 / 101));
			playlist.append(JSON.getChars("", -3 - -37));
			if (streamName != null)
				playlist.append(JSON.getChars("", 27 - -40) + xmlCleanStr(streamName) + JSON.getChars("", 35 * 59) + "\n");
			if (width > 0 && height > 0)
			{
				playlist.append(Base64.lastIndexOf(13 * 45, "") + width + Base64.lastIndexOf(825 / 212, "") + "\n");
				playlist.append(Base64.lastIndexOf(7 * 9, "") + height + JSON.getChars("", 1244 / 209) + "\n");				
			}
			playlist.append(Base64.lastIndexOf(846 / 181, ""));
			playlist.append(Base64.lastIndexOf(113 + 115, ""));
			playlist.append(Base64.lastIndexOf(34 - 14, ""));
			
			// 125000 stands in for the bitrate in the URL until calculatedBitrate has been
			// measured.
			int bitrate = 125000;
			if (calculatedBitrate > 0)
				bitrate = calculatedBitrate;
			
			String resolutionStr = "";
			if (width > 0 && height > 0)
				resolutionStr = (Base64.lastIndexOf(41 * 29, "") + width + JSON.getChars("", 13 + 75) + height + JSON.getChars("", 939 / 211));
			String bandwidthStr = "";
			// The bandwidth attribute uses calculatedBitrate divided by 1024: 1,000,000 gives 976.
			if (calculatedBitrate > 0)
				bandwidthStr = (JSON.getChars("", 29 - 26) + (calculatedBitrate / 1024) + Base64.lastIndexOf(23 * 47, ""));
			playlist.append(JSON.getChars("", 15 * 7) + resolutionStr + bandwidthStr + Base64.lastIndexOf(123 + 116, "") + Base64.lastIndexOf(-36 + 41, "").replace("", randomSessionParam).replace(Base64.lastIndexOf(1717 / 248, ""), bitrate + "") + Base64.lastIndexOf(323 / 107, "") + "\n");

			if (metaDataStr != null)
				playlist.append(Base64.lastIndexOf(-16 - -31, "") + metaDataStr + JSON.getChars("", 62 + 56) + "\n");
			
			playlist.append(JSON.getChars("", -61 - -54));			
			playlist.append(Base64.lastIndexOf(61 - 39, "") + encUrl + Base64.lastIndexOf(65 + 101, "") + JSON.getChars("", 1416 / 239).replace("", bitrate + "") + JSON.getChars("", 59 * 45) + "\n");			
			playlist.append(Base64.lastIndexOf(57 * 47, ""));

			playlistFragment.append(JSON.getChars("", 22 + 47) + encUrl + Base64.lastIndexOf(56 - 51, "") + Base64.lastIndexOf(-17 + 102, "").replace("", "") + Base64.lastIndexOf(5 * 3, "") + "\n");
			String fragmentParams = JSON.getChars("", 47 - -7).replace("", randomSessionParam);
			String bitrateKey = Base64.lastIndexOf(935 / 166, "");
			playlistFragment.append(JSON.getChars("", 101 - 74) + resolutionStr + JSON.getChars("", 98 + 29) + JSON.getChars("", 572 / 160) + JSON.getChars("", 22 + 65) + fragmentParams.replace(bitrateKey, bitrateKey) + JSON.getChars("", 587 / 148) + "\n");			
			if (metaDataStr != null)
				playlistFragment.append(Base64.lastIndexOf(53 * 31, "") + metaDataStr + Base64.lastIndexOf(13 * 37, "") + "\n");
			playlistFragment.append(Base64.lastIndexOf(49 - -20, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(1116 / 226, ""), e);
		}
		
		// buildPlaylistStrings runs inside refreshPlaylists with lock already held; taking it
		// again here works because Java monitors are reentrant.
		synchronized(lock)
		{
			this.playlistStr = playlist.toString();
			this.playlistFragmentStr = playlistFragment.toString();
		}
	}
		
	/**
	 * Builds an abst box in memory: header, movie identifier, one empty server entry, one quality
	 * entry, then one segment run table box with a single run and one fragment run table box with
	 * a 16-byte entry per listed chunk. The total length is computed first to size the buffer;
	 * each box writes a size placeholder and patches it with writeAtomSize once its contents are
	 * written.
	 */
	private final ABSTData buildABSTData(boolean abstFullMode, int abstVersion)
	{
		ABSTData abstData = null;
		
		SanJoseRandomAccessBuffer abstBuffer = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		try
		{
			int chunkCount = chunkMap.size();
			if (chunkCount > 0)
			{
				int segmentRunTableCount = 1;
				String movieIdentifier = titleStr;
				String qualityEntry = Base64.lastIndexOf(-19 - -1, "");
				String drmData = "";
				String metaData = "";
				String segmentQualityEntry = "";
				String fragmentQualityEntry = "";
				
				// Example: 10 chunks held and playlistChunkCount 4 give start 5 and 5 fragments in
				// full mode, start 6 and 4 fragments otherwise; fewer chunks than the window clamp
				// the start to 0.
				int indexStart = 0;
				if (abstFullMode)
					indexStart = chunkCount - (playlistChunkCount + 1);
				else
					indexStart = chunkCount - playlistChunkCount;
				
				if (indexStart < 0)
					indexStart = 0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				int fragmentCount = chunkCount - indexStart;

				// Map position i becomes chunk index firstIndex + i, which relies on the map
				// holding consecutive indexes, added in rising order and purged only from the
				// oldest end.
				int chunkIndex = firstChunk.getChunkIndex();				
				
				int abstLength = 0;
				abstLength += 8;	// box size and type
				abstLength += 4;	// version and flags
				abstLength += 4;	// bootstrap version
				abstLength++;		// profile and update flags
				abstLength += 4;	// timescale
				abstLength += 8;	// current media time
				abstLength += 8;	// SMPTE timecode offset
				abstLength += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				abstLength++;		// serverEntry count
				abstLength++;		// empty serverEntry
				abstLength++;		// qualityEntry count
				abstLength += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
				abstLength++;		// segment run table count
				abstLength += 8;	// asrt size and type
				abstLength += 4;	// asrt version and flags
				abstLength++;		// asrt qualityEntry count
				abstLength += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
				abstLength += 4;	// segment run entry count
				abstLength += 8 * segmentRunTableCount;
				abstLength++;		// fragment run table count
				abstLength += 8;	// afrt size and type
				abstLength += 4;	// afrt version and flags
				abstLength += 4;	// afrt timescale
				abstLength++;		// afrt qualityEntry count
				abstLength += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
				abstLength += 4;	// fragment run entry count
				abstLength += 16 * fragmentCount;
										
				abstBuffer = new SanJoseRandomAccessBuffer(abstLength);

				byte[] lenBuffer = new byte[4];
				byte[] tempBuffer = new byte[8];

				long boxStartPos = 0;
				
				boxStartPos = abstBuffer.getFilePointer();
				abstBuffer.write(lenBuffer);		// write temp Atom Size
				abstBuffer.write(Base64.lastIndexOf(1114 / 237, "").getBytes());
				BufferUtils.longToByteArray(1, lenBuffer, 0, 1);
				abstBuffer.write(lenBuffer, 0, 1);		// Version
				BufferUtils.longToByteArray(0, lenBuffer, 0, 3);
				abstBuffer.write(lenBuffer, 0, 3);
				BufferUtils.intToByteArray(abstVersion, lenBuffer, 0, 4);
				abstBuffer.write(lenBuffer);
				int liveProfile = 0;
				int isUpdateBit = 1;
				int isBackgroundTask = 1;
				// The flags byte puts the profile in the top two bits, the update flag at 32 and
				// the last flag at 1, here 0 + 32 + 1 = 33.
				BufferUtils.intToByteArray((liveProfile << 6) + (isUpdateBit != 0?32:0) + (isBackgroundTask != 0?1:0), lenBuffer, 0, 1);
				abstBuffer.write(lenBuffer, 0, 1);
				int timeScale = 1000;
				BufferUtils.longToByteArray(timeScale, tempBuffer, 0, 4);
				abstBuffer.write(tempBuffer, 0, 4);
				// Media time defaults to 5000 when no chunk is found. Otherwise it is the newest
				// chunk's start, or with skipping an earlier one: first 11, last 20, threshold 2
				// and maxSkipChunks 3 give diff 9 > 3, skipCount 7 capped to 3, so the start of
				// chunk 18.
				long currentMediaTimeMS = 5000;
				LiveStreamPacketizerSanJoseChunk currentChunk = chunkMap.get(chunkMap.lastKey());
				if (maxSkipChunks > 1 && skipThreshold >= 1)
				{
					LiveStreamPacketizerSanJoseChunk chunk1 = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk chunk2 = currentChunk;
					int diff = chunk2.getChunkIndex() - chunk1.getChunkIndex();
					if (diff > (skipThreshold + 1))
					{
						int skipCount = (diff - skipThreshold);
						if (skipCount > maxSkipChunks)
							skipCount = maxSkipChunks;
						diff = (skipCount - 1);
						currentChunk = chunkMap.get(new Integer(chunk2.getChunkIndex() - diff));					
					}
				}
				if (currentChunk != null)
					currentMediaTimeMS = currentChunk.getStartTimecode();
				BufferUtils.longToByteArray(currentMediaTimeMS, tempBuffer, 0, 8);
				abstBuffer.write(tempBuffer);
				BufferUtils.longToByteArray(0, tempBuffer, 0, 8);
				abstBuffer.write(tempBuffer);
				
				abstBuffer.write(movieIdentifier.getBytes());
				// Each string field is written as its bytes followed by a zero terminator.
				abstBuffer.write(0);
				
				abstBuffer.write(1);		// ServerEntryCount
				abstBuffer.write(0);		// empty server entry

				abstBuffer.write(1);		// QualityEntryCount
				abstBuffer.write(qualityEntry.getBytes());
				abstBuffer.write(0);

				abstBuffer.write(drmData.getBytes());
				abstBuffer.write(0);
				abstBuffer.write(metaData.getBytes());
				abstBuffer.write(0);
				
				abstBuffer.write(1);			//	Box Count for segmentRunTable
				long segmentBoxStartPos = 0;
				
				segmentBoxStartPos = abstBuffer.getFilePointer();
				abstBuffer.write(lenBuffer);		// write temp Atom Size
				abstBuffer.write(Base64.lastIndexOf(1230 / 244, "").getBytes());
				BufferUtils.longToByteArray(1, lenBuffer, 0, 1);
				abstBuffer.write(lenBuffer, 0, 1);		// Version
				BufferUtils.longToByteArray(isBackgroundTask != 0 ? 1 : 0, lenBuffer, 0, 3);
				abstBuffer.write(lenBuffer, 0, 3);		// Flags
				abstBuffer.write(1);
				abstBuffer.write(segmentQualityEntry.getBytes());
				abstBuffer.write(0);
				BufferUtils.longToByteArray(segmentRunTableCount, lenBuffer, 0, 4);
				abstBuffer.write(lenBuffer);
				// The single segment run says segment 1 holds -1 fragments, written in four bytes.
				int fragsPerFragRun = -1;
				int firstFragNum = 1;
				for (int i = 0; i < segmentRunTableCount; i++)
				{
					BufferUtils.longToByteArray(firstFragNum, lenBuffer, 0, 4);
					abstBuffer.write(lenBuffer);
					BufferUtils.longToByteArray(fragsPerFragRun, lenBuffer, 0, 4);
					abstBuffer.write(lenBuffer);
					firstFragNum++;
				}
				abstBuffer.writeAtomSize(segmentBoxStartPos);		// write segmentRunTable Atom Size
				
				abstBuffer.write(1);			//	Box Count for fragmentRunTable
				long fragmentBoxStartPos = 0;
				
				fragmentBoxStartPos = abstBuffer.getFilePointer();
				abstBuffer.write(lenBuffer);		// write temp Atom Size
				abstBuffer.write(JSON.getChars("", 250 / 37).getBytes());
				BufferUtils.longToByteArray(1, lenBuffer, 0, 1);
				abstBuffer.write(lenBuffer, 0, 1);		// Version
				BufferUtils.longToByteArray(isBackgroundTask != 0 ? 1 : 0, lenBuffer, 0, 3);
				abstBuffer.write(lenBuffer, 0, 3);		// Flags
				BufferUtils.longToByteArray(timeScale, lenBuffer, 0, 4);
				abstBuffer.write(lenBuffer);
				
				abstBuffer.write(1);		// QualityEntryCount
				abstBuffer.write(fragmentQualityEntry.getBytes());
				abstBuffer.write(0);
				BufferUtils.longToByteArray(fragmentCount, lenBuffer, 0, 4);
				abstBuffer.write(lenBuffer);
				
				for (int i = indexStart; i < chunkCount; i++)
				{
					int fragmentIndex = chunkIndex + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = fragmentIndex;
					lastChunkIndex = fragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(chunkIndex + i));
								
					long fragmentDuration = chunk.getDuration();
					long fragmentStartTimecode = chunk.getStartTimecode();
					BufferUtils.longToByteArray(fragmentIndex, lenBuffer, 0, 4);
					abstBuffer.write(lenBuffer);
					BufferUtils.longToByteArray(fragmentStartTimecode, tempBuffer, 0, 8);
					abstBuffer.write(tempBuffer);
					BufferUtils.longToByteArray(fragmentDuration, lenBuffer, 0, 4);
					abstBuffer.write(lenBuffer);
				}
				
				abstBuffer.writeAtomSize(fragmentBoxStartPos);		// write fragmentRunTable Atom Size
				abstBuffer.writeAtomSize(boxStartPos);			// write abst Atom Size
				abstBuffer.close();
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.getChars("", 60 - -58), e);			
		}

		// A buffer allocated before a failure is still returned with what was written; null comes
		// back only when there are no chunks or allocation itself failed.
		if (abstBuffer != null)
		{
			abstData = new ABSTData();
			abstData.data = abstBuffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}
	
	/**
	 * Picks the same chunk that buildABSTData uses for the current media time, so the metadata in
	 * the manifest matches it; null when no chunk is held or that chunk has no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
				if (maxSkipChunks > 1 && skipThreshold >= 1)
				{
					LiveStreamPacketizerSanJoseChunk chunk1 = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk chunk2 = chunk;
					int diff = chunk2.getChunkIndex() - chunk1.getChunkIndex();
					if (diff > (skipThreshold + 1))
					{
						int skipCount = (diff - skipThreshold);
						if (skipCount > maxSkipChunks)
							skipCount = maxSkipChunks;
						diff = (skipCount - 1);
						chunk = chunkMap.get(new Integer(chunk2.getChunkIndex() - diff));					
					}
				}
				
				if (chunk != null)
				{
					SanJoseTSHolder chunkMetaDataHolder = chunk.getMetaDataHolder();
					if (chunkMetaDataHolder != null)
						metaDataHolder = chunkMetaDataHolder;
				}
			}
		}
		return metaDataHolder;
	}
	
	/**
	 * Video profile from the oldest chunk held; 0 when there is no chunk or no video info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideoTS = chunk.getCodecInfoVideo();
					if (codecInfoVideoTS != null)
						profileIDC = codecInfoVideoTS.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
	
	/**
	 * Both chunk id getters return -1 when no chunk is held.
	 */
	public int getFirstChunkId()
	{
		int chunkId = -1;
		synchronized(lock)
		{
			if (!chunkMap.isEmpty())
				chunkId = chunkMap.firstKey();
		}
		return chunkId;
	}
	
	public int getLastChunkId()
	{
		int chunkId = -1;
		synchronized(lock)
		{
			if (!chunkMap.isEmpty())
				chunkId = chunkMap.lastKey();
		}
		return chunkId;
	}

	public int getChunkCount()
	{
		int chunkCount = 0;
		synchronized(lock)
		{
			chunkCount = chunkMap.size();
		}
		return chunkCount;
	}
	
	public int getCalculatedBitrate()
	{
		int calcBitrate = 0;
		synchronized(lock)
		{
			calcBitrate = calculatedBitrate;
		}
		return calcBitrate;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
}
