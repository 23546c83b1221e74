/*
 * Turns the packets of one live stream into numbered media chunks and the text playlists that list
 * them, for HTTP live delivery. Packets arrive through internalHandlePacket and go to a
 * CupertinoPacketHandler, which calls back into the ICupertinoChunkWriter methods startChunk,
 * addToChunk and endChunk, in that order for each chunk. A chunk can be built at once in up to
 * three renditions (audio plus video, audio only, video only), each with its own packetizer,
 * encryptor, pending holder, chunk map, bitrate window and playlist string. Finished chunks are
 * stored in sorted maps under `lock`, trimmed to maxChunkCount, and the playlists are rebuilt and
 * swapped in under `playlistLock`. Each chunk event is also appended to repeaterList with a rising
 * sequence number so other consumers can replay the stream, and encryption state is kept under
 * `encLock`.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase  implements ICupertinoChunkWriter
{
	/**
	 * Starting value for captionTargetWebVTT; init replaces it with stream and timed-text property
	 * values when those are set.
	 */
	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;
	/**
	 * Starting value for audioOnlyRendition; init can override it from stream and HTTP streamer
	 * properties.
	 */
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;
	
	class FlushResults
	{
	}
	
	/**
	 * Rolling bitrate over the last three finished chunks, fed by the endChunk* methods under
	 * `lock`. For three chunks of 100000 bytes and 10000 ms each, sizeSum is 300000 and
	 * durationSum 30000, so the bitrate is 300000*8*1000/30000 = 80000 bits per second.
	 */
	class BitrateCalculator
	{
		/**
		 * Stays -1 until the first addChunk call, so getCalculatedBitrate starts from -1 before
		 * any chunk has finished.
		 */
		long bitrate = -1;
		int chunkCount = 0;
		long sizeSum = 0;
		long durationSum = 0;
		/**
		 * Ring buffers of the window; their length (3) sets how many chunks the average covers,
		 * and chunkCount modulo that length picks the slot.
		 */
		int[] chunkSizes = new int[3];
		long[] chunkDurations = new long[3];
		
		/**
		 * Size is in bytes and duration in milliseconds; the result is bits per second.
		 */
		public void addChunk(int size, long duration)
		{
			// Once the window is full, the slot about to be overwritten is taken out of both sums
			// first. With a length of 3, the fourth chunk (chunkCount 3) goes into slot 0 and
			// removes the first chunk's values.
			if (chunkCount >= chunkSizes.length)
			{
				sizeSum -= chunkSizes[chunkCount % chunkSizes.length];
				durationSum -= chunkDurations[chunkCount % chunkSizes.length];
			}
			
			sizeSum += size;
			durationSum += duration;
			
			chunkSizes[chunkCount % chunkSizes.length] = size;
			chunkDurations[chunkCount % chunkSizes.length] = duration;
			
			// A window with no accumulated duration gives 1 instead of dividing by zero.
			if (durationSum > 0)
				bitrate = ((sizeSum * 8 * 1000) / durationSum);
			else
				bitrate = 1;
				
			// The count is raised only after it was used as the slot index, so the first chunk
			// lands in slot 0.
			chunkCount++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	/**
	 * Stream-mode codes kept in tsStreamMode, audioStreamMode and videoStreamMode and stored on
	 * each chunk; TS means MPEG transport stream packets, the other three are raw audio outputs.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/**
	 * Defaults for the settings below; durations are in milliseconds, counts are numbers of
	 * chunks.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;

	/**
	 * Most chunks kept per chunk map; trimChunks, trimAudioChunks, trimVideoChunks and
	 * trimSubtitleChunks drop the oldest entries past this count.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Limits per-chunk log lines in the endChunk* methods: below zero logs nothing, zero logs
	 * every chunk, otherwise the counts 0 through this value are logged.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * How many of the newest stored chunks each playlist lists; the playlist builders start at
	 * size minus this value.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * isEmptyPlaylist and its audio and video variants report an empty playlist while fewer than
	 * this many chunks are stored, when the value is above 1.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * trimChunks keeps repeater holders whose chunk id is within this many chunks of the newest
	 * stored main chunk.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Target chunk length in milliseconds, handed to the packet handler and used as the floor of
	 * each playlist's target duration and as the divisor of time-based chunk ids.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264Baseline = false;
	/**
	 * Rendition switches: each true flag makes startChunk, addToChunk and endChunk build and store
	 * that rendition's chunk and playlist.
	 */
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;

	/**
	 * Below zero means no forced AAC profile; init logs the forced profile only when the value is
	 * zero or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * Copied into the packet handler by configurePacketHandler, like the other handler settings in
	 * this group.
	 */
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionUrlPrefix = null;
	private boolean useModuleEncryption = false;
	private String repeaterKeyStr = null;
	private String repeaterKeyExStr = null;
	/**
	 * Chooses between two entry templates in the playlist builders.
	 */
	private boolean useDiscontinuityTags = true;
	private boolean logChunkSizes = false;
	private String titleStr = "";
	/**
	 * Copied onto each chunk at creation and chooses between two cache lines in the playlists.
	 */
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	/**
	 * When true, startChunk treats every chunk as TS, whatever stream mode the packet handler
	 * reports.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, each rendition packetizer's counters are reset before the chunk header is
	 * written.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * Turns on time-based chunk ids; a configured chunkIdHandler has the same effect through
	 * isChunkIdByTime.
	 */
	private boolean chunkIdByTime = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	/**
	 * When true, each playlist rebuild resets its target duration to chunkDurationTarget before
	 * raising it to the longest listed chunk.
	 */
	private boolean fixedTargetDuration = false;
	
	/**
	 * Guards the chunk maps, the time-id maps written in the trim methods, repeaterList and the
	 * bitrate windows.
	 */
	private Object lock = new Object();
	
	// entryId 
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	
	// entryId / audioIndex
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	// entryId / videoIndex
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	
	/**
	 * Finished WebVTT subtitle chunks keyed by chunk index, filled by endChunkSubtitlesRepeater.
	 */
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> subtitleChunks = new TreeMap<Integer, LiveStreamPacketizerWebVTTChunk>();
	
	/**
	 * Map a time-based chunk id to the stored chunk index for each rendition; rebuilt from the
	 * surviving chunks after every trim and read by the get*ByFilename methods.
	 */
	private Map<Long,Integer> chunkIdByTimeMap = new HashMap<Long, Integer>();
	private Map<Long,Integer> audioChunkIdByTimeMap = new HashMap<Long, Integer>();
	private Map<Long,Integer> videoChunkIdByTimeMap = new HashMap<Long, Integer>();

	/**
	 * Raised at the start of startChunk, so the first chunk gets index 1; every rendition of a
	 * chunk shares the index.
	 */
	private int currentChunkIndex = 0;
	/**
	 * Counts of finished chunks per rendition, used only to limit log output and cleared by
	 * resetStream.
	 */
	private int tsChunkCount = 0;
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;
	/**
	 * Counts every endChunkTS call and is not reset by resetStream.
	 */
	private int totalChunkCount = 0;
	
	String playlistStr = Base64.lastIndexOf(63 * 21, "");			// entire ts/aac/mp3 cupertino play list
	String playlistAudioStr = Base64.lastIndexOf(290 / 51, "");		// entire audio play list for both aac and mp3
	String playlistVideoStr = JSON.getChars("", 51 * 43);			// entire video play list for ts
	String emptyPlaylistStr = JSON.getChars("", 23 * 15);
	
	String codecsStr = null;					// playlist codecs string specific to video and audio codecs
	String resolutionStr = null;
	String codecsAudioStr = null;				// playlist codec string for just audio codec
	String codecsVideoStr = null;				// playlist codec string for just video codec
	
	/**
	 * Guards the playlist and codec strings so readers get a whole string while the builders
	 * replace them.
	 */
	private Object playlistLock = new Object();
	private boolean playlistRefreshPending = false;
		
	/**
	 * One packetizer per rendition, so each rendition keeps its own TS counters, codec config and
	 * sample encryptor.
	 */
	private CupertinoPacketizerLive packetizerAV = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive packetizerAudio = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive packetizerVideo = new CupertinoPacketizerLive();
	
	/**
	 * Receives raw packets, decides chunk boundaries and calls back through chunkWriter;
	 * internalResetStream replaces it with a new one.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	private int videoPID = 256;		// Starting by default with 0x100 (256) for video PID
	private int audioPID = 257;		// Starting by default with 0x101 (257) for audio PID
	private int dataPID = 258;		// Starting by default with 0x102 (258) for data PID
	
	/**
	 * Sequence number given to the next repeater holder; each increment is paired with one add to
	 * repeaterList.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered log of chunk events for repeater consumers; entries are added at the end and removed
	 * only from the front.
	 */
	private List<CupertinoRepeaterHolder> repeaterList = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Set at each startChunk; -1 until the first chunk begins.
	 */
	private int tsStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;
	/**
	 * Set at each startChunk; while either is -1, sortTS passes holders straight through instead
	 * of interleaving audio and video.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * Chunks being filled for each rendition; null between endChunk and the next startChunk, so
	 * blocks added then are dropped.
	 */
	private LiveStreamPacketizerCupertinoChunk tsChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk webVTTChunk = null;

	private MediaCodecInfoVideo lastTSVideoCodecInfo = null;			// used to compare for codec info changes between chunks
	private MediaCodecInfoAudio lastTSAudioCodecInfo = null;			// used to compare for codec info changes between chunks
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;			// used to compare for codec info changes between chunks
	private MediaCodecInfoVideo lastVideoChunkCodecInfo = null;			// used to compare for codec info changes between chunks
	
	private Object encLock = new Object();
	/**
	 * Current encryption settings, or null when the stream is not encrypted; read and replaced
	 * only under encLock.
	 */
	private CupertinoEncInfo encInfo = null;
	/**
	 * Per-chunk encryptors, made by createEncryptors at startChunk and closed by closeEncryptors
	 * at endChunk.
	 */
	private ICupertinoEncryptor encryptorAV = null;
	private ICupertinoEncryptor encryptorAudio = null;
	private ICupertinoEncryptor encryptorVideo = null;
	
	/**
	 * The single holder waiting to be encrypted and added for each rendition; holding one back
	 * lets the encryptor be told which block is the last of the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	private CupertinoTSHolder pendingAudioTSHolder = null;
	private CupertinoTSHolder pendingVideoTSHolder = null;
	/**
	 * Audio and video holders waiting in sortTS to be merged by timecode.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();
	
	private BitrateCalculator tsBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	private BitrateCalculator videoBitrate = new BitrateCalculator();

	/**
	 * ID3 frames written at the start and end of every chunk of the matching rendition when data
	 * events are enabled; callers fill them through the getters at the end of the class.
	 */
	private ID3Frames id3HeaderTS = new ID3Frames();
	private ID3Frames id3FooterTS = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();
	private ID3Frames id3HeaderVideo = new ID3Frames();
	private ID3Frames id3FooterVideo = new ID3Frames();
	
	/**
	 * Defaults to this object; configurePacketHandler hands it to the packet handler, so a writer
	 * set later takes effect only at the next configure.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional callback that turns data packets into ID3 frames in addToChunk; without it data
	 * packets add nothing to the chunks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Target durations in milliseconds last written into each playlist; -1 until the first
	 * rebuild, which sets them from chunkDurationTarget.
	 */
	private long targetDurationTS = -1;
	private long targetDurationAudio = -1;
	private long targetDurationVideo = -1;
	
	private IHTTPStreamerApplicationContext httpContext = null;
	/**
	 * Inserted into chunk names in the playlists; init appends randomSessionStr when session
	 * randomizing is enabled.
	 */
	private String chunkSessionSuffix = Base64.lastIndexOf(86 + 13, "");
	private int unusedCount = 1;
	private boolean captionTargetWebVTT = DEFAULT_ENABLEWEBVTTCAPTIONS;
		
	protected String randomSessionStr = null;
	protected String originRepeaterContext = null;
	
	private long targetDurationSubtitle = -1;	
	/**
	 * Time range of the subtitle chunk being built; subtitleEndTimecode is carried over to start
	 * the next chunk, and both return to -1 on reset.
	 */
	private long subtitleStartTimecode = -1;
	private long subtitleEndTimecode = -1;
	
	/**
	 * Reads the chunk target for a stream without an instance. Each read takes the value so far as
	 * its default, so a later key that is present wins: the result starts at 10000, then a
	 * stream-level key, an application key, a second stream key, and last a second application
	 * key. If only the first stream key is set to 6000, the result is 6000; if the last
	 * application key is also set to 4000, the result is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		
		// Stream-level properties come from the packetizer definition found by stream name; with
		// no definition only application properties apply.
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (packetizerItem != null)
			streamProps = packetizerItem.getProperties();
			
		int targetDuration = LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET;
		if (streamProps != null)
			targetDuration = streamProps.getPropertyInt(JSON.getChars("", 47 + 30), targetDuration);
		
		targetDuration = appProps.getPropertyInt(Base64.lastIndexOf(43 * 13, ""), targetDuration);
		
		if (streamProps != null)
			targetDuration = streamProps.getPropertyInt(JSON.getChars("", 853 / 234), targetDuration);
		
		targetDuration = appProps.getPropertyInt(JSON.getChars("", 62 + 26), targetDuration);
		
		return targetDuration;
	}
	
	/**
	 * Reads every setting, builds the three packetizers, sets up encryption and captions. Most
	 * settings are read from several keys or property scopes in a row, each call taking the value
	 * so far as its default, so the last scope that sets a key wins.
	 */
	@Override
	public void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerDef)
	{
		// The base class must be set up first because the code below uses getProperties,
		// getContextStr, appInstance and streamName.
		super.init(streamName, name, appInstance, packetizerDef);
		
		// Eight random characters; used in the chunk name suffix when session randomizing is on
		// and returned by getRandomSessionStr.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		httpContext = appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(45 * 3, ""), true);
		// Combines the server GUID with this packetizer's context string; applyRepeaterKey and the
		// start*TS methods pass it to the LiveRepeaterKey Ex functions.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		WMSProperties streamProps = this.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties httpStreamerProps = appInstance.getHTTPStreamerProperties();
		WMSProperties captionProps = appInstance.getTimedTextProperties();

		// Appended to every entry line of the playlists.
		this.titleStr = streamProps.getPropertyStr(Base64.lastIndexOf(-16 - 24, ""), this.titleStr);
		
		// Read from stream, then application instance, then HTTP streamer properties, so the HTTP
		// streamer setting wins when set.
		this.useDiscontinuityTags = streamProps.getPropertyBoolean(Base64.lastIndexOf(105 - 69, ""), this.useDiscontinuityTags);
		this.useDiscontinuityTags = streamProps.getPropertyBoolean(JSON.getChars("", 173 / 36), this.useDiscontinuityTags);

		this.useDiscontinuityTags = appInstanceProps.getPropertyBoolean(JSON.getChars("", -30 - -25), this.useDiscontinuityTags);
		this.useDiscontinuityTags = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(1162 / 232, ""), this.useDiscontinuityTags);

		this.useDiscontinuityTags = httpStreamerProps.getPropertyBoolean(Base64.lastIndexOf(709 / 206, ""), this.useDiscontinuityTags);
		this.useDiscontinuityTags = httpStreamerProps.getPropertyBoolean(Base64.lastIndexOf(5 * 45, ""), this.useDiscontinuityTags);
		
		// From here on most values come only from stream properties, each read under two keys with
		// the second one winning.
		this.maxChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf(835 / 154, ""), this.maxChunkCount);
		this.maxChunkCount = streamProps.getPropertyInt(JSON.getChars("", 204 / 41), this.maxChunkCount);

		this.maxChunkLogCount = streamProps.getPropertyInt(Base64.lastIndexOf(159 / 32, ""), this.maxChunkLogCount);
		this.maxChunkLogCount = streamProps.getPropertyInt(Base64.lastIndexOf(23 * 35, ""), this.maxChunkLogCount);

		this.playlistChunkCount = streamProps.getPropertyInt(JSON.getChars("", 19 + 122), this.playlistChunkCount);
		this.playlistChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf(262 / 45, ""), this.playlistChunkCount);
		
		this.minPlaylistChunks = streamProps.getPropertyInt(JSON.getChars("", 31 + 85), this.minPlaylistChunks);

		this.repeaterChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf(23 + 20, ""), this.repeaterChunkCount);
		this.repeaterChunkCount = streamProps.getPropertyInt(Base64.lastIndexOf(1123 / 219, ""), this.repeaterChunkCount);

		this.chunkDurationTarget = streamProps.getPropertyInt(JSON.getChars("", 21 * 17), this.chunkDurationTarget);
		this.chunkDurationTarget = streamProps.getPropertyInt(Base64.lastIndexOf(19 * 57, ""), this.chunkDurationTarget);
		
		this.chunkDurationTolerance = streamProps.getPropertyInt(Base64.lastIndexOf(33 * 51, ""), this.chunkDurationTolerance);
		this.chunkDurationTolerance = streamProps.getPropertyInt(JSON.getChars("", 51 * 9), this.chunkDurationTolerance);
		
		this.waitForCodecTime = streamProps.getPropertyInt(Base64.lastIndexOf(53 - -21, ""), this.waitForCodecTime);
		this.waitForCodecTime = streamProps.getPropertyInt(JSON.getChars("", 35 * 17), this.waitForCodecTime);

		this.maxSaveHolderSize = streamProps.getPropertyInt(JSON.getChars("", 49 * 11), this.maxSaveHolderSize);
		this.maxSaveHolderSize = streamProps.getPropertyInt(JSON.getChars("", 61 * 17), this.maxSaveHolderSize);
		
		this.maxChunkKeyCount = streamProps.getPropertyInt(Base64.lastIndexOf(815 / 129, ""), this.maxChunkKeyCount);
		this.maxChunkKeyCount = streamProps.getPropertyInt(JSON.getChars("", 1149 / 193), this.maxChunkKeyCount);
		
		this.maxChunkAudioCount = streamProps.getPropertyInt(JSON.getChars("", 1210 / 236), this.maxChunkAudioCount);
		this.maxChunkAudioCount = streamProps.getPropertyInt(Base64.lastIndexOf(-54 - -40, ""), this.maxChunkAudioCount);

		this.chunkBreakOnPTS = streamProps.getPropertyBoolean(Base64.lastIndexOf(108 + 76, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = streamProps.getPropertyBoolean(Base64.lastIndexOf(918 / 179, ""), this.chunkBreakOnPTS);

		this.assumeStreamHasVideo = streamProps.getPropertyBoolean(Base64.lastIndexOf(1108 / 227, ""), this.assumeStreamHasVideo);
		
		this.packetizeAllStreamsAsTS = streamProps.getPropertyBoolean(JSON.getChars("", 25 * 25), this.packetizeAllStreamsAsTS);

		// Copied into the packet handler by configurePacketHandler further down.
		this.packetSortTime = streamProps.getPropertyInt(JSON.getChars("", 614 / 195), this.packetSortTime);
		this.packetSortTime = streamProps.getPropertyInt(JSON.getChars("", 288 / 47), this.packetSortTime);

		this.forceH264Baseline = streamProps.getPropertyBoolean(JSON.getChars("", 67 + 88), this.forceH264Baseline);
		this.forceH264Baseline = streamProps.getPropertyBoolean(JSON.getChars("", 1233 / 233), this.forceH264Baseline);

		// HTTP streamer properties can turn the forced baseline profile on or off after the stream
		// setting.
		this.forceH264Baseline = httpStreamerProps.getPropertyBoolean(JSON.getChars("", 39 * 47), this.forceH264Baseline);
		this.forceH264Baseline = httpStreamerProps.getPropertyBoolean(JSON.getChars("", -52 - -41), this.forceH264Baseline);

		// The three rendition flags are read from stream then HTTP streamer properties, so the
		// HTTP streamer value wins.
		this.audioOnlyRendition = streamProps.getPropertyBoolean(Base64.lastIndexOf(565 / 95, ""), this.audioOnlyRendition);
		this.audioOnlyRendition = httpStreamerProps.getPropertyBoolean(Base64.lastIndexOf(63 * 61, ""), this.audioOnlyRendition);

		this.videoOnlyRendition = streamProps.getPropertyBoolean(Base64.lastIndexOf(203 / 36, ""), this.videoOnlyRendition);
		this.videoOnlyRendition = httpStreamerProps.getPropertyBoolean(JSON.getChars("", 17 * 31), this.videoOnlyRendition);

		this.audioVideoRendition = streamProps.getPropertyBoolean(JSON.getChars("", 178 / 58), this.audioVideoRendition);
		this.audioVideoRendition = httpStreamerProps.getPropertyBoolean(Base64.lastIndexOf(-28 - 43, ""), this.audioVideoRendition);

		this.forceAACProfile = streamProps.getPropertyInt(Base64.lastIndexOf(49 * 5, ""), this.forceAACProfile);
		this.forceAACProfile = streamProps.getPropertyInt(JSON.getChars("", 47 * 41), this.forceAACProfile);

		this.debugAACTimecodes = streamProps.getPropertyBoolean(JSON.getChars("", 1194 / 226), this.debugAACTimecodes);
		this.debugAACTimecodes = streamProps.getPropertyBoolean(JSON.getChars("", 937 / 145), this.debugAACTimecodes);

		this.debugMP3Timecodes = streamProps.getPropertyBoolean(Base64.lastIndexOf(1031 / 179, ""), this.debugMP3Timecodes);
		this.debugMP3Timecodes = streamProps.getPropertyBoolean(JSON.getChars("", 121 + 39), this.debugMP3Timecodes);

		this.logChunkSizes = streamProps.getPropertyBoolean(JSON.getChars("", 19 * 21), this.logChunkSizes);
		
		this.cacheable = streamProps.getPropertyBoolean(JSON.getChars("", 53 * 63), this.cacheable);
		this.cacheable = streamProps.getPropertyBoolean(JSON.getChars("", 72 - 9), this.cacheable);
		
		this.audioGroupCount = streamProps.getPropertyInt(Base64.lastIndexOf(63 - -15, ""), this.audioGroupCount);
		this.audioGroupCount = streamProps.getPropertyInt(JSON.getChars("", 9 * 7), this.audioGroupCount);

		// Encryption and repeater key settings come from stream then application instance
		// properties; the instance value wins.
		this.encryptionUrlPrefix = streamProps.getPropertyStr(JSON.getChars("", 471 / 108), this.encryptionUrlPrefix);
		this.encryptionUrlPrefix = appInstanceProps.getPropertyStr(JSON.getChars("", 905 / 239), this.encryptionUrlPrefix);

		this.useModuleEncryption = streamProps.getPropertyBoolean(JSON.getChars("", 50 - 33), this.useModuleEncryption);
		this.useModuleEncryption = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(63 * 27, ""), this.useModuleEncryption);
		
		this.repeaterKeyStr = streamProps.getPropertyStr(JSON.getChars("", 675 / 184), this.repeaterKeyStr);
		this.repeaterKeyStr = appInstanceProps.getPropertyStr(JSON.getChars("", 37 - 46), this.repeaterKeyStr);
		
		this.repeaterKeyExStr = streamProps.getPropertyStr(Base64.lastIndexOf(41 * 23, ""), this.repeaterKeyExStr);
		this.repeaterKeyExStr = appInstanceProps.getPropertyStr(Base64.lastIndexOf(-18 - 57, ""), this.repeaterKeyExStr);
		
		this.enableDataEvents = streamProps.getPropertyBoolean(JSON.getChars("", 55 * 7), this.enableDataEvents);
		this.enableDataEvents = appInstanceProps.getPropertyBoolean(JSON.getChars("", -47 - -36), this.enableDataEvents);

		this.onChunkStartResetCounter = streamProps.getPropertyBoolean(JSON.getChars("", 537 / 119), this.onChunkStartResetCounter);
		this.onChunkStartResetCounter = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(3 * 51, ""), this.onChunkStartResetCounter);
		
		this.chunkIdByTime = streamProps.getPropertyBoolean(JSON.getChars("", 50 - 56), this.chunkIdByTime);
		this.chunkIdByTime = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(68 - 11, ""), this.chunkIdByTime);
		
		// Applied only to packetizerAV.
		this.packetizerAV.setAlwaysSendZeroPacketLen(streamProps.getPropertyBoolean(Base64.lastIndexOf(1222 / 239, ""), this.packetizerAV.getAlwaysSendZeroPacketLen()));
		this.packetizerAV.setAlwaysSendZeroPacketLen(appInstanceProps.getPropertyBoolean(JSON.getChars("", 99 + 27), this.packetizerAV.getAlwaysSendZeroPacketLen()));

		// Read only from application instance properties.
		this.fixedTargetDuration = appInstanceProps.getPropertyBoolean(JSON.getChars("", 33 - 22), this.fixedTargetDuration);

		// A handler class named in stream properties is loaded, made with its no-argument
		// constructor and given this packetizer through init. An exception while loading,
		// instantiating or casting is logged as a warning and leaves chunkIdHandler null.
		String customChunkIdHandlerClassName = streamProps.getPropertyStr(Base64.lastIndexOf(8 - 2, ""), null);
		if (customChunkIdHandlerClassName != null)
		{
			try
			{
				Class customChunkIdHandlerClass = Class.forName(customChunkIdHandlerClassName);
				if (customChunkIdHandlerClass != null)
				{
					chunkIdHandler = (IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler)customChunkIdHandlerClass.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(-31 - -46, "")+getContextStr()+JSON.getChars("", 57 * 55)+customChunkIdHandlerClassName);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.getChars("", 121 - 91) + getContextStr()+Base64.lastIndexOf(-50 - 53, "")+customChunkIdHandlerClassName, e);
			}
		}
		
		// The PIDs default to 256, 257 and 258 and are set on all three packetizers below.
		this.videoPID = streamProps.getPropertyInt(Base64.lastIndexOf(949 / 175, ""), this.videoPID);
		this.audioPID = streamProps.getPropertyInt(JSON.getChars("", 92 + 82), this.audioPID);
		this.dataPID = streamProps.getPropertyInt(JSON.getChars("", -10 + 117), this.dataPID);
		
		// Read from four keys across stream and instance properties; the last instance key wins.
		boolean randomizeSessionId = streamProps.getPropertyBoolean(Base64.lastIndexOf(20 + 62, ""), false);
		randomizeSessionId = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(-15 - 8, ""), randomizeSessionId);
		randomizeSessionId = streamProps.getPropertyBoolean(Base64.lastIndexOf(99 + 80, ""), randomizeSessionId);
		randomizeSessionId = appInstanceProps.getPropertyBoolean(Base64.lastIndexOf(-23 - 31, ""), randomizeSessionId);
		if (randomizeSessionId)
			chunkSessionSuffix = Base64.lastIndexOf(61 * 11, "")+randomSessionStr;
		
		// Must run after the settings above are read, since it copies them into the packet
		// handler.
		configurePacketHandler();
		
		// All three packetizers get the same codec, data-event and PID settings; they differ only
		// in their encryptor and their own counters.
		packetizerAV.setForceH264BaselineProfile(forceH264Baseline);
		packetizerAV.setForceAACProfile(forceAACProfile);
		packetizerAV.setEnableDataEvents(enableDataEvents);
		packetizerAV.setVideoPID(videoPID);
		packetizerAV.setAudioPID(audioPID);
		packetizerAV.setDataPID(dataPID);

		packetizerAudio.setForceH264BaselineProfile(forceH264Baseline);
		packetizerAudio.setForceAACProfile(forceAACProfile);
		packetizerAudio.setEnableDataEvents(enableDataEvents);
		packetizerAudio.setVideoPID(videoPID);
		packetizerAudio.setAudioPID(audioPID);
		packetizerAudio.setDataPID(dataPID);

		packetizerVideo.setForceH264BaselineProfile(forceH264Baseline);
		packetizerVideo.setForceAACProfile(forceAACProfile);
		packetizerVideo.setEnableDataEvents(enableDataEvents);
		packetizerVideo.setVideoPID(videoPID);
		packetizerVideo.setAudioPID(audioPID);
		packetizerVideo.setDataPID(dataPID);
		
		String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(124 + 5, "")+contextStr+Base64.lastIndexOf(41 * 51, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(13 * 43, "")+contextStr+Base64.lastIndexOf(614 / 197, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 19 - 4)+contextStr+JSON.getChars("", 123 + 103)+playlistChunkCount);
		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", -42 - 46)+contextStr+Base64.lastIndexOf(808 / 132, ""));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 36 + 74)+contextStr+JSON.getChars("", 179 / 37)+AACUtils.profileObjectTypeToString(forceAACProfile));
		if (randomizeSessionId)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 929 / 230)+contextStr+Base64.lastIndexOf(28 - -5, "")+chunkSessionSuffix);
		
		// Encryption comes from one of three sources, in this priority: a module callback when
		// module encryption is on, otherwise a key from the HTTP streamer context when a URL
		// prefix is set, otherwise LiveStreamPacketizerCupertinoUtils.getEncInfo.
		if (useModuleEncryption)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			// The module fills the empty CupertinoEncInfo it is given; it is kept only if it
			// reports itself valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1, 1);
		
			synchronized(encLock)
			{
				if (cupertinoEncInfo.isValid())
				{
					cupertinoEncInfo.setEncMethodIfNotSet();
					encInfo = cupertinoEncInfo;
				}
			}
		}
		else if (encryptionUrlPrefix != null)
		{
			// A null key leaves the stream unencrypted on this path.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);

			if (encKey != null)
			{
				// Modules are told about the new key before the key URL is built.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String prefixUrl = encryptionUrlPrefix;
				if (!prefixUrl.endsWith(""))
					prefixUrl += "";
				
				// The key URL is the prefix followed by the application name, the instance name
				// and the URL-encoded stream name, with fixed suffixes after them.
				String encUrl = prefixUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.lastIndexOf(47 * 7, "")
						+ Base64.lastIndexOf(29 * 53, "")
						+ JSON.getChars("", 49 * 29)
						+ JSON.getChars("", 35 * 27)
						+ Base64.lastIndexOf(27 * 41, "") + JSON.getChars("", 319 / 97);
				
				synchronized(encLock)
				{
					// The key is stored both as a hex string and as raw bytes, and marked
					// internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (cupertinoEncInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = cupertinoEncInfo;
				}
			}
		}
		
		// Reads the reference under encLock and tests the local copy.
		CupertinoEncInfo encInfoCopy = null;
		synchronized(encLock)
		{
			encInfoCopy = encInfo;
		}
		
		if (encInfoCopy != null)
		{
			// Derives the repeater bytes from the key so repeater holders carry them.
			applyRepeaterKey();
			
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", -57 - 53)+contextStr+Base64.lastIndexOf(13 - -40, "")+encInfo.getEncKey().substring(28)+JSON.getChars("", 19 - 7)+encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 61 - 42)+contextStr+JSON.getChars("", 15 - 34)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}

		// Caption settings are read from stream then timed-text properties, so the timed-text
		// setting wins.
		captionTargetWebVTT = streamProps.getPropertyBoolean(JSON.getChars("", 21 * 43), captionTargetWebVTT);
		captionTargetWebVTT = captionProps.getPropertyBoolean(Base64.lastIndexOf(7 * 13, ""), captionTargetWebVTT);	
		
		super.captionUseStreamNameGroups = streamProps.getPropertyBoolean(JSON.getChars("", 109 + 121), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups = captionProps.getPropertyBoolean(JSON.getChars("", -31 - 58), super.captionUseStreamNameGroups);

		super.captionDefaultLanguages = streamProps.getPropertyStr(Base64.lastIndexOf(753 / 137, ""), super.captionDefaultLanguages);
		super.captionDefaultLanguages = captionProps.getPropertyStr(JSON.getChars("", 105 - 57), super.captionDefaultLanguages);
		
		super.captionIngestType = streamProps.getPropertyStr(Base64.lastIndexOf(288 / 73, ""), super.captionIngestType);
		super.captionIngestType = captionProps.getPropertyStr(JSON.getChars("", 81 + 66), super.captionIngestType);

		// When the CEA-608 ingest module is installed and no ingest type is set, a fixed ingest
		// type is used.
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(super.captionIngestType))
			super.captionIngestType = Base64.lastIndexOf(122 - 29, "");

		// Any non-empty ingest type turns captions on.
		if (!StringUtils.isEmpty(super.captionIngestType))
			super.captionsEnabled = true;
	
		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);

		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
	
	
	/**
	 * Stores the repeater form of the current key on encInfo, using repeaterKeyStr when set and
	 * otherwise repeaterKeyExStr with originRepeaterContext. Callers call it only when encInfo is
	 * non-null, and a null result keeps the previous repeater bytes.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] repeaterBytes = null;
			
			if (repeaterKeyStr != null)
				repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			else
				repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyExStr, originRepeaterContext);
			
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}
	
	/**
	 * Closes and clears all three encryptors; endChunk and resetStream call it, so encryptors
	 * never outlive one chunk.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (encryptorAV != null)
				encryptorAV.close();
			encryptorAV = null;
			
			if (encryptorAudio != null)
				encryptorAudio.close();
			encryptorAudio = null;

			if (encryptorVideo != null)
				encryptorVideo.close();
			encryptorVideo = null;
		}
	}
	
	/**
	 * Makes one encryptor per enabled rendition from the current encInfo, started with the chunk
	 * id. A sample encryptor is handed to its packetizer, which encrypts inside each packet;
	 * otherwise the packetizer's encryptor is cleared and the encrypt*TS methods encrypt whole
	 * blocks. With no valid encInfo nothing is created and the fields keep the nulls set at the
	 * last endChunk.
	 */
	private final void createEncryptors(long chunkIndex, long chunkId)
	{
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();

					if (audioVideoRendition)
					{
						encryptorAV = CupertinoEncryptorFactory.createEncryptor(encInfo);
						encryptorAV.init(encInfo, chunkId);
						if (encryptorAV.isSampleEncryptor())
							packetizerAV.setEncryptor(encryptorAV);
						else
							packetizerAV.setEncryptor(null);
					}
					if (audioOnlyRendition)
					{
						encryptorAudio = CupertinoEncryptorFactory.createEncryptor(encInfo);
						encryptorAudio.init(encInfo, chunkId);
						if (encryptorAudio.isSampleEncryptor())
							packetizerAudio.setEncryptor(encryptorAudio);
						else
							packetizerAudio.setEncryptor(null);
					}
					if (videoOnlyRendition)
					{
						encryptorVideo = CupertinoEncryptorFactory.createEncryptor(encInfo);
						encryptorVideo.init(encInfo, chunkId);
						if (encryptorVideo.isSampleEncryptor())
							packetizerVideo.setEncryptor(encryptorVideo);
						else
							packetizerVideo.setEncryptor(null);
					}
				}
			}
		}
	}
	
	/**
	 * With module encryption, asks the module before each chunk whether the settings should
	 * change. The module edits a clone, so the live encInfo is untouched until the result is
	 * valid; startChunk passes the chunk index as the timecode argument.
	 */
	private final void refreshEncryptionInfo(long timecode)
	{
		if (useModuleEncryption)
		{
			CupertinoEncInfo cupertinoEncInfo = null;
			synchronized(encLock)
			{
				if (encInfo == null)
					cupertinoEncInfo = new CupertinoEncInfo();
				else
					cupertinoEncInfo = encInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, timecode, 3);
        	
			synchronized(encLock)
			{
	        	if (cupertinoEncInfo.isValid())
	        	{
					cupertinoEncInfo.setEncMethodIfNotSet();
					
					// Replaces encInfo only when the module changed something, and then derives
					// the repeater bytes again for the new key.
					if (!cupertinoEncInfo.equals(encInfo))
					{
						encInfo = cupertinoEncInfo;
						applyRepeaterKey();
					}
	        	}
			}
		}
	}
	
	/**
	 * Copies the settings into the current packet handler; init calls it once, and
	 * internalResetStream calls it again after making a new handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
		// The handler is told whether chunk ids are time-based, by setting or by a custom handler.
		packetHandler.setCustomChunkId(isChunkIdByTime());
	}
	
	/**
	 * Returns the shared encInfo reference read under encLock, or null when the stream is not
	 * encrypted.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo encInfoCopy = null;
		synchronized(encLock)
		{
			encInfoCopy = encInfo;
		}
					
		return encInfoCopy;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Drops the old packet handler with whatever it had buffered, sets up a new one with the same
	 * settings, then clears the stored chunks through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(55 * 57, "")+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Discards chunks in progress, pending holders, stored chunks and codec history, so the next
	 * chunk starts clean and is not flagged as a codec change. The main playlist is rebuilt from
	 * the now empty map, which brings it back to its initial text.
	 */
	@Override
	public void resetStream()
	{
		tsChunk = null;
		audioChunk = null;
		videoChunk= null;
		webVTTChunk = null;
		
		pendingTSHolder = null;
		pendingAudioTSHolder = null;
		pendingVideoTSHolder = null;
		
		pendingAudioHolders.clear();
		pendingVideoHolders.clear();
		
		lastTSVideoCodecInfo = null;
		lastTSAudioCodecInfo = null;
		lastAudioChunkCodecInfo = null;
		lastVideoChunkCodecInfo = null;
		
		tsChunkCount = 0;
		audioChunkCount = 0;
		videoChunkCount = 0;
		
		subtitleStartTimecode = -1;
		subtitleEndTimecode = -1;
				
		// Encryptors belong to the discarded chunks, so they are closed here.
		closeEncryptors();
		
		synchronized(lock)
		{
    		chunks.clear();
    		audioChunks.clear();
    		videoChunks.clear();
    		subtitleChunks.clear();
    		updateMainPlaylist();
		}
		
		// Appends a holder carrying only a sequence number so repeater consumers see the reset; it
		// is skipped when the newest holder already has repeater type 4.
		synchronized(lock)
		{
    		boolean update = true;
    		
    		int len = repeaterList.size();
    		if (len > 0)
    		{
    			CupertinoRepeaterHolder reapeaterHolder = repeaterList.get(len-1);
    			if (reapeaterHolder.getRepeaterType() == 4)
    				update = false;
    		}
    		
    		if (update)
    		{
        		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder(repeaterSequence);
        		repeaterSequence++;
        		repeaterList.add(holder);
    		}
		}		
	}
	
	/**
	 * Records the arrival time before the handler runs, since the handler may call back into
	 * startChunk, addToChunk or endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	/**
	 * Maps a stream mode to the format text used in the chunk log lines; an unknown mode keeps the
	 * default set first.
	 */
	private final String getStreamModeExtension(int streamMode)
	{
		String ext = JSON.getChars("", 650 / 123);
		
		switch(streamMode)
		{
			case STREAMMODE_TS:
			{
				ext = Base64.lastIndexOf(1240 / 210, "");
				break;
			}
			case STREAMMODE_MP3:
			{
				ext = Base64.lastIndexOf(49 + 122, "");
				break;
			}
			case STREAMMODE_AAC:
			{
				ext = Base64.lastIndexOf(-9 - 56, "");
				break;
			}
			case STREAMMODE_AC3:
			{
				ext = Base64.lastIndexOf(35 * 9, "");
				break;
			}
		}
		
		return ext;
	}

	/**
	 * A custom chunk id handler counts as time-based ids even when chunkIdByTime is false.
	 */
	private final boolean isChunkIdByTime()
	{
		return (chunkIdHandler != null || chunkIdByTime);
	}
	
	/**
	 * Returns the id given to the encryptor and stored as a chunk's time-based index. It defaults
	 * to currentChunkIndex; a custom handler decides from the start index and timecode; with time
	 * ids on, it is timecode divided by the target. For a timecode of 125000 ms and a 10000 ms
	 * target the id is 12.
	 */
	private final long assignChunkId(long startChunkId, long timecode)
	{
		long chunkId = currentChunkIndex;
		
		if (chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			chunkIdContext.setChunkIndex(startChunkId);
			chunkIdContext.setTimecode(timecode);
			
			chunkId = chunkIdHandler.onAssignChunkId(chunkIdContext);
		}
		else if (chunkIdByTime)
		{
			chunkId = timecode/chunkDurationTarget;
		}

		return chunkId;
	}
	
	/**
	 * Begins a chunk in every enabled rendition. The order matters: stream modes are set,
	 * encryption is refreshed and snapshotted, chunk objects are created, encryptors are created,
	 * and only then the headers are written, so the headers pass through the new encryptors and
	 * the new chunks.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long videoStartTimecode, long audioStartTimecode)
	{
		currentChunkIndex++;
		
		// codec id handed to the TS header; the original video codec is used when a non-TS stream is packetized as TS
		int headerVideoCodecId = 7;
		// With all streams packetized as TS, the mode is forced to TS and a non-TS source keeps
		// its own video codec id for the TS header instead of 7.
		if (packetizeAllStreamsAsTS)
		{
			if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
				headerVideoCodecId = videoCodecId;
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		}
		
		tsStreamMode = streamMode;
		videoStreamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// The audio-only mode follows the audio codec id: 2 gives MP3, 10 AAC, 1 AC3, and any
		// other id AAC; forcing TS overrides all of them.
		if (audioOnlyRendition)
		{
			audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			switch(audioCodecId)
			{
				case 2:
					audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
					break;
				case 10:
					audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					break;
				case 1:
					audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
					break;
			}
			if (packetizeAllStreamsAsTS)
			{
				audioStreamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
			}
		}
		
		// Runs before the snapshot below so this chunk uses any key the module just supplied.
		refreshEncryptionInfo(currentChunkIndex);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
		// One snapshot under encLock so all renditions of this chunk get the same key settings
		// even if encInfo changes later.
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod(); 
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat(); 
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
		}
		
		// Passing false means the key is not derived again from the repeater bytes; that path is
		// for callers that pass true.
		if (audioVideoRendition)
		{
			startChunkTS(currentChunkIndex, false, streamMode, videoCodecId, audioCodecId, videoStartTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}

		if (audioOnlyRendition)
		{
			// Computes the same mode as audioStreamMode above, with the same codec mapping and TS
			// override.
			int audioStreamModeMain = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			switch(audioCodecId)
			{
				case 2:
					audioStreamModeMain = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
					break;
				case 10:
					audioStreamModeMain = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					break;
				case 1:
					audioStreamModeMain = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
					break;
			}
			if (packetizeAllStreamsAsTS)
			{
				audioStreamModeMain = LiveStreamPacketizerCupertino.STREAMMODE_TS;
			}
			startChunkAudioTS(currentChunkIndex, false, audioStreamModeMain, videoCodecId, audioCodecId, videoStartTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}

		if (videoOnlyRendition)
		{
			startChunkVideoTS(currentChunkIndex, false, videoStreamMode, videoCodecId, audioCodecId, videoStartTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		}

		// The chunk id comes from assignChunkId with the video start timecode, so time-based ids
		// and encryptor ids match.
		createEncryptors(currentChunkIndex, assignChunkId(currentChunkIndex, videoStartTimecode));
		
		// Only the audio plus video encryptor decides this flag, and the same flag is passed to
		// every rendition's header builder.
		boolean chunkEncryptor = ((encryptorAV != null && encryptorAV.isSampleEncryptor()));
		
		if (audioVideoRendition)
		{
			// A TS chunk starts with a TS header; a raw audio chunk starts with an ID3 audio
			// header. Either is queued as a type-18 holder carrying the start time in milliseconds
			// and in 90 kHz units, so 2000 ms becomes 180000.
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					packetizerAV.resetCounters();
				byte[] tsHeader = packetizerAV.getTSHeader(headerVideoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, chunkEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, videoStartTimecode, videoStartTimecode*90L);
				sortTS(tsHolder, false);
			}
			else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC ||
					 streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3 ||
					 streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3 )
			{
				byte[] audioId3HeaderTag = CupertinoTransportStreamUtils.getAudioID3TagHeader(audioStartTimecode, audioCodecId, audioCodecInfo, chunkEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioId3HeaderTag, 0, audioId3HeaderTag.length, videoStartTimecode, videoStartTimecode*90L);
				sortTS(tsHolder, false);
			}
	
			// Caller-supplied ID3 header frames follow the stream header when data events are on.
			if (enableDataEvents && !id3HeaderTS.isEmpty())
			{
				byte[] dataBytes = id3HeaderTS.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, videoStartTimecode, videoStartTimecode*90L);
				sortTS(tsHolder, false);
			}
		}

		if (audioOnlyRendition)
		{
			if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					packetizerAudio.resetCounters();
				byte[] tsHeader = packetizerAudio.getTSHeader(-1, null, audioCodecId, audioCodecInfo, chunkEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, videoStartTimecode, videoStartTimecode*90L);
				sortAudioTS(tsHolder, false);
			}
			else
			{
				// The raw audio header here is built from the 90 kHz value of the video start
				// timecode.
				byte[] audioId3HeaderTag = CupertinoTransportStreamUtils.getAudioID3TagHeader(videoStartTimecode*90L, audioCodecId, audioCodecInfo, chunkEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, audioId3HeaderTag, 0, audioId3HeaderTag.length, videoStartTimecode, videoStartTimecode*90L);
				sortAudioTS(tsHolder, false);
			}

			if (enableDataEvents && !id3HeaderAudio.isEmpty())
			{
				byte[] dataBytes = id3HeaderAudio.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, videoStartTimecode, videoStartTimecode*90L);
				sortAudioTS(tsHolder, false);
			}
		}

		if (videoOnlyRendition)
		{
			if (videoStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			{
				if (onChunkStartResetCounter)
					packetizerVideo.resetCounters();
				byte[] tsHeader = packetizerVideo.getTSHeader(headerVideoCodecId, videoCodecInfo, -1, null, chunkEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, videoStartTimecode, videoStartTimecode*90L);
				sortVideoTS(tsHolder, false);
			}
			
			if (enableDataEvents && !id3HeaderVideo.isEmpty())
			{
				byte[] dataBytes = id3HeaderVideo.serialize(true, true, 0);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, videoStartTimecode, videoStartTimecode*90L);
				sortVideoTS(tsHolder, false);
			}
		}

		// Subtitle chunks share the chunk index with the media chunks.
		if (isCaptionTargetWebVTT())
			startWebVTTChunk(currentChunkIndex, videoStartTimecode);
	}

	/**
	 * Closes the current chunk of every rendition. Footer frames are queued first, then each sort
	 * method is flushed so queued and pending holders reach their chunks, the last one flagged as
	 * final to the encryptor; only then are the chunks stored, since the endChunk* methods clear
	 * the chunk fields. Encryptors are closed last.
	 */
	@Override
	public void endChunk(long videoEndTimecode)
	{
		if (enableDataEvents && audioVideoRendition && !id3FooterTS.isEmpty())
		{
			byte[] dataBytes = id3FooterTS.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, videoEndTimecode, videoEndTimecode*90L);
			sortTS(tsHolder, false);
		}

		if (enableDataEvents && audioOnlyRendition && !id3FooterAudio.isEmpty())
		{
			byte[] dataBytes = id3FooterAudio.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, videoEndTimecode, videoEndTimecode*90L);
			sortAudioTS(tsHolder, false);
		}

		if (enableDataEvents && videoOnlyRendition && !id3FooterVideo.isEmpty())
		{
			byte[] dataBytes = id3FooterVideo.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, dataBytes, 0, dataBytes.length, videoEndTimecode, videoEndTimecode*90L);
			sortVideoTS(tsHolder, false);
		}
		
		if (audioVideoRendition)
			sortTS(null, true);
		
		if (audioOnlyRendition)
			sortAudioTS(null, true);
		
		if (videoOnlyRendition)
			sortVideoTS(null, true);

		if (audioVideoRendition)
			endChunkTS(videoEndTimecode);

		if (audioOnlyRendition)
			endChunkAudioTS(videoEndTimecode);

		if (videoOnlyRendition)
			endChunkVideoTS(videoEndTimecode);
		
		if (isCaptionTargetWebVTT())
			endChunkSubtitles(videoEndTimecode);
			
		closeEncryptors();
	}
	
	/**
	 * Audio-only chunks need no merging, so each holder goes straight to the one-holder delay in
	 * encryptAudioTS, and a flush pushes null to release the held block as the last one.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flushData)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
		if (flushData)
			encryptAudioTS(null);
	}

	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean flushData)
	{
		if (tsHolder != null)
			encryptVideoTS(tsHolder);
		
		if (flushData)
			encryptVideoTS(null);
	}

	/**
	 * With both codecs known, audio (type 8) and video (type 9) holders are queued apart and
	 * released in timecode order; other types go straight on, ahead of any queued media. Without a
	 * flush, merging runs only while both queues hold something, so the earliest remaining holder
	 * is known to be earliest. Audio [100, 123] and video [110] release 100, then 110, and 123
	 * waits; ties go to audio.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flushData)
	{
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						pendingAudioHolders.add(tsHolder);
						break;
					case 9:
						pendingVideoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			boolean again = true;
			// A flush empties both queues, even if one side has no later holder to compare with.
			if (flushData)
			{
				if (pendingAudioHolders.size() <= 0 && pendingVideoHolders.size() <= 0)
					again = false;
			}
			else
			{
				if (pendingAudioHolders.size() <= 0 || pendingVideoHolders.size() <= 0)
					again = false;
			}
			
			while (again)
			{
				long audioTime = Long.MAX_VALUE;
				long videoTime = Long.MAX_VALUE;
				
				if (pendingAudioHolders.size() > 0)
					audioTime = pendingAudioHolders.get(0).getTimecode();
				
				if (pendingVideoHolders.size() > 0)
					videoTime = pendingVideoHolders.get(0).getTimecode();
				
				if (videoTime < audioTime)
					encryptTS(pendingVideoHolders.remove(0));
				else
					encryptTS(pendingAudioHolders.remove(0));
				
				if (flushData)
				{
					if (pendingAudioHolders.size() <= 0 && pendingVideoHolders.size() <= 0)
						again = false;
				}
				else
				{
					if (pendingAudioHolders.size() <= 0 || pendingVideoHolders.size() <= 0)
						again = false;
				}
			}
		}
		else if (tsHolder != null)
			encryptTS(tsHolder);
			
		// After the queues are drained, null releases the last pending holder as the final block.
		if (flushData)
			encryptTS(null);
	}
	
	/**
	 * Delays each holder by one call: the held holder is encrypted and added when the next
	 * arrives, and a null argument tells the encryptor that the held block ends the chunk. Only a
	 * chunk-level encryptor works here; a sample encryptor already acted inside the packetizer. A
	 * null result from encryptChunk leaves the block as it was.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			synchronized(encLock)
			{
				if ((encryptorAV != null && encryptorAV.isChunkEncryptor()))
				{
					byte[] srcbuf = pendingTSHolder.getBlock();
					int srcoffset = pendingTSHolder.getOffset();
					int srcLen = pendingTSHolder.getLen();
					byte[] dstBuf = encryptorAV.encryptChunk(srcbuf, srcoffset, srcLen, tsHolder == null);
					
					if (dstBuf != null)
					{
						pendingTSHolder.setBlock(dstBuf); 
						pendingTSHolder.setOffset(0);
						pendingTSHolder.setLen(dstBuf.length);
					}
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;
	}
	
	/**
	 * Same one-holder delay as encryptTS, for the audio-only rendition and its encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (pendingAudioTSHolder != null)
		{
			synchronized(encLock)
			{
				if ((encryptorAudio != null && encryptorAudio.isChunkEncryptor()))
				{
					byte[] srcbuf = pendingAudioTSHolder.getBlock();
					int srcoffset = pendingAudioTSHolder.getOffset();
					int srcLen = pendingAudioTSHolder.getLen();
					byte[] dstBuf = encryptorAudio.encryptChunk(srcbuf, srcoffset, srcLen, tsHolder == null);
					
					if (dstBuf != null)
					{
						pendingAudioTSHolder.setBlock(dstBuf); 
						pendingAudioTSHolder.setOffset(0);
						pendingAudioTSHolder.setLen(dstBuf.length);
					}
				}
			}
			
			addToChunkAudioTS(pendingAudioTSHolder);
			pendingAudioTSHolder = null;
		}
		
		pendingAudioTSHolder = tsHolder;
	}
	
	/**
	 * Same one-holder delay as encryptTS, for the video-only rendition and its encryptor.
	 */
	public void encryptVideoTS(CupertinoTSHolder tsHolder)
	{
		if (pendingVideoTSHolder != null)
		{
			synchronized(encLock)
			{
				if ((encryptorVideo != null && encryptorVideo.isChunkEncryptor()))
				{
					byte[] srcbuf = pendingVideoTSHolder.getBlock();
					int srcoffset = pendingVideoTSHolder.getOffset();
					int srcLen = pendingVideoTSHolder.getLen();
					byte[] dstBuf = encryptorVideo.encryptChunk(srcbuf, srcoffset, srcLen, tsHolder == null);
					
					if (dstBuf != null)
					{
						pendingVideoTSHolder.setBlock(dstBuf); 
						pendingVideoTSHolder.setOffset(0);
						pendingVideoTSHolder.setLen(dstBuf.length);
					}
				}
			}
			addToChunkVideoTS(pendingVideoTSHolder);
			pendingVideoTSHolder = null;
		}
		
		pendingVideoTSHolder = tsHolder;
	}
	
	/**
	 * Turns one grouped packet from the packet handler into a holder per enabled rendition. Type 8
	 * is audio, built according to each rendition's stream mode; type 9 is video, always TS; types
	 * 18 and 15 are data, which give output only through the data handler. The holders are queued
	 * afterwards so every rendition gets the packet at the same point.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsHolder = null;
		CupertinoTSHolder tsAudioHolder = null;
		CupertinoTSHolder tsVideoHolder = null;

		if (packetHolder.getType() == 8)
    	{
			// The same buffer variable is reused for each rendition; each holder gets the buffer
			// produced by its own packetizer.
			byte[] packetBuf = null;

			if (audioVideoRendition)
			{
				if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				{
					packetBuf = packetizerAV.audioPacketsToMP3(packetHolder.getHolders());
				}
				else if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
				{
					packetBuf = packetizerAV.audioPacketsToAAC(packetHolder.getHolders());
				}
				else if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
				{
					packetBuf = packetizerAV.audioPacketsToAC3(packetHolder.getHolders());
				}
				else
				{
					packetBuf = packetizerAV.audioPacketsToTS(packetHolder.getHolders());
				}
				
				if (packetBuf != null)
				{
					tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			
			if (audioOnlyRendition)
			{
				if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
				{
					packetBuf = packetizerAudio.audioPacketsToMP3(packetHolder.getHolders());
				}
				else if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
				{
					packetBuf = packetizerAudio.audioPacketsToAAC(packetHolder.getHolders());
				}
				else if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
				{
					packetBuf = packetizerAudio.audioPacketsToAC3(packetHolder.getHolders());
				}
				else
				{
					packetBuf = packetizerAudio.audioPacketsToTS(packetHolder.getHolders());
				}

				if (packetBuf != null)
				{
					tsAudioHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsAudioHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			
			// The caption provider sees every audio packet whether or not a holder was built.
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
    	}
		else if (packetHolder.getType() == 9)
		{
			byte[] packetBuf = null;
			
			if (audioVideoRendition)
			{
				// Codec config packets only update the packetizer's codec state and add no holder
				// to the chunk.
				if (packetHolder.isCodecConfig())
				{
					packetizerAV.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					packetBuf = packetizerAV.videoPacketToTS(packetHolder);
		
					if (packetBuf != null)
					{
						tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsHolder.setDataLen(packetHolder.getDataLen());
						// The keyframe flag feeds the video key counts kept on each chunk.
						tsHolder.setKey(packetHolder.isKey());
					}
				}
			}
			if (videoOnlyRendition)
			{
				if (packetHolder.isCodecConfig())
				{
					packetizerVideo.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					packetBuf = packetizerVideo.videoPacketToTS(packetHolder);
		
					if (packetBuf != null)
					{
						tsVideoHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						tsVideoHolder.setDataLen(packetHolder.getDataLen());
						tsVideoHolder.setKey(packetHolder.isKey());
					}
				}
			}
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if (packetHolder.getType() == 18 || 
				packetHolder.getType() == 15 )
		{
			// Data packets add nothing when data events are off or no handler is set; the caption
			// provider still gets them below.
			if (enableDataEvents)
			{
				ID3Frames id3Frames = null;
				
				// A local copy keeps the handler from changing between the null check and the
				// call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandlerCopy = dataHandler;
				if (dataHandlerCopy != null)
				{
					id3Frames = new ID3Frames();
					dataHandlerCopy.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
					// A handler that adds no frames produces no holder.
					if (id3Frames.getSize() <= 0)
						id3Frames = null;
				}
				
				if (id3Frames != null)
				{
					byte[] packetBuf = null;
					
					if (audioVideoRendition)
					{
						if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
							packetBuf = packetizerAV.dataPacketsToMP3(id3Frames);
						else if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
							packetBuf = packetizerAV.dataPacketsToAAC(id3Frames);
						else if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
							packetBuf = packetizerAV.dataPacketsToAC3(id3Frames);
						else
							packetBuf = packetizerAV.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());

						if (packetBuf != null)
						{
							tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					
					if (audioOnlyRendition)
					{
						if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
							packetBuf = packetizerAudio.dataPacketsToMP3(id3Frames);
						else if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
							packetBuf = packetizerAudio.dataPacketsToAAC(id3Frames);
						else if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
							packetBuf = packetizerAudio.dataPacketsToAC3(id3Frames);
						else
							packetBuf = packetizerAudio.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());

						if (packetBuf != null)
						{
							tsAudioHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsAudioHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					
					// The video-only rendition is always TS, so data goes out as TS there.
					if (videoOnlyRendition)
					{
						packetBuf = packetizerVideo.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());

						if (packetBuf != null)
						{
							tsVideoHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetBuf, 0, packetBuf.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							tsVideoHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}

			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}
		
		// Each holder goes to its rendition's sort method, which may hold it back for ordering or
		// encryption.
		if (tsHolder != null)
			sortTS(tsHolder, false);
		
		if (tsAudioHolder != null)
			sortAudioTS(tsAudioHolder, false);
		
		if (tsVideoHolder != null)
			sortVideoTS(tsVideoHolder, false);
	}

	/**
	 * Stamps the new audio codec info on every chunk in progress and records it as a type 6
	 * repeater holder so repeater consumers see the change in order.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio audio)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(audio);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(audio);
		if (tsChunk != null)
			tsChunk.setCodecInfoAudio(audio);
		
		CupertinoRepeaterHolder codecInfoAudioHolder = new CupertinoRepeaterHolder(repeaterSequence);
		codecInfoAudioHolder.setRepeaterType(6);
		codecInfoAudioHolder.setCodecInfoAudio(audio);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterList.add(codecInfoAudioHolder);
		}
	}

	/**
	 * Same as setCodecInfoAudio for video, recorded as a type 5 repeater holder.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo video)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(video);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(video);
		if (tsChunk != null)
			tsChunk.setCodecInfoVideo(video);
		
		CupertinoRepeaterHolder codecInfoVideoHolder = new CupertinoRepeaterHolder(repeaterSequence);
		codecInfoVideoHolder.setRepeaterType(5);
		codecInfoVideoHolder.setCodecInfoVideo(video);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterList.add(codecInfoVideoHolder);
		}
	}

	/**
	 * Creates the audio-only chunk with the given key settings and records a type 11 repeater
	 * holder carrying the same arguments. With updateKeyInfo true and repeater bytes given, the
	 * encryption key is first recovered from those bytes and written into encInfo; a null result
	 * leaves encInfo as it was.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean updateKeyInfo, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
		if (updateKeyInfo)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKeyStr != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyExStr, originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(streamMode);
		
		// With time-based ids the chunk also stores the id from assignChunkId, which the playlist
		// and the time-id maps use.
		if (isChunkIdByTime())
			audioChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterList.add(repeaterHolder);
		}		
	}
	
	/**
	 * Video-only counterpart of startChunkAudioTS, recorded as a type 14 repeater holder.
	 */
	public void startChunkVideoTS(int chunkIndex, boolean updateKeyInfo, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
		if (updateKeyInfo)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKeyStr != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyExStr, originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}
		
		videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		videoChunk.setStartTimecode(timecode);
		videoChunk.setCacheable(cacheable);
		videoChunk.setEncMethod(encMethod);
		videoChunk.setEncIVBytes(encIVBytes);
		videoChunk.setEncKeyFormat(encKeyFormat);
		videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		videoChunk.setEncUrl(encUrl);
		videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		videoChunk.setStreamMode(streamMode);
		
		if (isChunkIdByTime())
			videoChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		repeaterHolder.setRepeaterType(14);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterList.add(repeaterHolder);
		}		
	}

	/**
	 * Audio plus video counterpart of startChunkAudioTS; its repeater holder keeps the type the
	 * constructor gives it.
	 */
	public void startChunkTS(int chunkIndex, boolean updateKeyInfo, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
		if (updateKeyInfo)
		{
			synchronized(encLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKeyStr != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyExStr, originRepeaterContext);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		tsChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		tsChunk.setStartTimecode(timecode);
		tsChunk.setCacheable(cacheable);

		tsChunk.setEncMethod(encMethod);
		tsChunk.setEncIVBytes(encIVBytes);
		tsChunk.setEncKeyFormat(encKeyFormat);
		tsChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		tsChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		tsChunk.setEncUrl(encUrl);
		tsChunk.setEncRepeaterBytes(encRepeaterBytes);
		tsChunk.setStreamMode(streamMode);
		
		if (isChunkIdByTime())
			tsChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, originRepeaterContext);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaterList.add(repeaterHolder);
		}		
	}

	/**
	 * Subtitle chunks follow each other with no gaps: the first starts at the given timecode and
	 * each later one starts where endChunkSubtitles ended the one before.
	 */
	private final void startWebVTTChunk(int chunkIndex, long timecode)
	{
		touch(System.currentTimeMillis());
		if (subtitleEndTimecode == -1)
			subtitleStartTimecode = timecode;
		else
			subtitleStartTimecode = subtitleEndTimecode;
		
		webVTTChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		webVTTChunk.setStartTimecode(subtitleStartTimecode);
	}

	/**
	 * Closes the audio-only chunk in three separately guarded steps, so a failure in the repeater
	 * record or the logging does not stop the chunk from being stored and the playlist rebuilt.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode);
				// Type 12 marks the end of an audio-only chunk for repeater consumers.
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterList.add(repeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(-32 + 107, "") + getContextStr()+Base64.lastIndexOf(53 * 21, ""), e);
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (audioChunk != null)
			{
				// The duration is the end timecode minus the chunk's start, in milliseconds.
				chunkDuration = timecode - audioChunk.getStartTimecode();
				
				boolean newCodecInfo = false; 
				// A codec change is flagged only when both the previous and the current chunk have
				// codec info and they differ; the first chunk is never flagged.
				if (lastAudioChunkCodecInfo != null && audioChunk.getCodecInfoAudio() != null)
				{
					if (!lastAudioChunkCodecInfo.equals(audioChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				lastAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();
				audioChunk.setNewCodecInfo(newCodecInfo);
	
				audioChunk.setDuration(chunkDuration);
				
				// Below zero logs nothing, zero logs every chunk, otherwise chunk counts from 0 up
				// to and including the limit are logged; a limit of 10 logs 11 chunks.
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || audioChunkCount <= maxChunkLogCount))
				{
					String formatStr = getStreamModeExtension(audioStreamMode);
					if (audioStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
						formatStr += "" + (audioCodecId == -1 ? Base64.lastIndexOf(17 * 23, "") : FLVUtils.audioCodecToString(audioCodecId)) + "";
	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(34 + 35, "")+ getContextStr()+JSON.getChars("", 544 / 136)+Base64.lastIndexOf(874 / 167, "")+audioChunk.getChunkIndex()+(isChunkIdByTime() ? ""+audioChunk.getChunkIndexForPlaylist()+"" : "")+JSON.getChars("", 63 * 49)+formatStr+Base64.lastIndexOf(40 + 53, "")+audioChunk.getAudioCount()+JSON.getChars("", 29 - -30)+chunkDuration);
				}
				audioChunkCount++;
	
				// Compares the bytes in the chunk's blocks with the payload size added through
				// incDataSize. The percentage keeps two decimals through integer math: 1050
				// against 1000 gives (50*10000)/1000 = 500, then 5.0.
				if (logChunkSizes)
				{
					long chunkSize = 0;
					long chunkSizeEx = audioChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = audioChunk.getBlockList();
		
					for(LiveStreamingCupertinoBlock b : blockList)
						chunkSize += b.getLen();
	
					double difSizeExPct = (((chunkSize - chunkSizeEx)*10000L)/chunkSizeEx)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 7 * 33) + getContextStr()+JSON.getChars("", 55 - -63)+audioChunk.getChunkIndex()+(isChunkIdByTime() ? ""+audioChunk.getChunkIndexForPlaylist()+"" : "")+Base64.lastIndexOf(51 * 61, "")+chunkSize+""+chunkSizeEx+JSON.getChars("", 9 + 104)+difSizeExPct+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 11 - 58) + getContextStr()+Base64.lastIndexOf(175 / 37, ""), e);
		}
		
		try
		{
			int chunkIndex = currentChunkIndex;   
			
			// Storing, the bitrate window, trimming and the playlist rebuild happen under one hold
			// of `lock` so readers never see a map and playlist that disagree.
			synchronized(lock)
			{
				if (audioChunk != null)
				{
					audioBitrate.addChunk(audioChunk.getSize(), chunkDuration);
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					// When no chunk was open, currentChunkIndex is used for trimming.
					chunkIndex = audioChunk.getChunkIndex();
				}
				
				trimAudioChunks(chunkIndex);
				updateAudioPlaylist();
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 820 / 157) + getContextStr()+JSON.getChars("", 661 / 204), e);
		}
		
		// Cleared so blocks that arrive before the next startChunk are dropped.
		audioChunk = null;
	}
	
	/**
	 * Video-only counterpart of endChunkAudioTS, with type 15 repeater holders.
	 */
	public void endChunkVideoTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (videoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode);
				repeaterHolder.setRepeaterType(15);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterList.add(repeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(9 * 37, "") + getContextStr()+JSON.getChars("", -27 - -12), e);
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (videoChunk != null)
			{
				chunkDuration = timecode - videoChunk.getStartTimecode();
				
				boolean newCodecInfo = false; 
				if (lastVideoChunkCodecInfo != null && videoChunk.getCodecInfoVideo() != null)
				{
					if (!lastVideoChunkCodecInfo.equals(videoChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}
				lastVideoChunkCodecInfo = videoChunk.getCodecInfoVideo();
				videoChunk.setNewCodecInfo(newCodecInfo);
	
				videoChunk.setDuration(chunkDuration);
	
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || videoChunkCount <= maxChunkLogCount))
				{
					String formatStr = getStreamModeExtension(videoStreamMode);
					if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
						formatStr += "" + (videoCodecId == -1 ? Base64.lastIndexOf(5 - 23, "") : FLVUtils.videoCodecToString(videoCodecId)) + "";
	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(63 * 59, "")+ getContextStr()+Base64.lastIndexOf(466 / 129, "")+JSON.getChars("", 45 * 61)+videoChunk.getChunkIndex()+(isChunkIdByTime() ? ""+videoChunk.getChunkIndexForPlaylist()+"" : "")+JSON.getChars("", 47 * 57)+formatStr+Base64.lastIndexOf(23 * 33, "")+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+JSON.getChars("", 51 * 51)+chunkDuration);
				}
				videoChunkCount++;
	
				if (logChunkSizes)
				{
					long chunkSize = 0;
					long chunkSizeEx = videoChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = videoChunk.getBlockList();
		
					for(LiveStreamingCupertinoBlock b : blockList)
						chunkSize += b.getLen();
	
					double difSizeExPct = (((chunkSize - chunkSizeEx)*10000L)/chunkSizeEx)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 244 / 66) + getContextStr()+Base64.lastIndexOf(37 + 85, "")+videoChunk.getChunkIndex()+(isChunkIdByTime() ? ""+videoChunk.getChunkIndexForPlaylist()+"" : "")+JSON.getChars("", -37 - 9)+chunkSize+""+chunkSizeEx+Base64.lastIndexOf(807 / 126, "")+difSizeExPct+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(13 * 15, "") + getContextStr()+JSON.getChars("", 772 / 118), e);
		}
		
		try
		{
			int chunkIndex = currentChunkIndex;   
			
			synchronized(lock)
			{
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), chunkDuration);
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					chunkIndex = videoChunk.getChunkIndex();
				}
				
				trimVideoChunks(chunkIndex);
				updateVideoPlaylist();
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(37 - -52, "") + getContextStr()+Base64.lastIndexOf(45 * 55, ""), e);
		}
		
		videoChunk = null;
	}

	/**
	 * Closes the main audio plus video chunk, with the same three guarded steps as
	 * endChunkAudioTS; its end holder keeps the constructor's type.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (tsChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterList.add(repeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(1676 / 246, "") + getContextStr()+JSON.getChars("", 75 - 29), e);
		}
		
		long chunkDuration = 0;
		
		try
		{
			if (tsChunk != null)
			{
				chunkDuration = timecode - tsChunk.getStartTimecode();
				
				boolean newCodecInfo = false; 
				// A change in either audio or video codec info flags the chunk, which later makes
				// the main playlist add an extra tag before its entry.
				if (lastTSAudioCodecInfo != null && tsChunk.getCodecInfoAudio() != null)
				{
					if (!lastTSAudioCodecInfo.equals(tsChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				if (lastTSVideoCodecInfo != null && tsChunk.getCodecInfoVideo() != null)
				{
					if (!lastTSVideoCodecInfo.equals(tsChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}
				lastTSAudioCodecInfo = tsChunk.getCodecInfoAudio();
				lastTSVideoCodecInfo = tsChunk.getCodecInfoVideo();
				tsChunk.setNewCodecInfo(newCodecInfo);
	
				tsChunk.setDuration(chunkDuration);
	
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || tsChunkCount <= maxChunkLogCount))
				{
					String formatStr = getStreamModeExtension(tsStreamMode);
					if (tsStreamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
						formatStr += "" + (videoCodecId == -1 ? Base64.lastIndexOf(-12 - 16, "") : FLVUtils.videoCodecToString(videoCodecId)) + ""
									  + (audioCodecId == -1 ? Base64.lastIndexOf(57 * 45, "") : FLVUtils.audioCodecToString(audioCodecId)) + "";
	
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 1427 / 215)+ getContextStr()+JSON.getChars("", 117 - 50)+JSON.getChars("", 3 - -39)+tsChunk.getChunkIndex()+(isChunkIdByTime() ? ""+tsChunk.getChunkIndexForPlaylist()+"" : "")+Base64.lastIndexOf(39 * 3, "")+formatStr+Base64.lastIndexOf(-50 - -55, "")+tsChunk.getAudioCount()+""+tsChunk.getVideoCount()+""+tsChunk.getVideoKeyCount()+Base64.lastIndexOf(480 / 120, "")+chunkDuration);
				}
				tsChunkCount++;
	
				if (logChunkSizes)
				{
					long chunkSize = 0;
					long chunkSizeEx = tsChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> blockList = tsChunk.getBlockList();
		
					for(LiveStreamingCupertinoBlock b : blockList)
						chunkSize += b.getLen();
	
					double difSizeExPct = (((chunkSize - chunkSizeEx)*10000L)/chunkSizeEx)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.getChars("", 952 / 223) + getContextStr()+Base64.lastIndexOf(924 / 170, "")+tsChunk.getChunkIndex()+(isChunkIdByTime() ? ""+tsChunk.getChunkIndexForPlaylist()+"" : "")+Base64.lastIndexOf(39 - 28, "")+chunkSize+""+chunkSizeEx+Base64.lastIndexOf(47 * 3, "")+difSizeExPct+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 263 / 72) + getContextStr()+JSON.getChars("", 62 - -39), e);
		}
		
		try
		{
			int chunkIndex = currentChunkIndex;   
			
			synchronized(lock)
			{
				if (tsChunk != null)
				{
					tsBitrate.addChunk(tsChunk.getSize(), chunkDuration);
					chunks.put(tsChunk.getChunkIndex(), tsChunk);
					chunkIndex = tsChunk.getChunkIndex();
				}
				
				// trimChunks also trims repeaterList, so repeater history follows the main chunk
				// window.
				trimChunks(chunkIndex);
				updateMainPlaylist();
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(13 * 61, "") + getContextStr()+Base64.lastIndexOf(1047 / 180, ""), e);
		}
		
		// Counted even when no chunk was open.
		totalChunkCount++;
		tsChunk = null;
	}
	
	/**
	 * Collects the WebVTT cues of every language for the range from subtitleStartTimecode to the
	 * given timecode and ends the chunk at max(latest cue start + 1, timecode - 5000), or at the
	 * timecode when there are no cues. With timecode 30000 and a latest cue start of 27000 the
	 * chunk ends at 27001; with a latest start of 12000 it ends at 25000. The next subtitle chunk
	 * starts there.
	 */
	public void endChunkSubtitles(long timecode)
	{
		touch(System.currentTimeMillis());
		long currentMaxStartTime = -1;
		long currentMaxEndTime = -1;
		
		try
		{
			ILiveTimedTextProvider captionProvider = getCaptionProvider();
			// Cues are gathered only from a provider that supports the WebVTT interface; otherwise
			// the chunk ends at the timecode with no renditions.
			if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
			{
				ITimedTextProviderWebVTT captionProviderWebVTT = (ITimedTextProviderWebVTT) captionProvider;

				long startTimecode = subtitleStartTimecode;
				long endTimecode = timecode;
				
				List<String> languageKeys = (List<String>)captionProviderWebVTT.getTimedTextRepresentation().getLanguageKeys();
				for(String languageKey : languageKeys)
				{
					TimedTextWebVTTDataSet textDataSet = captionProviderWebVTT.getTimedTextWebVTT(languageKey, startTimecode, endTimecode);
					webVTTChunk.addRendition(languageKey, textDataSet);

					for(TimedTextWebVTT textWebVTT : (Collection<TimedTextWebVTT>)(Collection)textDataSet.getTimedTextMap().values())
					{
						if (textWebVTT.getEndTime() > currentMaxEndTime)
							currentMaxEndTime = textWebVTT.getEndTime();
						if (textWebVTT.getStartTime() > currentMaxStartTime)
							currentMaxStartTime = textWebVTT.getStartTime();
					}
				}
			}

			if (currentMaxEndTime == -1)
				subtitleEndTimecode = timecode;
			else
				subtitleEndTimecode = Math.max(currentMaxStartTime+1, timecode-5000);
			
			webVTTChunk.setDuration(subtitleEndTimecode - subtitleStartTimecode);
			
			endChunkSubtitlesRepeater(webVTTChunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(23 - -14, "") + getContextStr()+JSON.getChars("", 411 / 77), e);
		}
	}
	
	/**
	 * Records the subtitle chunk as a type 20 repeater holder, stores it and trims the subtitle
	 * map; a null chunk still trims with currentChunkIndex.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk webVTTChunk)
	{
		if (webVTTChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, webVTTChunk);
			repeaterHolder.setRepeaterType(20);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterList.add(repeaterHolder);
			}
		}
		
		try
		{
			int chunkIndex = currentChunkIndex;   
			
			synchronized(lock)
			{
				if (webVTTChunk != null)
				{
					subtitleChunks.put(webVTTChunk.getChunkIndex(), webVTTChunk);
					chunkIndex = webVTTChunk.getChunkIndex();
				}
				
				trimSubtitleChunks(chunkIndex);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(80 + 111, "") + getContextStr()+Base64.lastIndexOf(1099 / 213, ""), e);
		}
		
		audioChunk = null;
	}

	/**
	 * Adds a holder's block to the audio-only chunk and records it first as a type 13 repeater
	 * holder. The byte size grows by the holder's length while the data size grows by its payload
	 * length, which logChunkSizes compares; with no open chunk the holder is dropped.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (audioChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(13);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterList.add(repeaterHolder);
			}
			
			byte[] packet = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
					audioChunk.incAudioCount();
					break;
				case 9:
					audioChunk.incVideoCount();
       			    if (tsHolder.isKey())
       			    	audioChunk.incVideoKeyCount();
       			    break;
				default:
					break;
			}
			
			audioChunk.addBlock(packet, tsHolder.getOffset(), tsHolder.getLen());
			audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Video-only counterpart of addToChunkAudioTS, recorded as type 16 holders.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (videoChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
			repeaterHolder.setRepeaterType(16);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterList.add(repeaterHolder);
			}
			
			byte[] packet = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
					videoChunk.incAudioCount();
					break;
				case 9:
					videoChunk.incVideoCount();
       			    if (tsHolder.isKey())
       			    	videoChunk.incVideoKeyCount();
       			    break;
				default:
					break;
			}
			
			videoChunk.addBlock(packet, tsHolder.getOffset(), tsHolder.getLen());
			videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	
	/**
	 * Adds a holder to the main chunk and records it in repeaterList. It also passes audio and
	 * video timecodes to the audio-only and video-only chunks in progress, which get that tracking
	 * from here and not from their own add methods.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (tsChunk != null)
		{
			CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, tsChunk.getChunkIndex(), tsHolder);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterList.add(repeaterHolder);
			}

			byte[] packet = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
					tsChunk.incAudioCount();
					tsChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					tsChunk.incVideoCount();
       			    if (tsHolder.isKey())
       			    	tsChunk.incVideoKeyCount();
					tsChunk.newVideoTimecode(tsHolder.getTimecode());
       			    break;
				default:
					break;
			}
			
			tsChunk.addBlock(packet, tsHolder.getOffset(), tsHolder.getLen());
			tsChunk.incDataSize(tsHolder.getDataLen());
		}

		if (audioChunk != null)
		{
			switch(tsHolder.getType())
			{
				case 8:
					audioChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					audioChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
		
		if (videoChunk != null)
		{
			switch(tsHolder.getType())
			{
				case 8:
					videoChunk.newAudioTimecode(tsHolder.getTimecode());
					break;
				case 9:
					videoChunk.newVideoTimecode(tsHolder.getTimecode());
					break;
			}
		}
	}

	/**
	 * Returns the sequence of the newest repeater holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long id = -1;
		
		synchronized(lock)
		{
			int len = repeaterList.size();
			if (len > 0)
			{
				CupertinoRepeaterHolder repeaterHolder = repeaterList.get(len-1);
				id = repeaterHolder.getSequence();
			}
		}
		
		return id;
	}
	
	/**
	 * Adds the holders from sequence lastSequence onward, that one included; a negative value asks
	 * for all of them. The index is lastSequence minus the first sequence held, which works
	 * because sequences rise by one per entry and entries leave only from the front. First 100 and
	 * last 105 give index 5; a sequence already trimmed gives a negative index and nothing is
	 * added.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holdersList, long lastSequence)
	{
		synchronized(lock)
		{
			if (lastSequence < 0)
			{
				holdersList.addAll(repeaterList);
			}
			else
			{
				int listLen = repeaterList.size();
				if (listLen > 0)
				{
					int ndx = (int)(lastSequence - repeaterList.get(0).getSequence());
					if (ndx >= 0)
					{
						for(int i = ndx; i < listLen; i++)
							holdersList.add(repeaterList.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Drops the oldest audio-only chunks beyond maxChunkCount, then rebuilds the time-id map from
	 * the chunks left so stale ids stop resolving. Callers hold `lock`.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{ 
		while (this.audioChunks.size() > maxChunkCount)
			this.audioChunks.remove(this.audioChunks.firstKey());
			
		if (isChunkIdByTime())
		{
			audioChunkIdByTimeMap.clear();
			
			Collection<LiveStreamPacketizerCupertinoChunk> chunkList = this.audioChunks.values();
			for(LiveStreamPacketizerCupertinoChunk c : chunkList)
			{
				long chunkIndexByTime = c.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					audioChunkIdByTimeMap.put(new Long(chunkIndexByTime), new Integer(c.getChunkIndex()));
			}
		}
	}

	private final void trimVideoChunks(int chunkIndex)
	{ 
		while (this.videoChunks.size() > maxChunkCount)
			this.videoChunks.remove(this.videoChunks.firstKey());
			
		if (isChunkIdByTime())
		{
			videoChunkIdByTimeMap.clear();
			
			Collection<LiveStreamPacketizerCupertinoChunk> chunkList = this.videoChunks.values();
			for(LiveStreamPacketizerCupertinoChunk c : chunkList)
			{
				long chunkIndexByTime = c.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					videoChunkIdByTimeMap.put(new Long(chunkIndexByTime), new Integer(c.getChunkIndex()));
			}
		}
	}

	/**
	 * Keeps at most maxChunkCount subtitle chunks, dropping the lowest indexes first.
	 */
	private final void trimSubtitleChunks(int chunkIndex)
	{ 
		while (this.subtitleChunks.size() > maxChunkCount)
			this.subtitleChunks.remove(this.subtitleChunks.firstKey());
	}

	/**
	 * Drops the oldest main chunks beyond maxChunkCount, rebuilds the time-id map and tells the
	 * caption provider the newest start timecode among the dropped chunks. It then removes leading
	 * repeater holders whose chunk id is below chunkIndex minus repeaterChunkCount: with
	 * chunkIndex 20 and a count of 3, ids up to 16 go. Callers hold `lock`.
	 */
	private final void trimChunks(int chunkIndex)
	{
		LiveStreamPacketizerCupertinoChunk deletedChunk = null;
		long timecode = -1;
		while (this.chunks.size() > maxChunkCount)
		{
			deletedChunk = this.chunks.remove(this.chunks.firstKey());
			if (deletedChunk != null)
				timecode = Math.max(timecode, deletedChunk.getStartTimecode());
		}
			
		if (isChunkIdByTime())
		{
			chunkIdByTimeMap.clear();
			
			Collection<LiveStreamPacketizerCupertinoChunk> chunkList = this.chunks.values();
			for(LiveStreamPacketizerCupertinoChunk c : chunkList)
			{
				long chunkIndexByTime = c.getChunkIndexByTime();
				if (chunkIndexByTime >= 0)
					chunkIdByTimeMap.put(new Long(chunkIndexByTime), new Integer(c.getChunkIndex()));
			}
		}
		
		// The caption purge runs only when at least one chunk was dropped, since timecode stays -1
		// otherwise.
		if (liveTimedTextProvider != null && timecode >= 0)
			liveTimedTextProvider.purgeCaptions(timecode);
		
		int repeaterListLen = repeaterList.size();
		while (repeaterListLen > 0 && repeaterList.get(0).getChunkId() < chunkIndex - repeaterChunkCount)
		{
			repeaterList.remove(0);
			repeaterListLen--;
		}
	}
	
	/**
	 * Finds a stored main chunk from a requested file name. With time-based ids the number in the
	 * name is first mapped to a chunk index; a number not in that map is looked up unchanged. A
	 * negative number, a missing chunk or an exception gives null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkNameFull)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			long entryIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkNameFull);
			
			if (isChunkIdByTime())
			{
				Integer chunkId = chunkIdByTimeMap.get(new Long(entryIndex));
				if (chunkId != null)
					entryIndex = chunkId.intValue();
			}
			
			if (entryIndex >=0 )
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer((int)entryIndex));
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 979 / 162), e);
		}

		return chunk;
	}
	
	/**
	 * Audio-only counterpart of getChunkByFilename, using the audio time-id map and chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkNameFull)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			long entryIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkNameFull);

			if (isChunkIdByTime())
			{
				Integer chunkId = audioChunkIdByTimeMap.get(new Long(entryIndex));
				if (chunkId != null)
					entryIndex = chunkId.intValue();
			}
			
			if (entryIndex >=0 )
			{
				synchronized(lock)
				{
					chunk = audioChunks.get(new Integer((int)entryIndex));
				}			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(13 + 103, ""), e);
		}
		
		return chunk;
	}
	
	/**
	 * Video-only counterpart of getChunkByFilename, using the video time-id map and chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String chunkNameFull)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			long entryIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkNameFull);
			
			if (isChunkIdByTime())
			{
				Integer chunkId = videoChunkIdByTimeMap.get(new Long(entryIndex));
				if (chunkId != null)
					entryIndex = chunkId.intValue();
			}
			
			if (entryIndex >=0 )
			{
				synchronized(lock)
				{
					chunk = videoChunks.get(new Integer((int)entryIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 11 * 41), e);
		}

		return chunk;
	}

	/**
	 * Lets other code lock the chunk maps and repeaterList together with this class.
	 */
	public Object getLock()
	{
		return this.lock;
	}
	
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each playlist and codec getter reads its field under playlistLock, so it returns a whole
	 * string set by the latest rebuild.
	 */
	public String getPlaylistStr()
	{
		String playlistStrLocal = null;
		synchronized(playlistLock)
		{
			playlistStrLocal = this.playlistStr;
		}
		return playlistStrLocal;
	}
	
	public String getCodecsStr(int encType)
	{
		String codecsStrLocal = null;
		synchronized(playlistLock)
		{
			codecsStrLocal = this.codecsStr;
		}
		return codecsStrLocal;
	}
	
	public String getResolutionStr()
	{
		String resStrLocal = null;
		synchronized(playlistLock)
		{
			resStrLocal = this.resolutionStr;
		}
		return resStrLocal;
	}

	public String getPlaylistAudioStr()
	{
		String playlistStrLocal = null;
		synchronized(playlistLock)
		{
			playlistStrLocal = this.playlistAudioStr;
		}
		return playlistStrLocal;
	}
	
	public String getCodecsAudioStr(int encType)
	{
		String codecsStrLocal = null;
		synchronized(playlistLock)
		{
			codecsStrLocal = this.codecsAudioStr;
		}
		return codecsStrLocal;
	}

	public String getPlaylistVideoStr()
	{
		String playlistStrLocal = null;
		synchronized(playlistLock)
		{
			playlistStrLocal = this.playlistVideoStr;
		}
		return playlistStrLocal;
	}
	
	public String getCodecsVideoStr(int encType)
	{
		String codecsStrLocal = null;
		synchronized(playlistLock)
		{
			codecsStrLocal = this.codecsVideoStr;
		}
		return codecsStrLocal;
	}
	
	/**
	 * A playlist counts as empty when it still equals the fixed empty text, or when
	 * minPlaylistChunks is above 1 and fewer main chunks are stored; with a minimum of 3 and 2
	 * chunks stored it is empty.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean isEmptyPlaylist = false;
		
		synchronized(playlistLock)
		{
			isEmptyPlaylist = playlistStr.equals(Base64.lastIndexOf(1 - 11, ""));
			
			if (!isEmptyPlaylist)
			{
				if (this.minPlaylistChunks > 1)
				{
					if (chunks.size() < this.minPlaylistChunks)
						isEmptyPlaylist = true;
				}
			}
		}
		
		return isEmptyPlaylist;
	}
	
	/**
	 * Compares the audio playlist with its own empty text and applies the same minimum against the
	 * size of `chunks`.
	 */
	public boolean isEmptyAudioPlaylist()
	{
		boolean isEmptyPlaylist = false;
		
		synchronized(playlistLock)
		{
			isEmptyPlaylist = playlistAudioStr.equals(JSON.getChars("", 35 - 3));

			if (!isEmptyPlaylist)
			{
				if (this.minPlaylistChunks > 1)
				{
					if (chunks.size() < this.minPlaylistChunks)
						isEmptyPlaylist = true;
				}
			}
		}

		return isEmptyPlaylist;
	}

	/**
	 * Compares the video playlist with its own empty text and applies the same minimum against the
	 * size of `chunks`.
	 */
	public boolean isEmptyVideoPlaylist()
	{
		boolean isEmptyPlaylist = false;
		
		synchronized(playlistLock)
		{
			isEmptyPlaylist = playlistVideoStr.equals(Base64.lastIndexOf(-8 - -12, ""));

			if (!isEmptyPlaylist)
			{
				if (this.minPlaylistChunks > 1)
				{
					if (chunks.size() < this.minPlaylistChunks)
						isEmptyPlaylist = true;
				}
			}
		}

		return isEmptyPlaylist;
	}

	/**
	 * Builds the key lines for one chunk, or returns null when its method is not shown in
	 * playlists or a key-header method has no key URL. The key-header form adds the IV in hex, the
	 * key format and its version when set, then puts the key URL into the template; a PlayReady
	 * header, when present, replaces those lines with an IV line and the header line.
	 */
	private final String buildChunkKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String keyTags = null;
		
		int encMethod = chunk.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String url = chunk.getEncUrl();
				if (url == null)
					return keyTags;
	
				String tags = "";
	
				byte[] ivBytes = chunk.getEncIVBytes();
				if (ivBytes != null)
					tags += JSON.getChars("", -12 - 19) + BufferUtils.encodeHexString(ivBytes);
	
				String keyFormat = chunk.getEncKeyFormat();
				if (keyFormat != null)
					tags += JSON.getChars("", 47 * 27) + keyFormat + "";
	
				String keyFormatVersion = chunk.getEncKeyFormatVersion();
				if (keyFormatVersion != null)
					tags += JSON.getChars("", 743 / 120) + keyFormatVersion + "";
				
				keyTags = 	JSON.getChars("", -6 - -3).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) +
							tags +
							"\n";
	
				String ivParams = "";
				if (url.indexOf("") >= 0)
					ivParams = "";
				String encKeyUrl = url + ivParams + Base64.lastIndexOf(470 / 121, "") + "" + Base64.lastIndexOf(1078 / 194, "");	
				keyTags = keyTags.replace(JSON.getChars("", -67 + 86), encKeyUrl); 
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playreadyHeader = chunk.getEncPlayReadyHeader();
				
				if (playreadyHeader != null)
				{
					keyTags = "";
					
					byte[] ivBytes = chunk.getEncIVBytes();
					if (ivBytes != null)
						keyTags += JSON.getChars("", -16 - -24) + BufferUtils.encodeHexString(ivBytes) + "\n";
					
					String playreadyHeaderStr = JSON.getChars("", 26 - -13).replace("", playreadyHeader);   
					keyTags += playreadyHeaderStr + "\n"; 
				}
			}
		}
		
		return keyTags;
	}
	
	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks: with 10 stored
	 * and a count of 3, positions 7 to 9 are listed. Chunks are fetched as the first key plus a
	 * position, so the stored indexes must run without gaps. An empty map leaves only the initial
	 * text, and an exception is logged with whatever was built so far still published.
	 */
	private final void updateAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.getChars("", 669 / 152));
		
		String codecsStrLocal = null;
		
		try
		{
			int chunkCount = audioChunks.size();
			if (chunkCount > 0)
			{
				int entryListIndex = chunkCount - playlistChunkCount;
				if (entryListIndex < 0)
					entryListIndex = 0;
	
				// A version above zero adds a version line; the codec format id is fetched but not
				// used in this playlist.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getLivePlaylistType();
				
				sb.setLength(0);
				int startingEntryIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk entryChunk = audioChunks.get(new Integer(startingEntryIndex+entryListIndex));
				
				sb.append(Base64.lastIndexOf(56 + 71, ""));
				
				if (extXVersion > 0)
					sb.append(Base64.lastIndexOf(33 * 7, "").replace("", extXVersion+"")+"\n");
				
				// The target resets to chunkDurationTarget when fixed, unset, or above three times
				// the target, then rises to the longest listed chunk. With a 10000 ms target, a
				// 12000 ms chunk keeps it at 12000 until that chunk leaves the window and the
				// value passes 30000 or a reset happens.
				if (fixedTargetDuration || targetDurationAudio < 0 || targetDurationAudio > chunkDurationTarget * 3)
					targetDurationAudio = chunkDurationTarget;
 
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(startingEntryIndex+i));
					if (chunk.getDuration() > targetDurationAudio)
						targetDurationAudio = chunk.getDuration();
				}

   				sb.append(JSON.getChars("", 449 / 110) + (cacheable ? Base64.lastIndexOf(948 / 150, "") : Base64.lastIndexOf(542 / 142, ""))+"\n");
   				
   				if (livePlaylistType != null)
   					sb.append(Base64.lastIndexOf(-9 - -52, "") + livePlaylistType+"\n");
	
   				// The target is written rounded up to whole seconds, so 12000 ms gives 12.
   				sb.append(JSON.getChars("", 262 / 52) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(targetDurationAudio)+"\n");
	
   				// The media sequence is the playlist index of the first listed chunk, whether
   				// counted or time-based.
   				sb.append(JSON.getChars("", 63 - -3) + entryChunk.getChunkIndexForPlaylist()+"\n");
   				
   				String prevEncTags = "";
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(startingEntryIndex+i));
					
					// Codec text comes from the first listed chunk that yields one.
					if (codecsStrLocal == null)
					{
						codecsStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio()); 
					}

					String encTags = buildChunkKeyTags(chunk);
					
					// Key lines are written only when they differ from the previous chunk's, so
					// unchanged keys appear once.
					if (encTags != null && !encTags.equals(prevEncTags))
					{
						sb.append(encTags);
						prevEncTags = encTags;
					}
					
					String discontinueTag = (useDiscontinuityTags ? Base64.lastIndexOf(27 * 11, "") : JSON.getChars("", 3 * 9));
					String durationStr = "";
					
					String streamModeExtension = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					
					// Durations are written either as seconds with a fraction or as whole seconds,
					// as the HTTP context decides.
					if (floatingPointDurations)
						durationStr = (double)((double)chunk.getDuration()/1000.0) + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					
					sb.append(JSON.getChars("", 11 * 5) + durationStr + "" + titleStr+"\n");
					// The entry template gets the session suffix, the chunk's playlist index and
					// the file extension for its stream mode.
					sb.append(discontinueTag.replace(Base64.lastIndexOf(5 * 39, ""), "".replace(Base64.lastIndexOf(19 * 43, ""), chunkSessionSuffix).replace(Base64.lastIndexOf(310 / 103, ""), chunk.getChunkIndexForPlaylist()+"")).replace(Base64.lastIndexOf(25 * 51, ""), streamModeExtension)+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(80 + 90, ""), e);
		}
		
		synchronized(playlistLock)
		{
			codecsAudioStr = codecsStrLocal;
			playlistAudioStr = sb.toString();
		}
	}

	/**
	 * Rebuilds the video-only playlist the same way as updateAudioPlaylist, also taking the
	 * resolution text from the first listed chunk.
	 */
	private final void updateVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf(21 * 45, ""));
		
		String codecsStrLocal = null;
		String resolutionStrLocal = null;
		
		try
		{
			int chunkCount = videoChunks.size();
			if (chunkCount > 0)
			{
				int entryListIndex = chunkCount - playlistChunkCount;
				if (entryListIndex < 0)
					entryListIndex = 0;
	
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				int codecFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getLivePlaylistType();
				
				sb.setLength(0);
				int startingEntryIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk entryChunk = videoChunks.get(new Integer(startingEntryIndex+entryListIndex));
				
				sb.append(Base64.lastIndexOf(38 - 4, ""));
				
				if (extXVersion > 0)
					sb.append(Base64.lastIndexOf(745 / 186, "").replace("", extXVersion+"")+"\n");
				
				if (fixedTargetDuration || targetDurationVideo < 0 || targetDurationVideo > chunkDurationTarget * 3)
					targetDurationVideo = chunkDurationTarget;
 
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(startingEntryIndex+i));
					if (chunk.getDuration() > targetDurationVideo)
						targetDurationVideo = chunk.getDuration();
				}
   				
   				sb.append(Base64.lastIndexOf(61 * 37, "") + (cacheable ? JSON.getChars("", 115 + 53) : JSON.getChars("", 39 + 11))+"\n");
   				
   				if (livePlaylistType != null)
   					sb.append(Base64.lastIndexOf(43 * 45, "") + livePlaylistType+"\n");
	
   				sb.append(Base64.lastIndexOf(-39 - 32, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(targetDurationVideo)+"\n");
	
   				sb.append(Base64.lastIndexOf(-26 - -44, "") + entryChunk.getChunkIndexForPlaylist()+"\n");
   				
   				String prevEncTags = "";
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(startingEntryIndex+i));
					
					if (codecsStrLocal == null)
					{
						codecsStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecFormatId); 
					}
					if (resolutionStrLocal == null)
					{
						resolutionStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo()); 
					}


					String encTags = buildChunkKeyTags(chunk);
					
					if (encTags != null && !encTags.equals(prevEncTags))
					{
						sb.append(encTags);
						prevEncTags = encTags;
					}
					
					String discontinueTag = (useDiscontinuityTags ? Base64.lastIndexOf(296 / 47, "") : Base64.lastIndexOf(933 / 175, ""));
					String durationStr = "";
					
					String streamModeExtension = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					
					if (floatingPointDurations)
						durationStr = (double)(chunk.getDuration()/1000.0) + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					
					sb.append(JSON.getChars("", 61 * 39) + durationStr + "" + titleStr+"\n");
					sb.append(discontinueTag.replace(Base64.lastIndexOf(50 + 101, ""), "".replace(Base64.lastIndexOf(35 * 35, ""), chunkSessionSuffix).replace(JSON.getChars("", 73 + 93), chunk.getChunkIndexForPlaylist()+"")).replace(JSON.getChars("", 547 / 133), streamModeExtension)+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 125 / 35), e);
		}
		
		synchronized(playlistLock)
		{
			codecsVideoStr = codecsStrLocal;
			resolutionStr = resolutionStrLocal;
			playlistVideoStr = sb.toString();
		}
	}

	/**
	 * Rebuilds the main playlist the same way as the audio-only one, adding both codec texts, the
	 * resolution, and an extra tag before chunks flagged with a codec change. It runs under `lock`
	 * from endChunkTS and resetStream.
	 */
	private final void updateMainPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.lastIndexOf(-55 - 26, ""));
		
		String codecsAudioStrLocal = null;
		String codecsVideoStrLocal = null;
		String resolutionStrLocal = null;

		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int entryListIndex = chunkCount - playlistChunkCount;
				if (entryListIndex < 0)
					entryListIndex = 0;
	
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				int codecFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getLivePlaylistType();
				
				sb.setLength(0);
				int startingEntryIndex = chunks.get(chunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk entryChunk = chunks.get(new Integer(startingEntryIndex+entryListIndex));
				
				sb.append(JSON.getChars("", 554 / 167));
				
				if (extXVersion > 0)
					sb.append(JSON.getChars("", 113 + 64).replace("", extXVersion+"")+"\n");
				
				if (fixedTargetDuration || targetDurationTS < 0 || targetDurationTS > chunkDurationTarget * 3)
					targetDurationTS = chunkDurationTarget;
 
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(startingEntryIndex+i));
					// Missing chunks are skipped only in this duration pass.
					if (chunk != null && chunk.getDuration() > targetDurationTS)
						targetDurationTS = chunk.getDuration();
				}
   				
   				sb.append(JSON.getChars("", 122 + 104) + (cacheable ? JSON.getChars("", 27 - -4) : Base64.lastIndexOf(1273 / 234, ""))+"\n");
   				
   				if (livePlaylistType != null)
   					sb.append(JSON.getChars("", 15 * 13) + livePlaylistType+"\n");
	
   				sb.append(JSON.getChars("", 529 / 92) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(targetDurationTS)+"\n");
	
   				sb.append(Base64.lastIndexOf(51 + 106, "") + entryChunk.getChunkIndexForPlaylist()+"\n");
   				
   				String prevEncTags = "";
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = chunks.get(new Integer(startingEntryIndex+i));
					
					if (codecsAudioStrLocal == null)
					{
						codecsAudioStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					}

					if (codecsVideoStrLocal == null)
					{
						// The video codec text here also reflects the forced baseline profile.
						codecsVideoStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecFormatId, forceH264Baseline); 
					}
					
					if (resolutionStrLocal == null)
					{
						resolutionStrLocal = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo()); 
					}

					String encTags = buildChunkKeyTags(chunk);
					
					if (encTags != null && !encTags.equals(prevEncTags))
					{
						sb.append(encTags);
						prevEncTags = encTags;
					}
					
					String discontinueTag = (useDiscontinuityTags ? Base64.lastIndexOf(13 * 47, "") : JSON.getChars("", 47 * 35));
					
					if (chunk.isNewCodecInfo())
						sb.append(Base64.lastIndexOf(-21 - 9, ""));
					
					String durationStr = "";
					
					String streamModeExtension = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode());
					
					if (floatingPointDurations)
						durationStr = (double)(chunk.getDuration()/1000.0) + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					
					sb.append(JSON.getChars("", 263 / 70) + durationStr + "" + titleStr+"\n");
					sb.append(discontinueTag.replace(JSON.getChars("", 66 + 98), "".replace(Base64.lastIndexOf(5 - 35, ""), chunkSessionSuffix).replace(Base64.lastIndexOf(30 - 56, ""), chunk.getChunkIndexForPlaylist()+"")).replace(Base64.lastIndexOf(27 * 39, ""), streamModeExtension)+"\n");
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(53 - 41, ""), e);
		}

		synchronized(playlistLock)
		{
			// Codec text joins video then audio when both exist, uses whichever exists otherwise,
			// and is null when neither does.
			if (codecsVideoStrLocal != null && codecsAudioStrLocal != null)
				codecsStr = codecsVideoStrLocal + "" + codecsAudioStrLocal;
			else if (codecsVideoStrLocal != null)
				codecsStr = codecsVideoStrLocal;
			else if (codecsAudioStrLocal != null)
				codecsStr = codecsAudioStrLocal;
			else
				codecsStr = null;
			
			// The resolution is written here as well as in updateVideoPlaylist; the later rebuild
			// sets the value readers see.
			resolutionStr = resolutionStrLocal;
			playlistStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	
	/**
	 * Captions go out as CEA-608 when enabled and not sent as WebVTT; the two targets never apply
	 * together.
	 */
	public boolean isCaptionTargetCEA608()
	{
		return (super.captionsEnabled && !captionTargetWebVTT);
	}
		
	public boolean isCaptionTargetWebVTT()
	{
		return (super.captionsEnabled && captionTargetWebVTT);
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
	public boolean isVideoOnlyRendition()
	{
		return videoOnlyRendition;
	}

	public boolean isAudioVideoRendition()
	{
		return audioVideoRendition;
	}
	
	/**
	 * Adds the ID3 header and footer to the rolling bitrate, spread over one target chunk: a
	 * 500-byte header with a 10000 ms target adds 500*8*1000/10000 = 400 bits per second. Before
	 * any chunk ends the rolling value is -1.
	 */
	public long getCalculatedBitrate()
	{
		synchronized(lock)
		{
			long bitrate = tsBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderTS.getSize()*8L*1000L)/chunkDurationTarget;
				bitrate += (id3FooterTS.getSize()*8L*1000L)/chunkDurationTarget;
			}
			return bitrate;
		}
	}

	public long getCalculatedAudioBitrate()
	{
		synchronized(lock)
		{
			long bitrate = audioBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderAudio.getSize()*8L*1000L)/chunkDurationTarget;
				bitrate += (id3FooterAudio.getSize()*8L*1000L)/chunkDurationTarget;
			}
			return bitrate;
		}
	}

	public long getCalculatedVideoBitrate()
	{
		synchronized(lock)
		{
			long bitrate = videoBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderVideo.getSize()*8L*1000L)/chunkDurationTarget;
				bitrate += (id3FooterVideo.getSize()*8L*1000L)/chunkDurationTarget;
			}
			return bitrate;
		}
	}

	/**
	 * The ID3 getters return the live frame sets; what callers put in them is written at every
	 * later chunk start and end.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderTS;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterTS;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}

	public ID3Frames getID3FramesHeaderVideo()
	{
		return id3HeaderVideo;
	}

	public ID3Frames getID3FramesFooterVideo()
	{
		return id3FooterVideo;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * The packet handler keeps the writer it got in configurePacketHandler, so a new writer
	 * reaches it only after init or internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter writer)
	{
		this.chunkWriter = writer;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only the checks done by this class; the packet handler and packetizers keep the
	 * value they got in init.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Read at every startChunk, so the change applies from the next chunk.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * Builds the subtitle playlist for one HTTP session, writing the session id into each chunk
	 * name; it is built on every call and not cached. It uses the same window and target duration
	 * rules as the media playlists and returns an empty string when no subtitle chunks are stored.
	 */
	public String getSubtitlelistStr(String httpSessionId)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			int chunkCount = subtitleChunks.size();
			if (chunkCount > 0)
			{
				int entryListIndex = chunkCount - playlistChunkCount;
				if (entryListIndex < 0)
					entryListIndex = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getLivePlaylistType();
				String subtitleChunkSuffixStr = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getSubtitleChunkListName(); 

				// The local suffix hides the field of the same name, so subtitle entries use the
				// subtitle list name and the session id, not chunkSessionSuffix.
				String chunkSessionSuffix = subtitleChunkSuffixStr+""+""+httpSessionId;
				
				sb.setLength(0);
				int startingEntryIndex = subtitleChunks.get(subtitleChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerWebVTTChunk entryChunk = subtitleChunks.get(new Integer(startingEntryIndex+entryListIndex));
				
				sb.append(JSON.getChars("", 40 - -29));
				
				if (extXVersion > 0)
					sb.append(JSON.getChars("", 20 - 28).replace("", extXVersion+"")+"\n");
				
				if (fixedTargetDuration || targetDurationSubtitle < 0 || targetDurationSubtitle > chunkDurationTarget * 3)
					targetDurationSubtitle = chunkDurationTarget;
 
				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk = subtitleChunks.get(new Integer(startingEntryIndex+i));
					if (chunk != null && chunk.getDuration() > targetDurationSubtitle)
						targetDurationSubtitle = chunk.getDuration();
				}
   				
   				if (livePlaylistType != null)
   					sb.append(JSON.getChars("", 1135 / 215) + livePlaylistType+"\n");
	
   				sb.append(JSON.getChars("", 66 + 110) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(targetDurationSubtitle)+"\n");
	
   				sb.append(JSON.getChars("", 1259 / 229) + entryChunk.getChunkIndexForPlaylist()+"\n");
   				
   				for(int i = entryListIndex; i < chunkCount; i++)
				{
					LiveStreamPacketizerWebVTTChunk chunk = subtitleChunks.get(new Integer(startingEntryIndex+i));
					
 					String discontinueTag = (useDiscontinuityTags ? JSON.getChars("", 1368 / 239) : JSON.getChars("", 27 * 63));
					String durationStr = "";
					
					if (floatingPointDurations)
						durationStr = (double)(chunk.getDuration()/1000.0) + "";
					else
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
					
					sb.append(Base64.lastIndexOf(7 * 25, "") + durationStr + "" + titleStr+"\n");
					sb.append(discontinueTag.replace(Base64.lastIndexOf(1128 / 197, ""), "".replace(JSON.getChars("", 321 / 56), chunkSessionSuffix).replace(JSON.getChars("", 61 * 41), chunk.getChunkIndexForPlaylist()+"")).replace(JSON.getChars("", 1054 / 227), "").replace(JSON.getChars("", 33 * 59), "").replace(Base64.lastIndexOf(3 + 54, ""), "")+"\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.getChars("", 58 + 41), e);
		}
		
		return sb.toString();
	}


	/**
	 * Returns the WebVTT text of one rendition of the subtitle chunk named in the request, behind
	 * a header holding a timestamp map for the chunk's start. When the chunk exists but has no cue
	 * text, a single empty cue from the end minus 1 ms to the end plus 200 ms is added: a chunk
	 * starting at 20000 with 10000 ms duration gets a cue from 29999 to 30200.
	 */
	public String getSubtitleChunk(String chunkNameFull, String renditionName, boolean oneTimeStamp)
	{
		String webvttChunkData = "";
		LiveStreamPacketizerWebVTTChunk webVTTChunk = null;
		
		long currentMinStartTime = -1;
		long currentMaxEndTime = -1;
		
		try
		{
			int chunkIndex = -1;

			chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkNameFull);
			if (chunkIndex >= 0)
			{
				// A name with no stored chunk leaves the start time at -1, which then goes into
				// the header's timestamp map.
				webVTTChunk = subtitleChunks.get(new Integer(chunkIndex));
				
				if (webVTTChunk != null)
				{
					if (chunkIndex < 0)
						chunkIndex = 0;
		
					StringBuffer sb = new StringBuffer();
		
					long chunkStartTimecode = webVTTChunk.getStartTimecode();
					long chunkEndTimecode = chunkStartTimecode + webVTTChunk.getDuration();
					currentMaxEndTime = chunkEndTimecode;
					
					if (currentMinStartTime == -1)
						currentMinStartTime = chunkStartTimecode;
					
					TimedTextWebVTTDataSet textDataSet = webVTTChunk.getRendition(renditionName);
					if (textDataSet != null)
					{
						Collection<TimedTextWebVTT> webVTTList = (Collection<TimedTextWebVTT>)(Collection)textDataSet.getTimedTextMap().values();
		
						for(TimedTextWebVTT webVTTItem : webVTTList)
						{
							// Cues that format to null are left out.
							String webVTTItemTxt = TimedTextConversionUtils.formatWebVTTCaption(webVTTItem);
							if (webVTTItemTxt == null)
								continue;
		
							sb.append(webVTTItemTxt);
						}
		
						webvttChunkData = sb.toString();
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(52 - 37, ""), e);
		}

		try
		{
			if (StringUtils.isEmpty(webvttChunkData))
            {
				if (currentMaxEndTime != -1)
				{
					if (currentMinStartTime == -1)
						currentMinStartTime = currentMaxEndTime - 1;
					
					String webVTTItemTxt = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(currentMaxEndTime-1, currentMaxEndTime+200, ""));
					if (webVTTItemTxt != null)
						webvttChunkData += webVTTItemTxt;
				}
            }
			    
			String headerStr = JSON.getChars("", 109 + 28) + TimedTextConversionUtils.getWebVTTTimeMap(currentMinStartTime)+JSON.getChars("", -63 - -50);
			webvttChunkData = headerStr + webvttChunkData;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(250 / 62, ""), e);
		}

		return webvttChunkData;
	}

	/**
	 * Highest stored main chunk index, or -1 when none is stored.
	 */
	public int getLastChunkId()
	{
		int chunkId = -1;
		synchronized(lock)
		{
			if (!chunks.isEmpty())
				chunkId = chunks.lastKey().intValue();
		}
		return chunkId;
	}

	/**
	 * Lowest stored main chunk index, or -1 when none is stored.
	 */
	public int getFirstChunkId()
	{
		int chunkId = -1;
		synchronized(lock)
		{
			if (!chunks.isEmpty())
				chunkId = chunks.firstKey().intValue();
		}
		return chunkId;
	}

	public int getChunkCount()
	{
		int count = 0;
		synchronized(lock)
		{
			count = chunks.size();
		}
		return count;
	}

	/**
	 * Looks up by stored chunk index only, without the time-id mapping used by getChunkByFilename.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		synchronized(lock)
		{
			chunk = chunks.get(new Integer(chunkId));
		}
		
		return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		synchronized(lock)
		{
			chunk = audioChunks.get(new Integer(chunkId));
		}
		
		return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int chunkId)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		synchronized(lock)
		{
			chunk = videoChunks.get(new Integer(chunkId));
		}
		
		return chunk;
	}

	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return chunkIdHandler;
	}

	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}

	/**
	 * True once any subtitle chunk has been stored since the last reset.
	 */
	public boolean hasCaptionChunks()
	{
		return !subtitleChunks.isEmpty();
	}

}
