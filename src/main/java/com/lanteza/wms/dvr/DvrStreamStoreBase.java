/*
 * Records a live stream into DVR storage and serves the recorded chunks back to players. init
 * reads configuration and then builds the storage, chunk cache, packet converter, purge
 * controller, chunker, manifest and time mapper, in that order. storeChunks checks each incoming
 * group of audio, video and data packets, maps packet timestamps onto a continuous DVR timeline,
 * and writes chunk artifacts through the file system. It then hands the resulting manifest entries
 * to the stream manager. Retrieval looks up manifest entries while holding the object's monitor,
 * then tries the memory cache, the subclass store, the optional media cache and the repeater
 * origins in turn. Recording-state changes from start, pause, resume and stop are published to the
 * manager, and chunk listeners are called around every chunk add and purge.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Shared base for DVR stores. Subclasses supply the storage system, purge controller, manifest
 * creation, reads from their own store and artifact removal. Time mapping, chunk storing and chunk
 * lookups all synchronize on the store instance, so they never interleave.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Single logger key used by every log call in this class.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

	// log related properties
	private boolean logStateChanges=false;
	/**
	 * When set, each successful chunk lookup logs which source served it.
	 */
	private boolean logRetrievals=false;
	/**
	 * When set, a lookup that no source can satisfy logs the requested entry along with the first
	 * and last recorded entries of that type.
	 */
	private boolean logFailedRetrievals=false;
	
	/**
	 * Built by initPacketConverter. While it is null, the store methods create no chunk and return
	 * null or false.
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created last in init and seeded from the manifest's latest DVR time. resetTimeMap does
	 * nothing while it is still null.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Limit in milliseconds for both the start-time gap between audio and video and the amount by
	 * which the audio duration may exceed the video duration.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * 120000 ms is two minutes. Any audio or video chunk longer than this makes the whole group
	 * rejected.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails=false;
	/**
	 * Caps the detailed logs for rejected groups. A value of 0 removes the cap.
	 */
	protected int maxInvalidChunksLogged = 10;
	/**
	 * Counts the detailed logs for rejected groups written so far. reset sets it back to 0.
	 */
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails=false;
	/**
	 * Same cap as for rejected groups, applied to accepted groups. A value of 0 removes the cap.
	 */
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	/**
	 * Gap in milliseconds between the expected and the actual packet time beyond which the time
	 * map is re-anchored on the next stored chunk.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * A re-anchoring notifies the manager only when the gap also exceeds this value, so small
	 * resets are silent.
	 */
	protected int packetDeltaToNotify = 200;

	/**
	 * 30 * 3600 = 108000 seconds. It is configurable here, and the base
	 * stopIfMaximumRecordingReached does not act on it.
	 */
	protected long maxRecordingLengthSeconds = 30 * 3600; // 30 hours

	/**
	 * When set, it has the final say on the reference UTC time chosen in determineUtcTimes.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * Values put here before init take precedence over the manager's properties (see
	 * initProperties).
	 */
	protected WMSProperties properties=new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	
	// chunking configuration values
	protected int chunkGroupingSeconds = 600; // 10 minutes
	
	// chunk caching configuration values
	protected String chunkMemoryCacheClass = Base64.lastIndexOf(-31 - 21, "");

	protected String purgeControlClass = Base64.lastIndexOf(51 + 118, "");
	/**
	 * changeCurrentTime moves this controller forward as chunks are stored. It is skipped when
	 * null.
	 */
	protected IDvrPurgeController purgeController;
	/**
	 * Created in init from chunkGroupingSeconds. It names the group container each chunk file goes
	 * into.
	 */
	protected DvrArtifactChunker chunker;
	/**
	 * Dereferenced by createChunkArtifact, so the subclass storage setup must provide it before
	 * any chunk is stored.
	 */
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;	
	/**
	 * Read from properties in initProperties for use by subclasses.
	 */
	protected String manifestPersisterClass;
	
	/**
	 * Checked together with isRecording and isRecordingPaused before every chunk or metadata
	 * store.
	 */
	protected boolean canRecord=true;
	protected boolean canPlay=true;	
	protected boolean hasEncryption=false;

	/**
	 * Recording state flags. Only start, pause, resume and stop change them, and each of those
	 * calls publishes them as one snapshot.
	 */
	protected boolean isRecordingPaused=false;
	protected boolean isRecording=false;
	protected boolean isLive=false;
	protected boolean isManifestLoaded=false;
	
	/**
	 * Built in init as the manager's context string followed by the stream name. It prefixes the
	 * log lines.
	 */
	protected String contextString="";
	
	/**
	 * Guarded by its own monitor rather than the store's. Listeners are called on a copy.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	/**
	 * Expected start of the next video and audio chunk. The value -1 means nothing has been stored
	 * yet, which forces a time-map reset on the first chunk.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	/**
	 * Filled on every add and on every successful lookup. When it is null, caching is skipped.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Taken from the DVR application context, or from the application instance when the context
	 * gives none. Used to find the origins for repeater and media cache lookups.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Make the "no source found" warnings appear once per store instance. Nothing here clears them
	 * again.
	 */
	private boolean repeaterWarningLogged=false;
	private boolean mediaCacheWarningLogged=false;

	/**
	 * Selects whether video (when present) or audio supplies the reference UTC time for a chunk
	 * group.
	 */
	private boolean useVideoAsUtcReference = true;
	/**
	 * When set, the reference UTC is read from the first packet of the reference track instead of
	 * from the holder's UTC timecode.
	 */
	private boolean useFirstPacketUtc = false;

	/**
	 * When false, retrieveChunk skips the media cache step entirely.
	 */
	private boolean mediaCacheEnabled = false;
	private String randomAccessReaderClass=JSON.getChars("", -8 - -43);
	
	/**
	 * Replaced in initProperties by a prefix plus eight random characters when random naming is
	 * enabled.
	 */
	String cupertinoMediaName=JSON.getChars("", 46 - 27);
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	
	/**
	 * Default identifiers 256, 257 and 258, exposed by getters. Each can be overridden in
	 * initProperties.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	/**
	 * Window length from the manager. A property or setDvrStorageWindowSeconds may replace it.
	 */
	protected int dvrWindowSeconds=0;

	/**
	 * Passed to DvrRawChunksHolder.deserialize for chunks fetched from remote origins.
	 */
	private String encryptionSharedSecret=null;
	private String encryptionKeyName=null;

	/**
	 * Only stores its arguments. init must run before the store records or serves anything.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	/**
	 * Runs the whole setup under the store's lock, and the order of steps matters. Properties come
	 * first because the cache class and the chunk grouping are read from them. The chunker needs
	 * the grouping seconds. The manifest must exist before the time mapper, which is seeded from
	 * the manifest's latest DVR time.
	 */
	@Override
	public void init()
	{
		synchronized (this)
		{
			this.contextString = this.dvrManager.getContextStr()+""+this.streamName;
			logState(JSON.getChars("", 428 / 105));
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);
			createManifest();
			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
		}
	}
	
	/**
	 * The subclass prepares its storage here, including the file system that createChunkArtifact
	 * uses.
	 */
	protected abstract void initializeStorageSystem();
	
	/**
	 * The subclass may leave purgeController null, in which case changeCurrentTime does nothing.
	 */
	protected abstract void initPurgeController();
	
	/**
	 * Override point for a different converter. The default converts packet holders into DvrChunk
	 * objects.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}

	/**
	 * Uses the cache class name that initProperties has just read, so it must run after
	 * initProperties.
	 */
	protected void initChunkCaching()
	{
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
	}

	/**
	 * Merges configuration and copies it into the fields. Each read falls back to the field's
	 * current value or to a literal default, so a missing key keeps the built-in behaviour.
	 */
	protected void initProperties()
	{
		DvrApplicationContext ctx = getApplicationContext(); 
		
		// Local overrides are saved, the map is refilled from the manager, and then the overrides
		// are put back. For example, if the manager has a key at 1 and the store was given 2
		// before init, the result is 2.
		WMSProperties propOverride = new WMSProperties();
		propOverride.putAll(this.properties);
		this.properties.clear();
		this.properties.putAll(this.dvrManager.getProperties());
		this.properties.putAll(propOverride);

		this.chunkGroupingSeconds = this.properties.getPropertyInt(JSON.getChars("", 57 - 62),  600);
		
		this.allowableAVPacketDelta = this.properties.getPropertyInt(JSON.getChars("", 31 + 63),  2000);
		this.allowableMaximumChunkDuration = this.properties.getPropertyInt(Base64.lastIndexOf(40 + 101, ""),  120000);
		this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(JSON.getChars("", 338 / 61),  200);
		this.packetDeltaToNotify = this.properties.getPropertyInt(Base64.lastIndexOf(120 - 80, ""),  200);
		this.maxInvalidChunksLogged = this.properties.getPropertyInt(JSON.getChars("", 19 * 3), 10);
		this.logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.lastIndexOf(8 + 45, ""), this.logInvalidChunkDetails);
		String logInvalidStreamFilter=this.properties.getPropertyStr(JSON.getChars("", 53 * 63), null);
		// A non-empty filter narrows detailed invalid-chunk logging to streams whose base name
		// equals the filter or matches it as a regex.
		if (this.logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidStreamFilter))
			this.logInvalidChunkDetails = matchesStreamFilter(dvrManager.getStreamBaseName(),logInvalidStreamFilter);
		this.maxValidChunksLogged = this.properties.getPropertyInt(Base64.lastIndexOf(942 / 174, ""), 10);
		this.logValidChunkDetails = this.properties.getPropertyBoolean(JSON.getChars("", 53 * 51), this.logValidChunkDetails);
		String logValidStreamFilter=this.properties.getPropertyStr(Base64.lastIndexOf(71 - 22, ""), null);
		if (this.logValidChunkDetails && !StringUtils.isEmpty(logValidStreamFilter))
			this.logValidChunkDetails = matchesStreamFilter(dvrManager.getStreamBaseName(),logValidStreamFilter);
		this.repeaterChunkOriginUrl = ctx.getRepeaterChunkOriginUrl();
		// An empty or missing origin from the DVR application context falls back to the
		// application instance's repeater origin.
		if (this.repeaterChunkOriginUrl==null || this.repeaterChunkOriginUrl.equals(""))
			this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		this.chunkMemoryCacheClass = this.properties.getPropertyStr(JSON.getChars("", 17 * 47), "");
		this.manifestPersisterClass = this.properties.getPropertyStr(JSON.getChars("", -43 - 63), "");
		this.useVideoAsUtcReference = this.properties.getPropertyBoolean(JSON.getChars("", 28 + 7), this.useVideoAsUtcReference);
		this.useFirstPacketUtc = this.properties.getPropertyBoolean(Base64.lastIndexOf(550 / 117, ""), this.useFirstPacketUtc);
		
		String utcDelegateClass = this.properties.getPropertyStr(Base64.lastIndexOf(61 * 63, ""),"");
		// The delegate is built only when a class name is configured. Otherwise utcDelegate stays
		// null.
		if (!StringUtils.isEmpty(utcDelegateClass))
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		
		this.mediaCacheEnabled=this.properties.getPropertyBoolean(JSON.getChars("", 501 / 162), this.mediaCacheEnabled);
		this.randomAccessReaderClass=this.properties.getPropertyStr(Base64.lastIndexOf(-50 - 60, ""), this.randomAccessReaderClass);

		this.logStateChanges=this.properties.getPropertyBoolean(Base64.lastIndexOf(23 * 41, ""), this.logStateChanges);
		this.logRetrievals=this.properties.getPropertyBoolean(Base64.lastIndexOf(45 + 62, ""), this.logRetrievals);
		this.logFailedRetrievals=this.properties.getPropertyBoolean(JSON.getChars("", 7 * 49), this.logFailedRetrievals);

		this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// The manager's window is the default, and an explicit property replaces it.
		this.dvrWindowSeconds = this.properties.getPropertyInt(JSON.getChars("", 255 / 73), this.dvrWindowSeconds);
		
		this.maxRecordingLengthSeconds = properties.getPropertyLong(Base64.lastIndexOf(37 * 11, ""), this.maxRecordingLengthSeconds);

		boolean cupertinoRndVal=this.properties.getPropertyBoolean(Base64.lastIndexOf(1328 / 196, ""), false);
		// The first key's value is the default for the second, so setting either key to true
		// enables the random media name.
		boolean enableCupertinoRandom=this.properties.getPropertyBoolean(JSON.getChars("", 29 * 47), cupertinoRndVal);
		if (enableCupertinoRandom)
			this.cupertinoMediaName=Base64.lastIndexOf(47 * 27, "")+HTTPStreamerUtils.getRandomString(8);

		this.videoPID=this.properties.getPropertyInt(Base64.lastIndexOf(109 + 43, ""), this.videoPID);
		this.audioPID=this.properties.getPropertyInt(JSON.getChars("", -38 - -60), this.audioPID);
		this.dataPID=this.properties.getPropertyInt(JSON.getChars("", 39 - 23), this.dataPID);
		
		boolean smoothRndVal=this.properties.getPropertyBoolean(Base64.lastIndexOf(908 / 159, ""), false);
		boolean enableSmoothRandom=this.properties.getPropertyBoolean(Base64.lastIndexOf(734 / 167, ""), smoothRndVal);
		if (enableSmoothRandom)
			this.smoothRandomString=Base64.lastIndexOf(63 * 19, "")+HTTPStreamerUtils.getRandomString(8)+"";

		boolean sanJoseRndVal=this.properties.getPropertyBoolean(JSON.getChars("", -14 - -30), false);
		boolean enableSanJoseRandom=this.properties.getPropertyBoolean(JSON.getChars("", 7 * 63), sanJoseRndVal);
		if (enableSanJoseRandom)
			this.sanJoseRandomString=Base64.lastIndexOf(16 - 5, "")+HTTPStreamerUtils.getRandomString(8);

		this.encryptionSharedSecret = this.dvrManager.getEncryptionRepeaterSharedSecret();
		// The key name is read from the application instance's own properties, and only when both
		// the instance and its properties exist.
		if (this.dvrManager.getApplicationInstance() != null && this.dvrManager.getApplicationInstance().getProperties() != null)
			this.encryptionKeyName = this.dvrManager.getApplicationInstance().getProperties().getPropertyStr(JSON.getChars("", 222 / 63),null);
		
		WMSLogger logger=WMSLoggerFactory.getLogger(loggerClass);
		if (this.repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.lastIndexOf(1 - 33, ""), JSON.getChars("", -58 - 44), getContextStr(), this.repeaterChunkOriginUrl));
		
		// The summary list is built only when info logging is on, which avoids formatting the
		// strings otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> strs=new ArrayList<String>();
			strs.add(String.format(Base64.lastIndexOf(47 + 82, ""), JSON.getChars("", 61 * 21), this.dvrWindowSeconds));
			strs.add(String.format(JSON.getChars("", 20 - 22), Base64.lastIndexOf(49 * 59, ""), this.chunkGroupingSeconds));
			strs.add(String.format(JSON.getChars("", 37 * 31), Base64.lastIndexOf(8 - -24, ""), this.allowableAVPacketDelta));
			strs.add(String.format(JSON.getChars("", 25 * 7), JSON.getChars("", 624 / 93), this.packetDeltaToTriggerTimeReset));
			strs.add(String.format(JSON.getChars("", 33 * 15), Base64.lastIndexOf(24 + 108, ""), this.packetDeltaToNotify));
			if (enableCupertinoRandom)
				strs.add(String.format(Base64.lastIndexOf(-47 - -8, ""), this.cupertinoMediaName));
			if (enableSmoothRandom)
				strs.add(String.format(JSON.getChars("", 29 + 64), this.smoothRandomString));
			if (enableSanJoseRandom)
				strs.add(String.format(JSON.getChars("", 12 + 89), this.sanJoseRandomString));
			logger.info(String.format(JSON.getChars("", -46 - -38),JSON.getChars("", 37 * 53), getContextStr(), strs));
		}
	}

	/**
	 * An empty filter matches everything, then an exact match is tried, then the filter is used as
	 * a regex. An invalid regex makes String.matches throw, and that exception is swallowed, so
	 * the result is false. For example, base name "cam1" with filter "cam.*" gives true.
	 */
	private final boolean matchesStreamFilter(String streamName, String streamFilter)
	{
		if (StringUtils.isEmpty(streamFilter))
			return true;

		if (streamFilter.equals(streamName))
			return true;
		
		try
		{
			if (streamName.matches(streamFilter))
				return true;
		}
		catch(Exception ex)
		{}
		
		return false;
	}
	
	/**
	 * Without an application instance it returns a context built with null, so initProperties can
	 * still ask it for the origin URL.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		return appInstance.getDvrApplicationContext();
	}
	
	/**
	 * Nothing to release at this level.
	 */
	@Override
	public void shutdown()	
	{		
	}
	
	// determine from the manifest when the last entry was recorded.
	protected long getNextDvrTimeFromManifest()
	{
		// Finds the latest DVR time recorded in the manifest's channels keyed 8 and 9 and returns
		// the larger one. For example, 5000 and 5020 give 5020. The result is 0 when there is no
		// manifest or neither channel exists, and it becomes the start of the timeline for a new
		// time mapping.
		long aMax = 0;
		long vMax = 0;
		long dvrTimeMax = 0;
		
		if (this.manifest != null)
		{
			DvrChannelManifest mchan = this.manifest.getManifestChannel(8);
			if (mchan != null)
				aMax = mchan.getDvrTime();
			mchan = this.manifest.getManifestChannel(9);
			if (mchan != null)
				vMax = mchan.getDvrTime();			
		}
		
		if (aMax > vMax)
			dvrTimeMax = aMax;
		else
			dvrTimeMax = vMax;
		return dvrTimeMax;
	}
	
	/**
	 * Must set manifest. Several methods below dereference it without a null check.
	 */
	public abstract void createManifest();
	
	/**
	 * Removes every match of the pattern from the play value.
	 */
	protected String normalizeStreamName(String playVal)
	{
		String streamName = playVal.replaceAll(JSON.getChars("", 445 / 80), "");
		return streamName;
	}
	
	/**
	 * The has* queries report false until a manifest exists, and otherwise repeat the manifest's
	 * answer.
	 */
	@Override
	public boolean hasVideo()
	{
		if (this.manifest != null)
			return this.manifest.hasVideo();
		return false;
	}

	@Override
	public boolean hasAudio()
	{
		if (this.manifest != null)
			return this.manifest.hasAudio();
		return false;
	}

	@Override
	public boolean hasData()
	{
		if (this.manifest != null)
			return this.manifest.hasData();
		return false;
	}
	
	@Override
	public boolean hasOnMetadata()
	{
		if (this.manifest != null)
			return this.manifest.hasOnMetadata(); 
		return false;
	}
	
	@Override
	public boolean canRecord()
	{
		return this.canRecord;
	}

	/**
	 * Refused while recording, with a warning. Accepted changes refresh the manifest, which must
	 * already exist. The state is logged in both cases.
	 */
	@Override
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{ 
			this.canRecord=canRecord;
			this.manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(-33 - 2, ""), JSON.getChars("", 54 + 4), getContextStr()));
		logState(JSON.getChars("", 904 / 146));
	}

	@Override
	public boolean canPlay()
	{
		return this.canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies at any time and refreshes the manifest immediately.
	 */
	@Override
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay=canPlay;
		this.manifest.refreshManifest();
		logState(Base64.lastIndexOf(20 - -26, ""));
	}

	@Override
	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}

	/**
	 * Refreshes the manifest so the new encryption flag is reflected there.
	 */
	@Override
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		this.manifest.refreshManifest();
		logState(JSON.getChars("", -43 - -19));
	}

	@Override
	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}
	
	@Override
	public boolean isRecording()
	{
		return this.isRecording;
	}
	
	@Override
	public boolean isLive()
	{
		return this.isLive;
	}

	@Override
	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}
	
	/**
	 * Succeeds only if recording is allowed and not already running. It also marks the stream live
	 * and publishes the new state. The two refusal cases log different warnings.
	 */
	@Override
	public boolean startRecording()
	{
		boolean ok=false;
		if (canRecord() && !isRecording())
		{
			this.isRecording = true;
			this.isLive = true;

			publishState();
			ok=true;
		}
		else if (!canRecord())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(447 / 68, ""), Base64.lastIndexOf(756 / 181, ""), getContextStr()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(877 / 238, ""), Base64.lastIndexOf(1192 / 214, ""), getContextStr()));
		logState(JSON.getChars("", -53 - 59));
		return ok;
	}
	
	/**
	 * Sends the manager one snapshot of all five flags, so listeners see them together.
	 */
	private final void publishState()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}
	
	/**
	 * A second pause only warns. A pause re-seeds the time mapper from the manifest's latest DVR
	 * time, so chunks after the pause continue the timeline instead of overlapping it. The
	 * isRecording flag is not checked.
	 */
	@Override
	public boolean pauseRecording()
	{
		boolean updated=false;
		if (!isRecordingPaused())
		{
			this.isRecordingPaused = true; 

			publishState();
			
			// reset the time map on pause
			resetTimeMap();
			updated=true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(613 / 178, ""), JSON.getChars("", 39 * 27), getContextStr()));
		logState(JSON.getChars("", 713 / 173));
		return updated;
	}

	/**
	 * Clears only the paused flag. The time map already re-seeded by pause, or the gap check in
	 * storeChunks, deals with the timestamp jump.
	 */
	@Override
	public boolean resumeRecording()
	{
		boolean updated=false;
		
		if (isRecordingPaused())
		{
			this.isRecordingPaused = false; 
			publishState();

			updated=true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(945 / 218, ""), Base64.lastIndexOf(35 * 51, ""), getContextStr()));
		logState(Base64.lastIndexOf(33 * 61, ""));
		return updated;
	}

	/**
	 * Clears paused, recording and live together and publishes them once. It warns when no
	 * recording is running.
	 */
	@Override
	public boolean stopRecording()
	{
		boolean updated=false;
		if (isRecording())
		{
			this.isRecordingPaused = false; 
			this.isRecording = false;
			this.isLive = false;

			publishState();
			
			updated=true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(61 * 59, ""), Base64.lastIndexOf(107 - 33, ""), getContextStr()));
		logState(Base64.lastIndexOf(-7 - 13, ""));
		return updated;
	}

	/**
	 * No-op hook for subclasses.
	 */
	public void start()
	{
	}

	/**
	 * The log counters are cleared without the lock, and the time map is re-seeded under it. The
	 * expected packet times are left as they are.
	 */
	@Override
	public void reset()
	{
		this.numInvalidChunksLogged = 0;
		this.numValidChunksLogged = 0;
		
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one group of chunks and returns where it landed. Rejection returns index -1. The
	 * group is rejected when the store cannot record, when a duration or A/V offset check fails,
	 * or when a track maps to a negative DVR time. Track data is mapped and stored and the
	 * listeners are called inside the lock. The collected manifest entries go to the manager after
	 * the lock is released.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vDvrPacketHolder, int aDuration, DvrPacketHolder aDvrPacketHolder, int dDuration, DvrPacketHolder dDvrPacketHolder)
	{		
		boolean chunkTimeReset = false;
		boolean logChunkTimeReset = false;
		long oldPacketTime = 0;
		long oldVDvrTime = 0;
		long vPTS = 0;
		long aPTS = 0;
		long dPTS = 0;
		long vDvrTime = -1;
		long aDvrTime = -1;
		long dDvrTime = -1;
		
		boolean invalidChunkDuration = false;

		boolean codecChange = false;

		// Keeps its -1 start when no track produced an entry. changeCurrentTime then receives -1.
		long minStartTimecode = -1;
		TimeMapRecord newTimeMapRecord = null;

		List<DvrManifestEntry> entries = new ArrayList<>();
		DvrChunkStorageInfo storeInfo = new DvrChunkStorageInfo();
		// Stays -1 unless at least one track stores successfully.
		storeInfo.index=-1;
		
		DvrRelatedTimecodes utcTimes;
		
		// Rejected before taking the lock, so state-gated calls do not wait on a running store or
		// lookup.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -3 - -16),Base64.lastIndexOf(111 + 34, ""), this.getContextStr(), vDvrPacketHolder == null ? -1 : vDvrPacketHolder.getPacketTimecode(), vDuration));
			logState(JSON.getChars("", 217 / 49));
			return new DvrChunkStorageInfo(-1);
		}
		
		synchronized (this)
		{
			int index = -1;
			boolean hasVideoChunk = false;
			boolean hasAudioChunk = false;
			boolean hasDataChunk = false;
			
			// AUDIO || VIDEO
			if (aDvrPacketHolder != null)
			{
				hasAudioChunk = true;
				aPTS = aDvrPacketHolder.getPacketTimecode();
			}
			if (vDvrPacketHolder != null)
			{
				hasVideoChunk = true;
				vPTS = vDvrPacketHolder.getPacketTimecode();
			}
			if (dDvrPacketHolder != null)
			{
				hasDataChunk = true;
				dPTS = dDvrPacketHolder.getPacketTimecode();
			}

			// Per-track UTC times, used in the time-map entry, the chunk entries and the returned
			// storage info.
			utcTimes = determineUtcTimes(aDvrPacketHolder,vDvrPacketHolder,dDvrPacketHolder);
			
			// validate the chunk durations
			if (hasVideoChunk && vDuration <= 0)
			{
				// Each failing check only sets the flag, so every problem in the group is logged
				// before the single rejection below.
				invalidChunkDuration = true;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 39 * 43),JSON.getChars("", 46 + 93), this.getContextStr(), vDuration));
			}
			
			if (hasAudioChunk && aDuration <= 0)
			{
				invalidChunkDuration = true;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 59 - 29), JSON.getChars("", 19 * 19), this.getContextStr(), aDuration));
			}
			
			// For example, a 130000 ms video chunk exceeds the default 120000 ms and rejects the
			// group.
			if (hasVideoChunk && vDuration > this.allowableMaximumChunkDuration)
			{
				invalidChunkDuration = true;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 127 / 37), JSON.getChars("", -61 - -36), this.getContextStr(), vDuration, this.allowableMaximumChunkDuration));
			}

			if (hasAudioChunk && aDuration > this.allowableMaximumChunkDuration)
			{
				invalidChunkDuration = true;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(766 / 145, ""), JSON.getChars("", 59 * 61), this.getContextStr(), aDuration, this.allowableMaximumChunkDuration));
			}

			// validate the AV relationships
			if (hasAudioChunk && hasVideoChunk)
			{
				// valid AV timestamps should be durations within a few milliseconds of each other
				long avDelta = Math.abs(aPTS - vPTS);
				// For example, aPTS 10000 and vPTS 12500 give a gap of 2500, which is above 2000,
				// so the group is rejected.
				if (avDelta > this.allowableAVPacketDelta)
				{
					invalidChunkDuration = true;
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", -62 - -21),Base64.lastIndexOf(1131 / 163, ""),this.getContextStr(),avDelta,this.allowableAVPacketDelta,aPTS,vPTS ));
				}
				else
				{
					// The difference is signed, so only audio that is longer than video by more
					// than the limit is rejected. Durations of 6000 and 3000 give 3000 and fail,
					// while 3000 and 6000 give -3000 and pass.
					long myd = aDuration - vDuration;
					if (myd > this.allowableAVPacketDelta)
					{
						invalidChunkDuration = true;
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(514 / 160, ""), JSON.getChars("", 35 * 11), this.getContextStr(), myd, this.allowableAVPacketDelta, aDuration, vDuration));
					}
				}
			}

			// The return happens before any expected time, index or mapping is touched, so a
			// rejected group leaves no trace in the timeline.
			if (invalidChunkDuration)
			{
				if (this.logInvalidChunkDetails && (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0))
				{
					this.numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.lastIndexOf(9 * 39, ""), vDuration, vDvrPacketHolder, aDuration, aDvrPacketHolder, dDuration, dDvrPacketHolder);
				}
				return new DvrChunkStorageInfo(-1);
			}
				
			if (this.logValidChunkDetails && (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0))
			{
				this.numValidChunksLogged++;
				logChunk(Level.INFO, Base64.lastIndexOf(125 - 28, ""), vDuration, vDvrPacketHolder, aDuration, aDvrPacketHolder, dDuration, dDvrPacketHolder);
			}
			
			// is the packet time reset (first frame is always a reset)
			if (hasVideoChunk)
			{
				// The first video chunk after construction always re-anchors the time map and is
				// always reported.
				if (this.vNextExpectedPacketTime == -1)
				{
					chunkTimeReset = true;
					logChunkTimeReset = true;
				}
				else
				{
					// With expected time 10000, an actual PTS of 10150 (gap 150) keeps the
					// mapping. An actual PTS of 10300 (gap 300) resets it, and with the default
					// 200 threshold the reset is also reported.
					long deltaP = Math.abs(this.vNextExpectedPacketTime - vPTS);
					if (deltaP > this.packetDeltaToTriggerTimeReset)
					{
						chunkTimeReset = true;

						if (deltaP > this.packetDeltaToNotify)
							logChunkTimeReset = true;
						
					}
				}
			}
							
			// Audio applies the same rule separately, so a gap on either track re-anchors the
			// shared mapping.
			if (hasAudioChunk)
			{
				if (this.aNextExpectedPacketTime == -1)
				{
					chunkTimeReset = true;
					logChunkTimeReset = true;
				}
				else
				{
					long deltaP = Math.abs(this.aNextExpectedPacketTime - aPTS);
					if (deltaP > this.packetDeltaToTriggerTimeReset)
					{
						chunkTimeReset = true;

						if (deltaP > this.packetDeltaToNotify)
							logChunkTimeReset = true;
					}
				}
			}

			// get the next chunk index
			index = this.manifest.getNextChunkIndex();
			
			// The chunk index is taken before this block, so the time-map entry points at the
			// chunk that caused it. The manifest's latest DVR time is mapped to the basis PTS.
			if (chunkTimeReset) // setup the time mapping
			{
				long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
				// Audio becomes the basis only when it is the sole track or starts strictly
				// earlier than video. Ties and video-only groups use video.
				boolean audioBasis = false;

				if (hasAudioChunk && hasVideoChunk)
				{
					if (aPTS < vPTS)
						audioBasis = true;
					else
						audioBasis = false;
				}
				else if (hasVideoChunk)
				{
					audioBasis = false;
				}
				else if (hasAudioChunk)
				{
					audioBasis = true;
				}

				// The old mapping is captured before it is replaced, so the notification below can
				// report what was in force before.
				oldPacketTime = this.timeMapper.getPacketTime();
				oldVDvrTime = this.timeMapper.getDvrTime();
				
				long pts;
				long tntc;
				long wntc=utcTimes.v;
				
				if (audioBasis)
				{
					pts = aPTS;
					tntc=utcTimes.a;
				}
				else
				{
					pts = vPTS;
					tntc=utcTimes.v;
				}

				// reset the DvrTimeMapper
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(Base64.lastIndexOf(10 + 21, ""), JSON.getChars("", 392 / 104), this.getContextStr(), oldVDvrTime, oldPacketTime, nextDvrTimeFromManifest, pts,tntc));
				// The time-map entry is added to the list before any chunk entry, so the manifest
				// sees the new mapping ahead of the chunks that depend on it.
				this.timeMapper.setMapping(nextDvrTimeFromManifest, pts);
				TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTimeFromManifest, pts, tntc);
				DvrManifestEntry dme = new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), index, nextDvrTimeFromManifest, pts, tntc, timeMapRecord);
				entries.add(dme);
			}

			// determine the DVR timestamp
			if (hasVideoChunk)
			{
				// The next expected time is advanced even when the mapped time is then rejected.
				// For example, vPTS 10000 with a 2000 ms duration expects 12000 next.
				vDvrTime = this.timeMapper.getDvrTime(vPTS);
				this.vNextExpectedPacketTime = vPTS + vDuration;
				if (vDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(27 * 49, ""), JSON.getChars("", -53 - 15), this.getContextStr(), vDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			if (hasAudioChunk)
			{
				// Audio advances its expectation before mapping, for the same reason.
				this.aNextExpectedPacketTime = aPTS + aDuration;
				aDvrTime = this.timeMapper.getDvrTime(aPTS);
				if (aDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 244 / 42), Base64.lastIndexOf(-40 - -8, ""), this.getContextStr(), aDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			if (hasDataChunk)
			{
				dDvrTime = this.timeMapper.getDvrTime(dPTS);
				if (dDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 265 / 59), JSON.getChars("", 664 / 129), this.getContextStr(), dDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}

			// A codec entry is added when the manifest has none covering this DVR time, or when
			// the recorded codec differs from the incoming one.
			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;

			if (hasVideoChunk && vDvrPacketHolder != null)
			{
				IMediaCodecInfo mci = vDvrPacketHolder.getCodecInfo();
				if (mci != null && mci instanceof MediaCodecInfoVideo)
				{
					videoCodecInfo = (MediaCodecInfoVideo)mci;
					DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(vDvrTime);
					if (codecEntry == null)
						codecChange = true;
					else if (codecEntry instanceof DvrManifestCodecEntry)
					{
						DvrManifestCodecEntry dmce = (DvrManifestCodecEntry)codecEntry;
						if (!videoCodecInfo.equals(dmce.getVideoCodec()))
							codecChange = true;
					}
				}					
				
				// The storage info is filled only when the track's entry was created, so a failed
				// track keeps the previous index and times.
				DvrManifestEntry dme = storeVideoChunk(index, vDvrTime, vPTS, utcTimes.v, vDuration, vDvrPacketHolder);
				if (dme != null)
				{
					entries.add(dme);
					storeInfo.index=index;
					storeInfo.vDvrStartTime = vDvrTime;
					storeInfo.vPacketTime = vPTS;
					storeInfo.vUtcTime = utcTimes.v;
					// Despite the variable name, this keeps the largest start timecode among the
					// stored entries.
					minStartTimecode = maxStartTimecode(minStartTimecode, dme);
				}
			}
			if (hasAudioChunk && aDvrPacketHolder != null)
			{
				IMediaCodecInfo mci = aDvrPacketHolder.getCodecInfo();
				if (mci != null && mci instanceof MediaCodecInfoAudio)
				{
					audioCodecInfo = (MediaCodecInfoAudio)mci;
					DvrManifestCodecEntry codecEntry = this.manifest.getCodecEntryForTime(aDvrTime);
					if (codecEntry == null)
						codecChange = true;
					else if (codecEntry instanceof DvrManifestCodecEntry)
					{
						DvrManifestCodecEntry dmce = (DvrManifestCodecEntry)codecEntry;
						if (!audioCodecInfo.equals(dmce.getAudioCodec()))
							codecChange = true;
					}
				}					

				DvrManifestEntry dme = storeAudioChunk(index, aDvrTime, aPTS, utcTimes.a, aDuration, aDvrPacketHolder);
				if (dme != null)
				{
					entries.add(dme);
					storeInfo.index=index;
					storeInfo.aDvrStartTime = aDvrTime;
					storeInfo.aPacketTime = aPTS;
					storeInfo.aUtcTime = utcTimes.a;
					minStartTimecode = maxStartTimecode(minStartTimecode, dme);
				}
			}
			
			// The codec entry starts at the earliest DVR, packet and UTC time among the tracks
			// present. The initial video values are used for a video-only group.
			if (codecChange)
			{
				// find minimum start times
				long minDvrTime = vDvrTime;
				long minPacketTime = vPTS;
				long minUtcTime = utcTimes.v;
				
				if (hasAudioChunk && hasVideoChunk)
				{
					minDvrTime = Math.min(aDvrTime, vDvrTime);
					minPacketTime = Math.min(aPTS, vPTS);
					minUtcTime = Math.min(utcTimes.a, utcTimes.v);
				}
				else if (hasAudioChunk)
				{
					minDvrTime = aDvrTime;
					minPacketTime = aPTS;
					minUtcTime = utcTimes.a;
				}
				
				DvrManifestCodecEntry dme = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), minDvrTime, minPacketTime, minUtcTime, audioCodecInfo, videoCodecInfo);
				if (dme != null)
					entries.add(dme);
			}

			// The data chunk takes its duration from video, or else from audio, so it spans the
			// same interval as the media it accompanies. For example, a data duration of 0 next to
			// 2000 ms of video becomes 2000.
			if (hasDataChunk)
			{
				// use the video or audio chunk duration when available
				if (hasVideoChunk && vDuration > 0)
					dDuration = vDuration;
				else if (hasAudioChunk && aDuration > 0)
					dDuration = aDuration;

				DvrManifestEntry dme = storeDataChunk(index, dDvrTime, dPTS, utcTimes.d, dDuration, dDvrPacketHolder);
				if (dme != null)
				{
					entries.add(dme);
					storeInfo.index = index;
					storeInfo.dDvrStartTime = dDvrTime;
					storeInfo.dPacketTime = dPTS;
					storeInfo.dUtcTime = utcTimes.d;
					minStartTimecode=maxStartTimecode(minStartTimecode, dme);
				}
			}
			
			// Moves the purge controller forward to this group's start. Lower values are only
			// logged.
			changeCurrentTime(minStartTimecode);
		}

		// Runs after the lock is released, and runs even when the list is empty.
		this.dvrManager.addManifestEntries(this.streamName, entries, null);

		// Only gaps above packetDeltaToNotify, or the first chunk, reach the manager.
		if (logChunkTimeReset)
			this.dvrManager.notifyTimeReset(this, oldVDvrTime, oldPacketTime, newTimeMapRecord);
		
		// Hook run after every accepted group. The base version does nothing.
		stopIfMaximumRecordingReached();
		return storeInfo;
	}

	protected void stopIfMaximumRecordingReached()
	{
	}

	/**
	 * Chooses one reference UTC and derives the other times from it. The reference comes from
	 * video when video is present and preferred, otherwise from audio. It is taken from the
	 * holder's UTC timecode, or from the first packet when useFirstPacketUtc is set, and the
	 * delegate may then replace it.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder videoPHolder, DvrPacketHolder audioPHolder, DvrPacketHolder dataPHolder)
	{
		long vUTCTime = -1;
		long aUTCTime = -1;
		long vAMFUTCTime = -1;	// UTC times from the first AMF packets
		long aAMFUTCTime = -1;	
		long vPTS = 0;
		long aPTS = 0;
		long dPTS = 0;
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		if (videoPHolder != null)
		{
			hasVideo = true;
			vPTS = videoPHolder.getPacketTimecode();
			vUTCTime = videoPHolder.getUtcTimecode();
			vAMFUTCTime = getFirstPacketUtcTime(videoPHolder);
		}

		if (audioPHolder != null)
		{
			hasAudio = true;
			aPTS = audioPHolder.getPacketTimecode();
			aUTCTime = audioPHolder.getUtcTimecode();
			aAMFUTCTime = getFirstPacketUtcTime(audioPHolder);
		}

		if (dataPHolder != null)
		{
			hasData = true;
			dPTS = dataPHolder.getPacketTimecode();
		}

		// Starts from each holder's own UTC, with -1 for an absent track and for data.
		DvrRelatedTimecodes rt = new DvrRelatedTimecodes(vUTCTime, aUTCTime, -1);

		long nutc = aUTCTime;

		if (hasVideo && this.useVideoAsUtcReference)
		{
			nutc = vUTCTime;
			if (this.useFirstPacketUtc)
				nutc = vAMFUTCTime;
		}
		else
		{
			nutc = aUTCTime;
			if (this.useFirstPacketUtc)
				nutc = aAMFUTCTime;
		}

		// The delegate gets the chosen reference and the raw per-track values so it can apply its
		// own policy.
		if (this.utcDelegate != null)
		{
			nutc = this.utcDelegate.determineUtcTime(nutc,vUTCTime,vAMFUTCTime,DvrPacketHolder.getFirstPacket(videoPHolder),aUTCTime,aAMFUTCTime,DvrPacketHolder.getFirstPacket(videoPHolder));
		}

		if (hasVideo && this.useVideoAsUtcReference)
		{
			// determine the new time
			rt.a = nutc;

			if (hasAudio)
			{
				long q = aPTS - vPTS;
				rt.v = nutc + q;
			}
			// The data time is the reference plus the data's PTS offset. For example, a reference
			// of 5000 with dPTS 1040 and vPTS 1000 gives 5040. Without data, the data time stays
			// -1.
			if (hasData)
			{
				long q = dPTS - vPTS;
				rt.d = nutc + q;
			}
		}
		else
		{
			rt.v = nutc;

			if (hasVideo)
			{
				// determine the new time
				long q = vPTS - aPTS;
				rt.a = nutc + q;
			}
			if (hasData)
			{
				long q = dPTS - aPTS;
				rt.d = nutc + q;
			}
		}

		return rt;
	}

	/**
	 * Returns -1 unless the holder's first packet is a DvrAMFPacket carrying its own UTC time.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder)
	{
		long utcTime = -1;

		AMFPacket amfPacket = DvrPacketHolder.getFirstPacket(packetHolder);
		if (amfPacket != null && amfPacket instanceof DvrAMFPacket )
		{
			DvrAMFPacket dap = (DvrAMFPacket)amfPacket;
			utcTime = dap.getUtcTime();
		}
		return utcTime;
	}
	
	/**
	 * Prefixes the message with the context string and hands the packet details to DvrDebugUtils
	 * at the given level.
	 */
	protected void logChunk(Level logLevel, String logMsgPrefix,int vDuration, DvrPacketHolder vDvrPacketHolder, int aDuration, DvrPacketHolder aDvrPacketHolder, int dDuration, DvrPacketHolder dDvrPacketHolder)
	{
		WMSLogger log = WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass);
		String logMsg = String.format(JSON.getChars("", 341 / 87), this.getContextStr(), logMsgPrefix);
		DvrDebugUtils.logChunk(log, logLevel, logMsg, vDuration, vDvrPacketHolder, aDuration, aDvrPacketHolder, dDuration, dDvrPacketHolder);
	}
	
	/**
	 * Stores a metadata packet at the manifest's current DVR time for type 9, not at the caller's
	 * DVR time. A null packet, a blocked recording state, a negative manifest time or a failed
	 * conversion each return false and log.
	 */
	@Override
	public boolean storeOnMetadata(long dvrTime, long packetTime, AMFPacket amfPacket)
	{
		DvrChunk dvrChunk = null;

		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(28 - -8, ""), Base64.lastIndexOf(793 / 120, ""), this.getContextStr(), dvrTime));
			return false;
		}

		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(27 * 41, ""), JSON.getChars("", 29 * 23), this.getContextStr(), amfPacket.getAbsTimecode()));
			logState(Base64.lastIndexOf(27 * 59, ""));
			return false;
		}

		long newDvrTime = this.manifest.getDvrTime(9);
		if (newDvrTime < 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(JSON.getChars("", 10 - 14), JSON.getChars("", -58 - 24), this.getContextStr(), newDvrTime));
			return false;
		}
		
		if (this.packetConverter != null)
			dvrChunk = this.packetConverter.createDvrOnMetadataChunk(newDvrTime, dvrTime, amfPacket);

		if (dvrChunk == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 50 + 52), JSON.getChars("", 57 * 61), this.getContextStr(), dvrTime));
			return false;
		}

		addOnMetadataChunk(newDvrTime, dvrTime, packetTime, dvrChunk, amfPacket);
		
		return true;
	}

	/**
	 * An empty or missing holder, or a converter that yields nothing, returns null so storeChunks
	 * leaves the track out. On success, the holder's encryption details are copied onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrTime,long packetTime, long utcTime, int duration, DvrPacketHolder ph)
	{		
		DvrChunk dvrChunk = null;

		if (ph == null || ph.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(3 * 43, ""), JSON.getChars("", 7 * 47), Base64.lastIndexOf(41 * 21, ""), this.getContextStr(), duration));
			return null;
		}

		if (this.packetConverter != null)
			dvrChunk = this.packetConverter.createDvrAudioChunk(dvrTime, index, duration, ph);

		if (dvrChunk == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(15 * 59, ""), JSON.getChars("", -5 - -18),JSON.getChars("", 1057 / 242), this.getContextStr(), dvrTime,duration));
			return null;
		}
		
		DvrManifestChunkEntry dme = addChunk(ph.getType(),dvrTime, packetTime, utcTime, duration, index, dvrChunk);

		dme.setEncryptions(ph.getEncryptions());
		
		return dme;
	}

	/**
	 * Same flow as the audio path, through the converter's video factory.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrTime, long packetTime, long utcTime, int duration, DvrPacketHolder ph)
	{
		DvrChunk dvrChunk = null;
		
		if (ph == null || ph.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(78 + 11, ""), JSON.getChars("", 4 - 50), JSON.getChars("", 13 * 3), this.getContextStr(), duration));
			return null;
		}

		if (this.packetConverter != null)
			dvrChunk = this.packetConverter.createDvrVideoChunk(dvrTime, index, duration, ph);

		if (dvrChunk == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 27 * 63), Base64.lastIndexOf(21 * 57, ""), JSON.getChars("", 39 - -38), this.getContextStr(), dvrTime, duration));
			return null;
		}

		DvrManifestChunkEntry dme = addChunk(ph.getType(),dvrTime, packetTime, utcTime, duration, index, dvrChunk);
		dme.setEncryptions(ph.getEncryptions());
		
		return dme;
	}

	/**
	 * Also rejects a negative duration. Unlike the audio and video paths, it copies no encryption
	 * details.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrTime, long packetTime, long utcTime, int duration, DvrPacketHolder ph)
	{
		DvrChunk dvrChunk = null;
		
		if (ph == null || ph.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 47 * 39), Base64.lastIndexOf(-19 - 13, ""), JSON.getChars("", 1 - -63), this.getContextStr(), duration));
			return null;
		}

		if (duration<0)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(Base64.lastIndexOf(59 * 55, ""), JSON.getChars("", -48 + 112), JSON.getChars("", 23 * 57), getContextStr(), duration));
			return null;
		}
		
		if (this.packetConverter != null)
			dvrChunk = this.packetConverter.createDvrDataChunk(dvrTime, index, duration, ph);

		if (dvrChunk == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(21 * 39, ""), JSON.getChars("", -52 - 61), JSON.getChars("", 1001 / 189), this.getContextStr(), dvrTime, duration));
			return null;
		}

		return addChunk(ph.getType(),dvrTime,packetTime, utcTime, duration, index, dvrChunk);
	}
	
	/**
	 * Writes the artifact between the pre- and post-add listener calls and caches the chunk. The
	 * entry covers dvrTime to dvrTime+duration, so 60000 with 2000 ends at 62000. The entry is
	 * returned for the caller to submit and is not added to the manifest here.
	 */
	protected DvrManifestChunkEntry addChunk(int pType,long dvrTime,long packetTime, long utcTime, int duration, int index, DvrChunk dvrChunk)
	{
		DvrChunkArtifact artifact;
		
		firePreChunkAdded(this);
		
		artifact = createChunkArtifact(pType, dvrTime, dvrChunk);

		DvrManifestChunkEntry dme = new DvrManifestChunkEntry(pType, index, dvrTime, dvrTime+duration, packetTime, utcTime, artifact);
		if (this.chunkCache != null)
			this.chunkCache.addToCache(dme, dvrChunk);

		firePostChunkAdded(this);
		
		return dme;
	}
	
	/**
	 * Written as a type 0 artifact. Unlike addChunk, it submits its manifest entry to the manager
	 * at once.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long utcTime, DvrChunk dvrChunk, AMFPacket amfPacket)
	{
		DvrChunkArtifact artifact;

		firePreChunkAdded(this);

		artifact = createChunkArtifact(0, dvrTime, dvrChunk);

		
		int nextOnMetadataIndex=this.manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry dme = new DvrManifestOnMetadataEntry(nextOnMetadataIndex, dvrTime, packetTime, utcTime, artifact,amfPacket.getData());

		List<DvrManifestEntry> entries = new ArrayList<>();
		entries.add(dme);

		this.dvrManager.addManifestEntries(this.streamName, entries, null);
		
		firePostChunkAdded(this);
		
	}
	
	/**
	 * Places the chunk in the group container that the chunker picks for its DVR time, creating
	 * the container if needed. A failed creation returns null. A file already at the chunk path is
	 * deleted first, so a rewrite replaces it. Write errors are logged rather than thrown.
	 */
	protected DvrChunkArtifact createChunkArtifact(int pType, long vDvrTime, DvrChunk dvrChunk)
	{
		DvrChunkArtifact artifact = null;

		String groupContainerId = this.chunker.determineChunkGroupIdentifier(vDvrTime);

		if (!this.fileSystem.exists(groupContainerId))
		{
			if (!this.fileSystem.createContainer(groupContainerId))
			{
				String errStr = String.format(Base64.lastIndexOf(1611 / 254, ""),Base64.lastIndexOf(-41 - -14, ""), this.getContextStr(), groupContainerId);
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.class).error(errStr);
				return null;
			}
		}

		String entryName=buildChunkFileName(pType, vDvrTime, dvrChunk);
		String chunkPath = groupContainerId + IDvrFileSystem.separator + entryName;
		if (this.fileSystem.exists(chunkPath))
		{
			if (!this.fileSystem.delete(chunkPath))
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.class).warn(String.format(Base64.lastIndexOf(33 * 27, ""),getContextStr(), chunkPath));
		}
		
		try
		{
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(),chunkPath, dvrChunk);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(JSON.getChars("", 204 / 35), JSON.getChars("", -39 - 53), getContextStr(), chunkPath),ex);
			chunkPath=null;
		}

		long entrySize = fileSystem.getSize(chunkPath);
		// The stored size is narrowed to int for the artifact record.
		artifact = new DvrChunkArtifact(groupContainerId, entryName, (int)entrySize);
		return artifact;
	}
	
	/**
	 * Splits a DVR time in ms into hours, minutes, seconds and milliseconds. For example, 3723456
	 * gives h=1, remainder 123456, m=2, remainder 3456, s=3, ms=456. The name pattern depends on
	 * the type (0, 8, 9, 18 or any other value).
	 */
	private final String buildChunkFileName(int pType, long dvrTime,DvrChunk dvrChunk)
	{
		long h = dvrTime / (60l * 60l * 1000l);
		long hr = dvrTime % (60l * 60l * 1000l);
		long m = hr / (60l * 1000l);
		long mr = hr % (60l * 1000l);
		long s = mr / 1000l;
		long ms = mr % 1000l;
		
		String fName=Base64.lastIndexOf(25 * 29, "");
		switch(pType)
		{
		case 0:
			fName=Base64.lastIndexOf(32 - -64, "");
			break;
		case 8:
			fName=JSON.getChars("", 754 / 109);
			break;
		case 9:
			fName=JSON.getChars("", 811 / 184);
			break;
		case 18:
			fName=Base64.lastIndexOf(872 / 180, "");
			break;
		default:
			break;
		}
		String fileName = String.format(fName, h, m, s, ms);

		return fileName;
	}

	/**
	 * Looks up the entry whose time key equals the requested time exactly. Only chunk entries lead
	 * to a retrieval, so other entry kinds give null.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int chunkType, long time)
	{
		DvrChunk dvrChunk = null;
		DvrManifestEntry dme = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.getChars("", 53 * 15), Base64.lastIndexOf(61 * 63, ""), getContextStr(), chunkType, time));
			return null;
		}

		synchronized (this)
		{
			dme = this.manifest.getRecordedEntryByTimeKey(chunkType, time);

			if (dme != null && dme instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dmce = (DvrManifestChunkEntry) dme;
				dvrChunk = retrieveChunk(dmce);
			}

			if (this.logRetrievals)
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(JSON.getChars("", -23 - -19), JSON.getChars("", 103 - 26), getContextStr(), chunkType, time, dme, dvrChunk));
		}
		return dvrChunk;
	}

	/**
	 * Finds the nearest chunk start and accepts it only when it lies within the tolerance,
	 * inclusive. For example, time 10000 with nearest start 9800 has a gap of 200, which passes
	 * with tolerance 250 and fails with 100.
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int chunkType, long time,long tolerance)
	{
		DvrChunk dvrChunk = null;
		DvrManifestEntry dme = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.getChars("", 362 / 77), JSON.getChars("", -13 - -19), getContextStr(),chunkType, time,tolerance));
			return null;
		}
	
		synchronized (this)
		{
			long closestStartTime=getClosestStartTime(chunkType,time);
			long delta=Math.abs(time-closestStartTime);
			if (delta<=tolerance)
			{
				dme = this.manifest.getRecordedEntryByTimeKey(chunkType, closestStartTime);
				if (dme != null && dme instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dmce = (DvrManifestChunkEntry) dme;
					dvrChunk = retrieveChunk(dmce);
				}

				if (this.logRetrievals)
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(JSON.getChars("", 504 / 98),JSON.getChars("", 25 * 61), getContextStr(), chunkType, time, tolerance, closestStartTime, dme, dvrChunk));
			}
			else
			{
				if (this.logRetrievals)
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(JSON.getChars("", 853 / 133),JSON.getChars("", -50 - 43), getContextStr(), chunkType, time, tolerance, closestStartTime));
			}
		}

		return dvrChunk;
	}

	/**
	 * Index lookup under the lock. Only chunk entries lead to a retrieval.
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int chunkType, int index)
	{
		DvrChunk dvrChunk = null;
		DvrManifestEntry dme = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.lastIndexOf(47 - -57, ""), Base64.lastIndexOf(5 + 98, ""), getContextStr(),chunkType, index));
			return null;
		}
	
		synchronized (this)
		{
			dme = this.manifest.getRecordedEntryByIndex(chunkType, index);

			if (dme != null && dme instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dmce = (DvrManifestChunkEntry) dme;
				dvrChunk = retrieveChunk(dmce);
			}

			if (this.logRetrievals)
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(Base64.lastIndexOf(-38 - -36, ""), Base64.lastIndexOf(73 + 105, ""), getContextStr(), chunkType, index, dme, dvrChunk));
		}

		return dvrChunk;
	}

	/**
	 * Tries the sources in order: memory cache, subclass store, media cache (when enabled) and
	 * repeater origins. The first non-null result stops the search and is written back to the
	 * memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry dmce)
	{
		DvrChunk dvrChunk = null;
		if(dmce==null)
			return dvrChunk;
		
		// try the memory cache first
		dvrChunk = retrieveChunkFromMemoryCache(dmce);
		// Success logging is per source, so the log line names where the chunk came from.
		if (this.logRetrievals)
		{
			if (dvrChunk != null)
				logRetrieval(Base64.lastIndexOf(55 * 43, ""), dmce, dvrChunk);
		}

		if (dvrChunk == null)
		{
			dvrChunk = retrieveChunkFromDvrStore(dmce);
			if (this.logRetrievals)
			{
				if (dvrChunk != null)
					logRetrieval(Base64.lastIndexOf(692 / 118, ""), dmce, dvrChunk);
			}
		}

		if (dvrChunk == null && this.mediaCacheEnabled)
		{
			dvrChunk = retrieveChunkFromMediaCache(dmce);
			if (this.logRetrievals)
			{
				if (dvrChunk != null)
					logRetrieval(JSON.getChars("", -66 - 13), dmce, dvrChunk);
			}
		}

		if (dvrChunk == null)
		{
			dvrChunk = retrieveChunkFromRepeater(dmce);
			if (this.logRetrievals)
			{
				if (dvrChunk != null)
					logRetrieval(Base64.lastIndexOf(416 / 62, ""), dmce, dvrChunk);
			}
		}

		if (dvrChunk != null)
		{
			addChunkToMemoryCache(dmce, dvrChunk);
		}

		// A failure is logged once per call, after every source has been tried.
		if (this.logFailedRetrievals)
		{
			if (dvrChunk == null)
				logFailedRetrieval(JSON.getChars("", 5 * 59), dmce);
		}
		
		return dvrChunk;
	}
	
	/**
	 * Returns null without a cache or an entry.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry dmce)
	{
		if (dmce == null) {
			return null;
		}
		DvrChunk dc=null;
		if (this.chunkCache != null)
			dc = this.chunkCache.retrieveRawChunk(dmce);
		return dc;
	}
	
	/**
	 * Ignores null arguments and a missing cache.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry dmce,DvrChunk dvrChunk)
	{
		if (dmce != null && dvrChunk != null && this.chunkCache != null)
			this.chunkCache.addToCache(dmce, dvrChunk);
	}
	
	/**
	 * The subclass reads the chunk from its own storage. It returns null when the chunk is absent,
	 * so the later sources get their turn.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dmce);

	/**
	 * Asks each repeater origin in turn over HTTP for the chunk with this entry's type and index,
	 * and stops at the first that deserializes. Per-origin errors are logged and the next origin
	 * is tried. The reader is closed after every attempt.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry dmce)
	{
		DvrChunk dvrChunk = null;
		LiveMediaStreamURL[] urls=null;
		String streamName=this.dvrManager.getStreamBaseName();
		IApplicationInstance appInstance=this.dvrManager.getApplicationInstance();
		urls=MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl,appInstance,streamName);
		if (urls!=null && urls.length>0)
		{
			for(LiveMediaStreamURL url:urls)
			{
				// The request path is built from the origin's application and instance plus this
				// store's stream name, type and index.
				String chunkPath = String.format(JSON.getChars("", 13 * 49), url.getApplication(), url.getAppInstance(), this.streamName, dmce.type, dmce.index);
				String domainStr = String.format(Base64.lastIndexOf(-3 - 22, ""), url.getDomain(), url.getPort());
				String domainUrl =  String.format(JSON.getChars("", 34 + 7), domainStr);		
				HTTPDvrRawChunkReader hdrcr = new HTTPDvrRawChunkReader();
				try
				{
					hdrcr.init(domainUrl, chunkPath);
					hdrcr.open();
					byte[] rcb = hdrcr.read();
					dvrChunk = deserializeChunk(rcb);
					
					if (dvrChunk != null)
						break;
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(JSON.getChars("", 15 - -12), Base64.lastIndexOf(662 / 181, ""), getContextStr(), ex.getMessage()));
				}
				finally
				{
					try
					{
						hdrcr.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			// The warning and the list of tried origins are written only once per store, even
			// across later failures.
			if (dvrChunk == null && !repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(45 * 39, ""), JSON.getChars("", 439 / 100), getContextStr()));
				for(LiveMediaStreamURL url:urls)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(-19 - -53, ""), JSON.getChars("", 12 - -36), getContextStr(), url.toString().replace(Base64.lastIndexOf(27 * 25, ""), "")));
				}
				repeaterWarningLogged=true;
			}
		}
		else
		{
			if (!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 587 / 193), JSON.getChars("", 163 / 34), getContextStr()));
				repeaterWarningLogged=true;
			}
		}

		return dvrChunk;
	}
	
	/**
	 * Looks for the chunk through a random access reader on each origin. The reader is opened on a
	 * disconnected stream whose name combines the origin's domain and the chunk path, and the
	 * whole content is read and deserialized. It stops at the first chunk found.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry dmce)
	{
		DvrChunk dvrChunk = null;
		LiveMediaStreamURL[] urls=null;
		if (this.mediaCacheEnabled)
		{
			String streamName=this.dvrManager.getStreamBaseName();
			IApplicationInstance appInstance=this.dvrManager.getApplicationInstance();
			urls=MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl,appInstance,streamName);
			if (urls != null && urls.length > 0)
			{
				for (LiveMediaStreamURL url : urls)
				{
					String chunkSetPath = String.format(JSON.getChars("", 1388 / 251), url.getApplication(), this.streamName, dmce.type, dmce.index);
					String domainStr = String.format(Base64.lastIndexOf(747 / 225, ""), url.getDomain(), url.getPort());
					String.format(JSON.getChars("", 41 * 35), domainStr);
					try
					{
						IApplicationInstance myAppInst = this.dvrManager.getApplicationInstance();
						
						String appStorageDir = myAppInst.getStreamStoragePath();
						
						MediaStreamMap streamMap = myAppInst.getStreams();
						String srcStreamName = Base64.lastIndexOf(7 - 22, "")+""+domainStr+""+chunkSetPath;
						String streamExt = Base64.lastIndexOf(55 - 21, "");
						double startTime = 0.0;
						double duration = -1.0;

						// The reader factory expects a stream object, so a disconnected stream is
						// named after the remote chunk path to stand for it.
						IMediaStream inSrcStream = new MediaStreamDisconnected();
						inSrcStream.init(streamMap, 0, new WMSProperties());
						inSrcStream.setName(srcStreamName, null, streamExt, "", startTime, duration, 1);

						IRandomAccessReader reader=RandomAccessReaderFactory.createInstance(myAppInst,randomAccessReaderClass, appStorageDir, srcStreamName, streamExt, inSrcStream);

						// A reader class that cannot be built skips only this origin.
						if (reader==null)
						{
							WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(JSON.getChars("", 47 + 39), Base64.lastIndexOf(9 * 37, ""), getContextStr(), randomAccessReaderClass));
							continue;
						}
						
						if (reader.exists())
						{
							try
							{
								reader.open();
							}
							catch(IOException e)
							{
								WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(JSON.getChars("", -59 - 61), Base64.lastIndexOf(955 / 140, ""), getContextStr(), e.getMessage()), e);
							}
							
							// The buffer is sized to the reader's full length, narrowed to int.
							int length=(int)reader.length();
							byte[] buf=new byte[length];
							reader.read(buf, 0, length);
							
							try
							{
								reader.close();
							}
							catch (IOException e)
							{
							}
							
							dvrChunk = deserializeChunk(buf);
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).error(String.format(Base64.lastIndexOf(67 - 12, ""), Base64.lastIndexOf(53 - 45, ""), getContextStr(), ex.getMessage()), ex);
						dvrChunk = null;
					}

					if (dvrChunk != null)
						break;
				}
			
				// Failure warnings are limited to one per store, as on the repeater path.
				if (dvrChunk == null && !mediaCacheWarningLogged)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(-65 - -2, ""), Base64.lastIndexOf(47 * 55, ""), getContextStr()));
					for(LiveMediaStreamURL url:urls)
					{
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(104 + 96, ""), Base64.lastIndexOf(433 / 87, ""), getContextStr(), url.toString().replace(JSON.getChars("", 964 / 140), "")));
					}
					mediaCacheWarningLogged=true;
				}
			}
			else
			{
				if (!mediaCacheWarningLogged)
				{
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(23 * 35, ""), Base64.lastIndexOf(-8 - 59, ""), getContextStr()));
					mediaCacheWarningLogged=true;
				}
			}
		}

		return dvrChunk;
	}

	/**
	 * Logs the source label, context, type, index, entry and chunk together.
	 */
	protected void logRetrieval(String logPrefix,DvrManifestChunkEntry dmce, DvrChunk dvrChunk)
	{
		WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(Base64.lastIndexOf(3 * 7, ""), JSON.getChars("", 110 + 85), logPrefix, getContextStr(), dmce.getType(), dmce.getIndex(), dmce, dvrChunk));
	}

	/**
	 * Also prints the first and last recorded entries of the same type, which shows whether the
	 * request fell outside the stored range.
	 */
	protected void logFailedRetrieval(String logPrefix,DvrManifestChunkEntry dmce)
	{
		WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(JSON.getChars("", 35 * 13),Base64.lastIndexOf(819 / 146, ""), logPrefix, getContextStr(),dmce.getType(), dmce.getIndex(),dmce));
		IDvrManifest m=getManifest();
		if (m!=null)
		{
			String firstChunkStr="";
			String lastChunkStr="";
			DvrManifestEntry firstEntry=m.getFirstEntry(dmce.getType());
			if (firstEntry!=null)
				firstChunkStr=String.format(JSON.getChars("", 1046 / 185),firstEntry.getIndex(),firstEntry);
			DvrManifestEntry lastEntry=m.getLastRecordedEntry(dmce.getType());
			if (lastEntry!=null)
				lastChunkStr=String.format(Base64.lastIndexOf(19 - -39, ""),lastEntry.getIndex(),lastEntry);
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(String.format(Base64.lastIndexOf(484 / 116, ""), Base64.lastIndexOf(21 * 49, ""), logPrefix, getContextStr(),firstChunkStr,lastChunkStr));
		}
	}
	
	/**
	 * Decrypts and parses the raw bytes using the store's shared secret and key name, and keeps
	 * only the first block's chunk. Null or empty input gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] cb)
	{
		DvrChunk dvrChunk=null;
		
		if (cb != null && cb.length > 0)
		{
			DvrRawChunksHolder rcGroup = new DvrRawChunksHolder();
			rcGroup.deserialize(cb,this.encryptionSharedSecret,this.encryptionKeyName);
			List<DvrRawChunkBlock> blockList = rcGroup.getBlockList();
			if (!blockList.isEmpty())
			{
				DvrRawChunkBlock chunkBlk = blockList.get(0);
				dvrChunk = chunkBlk.getChunk();
			}
		}
		return dvrChunk;
	}
	
	/**
	 * Unlike the chunk getters, this reads the manifest without taking the store's lock. A miss is
	 * logged at debug level.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int chunkType, int index)
	{
		DvrManifestEntry dme = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).debug(String.format(JSON.getChars("", 9 * 59),Base64.lastIndexOf(303 / 49, ""), getContextStr(), chunkType, index));
			return null;
		}

		dme = this.manifest.getRecordedEntryByIndex(chunkType, index);
		
		if (dme == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).debug(String.format(JSON.getChars("", 98 + 72),Base64.lastIndexOf(35 * 53, ""), getContextStr(), chunkType, index));
		}
		
		return dme;
	}
	
	/**
	 * Time-key lookup without the lock. A miss is logged at debug level.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int chunkType, long time)
	{
		DvrManifestEntry dme = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).debug(String.format(Base64.lastIndexOf(50 - 1, ""), JSON.getChars("", -6 - -12), getContextStr(), chunkType, time));
			return null;
		}

		dme = this.manifest.getRecordedEntryByTimeKey(chunkType, time);
		
		if (dme == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).debug(String.format(JSON.getChars("", 263 / 46), Base64.lastIndexOf(-39 - 26, ""), getContextStr(), chunkType, time));
		}
		
		return dme;
	}

	/**
	 * Reads the manifest under the store's lock so the list is not built during a chunk store.
	 * Returns null without a manifest.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int chunkType, long time, int limit)
	{
		List<DvrManifestEntry> entries = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).debug(String.format(Base64.lastIndexOf(-1 - 11, ""),Base64.lastIndexOf(75 + 3, ""), getContextStr(), chunkType, time));
			return null;
		}
		
		synchronized (this)
		{
			entries=this.manifest.getLiveEntriesWithLimit(chunkType,time,limit);
		}

		return entries;
	}

	/**
	 * Same as the live variant, for recorded entries.
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int chunkType, long time, int limit)
	{
		List<DvrManifestEntry> entries = null;

		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).debug(String.format(Base64.lastIndexOf(95 + 100, ""),JSON.getChars("", 85 + 97), getContextStr(), chunkType, time));
			return null;
		}
		
		synchronized (this)
		{
			entries=this.manifest.getRecordedEntriesWithLimit(chunkType,time,limit);
		}

		return entries;
	}

	
	/**
	 * Re-seeds the mapper so the next mapping starts at the manifest's latest DVR time and new
	 * chunks follow the last stored ones.
	 */
	protected void resetTimeMap()
	{
		if (this.timeMapper == null)
			return;
		long newDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(Base64.lastIndexOf(548 / 81, ""), JSON.getChars("", 45 * 19), getContextStr(), newDvrTime));
		this.timeMapper.resetNextDvrTime(newDvrTime);
	}
	
	/**
	 * Unlike most lookups, this has no manifest null check. getDvrChunkNearTime checks the
	 * manifest before calling it.
	 */
	@Override
    public long getClosestStartTime(int chunkType, long time)
    {
        // given a chunk type and a timestamp, find the closest registered chunk
        return this.manifest.getClosestStartTime(chunkType, time);
    }

	/**
	 * Returns the larger of the running value and the entry's start timecode. A null entry leaves
	 * the value unchanged, so -1 and an entry at 60000 give 60000.
	 */
	private final long maxStartTimecode(long minVal, DvrManifestEntry dme)
	{
		if (dme != null)
		{
			long entryTimecode = dme.getStartTimecode();
			if (entryTimecode > minVal)
				minVal = entryTimecode;
		}
		return minVal;
	}
	
	/**
	 * Lets the purge controller's current time only move forward. A lower value is logged and
	 * ignored, for example the -1 left when no chunk was stored once the controller is past it.
	 */
	protected void changeCurrentTime(long minStartTimecode)
	{
		if (this.purgeController != null)
		{
			if (minStartTimecode < this.purgeController.getCurrentTime())
			{
				String errStr = String.format(Base64.lastIndexOf(49 * 59, ""), Base64.lastIndexOf(454 / 129, ""), getContextStr(), this.purgeController.getCurrentTime(), minStartTimecode);
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).warn(errStr);
			}
			else
			{
				this.purgeController.setCurrentDvrTime(minStartTimecode);
			}
		}
	}
	
	/**
	 * Ignores an empty group. Listeners are told before the lock is taken. The manifest purge and
	 * artifact removal run under the lock, and listeners then receive the purged list, which is
	 * null when there is no manifest.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		if (entryGroup == null || entryGroup.isEmpty())
			return;
		
		this.firePreChunksPurged(this, entryGroup);
		
		List<DvrManifestEntry> purgedEntries=null;
		synchronized (this)
		{
			if (this.manifest != null)
			{
				purgedEntries=this.manifest.purgeEntries(entryGroup);
				removeArtifacts(purgedEntries);
			}
		}
		
		this.firePostChunksPurged(this, entryGroup, purgedEntries);
	}
	
	/**
	 * The subclass deletes the stored artifacts of the entries the manifest just dropped.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> purgedEntries);

	/**
	 * ArrayList.add accepts duplicates, so a listener registered twice is called twice.
	 */
	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener dvrStreamListener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(dvrStreamListener);	
		}
	}

	/**
	 * List.remove drops the first matching registration only.
	 */
	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener dvrStreamListener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(dvrStreamListener);	
		}
	}
	
	/**
	 * Each fire method iterates a snapshot, so a listener may add or remove listeners during its
	 * callback.
	 */
	final void firePreChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener:listeners)
		{
			listener.preChunkAdded(this);
		}
	}
	
	final void firePostChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener:listeners)
		{
			listener.postChunkAdded(this);
		}
	}

	final void firePreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup entryGroup)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener:listeners)
		{
			listener.preChunksPurged(this, entryGroup);
		}
	}
	
	final void firePostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup entryGroup, List<DvrManifestEntry> purgedEntries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener:listeners)
		{
			listener.postChunksPurged(this, entryGroup, purgedEntries);
		}
	}
	
	/**
	 * Copies the list under its own monitor so iteration happens outside that lock.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> copyOfDvrChunkListeners=null;
		synchronized(this.dvrChunkListeners)
		{
			copyOfDvrChunkListeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners); //so we can iterate threadsafe
		}
		return copyOfDvrChunkListeners;
	}
	
	@Override
	public String getStreamName()
	{
		return this.streamName;
	}
	
	@Override
	public String getContextStr()
	{
		return this.contextString;
	}
	
	@Override
	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}

	@Override
	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController; 
	}
	
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	/**
	 * Replaces the window read in initProperties.
	 */
	public void setDvrStorageWindowSeconds(int dvrWindowSeconds)
	{
		this.dvrWindowSeconds = dvrWindowSeconds;
	}

	@Override
	public IDvrChunker getChunker()
	{
		return this.chunker;
	}

	@Override
	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return this.dvrManager.getApplicationInstance();
	}
	
	@Override
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	/**
	 * Goes straight to the manifest, bypassing the manager that storeChunks submits entries
	 * through.
	 */
	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName()
	{
		return this.cupertinoMediaName;
	}
	
	public int getVideoPID()
	{
		return this.videoPID;
	}

	public int getAudioPID()
	{
		return this.audioPID;
	}
	
	public int getDataPID()
	{
		return this.dataPID;
	}

	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	/**
	 * Writes the trigger together with all five state flags when state logging is enabled.
	 */
	private final void logState(String trigger)
	{
		if (this.logStateChanges)
		{
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.loggerClass).info(String.format(Base64.lastIndexOf(39 - 32, ""), getContextStr(), trigger, this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay));
		}
	}
	
	/**
	 * Includes the merged properties map, so the string can be long.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 402 / 116),JSON.getChars("", 5 * 47), this.streamName, this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isLive, this.isRecording, this.isRecordingPaused,this.properties);
	}
}
