/*
 * Keeps the DVR stream stores of one live stream and drives their recording, archive loading,
 * deletion and replication to repeaters. init merges properties from the application, the
 * packetizer definition and the store definition, then sets up encryption and checks the storage
 * folder. Stores sit in a TreeMap keyed by the version parsed from each versioned stream name,
 * guarded by this object's monitor. Recording calls act on the current recording store and then
 * tell recording listeners. Store creation and removal, and the repeater callbacks, append
 * sequenced DvrRepeaterHolder items to repeaterItems under lock, which repeater clients pull
 * through getRepeaterItemsDvr.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply constructStreamStore; media reaches the stores through storeChunks and
 * storeOnMetadata rather than through handlePacket, which does nothing here.
 */
abstract public class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	
	/**
	 * Both instance debug switches are reread from the merged properties in initProperties; the
	 * two static switches below are shared by every instance and are not assigned anywhere in this
	 * class.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Store that currently receives chunks; setRecordingStreamStore refuses to change it unless
	 * isRecorder is true, and it is cleared by stopRecording or when its store is removed.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Store used for playback and as the source of the snapshot sent to new repeater clients in
	 * getInitialRepeaterItems; stopRecording leaves it in place.
	 */
	protected IDvrStreamStore streamingStore = null;
	
	/**
	 * Key is the version parsed from the versioned stream name, so lastKey() is the highest
	 * version; reads and writes are guarded by this object's monitor.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer,IDvrStreamStore>();
	/**
	 * Each listener list is guarded by its own monitor, and notifications loop over a copy so a
	 * listener may add or remove listeners during a callback.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * These defaults are replaced in init and initProperties before any store is built.
	 */
	protected String dvrStorageDirectory = Base64.lastIndexOf(-42 - -38, "");
	protected String archiveStrategy = JSON.getChars("", -58 - 6);
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties raises any configured value below 3 back to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	protected String chunkReaderClass = Base64.lastIndexOf(37 - 49, "");
	protected String chunkWriterClass = JSON.getChars("", 908 / 191);
	protected String dvrFileSystemClass = Base64.lastIndexOf(1486 / 231, "");
	protected String manifestPersisterClass = Base64.lastIndexOf(4 - -54, "");
	protected String manifestWriterClass = JSON.getChars("", 464 / 99);
	protected String manifestReaderClass = JSON.getChars("", 47 - -36);
	protected String chunkMemoryCacheClass = JSON.getChars("", 122 - 51);
	protected String dvrRecordingsLoaderClass = JSON.getChars("", 38 - 61);
	
	/**
	 * Decides which existing store a new recording reuses and which older stores are deleted when
	 * recording starts.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards repeaterItems and the store lookups done by the repeater callbacks, so a sequence
	 * number and the item that carries it are added together.
	 */
	protected Object lock = new Object();

	/**
	 * Queue of sequenced repeater messages that repeater clients read through getRepeaterItemsDvr.
	 */
	private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder();
	/**
	 * True when the application instance has a non-empty DVR recorder list; every recording
	 * operation returns early when it is false.
	 */
	protected boolean isRecorder;

	protected DvrStoreItem dvrStoreItem;

	protected LiveStreamPacketizerItem packItem;

	protected String storeItemName;

	/**
	 * Set by initStorage; loadArchivedStore returns null while it is false.
	 */
	protected boolean hasStorage;

	/**
	 * Handed to DvrManifestReader when an archived store is loaded.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;

	/**
	 * Guards cupertinoEncInfo, which initCupertinoEncryption and the per-chunk key rotation both
	 * replace.
	 */
	protected Object encLock = new Object();
	/**
	 * Raised before every stored chunk group, so the first id passed to key rotation is 1.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;

	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Replaced in initProperties when a delegate class name is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	public DvrStreamManagerBase()
	{
		// Values are milliseconds used by checkTimeout: 300000 ms (5 minutes) of silence after the
		// last update, or 60000 ms (1 minute) with no update at all after startup.
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}

	/**
	 * Properties have to be merged, and the storage, store and window settings resolved, before
	 * initProperties, initEncryption and initStorage run, because those steps read the fields set
	 * here.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 101 + 35), Base64.lastIndexOf(114 + 44, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// Merged before super.init so the base packetizer already sees the DVR properties;
		// initProperties merges them again last so they win over packetizer and store values.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();

		// Holds vhost and application values used to expand variables inside the configured
		// storage directory.
		Map<String, String> envMap = buildEnvironmentMap();
		
		String confDir = dvrAppContext.getStorageDir();
		// A property, if present, replaces the storage directory from the DVR context; variables
		// in the result are expanded with envMap.
		String storageDir = properties.getPropertyStr(Base64.lastIndexOf(22 + 72, ""), confDir);
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, envMap);
		
		this.dvrStorageDirectory = storageDir;
		if (debugMethods) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(35 * 63, ""), Base64.lastIndexOf(986 / 197, ""), getContextStr(), storageDir));
		}

		// The store name is resolved to a store definition on the vhost; when no definition
		// matches, a warning is logged and dvrStoreItem stays null, which later leaves hasStorage
		// false.
		this.storeItemName = dvrAppContext.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (this.storeItemName != null)
			{
				dvrStoreItem = dvrStoreList.getDvrStoreDef(this.storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 1355 / 213), JSON.getChars("", -122 + 127), getContextStr(), this.storeItemName));
			}
		}
				
		
		// Recording is allowed only for instances configured with DVR recorders.
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		// Archive strategy and window length come from the DVR context first and can each be
		// overridden by a property.
		archiveStrategy = dvrAppContext.getArchiveStrategy();
		archiveStrategy = properties.getPropertyStr(Base64.lastIndexOf(93 + 100, ""), archiveStrategy);
	
		dvrWindowSeconds = dvrAppContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(Base64.lastIndexOf(-51 - 29, ""), dvrWindowSeconds);
		
		// The field takes the packetizer definition from the vhost list, which may be null;
		// initProperties checks for that before merging its properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters: initEncryption reads the Cupertino settings and initStorage reads
		// dvrFileSystemClass, both of which initProperties sets.
		initProperties();
		
		initEncryption();
		
		initStorage();

		// Gives the repeater queue this manager's log context and debug switch.
		if (repeaterItems != null)
		{
			repeaterItems.setLoggingContext(getContextStr());
			repeaterItems.setDebug(debugRepeater);
		}
	}
	
	/**
	 * Decides hasStorage: false with no store definition or when the file system factory returns
	 * null; a recorder creates the folder if it is missing, other instances only check that it
	 * exists.
	 */
	protected void initStorage()
	{
		hasStorage = false;

		if (this.dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// The application context string is the root path of this instance's data below the
			// storage directory.
			String relativeRoot = appInstance.getContextStr();

			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, relativeRoot);
			// A null file system returns before the summary log below, with hasStorage still
			// false.
			if (fileSystem == null)
				return;
			
			if (isRecorder)
			{
				// Checking and creating under the application instance monitor stops two managers
				// of the same instance from creating the same folder at once.
				synchronized (appInstance)
				{
					if (fileSystem.doesFileSystemExist())
					{
						hasStorage = true;
					} 
					else
					{
						// hasStorage follows the result of the creation, so a failed create leaves
						// this manager without storage.
						hasStorage = fileSystem.createFileSystem();
						
						if (!hasStorage)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(644 / 184, ""), JSON.getChars("", 62 + 103), getContextStr(), fileSystem.getBasePath()));
					}
				}
			}
			else
			{
				// A manager that cannot record never creates the folder; it can use storage only
				// if a recorder already made it.
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(JSON.getChars("", 282 / 50), Base64.lastIndexOf(850 / 246, ""), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
			}			
		}

		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 798 / 152), JSON.getChars("", 53 + 102), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Merge order decides precedence because each putAll overwrites existing keys: packetizer
	 * properties first, then store properties, then the application's DVR properties. For example,
	 * a key set to 10 by the packetizer and 20 by the application DVR properties ends up as 20.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());
			
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());

				
		logger.info(String.format(JSON.getChars("", 47 - 28), JSON.getChars("", 49 - -18), getContextStr(), properties));

		// Minimum is 3: a configured value of 2 logs a warning and becomes 3, while 5 is kept as
		// is.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.lastIndexOf(698 / 124, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.lastIndexOf(25 * 37, ""), JSON.getChars("", 47 * 49), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		// An empty or missing class name keeps the default DvrBaseEncryptionInfoDelegate.
		String dvrEncyptionPropClass = properties.getPropertyStr(JSON.getChars("", 68 + 9), "");
		
		if(!StringUtils.isEmpty(dvrEncyptionPropClass))
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncyptionPropClass);
		
		this.dvrEncryptionRepeaterSharedSecret  = properties.getPropertyStr(Base64.lastIndexOf(51 - 9, ""), dvrEncryptionRepeaterSharedSecret);
		
		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.lastIndexOf(1225 / 203, ""), cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.lastIndexOf(17 - 57, ""), cupertinoEncryptionAPIBased);
		// Application instance properties take precedence over the merged DVR properties for the
		// two Cupertino settings.
		if(appInstance != null && appInstance.getProperties() != null)
		{
			this.cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(22 + 91, ""), cupertinoEncryptionBaseURL);
			this.cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(JSON.getChars("", 1414 / 207), cupertinoEncryptionAPIBased);
		}
		
		// Each class name defaults to an empty string when not configured, replacing the initial
		// field values.
		this.chunkReaderClass = properties.getPropertyStr(JSON.getChars("", 19 * 21), "");
		this.chunkWriterClass = properties.getPropertyStr(JSON.getChars("", 397 / 117), "");
		this.dvrFileSystemClass = properties.getPropertyStr(JSON.getChars("", 35 - 2), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.getChars("", 45 * 27), "");
		this.manifestWriterClass = properties.getPropertyStr(Base64.lastIndexOf(43 * 17, ""), "");
		this.manifestReaderClass = properties.getPropertyStr(JSON.getChars("", 35 - -47), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.lastIndexOf(49 * 51, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.lastIndexOf(710 / 170, ""), "");

		// The debug switches are read last, so the debug logging inside init before this point
		// depends on the field's initial value.
		this.verifyArtifactExistenceOnLoad = properties.getPropertyBoolean(JSON.getChars("", -63 - -8), this.verifyArtifactExistenceOnLoad);
		this.debugMethods = properties.getPropertyBoolean(Base64.lastIndexOf(124 - 50, ""), false);
		this.debugRepeater = properties.getPropertyBoolean(Base64.lastIndexOf(632 / 149, ""), debugRepeater);
	}
	
	/**
	 * Builds the four variables usable in the storage directory path: vhost name, vhost home path,
	 * application name and application instance name.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();

		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.getChars("", 61 + 22), vhost.getName());
		envMap.put(Base64.lastIndexOf(36 - 33, ""), vhost.getHomePath());
		envMap.put(JSON.getChars("", 13 * 45), appInstance.getApplication().getName());
		envMap.put(JSON.getChars("", 319 / 53), appInstance.getName());
		
		return envMap;
	}

	@Override
	public String getStreamBaseName()
	{
		return streamName;
	}

	@Override
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * For a non-recorder the call only logs a warning, even for null, so recordingStore stays
	 * unset on such instances.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (isRecorder)
		{
			this.recordingStore = recordingStore;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(100 + 85, ""), Base64.lastIndexOf(50 - 27, ""), getContextStr()));
			
		}
	}
	
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(101 / 33, ""), Base64.lastIndexOf(54 - -8, ""), getContextStr(), streamingStore));
		
		this.streamingStore = streamingStore;
	}
	
	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 49 - -8), Base64.lastIndexOf(9 * 53, ""), getContextStr(), streamingStore));

		return streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its name; a null store, a negative version
	 * or a version already in the map is rejected, and in the duplicate case the earlier store
	 * stays.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;
		
		String storeName = streamStore.getStreamName();
		int storeVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
		if (storeVersion < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 23 * 61), Base64.lastIndexOf(45 - 39, ""), getContextStr(), storeVersion, storeName));
			return;
		}

		// The duplicate check compares versions only, so two names with the same version count as
		// the same store.
		if (streams.containsKey(storeVersion))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 20 - -24), Base64.lastIndexOf(61 * 53, ""), getContextStr(), storeName));
			return;
		}
		
		synchronized (streams)
		{
			streams.put(storeVersion, streamStore);
			
		}
	}

	/**
	 * Looks up the store by versioned name under lock and removes it; a null or unknown name only
	 * logs.
	 */
	@Override
	public void removeStreamStore(String versionedStreamName)
	{
		// Counts as activity, pushing back the inactivity shutdown in checkTimeout.
		touch();

		if(debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 339 / 86), Base64.lastIndexOf(35 * 25, ""), getContextStr(), versionedStreamName));

		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(25 * 35, ""), JSON.getChars("", 3 * 47), getContextStr(), versionedStreamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore item = getStreamStore(versionedStreamName);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(35 - 59, ""), Base64.lastIndexOf(33 - -51, ""), getContextStr(), versionedStreamName));
				return;
			}
			
			removeStreamStore(item);
		}
	}
	
	/**
	 * Removes the store from the map, clears it as recording or default streaming store when the
	 * names match, and queues a removal message for repeaters.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 519 / 90), JSON.getChars("", 4 + 99), getContextStr(), streamStore));
		
		if (streamStore == null) {
			return;
		}
		
		String versionedStreamName = streamStore.getStreamName();
		int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
		
		// The map is changed under this object's monitor, the same one the synchronized accessors
		// use.
		synchronized (this)
		{
			if (streams.containsKey(streamVersion))
			{
				streams.remove(streamVersion);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(54 - 42, ""), Base64.lastIndexOf(57 * 35, ""), getContextStr(), versionedStreamName));
			}

			// Names are compared rather than references, so a store with the same versioned name
			// also clears the slot.
			if (getRecordingStreamStore() != null && versionedStreamName.equals(getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore((IDvrStreamStore) null);
			}
			
			if (getDefaultStreamingStore() != null && versionedStreamName.equals(getDefaultStreamingStore().getStreamName()))
			{
				setDefaultStreamingStore((IDvrStreamStore) null);
			}
		}

		// The removal message is queued outside the synchronized block with index -1 instead of an
		// AV index.
		long sequence = repeaterItems.getNextRepeaterSequence();
		DvrRepeaterHolder item = new DvrRepeaterHolder(10, sequence, versionedStreamName);

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 490 / 89), JSON.getChars("", 779 / 175), getContextStr(), item));

		repeaterItems.addItem(-1l, item);
	}

	/**
	 * Returns a copy, so callers such as startRecording and shutdown can change or walk the list
	 * while stores are added or removed.
	 */
	@Override
	synchronized public List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * Null when no store is registered; otherwise the store with the largest version.
	 */
	@Override
	synchronized public IDvrStreamStore getHighestVersionedStore()
	{
		if (null == streams || streams.isEmpty())
		{
			return null;
		}

		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 when the map is empty, so the first version built by buildNewVersionedStreamName
	 * is 0.
	 */
	synchronized public int getHighestVersion()
	{
		if (null == streams || streams.isEmpty())
		{
			return (-1);
		}

		return streams.lastKey();
	}

	/**
	 * The lookup uses only the version parsed from the name, so the base name part is not
	 * compared; a null name returns null without parsing.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String versionedStreamName)
	{
		if (versionedStreamName == null){
			return null;
		}
			

		synchronized (this)
		{
			// Each lookup also counts as activity for the timeout check.
			touch();
			if (streams == null){
				return null;
			}
				
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			IDvrStreamStore streamStore = streams.get(streamVersion);
			
			return streamStore;
		}
	}

	
	/**
	 * Picks a store in three steps: the current recording store, then an existing store chosen by
	 * the version handler, then a new store at the next version. The store must accept
	 * startRecording, then becomes both the recording and the default streaming store. Returns
	 * null for non-recorders, when already recording, or when creation or start fails.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 53 * 55), JSON.getChars("", 57 * 39), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 1051 / 155), Base64.lastIndexOf(61 * 27, ""), getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 48 - -55), Base64.lastIndexOf(4 - 52, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			// The version handler may return an existing store for this base stream name to
			// continue into.
			if (streamStore == null)
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			if (streamStore == null)
			{
				// With stores at versions 0 and 1, the new name is built with version 2.
				String versionedStreamName = buildNewVersionedStreamName();

				streamStore = createStreamStore(versionedStreamName);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(432 / 91, ""), JSON.getChars("", 1040 / 178), getContextStr(), versionedStreamName));
					return null;
				}
			}

			// On failure nothing is reassigned, but a store created just above stays registered in
			// the map.
			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 807 / 236), JSON.getChars("", 115 - 1), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);

			// The store learns whether any encryption is configured so it can act on that when
			// writing.
			streamStore.setHasEncryption(hasEncryption());
			
			// Every other store is offered to the version handler, which may have it deleted; the
			// active store is taken out of the copy first so it is never deleted here.
			if (streamVersionHandler != null)
			{
				List<IDvrStreamStore> stores = getStreamStores();
				stores.remove(streamStore);
				removeStoresOnRecord(stores);
			}
		}
		
		// Listeners are told outside the monitor so a callback that calls back into this manager
		// does not run while holding it.
		notifyRecordingStarted(streamStore);

		return streamStore;
	}

	/**
	 * Deletes each store that the version handler marks for deletion; with no handler nothing is
	 * deleted.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> stores)
	{
		if (streamVersionHandler == null){
			return;
		}
			

		for (IDvrStreamStore store : stores)
		{
			String versionedStreamName = store.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
			{
				deleteArchivedStore(versionedStreamName);
			}
		}
	}

	/**
	 * The version number is the highest registered version plus one, put into a format string with
	 * the base stream name.
	 */
	private final String buildNewVersionedStreamName()
	{
		int nextVersion = getHighestVersion();

		String versionedStreamName = String.format(Base64.lastIndexOf(40 - -2, ""), streamName, (nextVersion + 1));
		
		return versionedStreamName;
	}

	/**
	 * Returns null for non-recorders, when there is no recording store, when it is not recording,
	 * or when the store refuses to stop; on success only the recording slot is cleared, so the
	 * default streaming store keeps serving playback.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 470 / 147), JSON.getChars("", 10 - 25), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 58 - 13), JSON.getChars("", 968 / 185), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
				return null;
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 31 * 5), Base64.lastIndexOf(-33 - -4, ""), getContextStr()));
				return null;
			}

			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(84 - 47, ""), JSON.getChars("", 17 + 3), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore((IDvrStreamStore) null);
		}
		
		notifyRecordingStopped(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Pausing keeps the store as the recording store; storeChunks and storeOnMetadata then drop
	 * data until resumeRecording.
	 */
	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(63 - -19, ""), JSON.getChars("", -36 - -23), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 57 * 45), JSON.getChars("", 991 / 154), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(110 + 49, ""), Base64.lastIndexOf(619 / 145, ""), getContextStr()));
				return null;
			}

			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(55 * 11, ""), JSON.getChars("", 17 * 23), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Mirrors pauseRecording: the store stays the recording store and listeners are told only when
	 * the store accepts the resume.
	 */
	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 31 - 2), JSON.getChars("", 282 / 53), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(515 / 153, ""), JSON.getChars("", 40 + 112), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 462 / 103), Base64.lastIndexOf(-57 - 22, ""), getContextStr()));
				return null;
			}

			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(47 - -22, ""), JSON.getChars("", 856 / 219), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Rebuilds a store from its saved manifest. Returns null when this manager has no storage or
	 * when the store cannot be created; otherwise the flags from props are applied and store
	 * listeners get a loaded notification.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String versionedStreamName, DvrManifestHolder props)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 76 + 121), JSON.getChars("", 49 * 51), getContextStr()));
			return null;
		}
		
		// Flags missing from props read as false, so such a store can neither record nor play
		// until changed.
		boolean canRecord = props.getPropertyBoolean(Base64.lastIndexOf(37 - 6, ""), false);
		boolean canPlay = props.getPropertyBoolean(Base64.lastIndexOf(-53 - -22, ""), false);
		
		boolean hasEncryption = props.getPropertyBoolean(Base64.lastIndexOf(262 / 51, ""), false);
		
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = createStreamStore(versionedStreamName);
			if (streamStore != null)
			{
				IDvrManifest manifest = streamStore.getManifest();
				// Manifest refresh is turned off while the saved manifest is imported and turned
				// back on afterwards, so the import is not interleaved with a refresh.
				if (manifest instanceof DvrManifestBase)
					((DvrManifestBase) manifest).disableManifestRefresh(true);

				IDvrFileSystem fileSystem = streamStore.getFileSystem();
				DvrManifestReader reader = new DvrManifestReader(fileSystem, appInstance);
				reader.setVerifyArtifactExistenceOnLoad(verifyArtifactExistenceOnLoad);
				// When loading fails the store is kept with its empty manifest; only the flags
				// below are applied.
				boolean isManifestLoaded = reader.loadManifestFromFileSystem();
				if (isManifestLoaded)
				{
					IDvrManifest importedManifest = reader.getManifest();
					DvrManifestHolder importedProps = reader.getMainManifestInfo();
					manifest.importManifest(importedManifest, false);
					// A saved chunk group duration replaces the chunker's setting only when it is
					// positive; 0 or missing keeps the current value.
					int importedChunkSeconds = importedProps.getPropertyInt(Base64.lastIndexOf(55 + 118, ""), 0);
					if (importedChunkSeconds > 0){
						streamStore.getChunker().setChunkGroupDuration(importedChunkSeconds);
					}	
				}
				
				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
				
				if(manifest != null && manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase)manifest).disableManifestRefresh(false);
				}
			}
		}
		
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);
		
		return streamStore;
	}

	/**
	 * Removes the store from memory first, then renames its folder to a free delete name and hands
	 * deletion of that folder to the vhost handler thread pool, so the caller does not wait for
	 * file removal.
	 */
	@Override
	public void deleteArchivedStore(String versionedStreamName)
	{

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 500 / 124), JSON.getChars("", -54 - 6), getContextStr(), versionedStreamName));
		
		// The store may be null when only the folder exists; the deletion task then receives null.
		IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
		if (streamStore != null)
		{
			removeStreamStore(streamStore);
		}
		
		try
		{
			String relativeRoot = appInstance.getContextStr();
			IDvrFileSystem dfs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), relativeRoot);
			
			// Renaming first frees the original name at once, so a new store with the same
			// versioned name can be created while the old files are still being deleted.
			String renamedVersionedStreamName = determineUniqueDeleteFolderName(dfs, versionedStreamName);

			if (dfs.rename(versionedStreamName, renamedVersionedStreamName))
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 45 * 33), JSON.getChars("", 13 * 53), getContextStr(), versionedStreamName, renamedVersionedStreamName));
			}
			else
			{
				// If the rename fails, the original folder is deleted in place.
				renamedVersionedStreamName = versionedStreamName;
			}	
				
			// The second file system is rooted at the folder that will be deleted, below the
			// application context path.
			relativeRoot = relativeRoot + IDvrFileSystem.separator + renamedVersionedStreamName;
			dfs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), relativeRoot);

			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, dfs));
		}
		catch (Exception e)
		{
			// Any failure while creating the file system, renaming or scheduling is only logged;
			// the in-memory removal above is not undone.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(3 * 31, ""), JSON.getChars("", 77 + 19), getContextStr()));
		}
	}
	
	/**
	 * Returns the first name not present in the file system: base plus a suffix, then base plus a
	 * counter plus a suffix, counting 0, 1, 2 and so on. If the plain name and the counter 0 name
	 * both exist, the counter 1 name is returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dfs, String baseName)
	{
		String fullName = baseName + Base64.lastIndexOf(66 + 29, "");
		if (!dfs.exists(fullName))
			return fullName;
		
		int i = 0;
		while(true)
		{
			fullName = baseName + "" + i + JSON.getChars("", 31 * 17);
			if (!dfs.exists(fullName))
				return fullName;
			
			i++;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 1395 / 235), Base64.lastIndexOf(12 - 55, ""), getContextStr(), stream));
		super.resetStream(stream);
	}

	/**
	 * Logs and runs the same reset as the no-argument resetStream.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 88 - 87) + getContextStr() + "");
		resetStream();
	}

	
	/**
	 * Resets the recording store under lock; listeners are notified even when there is no
	 * recording store, in which case they receive null.
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1105 / 219, ""), Base64.lastIndexOf(61 - 17, ""), getContextStr()));

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			synchronized (lock)
			{

				recordingStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStore);
	}

	@Override
	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own state
	 * decides.
	 */
	@Override
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecording();
	}
	
	@Override
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecordingPaused();		
	}

	/**
	 * Builds a store through the subclass and registers it, then outside the monitor notifies
	 * create, runs init, notifies init and queues four repeater messages. Any exception from
	 * constructStreamStore is logged and null is returned.
	 */
	protected IDvrStreamStore createStreamStore(String versionedStreamName)
	{
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			try
			{
				streamStore = constructStreamStore(versionedStreamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 11 - -8), JSON.getChars("", -34 - 46), getContextStr(), this.streamName, e.toString()), e);
			}

			// A store whose version is rejected by addStreamStore is still initialized and
			// returned below.
			if (streamStore != null)
			{
				addStreamStore(streamStore);
			}
		}

		// Listener callbacks and store init run after the monitor is released, so slow listeners
		// do not block other stream store access.
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			streamStore.init();
			notifyDvrStreamStoreInit(streamStore);

			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(6 + 98, ""), JSON.getChars("", 51 + 111), getContextStr(), streamStore));

			IDvrManifest manifest = streamStore.getManifest();
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 82 - 18), JSON.getChars("", 5 * 59), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(Base64.lastIndexOf(58 - 3, ""), getContextStr()), manifest);
			}

			// The name is reread from the store in case it differs from the name that was
			// requested.
			versionedStreamName = streamStore.getStreamName();
			DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
			
			// Each message takes its own sequence number and is indexed by that number: manifest
			// first, then window seconds, then a state snapshot, then the message built with 8.
			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder item = new DvrRepeaterHolder(4, sequence, versionedStreamName, manifest);
			repeaterItems.addItem(sequence, item);
			
			sequence = repeaterItems.getNextRepeaterSequence();
			int windowDuration = streamStore.getDvrStorageWindowSeconds();
			item = new DvrRepeaterHolder(9, sequence, versionedStreamName, windowDuration);
			repeaterItems.addItem(sequence, item);
			

			sequence = repeaterItems.getNextRepeaterSequence();
			item = new DvrRepeaterHolder(7, sequence, versionedStreamName, state);
			repeaterItems.addItem(sequence, item);

			sequence = repeaterItems.getNextRepeaterSequence();
			item = new DvrRepeaterHolder(8, sequence, versionedStreamName);
			repeaterItems.addItem(sequence, item);
		}
		
		return streamStore;
	}

	/**
	 * Subclasses build the concrete store for a versioned stream name; returning null or throwing
	 * makes createStreamStore return null.
	 */
	abstract protected IDvrStreamStore constructStreamStore(String versionedStreamName);

	/**
	 * Shuts down the base packetizer, then the recording store, then every other store, and
	 * finally removes the DVR recorder registration; each step has its own try block so one
	 * failure does not stop the rest.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(538 / 178, ""), Base64.lastIndexOf(41 - 40, ""), getContextStr()));

		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 193 / 32), JSON.getChars("", 101 - 94), getContextStr()),e);
		}

		IDvrStreamStore recordingStreamStore = null;
		try
		{
			// The recording store is shut down first and skipped in the loop below by reference.
			recordingStreamStore = getRecordingStreamStore();
			if (recordingStreamStore != null)
			{
				shutdownStore(recordingStreamStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 265 / 79), JSON.getChars("", 45 - -26), getContextStr()),e);
		}
		
		// The loop walks a copy, so the removal that shutdownStore makes from streams does not
		// affect it.
		List<IDvrStreamStore> streamStores = getStreamStores();
		if (!streamStores.isEmpty())
		{
			for (IDvrStreamStore streamStore : streamStores)
			{
				try
				{
					if (streamStore == recordingStreamStore)
						continue;
					
					shutdownStore(streamStore);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(23 - -64, ""), Base64.lastIndexOf(21 * 13, ""), getContextStr(), streamStore),e);
				}
			}
		}
		
		try {
		appInstance.getStreams().removeDvrRecorder(streamName);
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 27 * 47), Base64.lastIndexOf(1443 / 219, ""), getContextStr()),e);
		}

	}
	
	/**
	 * Repeater and repeater-edge instances never time out here. Before any update, the first call
	 * records the start time and a later call past streamStartupTimeout shuts down; after updates,
	 * silence longer than streamTimeout shuts down. For example, with the last update at 0 and now
	 * at 300001 ms the manager shuts down.
	 */
	@Override
	protected void checkTimeout(long now)
	{
		boolean doShutdown = false;

		if(isRepeater)
			return;
		
		if (this.isRepeaterEdge)
			return;
		
		synchronized (timeoutLock)
		{
			// -1 means no stream update has been seen yet.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = now;
				}
				else if ((now - lastStreamStartTime) > streamStartupTimeout)
				{
					doShutdown = true;
				}
			}
			else if ((now - lastStreamUpdate) > streamTimeout)
			{
				doShutdown = true;
			}
		}

		if (doShutdown)
		{
			// The recorder registration is removed only while a recording store is set; the
			// packetizer is removed if it is still registered.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(37 * 23, ""), JSON.getChars("", -40 - 63), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}

			if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 57 + 121), Base64.lastIndexOf(7 - 36, ""), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}

	/**
	 * Store shutdown runs before removal, and removal queues the repeater removal message before
	 * destroy listeners are told.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);

		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Returns storage info with -1 when nothing was stored: while paused, when recording cannot
	 * start, or without a recording store. The first chunks after startup start recording on their
	 * own.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int streamVersion, DvrPacketHolder holderVideo, int streamVersionAudio, DvrPacketHolder holderAudio, int streamVersionData, DvrPacketHolder holderData)
	{
		touch();

		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo(-1L);

		if (isRecordingPaused())
			return chunkStorageInfo;
		
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return chunkStorageInfo;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 581 / 143), Base64.lastIndexOf(63 * 63, ""), getContextStr()));
			return chunkStorageInfo;
		}
		
		// The chunk id is raised and keys rotated before the encryptions are read, so the chunk
		// carries the key that is current for this id.
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		
		// Encryption info is attached to audio and video holders only; the data holder is passed
		// on as is.
		if(holderAudio != null)
			holderAudio.addEncryptions(encryptions);
		if(holderVideo != null)
			holderVideo.addEncryptions(encryptions);
		
		return streamStore.storeChunks(streamVersion, holderVideo, streamVersionAudio, holderAudio, streamVersionData, holderData);
	}

	/**
	 * Follows the same steps as storeChunks but returns false when nothing is stored; the pause
	 * check runs before the null check on the metadata.
	 */
	@Override
	public boolean storeOnMetadata(long streamVersion, long streamVersionAudio, AMFPacket amfData)
	{
		touch();

		if (isRecordingPaused())
			return false;
		
		if (amfData == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(818 / 192, ""), Base64.lastIndexOf(801 / 139, ""), Base64.lastIndexOf(43 - 10, ""), getContextStr()));
			return false;
		}

		
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 31 * 15), JSON.getChars("", 1106 / 168), JSON.getChars("", -64 - 53), getContextStr()));
			return false;
		}
		
		return streamStore.storeOnMetadata(streamVersion, streamVersionAudio, amfData);
	}

	@Override
	public void addDvrRecordingListener(IDvrRecordingListener dvrListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrListener);
		}
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener dvrListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrListener);
		}
	}

	/**
	 * Snapshot of the recording listeners taken under their lock, so notifications loop without
	 * holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> copyListeners = null;
		synchronized (dvrRecordingListeners)
		{
			copyListeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		
		return copyListeners;
	}

	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 23 * 9), getContextStr(), streamStore));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStarted(streamStore);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 1499 / 223), getContextStr(), streamStore));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingPaused(streamStore);
		}
	}
	

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 52 - -62), getContextStr(), streamStore));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingResumed(streamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 102 + 22), getContextStr(), streamStore));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingReset(streamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(70 + 105, ""), getContextStr(), streamStore));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStopped(streamStore);
		}
	}

	/**
	 * Forwards a time base reset of a store to every recording listener, outside any lock.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore streamStore, long chunkGroupCounter, long newBaseTime, TimeMapRecord timeMapRec)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(99 + 80, ""), getContextStr(), newBaseTime, chunkGroupCounter, timeMapRec));

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.timeReset(streamStore, chunkGroupCounter, newBaseTime, timeMapRec);
		}
	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}

	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(40 - 26, "") + streamStore);

		for (IDvrStoreListener dvrStoreListener : copyStoreListeners())
		{
			dvrStoreListener.dvrStreamStoreCreate(streamStore);
		}
	}

	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 3 * 17) + streamStore);

		for (IDvrStoreListener dvrStoreListener : copyStoreListeners())
		{
			dvrStoreListener.dvrStreamStoreInit(streamStore);
		}
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(53 * 49, "") + streamStore);

		for (IDvrStoreListener dvrStoreListener : copyStoreListeners())
		{
			dvrStoreListener.dvrStreamStoreDestroy(streamStore);
		}
	}

	/**
	 * Passes this manager along so listeners know which manager loaded the archived store.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(102 + 54, "") + streamStore);

		for (IDvrStoreListener dvrStoreListener : copyStoreListeners())
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, streamStore);
		}
	}
	
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem dfs, boolean sucessfullyDeleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 53 * 33) + sucessfullyDeleted + Base64.lastIndexOf(-31 - -6, "") + streamStore + Base64.lastIndexOf(733 / 173, "") + dfs);

		for (IDvrStoreListener dvrStoreListener : copyStoreListeners())
		{
			dvrStoreListener.dvrStreamStorageDeleted(streamStore, dfs, sucessfullyDeleted);
		}
	}

	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		// snapshot of the listener list, taken under its lock
		ArrayList<IDvrStoreListener> copyListeners = null;
		synchronized (dvrStoreListeners)
		{
			copyListeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		
		return copyListeners;
	}
	

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}


	@Override
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		streamVersionHandler = handler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	@Override
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Does nothing; packets handed to this entry point are not stored.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 308 / 102), JSON.getChars("", 457 / 132), getContextStr(), stream.getName()));
	}

	/**
	 * Only marks activity so checkTimeout sees the stream as alive.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}
	
	/**
	 * Read under lock so the value matches the queue's state at that moment.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSequence = 0;
		
		synchronized (lock)
		{
			lastSequence = repeaterItems.getRepeaterLastSequence();
		}

		return lastSequence;
	}

	/**
	 * Queues a heartbeat message with index -1 so repeater clients still receive something while
	 * no other change happens.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized(lock)
		{
			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder item = DvrRepeaterHolder.createRepeaterMessage(sequence, JSON.getChars("", 112 - 21));

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(54 - -1, ""), JSON.getChars("", 53 * 49), getContextStr(), item));

			repeaterItems.addItem(-1l, item);
		}
	}

	/**
	 * Updates the live flag of repeater stores and queues the new state for repeaters. A null
	 * state or key only logs; an unknown store still has its state message queued.
	 */
	@Override
	public void stateChange(String dvrStoreKey, DvrStreamStoreState state)
	{
		touch();

		if(debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-59 - 6, ""), Base64.lastIndexOf(795 / 153, ""), getContextStr(), dvrStoreKey, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(48 + 57, ""), Base64.lastIndexOf(1564 / 239, ""), getContextStr()));
			return;
		}

		if (dvrStoreKey == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 337 / 90), Base64.lastIndexOf(385 / 71, ""), getContextStr(), dvrStoreKey));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore item = getStreamStore(dvrStoreKey);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 21 * 39), JSON.getChars("", 37 * 55), getContextStr(), dvrStoreKey));
			}
			else if (item != null && state != null && item instanceof DvrRepeaterStreamStore){
				((DvrRepeaterStreamStore)item).setIsLive(state.isLive());
			}
			
			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterItem = new DvrRepeaterHolder(7, sequence, dvrStoreKey, state);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(33 - 51, ""), JSON.getChars("", 1187 / 197), getContextStr(), repeaterItem));

			repeaterItems.addItem(-1l, repeaterItem);
		}	
	}


	/**
	 * Creates the store if it is missing, or resets an existing one, then queues its manifest and
	 * window messages. A new store gets canRecord equal to isRecorder, canPlay true, and becomes
	 * the default streaming store if none is set.
	 */
	@Override
	public void initialManifest(String versionedStreamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", -6 - -19), JSON.getChars("", 63 * 31), getContextStr(), isRepeater));

		touch();

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(versionedStreamName);
				// Creation failure returns without queuing anything.
				if (streamStore == null)
					return;
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);	

				if (getDefaultStreamingStore() == null){
					setDefaultStreamingStore(streamStore);
				}		
			}
			else
			{
				streamStore.reset();
			}
			
			// Both messages below share this one sequence number; the window message carries the
			// manager's dvrWindowSeconds, not the store's.
			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder item = new DvrRepeaterHolder(4, sequence, versionedStreamName, manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(5 * 17, ""), Base64.lastIndexOf(37 * 45, ""), getContextStr(), item));

			repeaterItems.addItem(-1l, item);
			
			
			item = new DvrRepeaterHolder(9, sequence, versionedStreamName, dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(827 / 144, ""), JSON.getChars("", 123 + 23), getContextStr(), item));
			
			repeaterItems.addItem(-1l,  item);
		}
	}
	
	/**
	 * Marks the store's manifest as loaded when it is a DvrStreamStoreBase and queues the message
	 * built with 8 for repeaters, even when the store is unknown.
	 */
	@Override
	public void initialManifestEnd(String versionedStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", -66 - 20), JSON.getChars("", 54 - 5), getContextStr(), isRepeater));

		touch();

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			}
			
			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder item = new DvrRepeaterHolder(8, sequence, versionedStreamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 956 / 173), Base64.lastIndexOf(15 + 31, ""), getContextStr(), item));
			
			repeaterItems.addItem(-1l, item);
		}
	}

	/**
	 * Applies the window length to the store when it is a DvrStreamStoreBase and queues a window
	 * message carrying the same value.
	 */
	@Override
	public void initialAttributes(String versionedStreamName, int windowDurationSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(61 * 47, ""), JSON.getChars("", 265 / 49), getContextStr(), windowDurationSeconds, isRepeater));

		touch();

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(windowDurationSeconds);
			}

			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder item = new DvrRepeaterHolder(9, sequence, versionedStreamName, windowDurationSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 1114 / 202), Base64.lastIndexOf(15 + 69, ""), getContextStr(), item));
			
			repeaterItems.addItem(-1l, item);
		}

	}

	/**
	 * Builds a full snapshot of the default streaming store for a new repeater client: manifest,
	 * window seconds, manifest entries from six groups, state, and finally the message built with
	 * 8. Every item gets the current last sequence so the client continues from there. With no
	 * default store nothing is added.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> items)
	{
		IDvrStreamStore item = getDefaultStreamingStore();
		if (item == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", -39 - 37), JSON.getChars("", 101 + 124), getContextStr(), item));
			return;
		}

		IDvrManifest manifest = item.getManifest();

		long lastSequence = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", -33 - 58), JSON.getChars("", -31 - 51), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.getChars("", 70 - 19), getContextStr()), manifest);
		}

		String versionedStreamName = item.getStreamName();
		// Default identity for the entries: this server's GUID followed by the context string.
		String lastPuidNull = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		DvrRepeaterHolder manifestItem = new DvrRepeaterHolder(4, lastSequence, versionedStreamName, manifest);
		items.add(manifestItem);
		
		// window duration
		int windowDurationSeconds = item.getDvrStorageWindowSeconds();
		DvrRepeaterHolder wndItem = new DvrRepeaterHolder(9, lastSequence, versionedStreamName, windowDurationSeconds);
		items.add(wndItem);

		// Entries are read from the manifest by group number in this fixed order.
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, lastSequence, items, manifest.getRecordedEntries(999), lastPuidNull);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, lastSequence, items, manifest.getRecordedEntries(0), lastPuidNull);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, lastSequence, items, manifest.getRecordedEntries(998), lastPuidNull);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, lastSequence, items, manifest.getRecordedEntries(8), lastPuidNull);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, lastSequence, items, manifest.getRecordedEntries(9), lastPuidNull);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, lastSequence, items, manifest.getRecordedEntries(18), lastPuidNull);
		
		DvrStreamStoreState dvrStoreState = new DvrStreamStoreState(item.isRecording(), item.isRecordingPaused(), item.isLive(), item.canRecord(), item.canPlay());
		DvrRepeaterHolder stateItem = new DvrRepeaterHolder(7, lastSequence, versionedStreamName, dvrStoreState);
		items.add(stateItem);

		DvrRepeaterHolder createItem = new DvrRepeaterHolder(8, lastSequence, versionedStreamName);
		items.add(createItem);
	}

	/**
	 * Purges the range from the store, queues a purge message, and drops queued repeater items
	 * indexed below the lowest AV index in the range. A null or empty range or a null name only
	 * logs; an unknown store still has the message queued and the queue trimmed.
	 */
	@Override
	public void purgeManifestEntries(String versionedStreamName, DvrManifestEntryRangeGroup purgeRangeGroup)
	{
		touch();

		if(debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(8 - 7, ""), Base64.lastIndexOf(17 * 59, ""), getContextStr(), versionedStreamName));
		
		if (purgeRangeGroup == null || purgeRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1164 / 198, ""), Base64.lastIndexOf(51 + 36, ""), getContextStr()));
			return;
		}

		
		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-23 - -31, ""), Base64.lastIndexOf(35 * 9, ""), getContextStr(), versionedStreamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 695 / 119), Base64.lastIndexOf(11 - 23, ""), getContextStr(), versionedStreamName));
			}
			else{
				streamStore.purgeEntries(purgeRangeGroup);
			}
				
			
			long sequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder item = new DvrRepeaterHolder(6, sequence, versionedStreamName, purgeRangeGroup);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.getChars("", 574 / 191), JSON.getChars("", 25 * 11), getContextStr(), item));

			repeaterItems.addItem(-1l, item);
			
			// Trimming after queuing the purge message keeps the purge itself in the queue while
			// older entry messages are dropped.
			long lowestAVIndex = DvrRepeaterItemsHolder.getLowestAVIndex(purgeRangeGroup);
			repeaterItems.purgeItems(lowestAVIndex);
		}
	}

	/**
	 * Adds entries to the store and queues them for repeaters indexed by their lowest AV index, so
	 * a later purge can drop them. A null or empty list or a null name only logs; an unknown store
	 * still gets its message queued.
	 */
	@Override
	public void addManifestEntries(String versionedStreamName, List<DvrManifestEntry> manifestEntries, String puidNull)
	{
		touch();

		if(debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(9 * 59, ""), JSON.getChars("", 61 * 23), getContextStr(), versionedStreamName, manifestEntries));
		
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 76 + 110), JSON.getChars("", 29 * 11), getContextStr()));
			return;
		}

		if (versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(37 * 35, ""), JSON.getChars("", 109 + 28), getContextStr(), versionedStreamName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(versionedStreamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.getChars("", 1310 / 216), JSON.getChars("", 318 / 48), getContextStr(), versionedStreamName));
			}
			else{
				streamStore.addManifestEntries(manifestEntries);
			}
			
			long lowestAVIndex = DvrRepeaterItemsHolder.getLowestAVIndex(manifestEntries);
			
			long sequence = repeaterItems.getNextRepeaterSequence();
	
			// Without a given identity the entries carry this server's GUID followed by the
			// context string.
			if (puidNull == null){
				puidNull = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
			}
				
			DvrRepeaterHolder item = new DvrRepeaterHolder(5, sequence, versionedStreamName, manifestEntries, puidNull);
	
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-34 - 6, ""), JSON.getChars("", -33 - 3), getContextStr(), item));
	
			repeaterItems.addItem(lowestAVIndex, item);
		}
	}

	/**
	 * Fills repeaterAddItems from the queue relative to lastSequence, under the same lock the
	 * producers use.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterAddItems, long lastSequence)
	{
		synchronized (lock)
		{
			repeaterItems.getRepeaterItems(repeaterAddItems, lastSequence);
		}
	
	}
	
	/**
	 * Marks activity at the current wall clock time for the timeout check.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}
	
	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Returns a new list with zero, one or two entries: the Cupertino info first, then the
	 * PlayReady info, each only when set.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> infos = new ArrayList<IDvrEncryptionInfo>();
		
		if(cupertinoEncInfo != null)
			infos.add(cupertinoEncInfo);
		if(playReadyKeyInfo != null)
			infos.add(playReadyKeyInfo);
		
		return infos;
	}
	
	/**
	 * Cupertino setup runs before PlayReady; both finish before initStorage in init.
	 */
	protected void initEncryption()
	{
		this.initCupertinoEncryption();
		this.initPlayReadyEncryption();
	}

	/**
	 * Only the Cupertino key is rotated per chunk; the PlayReady key stays as set at init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		this.rotateCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		return this.hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	/*
	 * Cupertino Encryption Methods
	 */
	
	protected boolean hasCupertinoEncryption()
	{
		// True when API mode or a base URL is configured, even if no key was obtained, or when
		// Cupertino info is already set.
		return cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
	}	

	/**
	 * Picks one of three sources for the Cupertino key: the module hook in API mode, a server key
	 * with a URL built from the base URL, or existing packetizer encryption info; then logs what
	 * was set.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			// API based encryption
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			
			// Module functions fill encInfo; it is adopted only if it is valid afterwards.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			
			synchronized(encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = encInfo;
				}
			}
			
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			// server based encryption based on baseURL
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// Without a server key no Cupertino info is set in this mode.
			if (key != null)
			{
				// Module functions are told about the new key before the URL is built.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);

				String baseURL = cupertinoEncryptionBaseURL;
				
				if (!baseURL.endsWith(""))
					baseURL += "";
		
				// The key URL is the base URL followed by the application name, instance name and
				// URL-encoded stream name, then fixed text.
				String url = baseURL + appInstance.getApplication().getName() + ""
				+ appInstance.getName() + ""
				+ HTTPStreamerUtils.urlEncode(streamName)
				+ JSON.getChars("", 41 * 39) + JSON.getChars("", 154 / 33)
				+ JSON.getChars("", 61 * 13) + JSON.getChars("", 39 + 77)
				+ Base64.lastIndexOf(996 / 164, "") + Base64.lastIndexOf(34 - -39, "")
				+ JSON.getChars("", 7 * 59);
		
				synchronized(encLock)
				{
					// The info holds the key both as a hex string and as raw bytes, and is flagged
					// internal because the server made it.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, url);
					cupertinoEncInfo.setInternal(true);
				}
			}
		
		}
		else
		{
			CupertinoEncInfo temp = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (temp != null)
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = temp;
				}
			}
		}

		// The info is read back under the lock before logging, since key rotation may replace it.
		CupertinoEncInfo encInfo = null;
		synchronized(encLock)
		{
			encInfo = cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 19 * 11) + getContextStr() + Base64.lastIndexOf(96 + 116, "") + encInfo.getEncKey().substring(28) + Base64.lastIndexOf(-60 - 33, "") + encInfo.getEncUrl());
			}
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(logClass).info(JSON.getChars("", 31 * 21) + getContextStr() + Base64.lastIndexOf(33 * 45, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}
	}

	/**
	 * Only API mode rotates keys: module functions get a copy of the current info with the chunk
	 * id, and the copy replaces the current info only if it is valid and differs.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			// API based encryption
			CupertinoEncInfo info = null;
			
			// Cloning under the lock lets the hook edit a private copy without holding encLock
			// during the call.
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					info = new CupertinoEncInfo();
				else
					info = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, info, chunkId, 3);

			synchronized (encLock)
			{
				if (info.isValid())
				{
					info.setEncMethodIfNotSet();
		
					if (!info.equals(cupertinoEncInfo))
						cupertinoEncInfo = info;
				}
			}
		}
	}
	
	/**
	 * Starts from the packetizer's PlayReady info or an empty one, lets module functions fill it,
	 * and keeps it only if complete; otherwise playReadyKeyInfo stays unset.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);

		if (!encInfo.isComplete())
			encInfo = null;
		
		if (encInfo != null)
		{
			playReadyKeyInfo = encInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(49 * 5, "") + getContextStr() + Base64.lastIndexOf(63 * 17, "") + PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) + JSON.getChars("", -10 - -17) + encInfo.getKeyIdAsString());
		}
	
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		if(this.playReadyKeyInfo != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Shows the base name, both active stores, the version map and nextVersion.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(1710 / 252, ""), Base64.lastIndexOf(15 * 57, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}

}
