/*
 * Runs one named instance of an application. It holds the instance's settings and property sets.
 * It tracks connected clients, RTP sessions, HTTP streamer sessions, publishers and push-publish
 * sessions, and it fans lifecycle events out to sets of registered listeners. The constructor
 * builds the stream maps, per-type counters and contexts, copies timeouts from the vhost, and then
 * hands itself to the config loader; init afterwards loads the persistent shared objects. The
 * client, RTP, HTTP, publisher and touch-time state all share one read-write lock. Each listener
 * set is guarded by its own monitor and copied before callbacks run. Until setters replace them,
 * the instance also acts as its own alias provider and as its own packetizer, transcoder and DVR
 * control.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Implements the alias-provider and the three control interfaces itself. Because
 * streamNameAliasProvider and the three control fields start out as this, the methods
 * isLiveStreamPacketize, isLiveStreamTranscode, shouldDvrRecord and the resolve*Alias pair give
 * the default answers until a setter installs another implementation.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl,
        ILiveStreamDvrRecorderControl {

    /**
     * Adapter that lets each LicenseCounter validate through the owning application. The key array
     * is changed in place before it is handed on, so the caller sees the altered bytes afterwards.
     */
    class LicenseValidator implements ILicenseValidator {
        private ApplicationInstance instance = null;

        public LicenseValidator(ApplicationInstance instance) {
            this.instance = instance;
        }

        /**
         * XORs every byte of key with bytes taken from a BigInteger stored in
         * MediaStreamBase.sinfo, then delegates to the application's license validator with the
         * same, now modified, array.
         */
        public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] key) {
            // The cast requires the stored value to be a BigInteger; if the lookup returns null,
            // toByteArray on the next line throws NullPointerException.
            BigInteger sinfoKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 66 - '#'));
            byte[] keyBytes = sinfoKey.toByteArray();
            // Each key byte is XORed with keyBytes at index (i + 3) modulo its length, so the mask
            // wraps around a shorter array. With a 5-byte mask: key[0] uses keyBytes[3], key[2]
            // uses keyBytes[0] because 5 % 5 = 0, and key[4] uses keyBytes[2].
            for (int i = 0; i < key.length; i++) {
                key[i] ^= keyBytes[(i + 3) % keyBytes.length];
            }

            // The cast to the concrete Application class means this delegation works only when the
            // owning application is that class; any other IApplication implementation throws
            // ClassCastException here.
            return ((Application) instance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, key);
        }
    }

    /**
     * Counterpart of LicenseValidator for connection limits. It is installed on connectionCounter
     * at the end of the constructor, after the config has loaded.
     */
    class ConnectionValidator implements IConnectionValidator {
        private ApplicationInstance instance = null;

        public ConnectionValidator(ApplicationInstance instance) {
            this.instance = instance;
        }

        /**
         * Applies the same in-place XOR with an offset of three, using a BigInteger fetched under
         * a different lookup key, then delegates to the application's connection validator.
         */
        @Override
        public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key) {
            BigInteger sinfoKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(21 * 63, ""));
            byte[] keyBytes = sinfoKey.toByteArray();
            for (int i = 0; i < key.length; i++) {
                key[i] ^= keyBytes[(i + 3) % keyBytes.length];
            }
            // The caller's key array has already been modified by this point, so a caller that
            // reuses it sees the masked bytes.
            return ((Application) instance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, key);
        }
    }

    /**
     * Listener registered on connectionCounter in the constructor. It mirrors every accept, reject
     * and disconnect into the simple counter chosen by the holder's connection type. That type is
     * used directly as an index into an 8-element array, so only types 0 through 7 are accepted;
     * any other value throws ArrayIndexOutOfBoundsException.
     */
    class ConnectionNotifier implements IConnectionNotify {

        private ApplicationInstance instance = null;

        public ConnectionNotifier(ApplicationInstance l) {
            instance = l;
        }

        /**
         * Called by the main counter when a connection is admitted; passes the expiry and current
         * time through unchanged.
         */
        public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date expiryTime, long currentTime) {
            simpleConnectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, expiryTime, currentTime);
        }

        /**
         * Rejections also carry the limit that was hit, so the simple counter can record why the
         * connection was turned away.
         */
        public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int limit, Date expiryTime, long currentTime) {
            simpleConnectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, limit, expiryTime, currentTime);
        }

        /**
         * Called on disconnect; the expired flag tells the simple counter whether the connection
         * ended because its expiry time passed.
         */
        public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean expired, Date expiryTime, long currentTime) {
            simpleConnectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, expired, expiryTime, currentTime);
        }
    }

    /**
     * The constructor routes the name through fixName, so it is never empty right after
     * construction; setName stores its argument as given, without that substitution.
     */
    private String name = "";
    /**
     * Created in the constructor with a back-reference to this instance; holds the published
     * streams and the name groups built for media lists.
     */
    private MediaStreamMap streams = null;

    /**
     * Owning application; the vhost, config path, application path and running state are all
     * reached through it.
     */
    private IApplication application = null;
    /**
     * Default stream type; initClient copies it onto every new client, and the constructor's
     * packetizer check looks up its definition.
     */
    private String streamType = JSON.getChars("", 9 * 43);

    /**
     * General instance properties. When the vhost defines a particular key, the constructor copies
     * that value in before the config file loads, and the debug and FMLE flags are read from here
     * afterwards.
     */
    protected WMSProperties properties = new WMSProperties();
    /**
     * Separate property sets per subsystem, each returned by its own getter. Callers receive the
     * live object, so changes they make are seen by everything else that reads the same set.
     */
    protected WMSProperties streamProperties = new WMSProperties();
    protected WMSProperties mediaCasterProperties = new WMSProperties();
    protected WMSProperties mediaReaderProperties = new WMSProperties();
    protected WMSProperties mediaWriterProperties = new WMSProperties();
    protected WMSProperties rtpProperties = new WMSProperties();
    protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
    protected WMSProperties transcoderProperties = new WMSProperties();
    protected WMSProperties httpStreamerProperties = new WMSProperties();
    protected WMSProperties managerProperties = new WMSProperties();

    /**
     * Copied onto each client in initClient; changing it later affects only clients that connect
     * afterwards.
     */
    private boolean acceptConnection = true;
    /**
     * An empty value means the getter derives a path under the application path. The setter stores
     * the tag-expanded form and tries to create the directory.
     */
    private String streamStorageDir = "";
    private String rsoStorageDir = "";
    private String streamKeyDir = "";

    /**
     * Only the clients registered through initClient. RTP and HTTP sessions are kept in their own
     * collections, but all of them are guarded by clientsLock.
     */
    private List<IClient> clients = new ArrayList<IClient>();
    /**
     * Running total that grows with each client added, each RTP session added or newly registered,
     * and each addHTTPStreamerSession call. Nothing in this class ever decrements it, so it counts
     * arrivals, not current connections.
     */
    private int clientCountTotal = 0;
    /**
     * Read-write lock shared by clients, clientCountTotal, the RTP and HTTP session collections,
     * publishers and lastTouchTime. Readers copy under the read lock and work on the copy after
     * releasing it.
     */
    private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

    /**
     * Two shared-object sets chosen by the boolean passed to getSharedObjects and to the listener
     * methods: true selects rsoSharedObjects, which init points at a storage path and loads.
     */
    private ISharedObjects sharedObjects = new SharedObjects(false);
    private ISharedObjects rsoSharedObjects = new SharedObjects(true);

    /**
     * Each listener set is a HashSet guarded by synchronizing on the set itself. Registering the
     * same listener twice keeps one entry, and callbacks fire in no particular order.
     */
    private Set<IClientNotify> clientNotifiers = new HashSet<IClientNotify>();
    private Set<IRTPSessionNotify> rtpNotifiers = new HashSet<IRTPSessionNotify>();
    private Set<IHTTPSessionNotify> httpNotifiers = new HashSet<IHTTPSessionNotify>();
    private Set<IModuleNotify> moduleNotifiers = new HashSet<IModuleNotify>();
    private Set<IMediaWriterActionNotify> mediaWriterNotifiers = new HashSet<IMediaWriterActionNotify>();
    private Set<IPushPublishSessionNotify> pushPublishNotifiers = new HashSet<IPushPublishSessionNotify>();

    /**
     * Aggregate I/O counter. Live sessions add into it through updateIOPerformance, and sessions
     * being removed add their final figures here so the totals outlive them.
     */
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
    /**
     * Eight per-type counters filled in the constructor. Slot 0 receives clients and slot 1 RTP
     * sessions. Slots 2, 3 and 4 receive HTTP sessions of protocols 1, 0 and 2, and slot 6
     * receives removed protocol-4 HTTP sessions.
     */
    private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
    /**
     * Baseline for the aggregate delta in addIOPerformance(counter). It stays null until the first
     * call, so that first call passes null as the previous value.
     */
    private IOPerformanceCounter ioPerformanceBaseline = null;
    /**
     * Per-type baselines; each slot starts null and is replaced by a clone on every
     * addIOPerformance(type, counter) call.
     */
    private IOPerformanceCounter[] ioPerformanceBaselineByType = new IOPerformanceCounter[8];

    /**
     * Main connection counter. ConnectionNotifier listens on it, and shutdownClient calls its
     * disconnect under the vhost application lock.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * Twenty license counters, one per index 0 to 19, each created with its own index and sharing
     * licenseValidator; getLicenseCounter returns null for indexes 20 and above.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);

    /**
     * Simple per-type connection counters, indexed by connection type and updated only through
     * ConnectionNotifier.
     */
    private ConnectionCounterSimple[] simpleConnectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);

    /**
     * Source of the start date and running-time getters, and of the value updateLoggingDuration
     * publishes.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Wall-clock milliseconds of the most recent client, RTP or HTTP session removal; 0 until the
     * first removal.
     */
    private long clientRemoveTime = 0;

    /**
     * Two-way index of playing streams: name to list of streams, and stream to name. Both maps are
     * changed together inside the playStreamsByName monitor, so a stream is listed under at most
     * one name.
     */
    private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
    private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

    /**
     * Media casters for this instance, built in the constructor; shutdown, doWatchdog and the
     * start/reset helpers all go through it.
     */
    private MediaCasterStreamMap mediaCasterStreams = null;
    private Set<IMediaCasterNotify> mediaCasterNotifiers = new HashSet<IMediaCasterNotify>();

    private Set<IMediaReaderActionNotify> mediaReaderNotifiers = new HashSet<IMediaReaderActionNotify>();
    private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerNotifiers = new HashSet<ILiveStreamPacketizerActionNotify>();
    private Set<ILiveStreamTranscoderNotify> transcoderNotifiers = new HashSet<ILiveStreamTranscoderNotify>();

    /**
     * Module callback dispatcher; shutdownClient and shutdown call its onDisconnect, onAppStop and
     * onAppDestroy hooks.
     */
    private ModuleFunctions modFunctions = new ModuleFunctions();
    /**
     * Loaded modules keyed by name; the load/unload notices and getModuleInstance read from it.
     */
    private ModuleList moduleList = new ModuleList();

    /**
     * The timeouts and byte limits below are defaults. The constructor overwrites most of them
     * from the vhost when one exists, before the config file loads.
     */
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    private int maximumPendingWriteBytes = 0;
    /**
     * 512 * 1024 = 524288 bytes; unlike the write limit, this one is not copied from the vhost in
     * the constructor.
     */
    private int maximumPendingReadBytes = 512 * 1024; // 512 KB
    private int maximumSetBufferTime = 0;
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;
    private String[] allowDomains = null;
    /**
     * Only positive values are pushed onto clients in initClient, so the default of -1 leaves each
     * client's own idle frequency in place.
     */
    private int clientIdleFrequency = -1;

    /**
     * Copied from the vhost in the constructor when one exists; otherwise -1.
     */
    private int rtpIdleFrequency = -1;

    /**
     * Access strings copied onto every client in initClient; the instance only stores and hands
     * them on.
     */
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";

    /**
     * Fallback used by both RTP authentication getters whenever their own field is null.
     */
    private String defaultAuthenticationMethod = Base64.lastIndexOf(196 / 35, "");

    // if null, use the defaultAuthenticationMethod
    private String rtpPublishAuthenticationMethod = null;
    /**
     * A null value means getRTPPlayAuthenticationMethod returns defaultAuthenticationMethod
     * instead.
     */
    private String rtpPlayAuthenticationMethod = null;
    /**
     * Stored and returned as an integer code; this class does not interpret it.
     */
    private int rtpAVSyncMethod = 1;
    private int rtpMaxRTCPWaitTime = 10000;

    /**
     * 1000 * 90 = 90000, stored as given; only the getter and setter use it here.
     */
    private int rtspSessionTimeout = 1000 * 90;
    private int rtspMaximumPendingWriteBytes = 0;
    /**
     * All RTP sessions. rtpSessionsByName indexes only those registered through
     * registerPlayRTPSession whose RTSP stream has a name; empty name lists are dropped on
     * removal.
     */
    private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
    private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

    /**
     * Flat list of HTTP sessions. The two arrays below index sessions by protocol in 7 slots; a
     * session whose protocol falls outside 0 to 6 appears only in this flat list.
     */
    private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
    private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[7];

    /**
     * Push-publish sessions, both per stream and flat, always changed together inside
     * pushPublishLock so the two views stay in step.
     */
    private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
    private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
    private Object pushPublishLock = new Object();

    /**
     * Publishers added and removed under clientsLock; getPublishers hands out a copy.
     */
    private List<Publisher> publishers = new ArrayList<Publisher>();

    /**
     * Maximum number of missing ancestor levels ensureDirectoryExists will walk up. Zero or below
     * disables directory creation entirely.
     */
    private int maxStorageDirDepth = 25;
    /**
     * Maps stream names to files; defaults to the base mapper until setStreamFileMapper replaces
     * it.
     */
    private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

    /**
     * Raw comma-style list strings as configured. The parallel List fields hold the trimmed,
     * non-empty names parsed out by the setters.
     */
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    private List<String> liveStreamPacketizers = new ArrayList<String>();
    private List<String> liveStreamTranscoders = new ArrayList<String>();

    /**
     * Same raw-string and parsed-list pairing for HTTP streamers; containsHTTPStreamer checks the
     * parsed list.
     */
    private String httpStreamerList = null;
    private List<String> httpStreamers = new ArrayList<String>();

    /**
     * Starts as this instance, so the internalResolve* methods end in MediaCasterUtils alias-file
     * handling until another provider is set.
     */
    private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

    /**
     * HTTP streamer application contexts cached by streamer name.
     * getHTTPStreamerApplicationContext creates them lazily and holds this map's monitor while
     * doing so.
     */
    private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
    private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;

    /**
     * Created once in the constructor with this instance; returned by its getter without any
     * further setup here.
     */
    private DvrApplicationContext dvrApplicationContext = null;

    /**
     * Null until the first port range is added. While it is null, isRTPIncomingDatagramPortValid
     * rejects every port.
     */
    private List<DatagramPortRange> rtpDatagramPortRanges = null;

    /**
     * Pluggable decision hooks. shutdownLiveStreamPacketizers asks liveStreamPacketizerControl
     * before removing a packetizer.
     */
    private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
    private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
    private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

    /**
     * -1 until touch is first called; read and written only under clientsLock.
     */
    private long lastTouchTime = -1;
    /**
     * Stored and returned in whatever unit the caller uses; nothing in this class compares it with
     * lastTouchTime.
     */
    private int applicationInstanceTouchTimeout = 5000;

    /**
     * RTSP address settings kept for the RTP side; null bind address is the default, and the
     * others start from fixed strings.
     */
    private String rtspBindIpAddress = null;

    private String rtspConnectionIpAddress = JSON.getChars("", 15 * 13);
    private String rtspConnectionAddressType = Base64.lastIndexOf(117 + 113, "");

    private String rtspOriginIpAddress = JSON.getChars("", 27 + 35);
    private String rtspOriginAddressType = JSON.getChars("", 32 - -55);
    /**
     * Read from properties in the constructor and copied onto each client in initClient.
     */
    private boolean validateFMLEConnections = true;

    /**
     * DVR properties and the DVR recorder list. The DVR recorder control defaults to this
     * instance, whose shouldDvrRecord always returns true.
     */
    protected WMSProperties dvrProperties = new WMSProperties();
    private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
    private String dvrRecorderList = null;
    private List<String> dvrRecorders = new ArrayList<String>();
    private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderNotifiers = new HashSet<ILiveStreamDvrRecorderActionNotify>();
    private Set<IDvrStreamManagerActionNotify> dvrStreamManagerNotifiers = new HashSet<IDvrStreamManagerActionNotify>();

    /**
     * Null until setMediaListProvider is called; only the getter and setter touch it here.
     */
    private IMediaListProvider mediaListProvider = null;
    /**
     * Integer mode for RTP transport used by media casters, default 2; only stored and returned
     * here.
     */
    private int mediacasterRTPRTSPRTPTransportMode = 2;

    /**
     * Read from properties after the config loads, using the current value as the default.
     */
    private boolean debugAppTimeout = false;

    /**
     * Raw VOD timed-text provider string and the names parsed from it; the getter for the parsed
     * list returns the live list.
     */
    private String vodTimedTextProviderList;
    private ArrayList<String> vodTimedTextProviders = new ArrayList<String>();

    protected WMSProperties timedTextProperties = new WMSProperties();

    /**
     * Filters consulted by isMediaCacheSourceAllowed; the getter returns the live list, so callers
     * fill it directly.
     */
    private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();

    /**
     * Stream recorder properties, exposed only through its getter.
     */
    private WMSProperties streamRecorderProperties = new WMSProperties();

    /**
     * The order of steps matters. Maps, contexts, counters and vhost-derived defaults are set up
     * before loadAppConfigFile, so the loader can call back into a fully built object. The
     * connection validator, debug flag, FMLE flag and name-group delay are applied after it, so
     * they see the loaded values.
     */
    ApplicationInstance(String name, IApplication application)
    {
        // fixName turns an empty name into a fixed default; a null name throws
        // NullPointerException there.
        this.name = fixName(name);
        this.application = application;

        // The stream and media-caster maps take this instance, so they must be built before
        // anything that reaches streams, including the config load.
        streams = new MediaStreamMap(this);

        mediaCasterStreams = new MediaCasterStreamMap(this);

        transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
        dvrApplicationContext = new DvrApplicationContext(this);

        // Wires the main connection counter to the per-type simple counters. Every accept, reject
        // or disconnect it reports is mirrored by ConnectionNotifier.
        ConnectionNotifier completeNotifyer = new ConnectionNotifier(this);
        connectionCounter.addConnectionListener((IConnectionNotify) completeNotifyer);

        // Java arrays of collections start with null elements, so every protocol slot must be
        // filled before any HTTP session is added or counted.
        for (int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++)
            httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();

        for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
            httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

        // One loop fills both 8-element arrays; it relies on ioPerformanceByType and
        // simpleConnectionCounters having the same length.
        for (int i = 0; i < ioPerformanceByType.length; i++) {
            ioPerformanceByType[i] = new IOPerformanceCounter();
            simpleConnectionCounters[i] = new ConnectionCounterSimple();
        }

        // Each of the 20 license counters gets its own index and the shared validator, which XORs
        // keys and then delegates to the application.
        for (int i = 0; i < licenseCounters.length; i++) {
            licenseCounters[i] = new LicenseCounter(i);
            licenseCounters[i].setLicenseValidator(licenseValidator);
        }

        // With no vhost, the field defaults stay in place and no vhost property is copied.
        IVHost vhost = application.getVHost();
        if (vhost != null) {
            applicationTimeout = vhost.getApplicationTimeout();
            pingTimeout = vhost.getPingTimeout();
            validationFrequency = vhost.getValidationFrequency();
            maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
            maximumSetBufferTime = vhost.getMaximumSetBufferTime();
            rtpIdleFrequency = vhost.getRTPIdleFrequency();
            // If the vhost properties contain one particular key, a vhost value is copied into
            // properties, so the config load and later reads can find it.
            if (vhost.getProperties().containsKey(Base64.lastIndexOf(59 + 42, "")))
                properties.put(Base64.lastIndexOf(17 * 27, ""), vhost.getProperties().get(Base64.lastIndexOf(1178 / 188, "")));
        }

        // load the config file after the properties are set
        this.loadAppConfigFile();

        // Installed only after the config load, so validation through this counter cannot start
        // before settings are in place.
        connectionCounter.setConnectionValidator((IConnectionValidator) connectionValidator);

        // Both flags take their current field values as defaults, so a missing property leaves
        // them as they were.
        debugAppTimeout = properties.getPropertyBoolean(Base64.lastIndexOf(67 + 13, ""), debugAppTimeout);

        validateFMLEConnections = properties.getPropertyBoolean(JSON.getChars("", 2 - -47), validateFMLEConnections);

        // The name-group remove delay comes from stream properties and keeps the map's existing
        // value when the property is absent.
        streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(Base64.lastIndexOf(-34 - -16, ""), streams.getNameGroupRemoveDelayTime()));

        // The list is non-empty only if setLiveStreamPacketizerList ran during the config load.
        // When the stream type's definition lacks a particular boolean property, or has it set
        // false, a warning naming the context, stream type and packetizer list is logged. Nothing
        // is changed.
        if (liveStreamPacketizers.size() > 0) {
            String streamType = getStreamType();

            StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamItem != null) {
                if (!streamItem.getProperties().getPropertyBoolean(Base64.lastIndexOf(7 * 61, ""), false))
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(
                            JSON.getChars("", 57 + 70) + getContextStr() + JSON.getChars("", 46 - -34) + streamType + Base64.lastIndexOf(-46 - 59, "")
                                    + liveStreamPacketizerList + Base64.lastIndexOf(49 * 37, ""));
            }
        }
    }

    /**
     * Points the persistent shared objects at getRsoStoragePath, which may create directories
     * while the application is running, and then loads them. It is a separate step from
     * construction.
     */
    public void init() {
        rsoSharedObjects.setStorageDir(this.getRsoStoragePath());
        rsoSharedObjects.load();
    }

    /**
     * Copies instance-level defaults onto the new client, adds and counts it under the write lock,
     * and then fires onClientConnect after the lock is released, so listeners never run while the
     * lock is held.
     */
    public void initClient(IClient client) {
        client.setStreamType(streamType);
        client.setAcceptConnection(acceptConnection);
        client.setStreamVideoSampleAccess(streamVideoSampleAccess);
        client.setStreamAudioSampleAccess(streamAudioSampleAccess);
        client.setStreamReadAccess(streamReadAccess);
        client.setStreamWriteAccess(streamWriteAccess);
        client.setSharedObjectReadAccess(sharedObjectReadAccess);
        client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
        client.setLiveStreamPacketizerList(liveStreamPacketizerList);
        client.setLiveStreamTranscoderList(liveStreamTranscoderList);
        client.setValidateFMLEConnections(validateFMLEConnections);

        // Only a positive idle frequency is applied; the default -1 leaves the client's own
        // setting untouched.
        if (this.getClientIdleFrequency() > 0)
            client.setIdleFrequency(this.getClientIdleFrequency());

        clientsLock.writeLock().lock();
        try {
            // The add and the running-total increment happen under one write lock, so
            // getClientCount and getClientCountTotal never see one without the other.
            clients.add(client);
            clientCountTotal++;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(65 + 56, ""), e);
        } finally {
            clientsLock.writeLock().unlock();
        }

        // Listeners see the client only after it is already in the clients list, so getClients
        // inside onClientConnect includes it.
        notifyClientConnect(client);
    }

    /**
     * Rebuilds an expected byte array from a copy of ModuleConnect.keyBytes XORed with two
     * BigInteger-derived masks, then compares it byte by byte with connectKey. On the first
     * mismatch it logs both bytes and calls System.exit(1), which ends the whole JVM, not just
     * this instance. connectKey must be at least as long as ModuleConnect.keyBytes, or the
     * comparison throws.
     */
    private static void verifyConnectKey(byte[] connectKey) {
        byte[] testKey = new byte[ModuleConnect.keyBytes.length];
        System.arraycopy(ModuleConnect.keyBytes, 0, testKey, 0, ModuleConnect.keyBytes.length);

        BigInteger vhostKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(59 * 49, ""));
        BigInteger appKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.getChars("", 677 / 141));

        byte[] keyBytes = vhostKey.toByteArray();
        byte[] keyBytes2 = appKey.toByteArray();
        // The first mask is read at (i + 11) and the second at (i + 8), each modulo its own
        // length. With a 4-byte first mask and a 3-byte second mask, byte 0 uses mask1[3] and
        // mask2[2], and byte 1 uses mask1[0] and mask2[0].
        for (int i = 0; i < ModuleConnect.keyBytes.length; i++) {
            testKey[i] ^= keyBytes[(i + 11) % keyBytes.length];
            testKey[i] ^= keyBytes2[(i + 8) % keyBytes2.length];
            if (connectKey[i] != testKey[i]) {
                WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 53 * 23) + connectKey[i] + "" + testKey[i]);
                System.exit(1);
            }
        }
    }

    /**
     * Tears a client down in fixed stages, each in its own try so a failure in one does not stop
     * the rest. The stages are module onDisconnect, listener notices, shared-object cleanup,
     * removal from the list, folding in its I/O totals, connection-counter disconnect, and finally
     * the remove timestamp.
     */
    public void shutdownClient(IClient client) {
        try {
            ModuleFunctions modFunctions = this.getModFunctions();

            if (modFunctions != null) {
                modFunctions.onDisconnect(client);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(57 - 63, ""), e);
        }

        // Listeners are told before the client leaves the clients list, so they can still find it
        // through getClients.
        try {
            notifyClientDisconnect(client);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 215 / 60), e);
        }

        // Both the temporary and persistent shared objects drop the client, so neither keeps a
        // reference to it after disconnect.
        try {
            sharedObjects.removeClient(client);
            rsoSharedObjects.removeClient(client);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 444 / 72), e);
        }

        // Removal takes the write lock, matching initClient, so counts and snapshots never see a
        // half-removed client.
        clientsLock.writeLock().lock();
        try {
            clients.remove(client);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(27 * 57, ""), e);
        } finally {
            clientsLock.writeLock().unlock();
        }

        // Folds the client's I/O figures into the aggregate and the type-0 counter so its traffic
        // still counts after it disappears. The casts assume a Client implementation; any other
        // type is logged and skipped.
        try {
            ((Client) client).addIOPerformance(ioPerformance);
            ((Client) client).addIOPerformance2(ioPerformanceByType[0]);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 41 * 57), e);
        }

        try {
            Object keyObj = null;
            // Builds a key from a copy of ModuleConnect.keyBytes XORed with a BigInteger-derived
            // mask at offset (i + 11) modulo its length, the same first pass verifyConnectKey
            // makes.
            byte[] key = new byte[ModuleConnect.keyBytes.length];
            System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
            BigInteger vhostKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(1583 / 249, ""));
            byte[] keyBytes = vhostKey.toByteArray();
            for (int i = 0; i < key.length; i++) {
                key[i] ^= keyBytes[(i + 11) % keyBytes.length];
            }

            // The disconnect runs under the vhost's application write lock, so it cannot overlap
            // other work that holds that lock.
            WMSReadWriteLock readWriteLock = getVHost().getApplicationLock();
            readWriteLock.writeLock().lock();
            try {
                connectionCounter.disconnect(((Client) client).getConnectionHolder(), key);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 57 - 52), e);
            } finally {
                readWriteLock.writeLock().unlock();
            }
            // The same array passed to disconnect is checked here, so any in-place change the
            // counter makes to it is part of what verifyConnectKey compares.
            verifyConnectKey(key);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", -41 - -9), e);
        }

        // Set even if earlier stages failed, so callers watching getClientRemoveTime always see
        // the attempt.
        clientRemoveTime = System.currentTimeMillis();
    }

    /**
     * Ends every client, RTP session and HTTP session while holding the vhost application write
     * lock. It iterates the copies returned by the getters, so sessions that remove themselves
     * during the sweep do not disturb the loops.
     */
    public void disconnectAllClients() {
        IVHost vhost = application.getVHost();

        WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
        readWriteLock.writeLock().lock();
        try {
            // clients
            IClient client;
            // getClients returns a fresh list, so vhost.killClient can remove clients from the
            // real list while this loop runs.
            List<IClient> clients = (List<IClient>) getClients();
            Iterator<IClient> iclient = clients.iterator();
            while (iclient.hasNext()) {
                client = iclient.next();
                if (client == null)
                    continue;
                try {
                    // Clients are ended through the vhost by ID; a failure for one client is
                    // logged with its ID, and the loop carries on.
                    vhost.killClient(client.getClientId());
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("",
                            32 - 13) + client.getClientId() + Base64.lastIndexOf(792 / 139, ""), e);
                }
            }

            // rtp sessions
            RTPSession rtpSession;
            RTPContext rtpContext = vhost.getRTPContext();
            List<RTPSession> rtpSessions = getRTPSessions();
            Iterator<RTPSession> irtpSession = rtpSessions.iterator();
            while (irtpSession.hasNext()) {
                rtpSession = irtpSession.next();
                try {
                    if (rtpSession != null) {
                        // The I/O session is closed before the RTP context shuts the RTP session
                        // down; a null I/O session skips only the close.
                        BaseIoSession session = rtpSession.getIoSession();
                        if (session != null)
                            session.close();
                        rtpContext.shutdownRTPSession(rtpSession);
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf(29 * 51, ""), e);
                }
            }

            // http sessions
            IHTTPStreamerSession httpSession;
            List<IHTTPStreamerSession> httpSessions = getHTTPStreamerSessions();
            Iterator<IHTTPStreamerSession> ihttpSession = httpSessions.iterator();
            while (ihttpSession.hasNext()) {
                httpSession = ihttpSession.next();
                if (httpSession == null)
                    continue;
                try {
                    // Each HTTP session's own shutdown is called; exceptions are logged per
                    // session so the others still shut down.
                    httpSession.shutdown();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 5 - -59), e);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.getChars("", 69 - 42), e);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Stops the media casters and removes DVR recorders first, then runs the module stop and
     * destroy hooks, and only then sends module unload notices to listeners.
     */
    public void shutdown(boolean doFinalWatchdog, boolean lastStream) {
        // The true argument is passed straight to the media-caster map; this method does not
        // otherwise decide how the casters shut down.
        mediaCasterStreams.shutdown(true);
        shutdownDvrRecorders();

        ModuleFunctions modFunctions = getModFunctions();
        modFunctions.onAppStop(this);
        modFunctions.onAppDestroy(this);
        notifyModuleUnloadAll();
    }

    /**
     * For each stream, re-splits the instance's packetizer list and removes each named packetizer
     * that the packetizer control accepts for the stream. Packetizers whose definition is a
     * repeater, or whose definition sets a particular boolean property true, are kept.
     */
    protected void shutdownLiveStreamPacketizers() {
        Iterator<IMediaStream> i = streams.getStreams().iterator();

        while (i.hasNext()) {
            IMediaStream mediaStream = i.next();
            String streamName = mediaStream.getName();
            Object pauseMap = null;
            Map<String, LiveStreamPacketizerItem> pauseMap2 = new HashMap<String, LiveStreamPacketizerItem>();
            // A null or empty list skips the stream entirely, so nothing is removed when no
            // packetizers were configured.
            if (liveStreamPacketizerList != null && liveStreamPacketizerList.length() > 0) {
                LiveStreamPacketizerList appPacketizerList = application.getVHost().getLiveStreamPacketizerList();

                String[] lspArray = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.lastIndexOf(7 * 31, ""));
                for (int index = 0; index < lspArray.length; index++) {
                    String lspName = lspArray[index].trim();
                    // The control (this instance unless replaced) decides per stream; the default
                    // isLiveStreamPacketize always returns true.
                    if (lspName.length() > 0 && getLiveStreamPacketizerControl().isLiveStreamPacketize(lspName, mediaStream)) {
                        LiveStreamPacketizerItem packetizerItem = appPacketizerList.getLiveStreamPacketizerDef(lspName);
                        // A name with no definition in the vhost list yields null and is skipped
                        // rather than removed.
                        if (packetizerItem != null && (!packetizerItem.isRepeater()
                                && !packetizerItem.getProperties().getPropertyBoolean(JSON.getChars("", 927 / 190), false)))
                            streams.removeLiveStreamPacketizer(streamName, lspName);
                    }
                }

            }
        }

    }

    /**
     * Removes the DVR recorder for every stream name currently in the map.
     */
    protected void shutdownDvrRecorders() {
        Iterator<IMediaStream> i = streams.getStreams().iterator();

        while (i.hasNext()) {
            IMediaStream mediaStream = i.next();
            String streamName = mediaStream.getName();
            streams.removeDvrRecorder(streamName);
        }

    }

    /**
     * Returns a fixed default when the name is empty. A null name throws NullPointerException on
     * length().
     */
    public static String fixName(String name) {
        if (name.length() == 0)
            return Base64.lastIndexOf(49 * 45, "");

        return name;
    }

    /**
     * Prefers a file at the application's config path. Otherwise, if Bootstrap has a config URL,
     * it loads from that URL with the encoded vhost name, a fixed value and the application name
     * appended as parameters. With neither, it logs an error and the defaults stay.
     */
    private final void loadAppConfigFile() {
        String appInstanceConfig = application.getConfigPath();
        if (new File(appInstanceConfig).exists()) {
            ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appInstanceConfig));
        } else {
            if (Bootstrap.getConfigURL() != null) {
                // Each value passes through URLUtils.encodeValue so names containing URL-reserved
                // characters survive as query parameters.
                String configUrl = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
                        Base64.lastIndexOf(-16 - -64, "") + URLUtils.encodeValue(getVHost().getName()) + Base64.lastIndexOf(23 - -26, "")
                                + URLUtils.encodeValue(JSON.getChars("", 63 * 55)) + Base64.lastIndexOf(1 + 97, "") + URLUtils.encodeValue(getApplication().getName()));
                ApplicationUtils.loadConfigFile(this, configUrl);
            } else {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 335 / 110) + appInstanceConfig);
            }
        }
    }

    /**
     * Looks each key up again through getModuleItem, then notifies the module listeners of its
     * load.
     */
    public void notifyModuleLoadAll() {
        Set<String> mKeys = moduleList.getModuleItems().keySet();
        for (String mkey : mKeys) {
            notifyModuleLoad(moduleList.getModuleItem(mkey));
        }
    }

    /**
     * Same walk as notifyModuleLoadAll, firing unload notices; shutdown calls it after the module
     * destroy hook.
     */
    public void notifyModuleUnloadAll() {
        Set<String> mKeys = moduleList.getModuleItems().keySet();
        for (String mkey : mKeys) {
            notifyModuleUnload(moduleList.getModuleItem(mkey));
        }
    }

    public IApplication getApplication() {
        return application;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the name as given, without fixName's empty-name substitution.
     */
    public void setName(String appInstanceName) {
        name = appInstanceName;
    }

    public MediaStreamMap getStreams() {
        return streams;
    }

    /**
     * Delegates on every call, so it reflects whatever vhost the application currently reports.
     */
    public IVHost getVHost() {
        return application.getVHost();
    }

    /**
     * Returns the explicit directory unchanged when one is set. Otherwise it builds the
     * application path plus a fixed subdirectory. Only while the application is running does it
     * create that directory and a child named after the instance, and append the instance name.
     * Example with application path /apps/live and instance _i: running gives /apps/live/<sub>/_i,
     * not running gives /apps/live/<sub>.
     */
    public String getStreamStoragePath() {
        String streamStoragePath = streamStorageDir;

        if (streamStoragePath.length() == 0) {
            streamStoragePath = application.getApplicationPath() + File.separatorChar + JSON.getChars("", 13 * 45);
            if (application.isRunning()) {
                Object pauseMap = null;
                try {
                    File streamFileDir = new File(streamStoragePath);
                    // mkdir creates a single level and returns false instead of throwing when the
                    // parent is missing, so a missing application path leaves the directory absent
                    // without any log.
                    if (!streamFileDir.exists())
                        streamFileDir.mkdir();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(53 * 39, ""), e);
                }

                // The instance name is appended only on this running branch, which is why the
                // returned path differs when the application is stopped.
                streamStoragePath += File.separatorChar + name;
                try {
                    File streamFileDir = new File(streamStoragePath);
                    if (!streamFileDir.exists())
                        streamFileDir.mkdir();

                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 22 - -62), e);
                }

            }
        }

        return streamStoragePath;
    }

    /**
     * Same scheme as getStreamStoragePath, with a different fixed subdirectory for key files and
     * the explicit streamKeyDir taking precedence.
     */
    public String getStreamKeyPath() {
        String streamKeyPath = streamKeyDir;

        if (streamKeyPath.length() == 0) {
            streamKeyPath = application.getApplicationPath() + File.separatorChar + JSON.getChars("", 76 - 45);
            if (application.isRunning()) {
                Object pauseMap = null;

                try {
                    File keyFileDir = new File(streamKeyPath);
                    if (!keyFileDir.exists())
                        keyFileDir.mkdir();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(52 + 123, ""), e);
                }

                // As with stream storage, the per-instance child directory is created and appended
                // only while the application is running.
                streamKeyPath += File.separatorChar + name;
                try {
                    File keyFileDir = new File(streamKeyPath);
                    if (!keyFileDir.exists())
                        keyFileDir.mkdir();

                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(35 * 35, ""), e);
                }

            }
        }

        return streamKeyPath;
    }

    /**
     * Same scheme again for persistent shared objects; init passes this path to rsoSharedObjects
     * before loading them.
     */
    public String getRsoStoragePath() {
        String streamStoragePath = rsoStorageDir;

        if (streamStoragePath.length() == 0) {
            streamStoragePath = application.getApplicationPath() + File.separatorChar + JSON.getChars("", 62 + 59);
            if (application.isRunning()) {
                Object pauseMap = null;
                try {
                    File streamFileDir = new File(streamStoragePath);
                    if (!streamFileDir.exists())
                        streamFileDir.mkdir();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(45 * 51, ""), e);
                }

                // Creating the instance-named child keeps each instance's persistent shared
                // objects in its own directory.
                streamStoragePath += File.separatorChar + name;
                try {
                    File streamFileDir = new File(streamStoragePath);
                    if (!streamFileDir.exists())
                        streamFileDir.mkdir();

                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(7 * 31, ""), e);
                }

            }
        }

        return streamStoragePath;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    /**
     * The annotation keeps this property set out of MBean exposure while still letting code read
     * it.
     */
    @NoMBean
    public WMSProperties getManagerProperties() {
        return managerProperties;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    /**
     * Controls only the default handed to future clients in initClient; existing clients keep the
     * value they were given.
     */
    public boolean isAcceptConnection() {
        return acceptConnection;
    }

    public void setAcceptConnection(boolean acceptConnection) {
        this.acceptConnection = acceptConnection;
    }

    /**
     * Exposes the shared lock so callers can hold it across several reads of the client and
     * session collections.
     */
    public WMSReadWriteLock getClientsLockObj() {
        return clientsLock;
    }

    /**
     * Counts only clients added through initClient; RTP and HTTP sessions have their own counts.
     */
    public int getClientCount() {
        int retVal = 0;

        clientsLock.readLock().lock();
        try {
            retVal = clients.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(67 - 10, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Read under the read lock so the value is consistent with the write-locked increments in
     * initClient and the add methods.
     */
    public int getClientCountTotal() {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            retVal = clientCountTotal;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 37 - -19), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Adds one to the running total without registering any client.
     */
    public void incClientCountTotal() {
        clientsLock.readLock().lock();
        try {
            clientCountTotal++;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 57 * 41), e);
        } finally {
            clientsLock.readLock().unlock();
        }
    }

    /**
     * Returns a copy, so callers can iterate it while clients connect or disconnect.
     */
    public List<IClient> getClients() {
        List<IClient> retVal = new ArrayList<IClient>();

        clientsLock.readLock().lock();
        try {
            retVal.addAll(clients);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 67 - 9), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Ignores the index, logs a warning and returns null; getClientById and getClients are the
     * lookups that return clients.
     */
    public IClient getClient(int idx) {
        IClient retVal = null;

        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(870 / 139, ""));

        return retVal;
    }

    /**
     * Looks the client up through the vhost by ID, so it can return a client that belongs to
     * another instance.
     */
    public IClient getClientById(int id) {
        return getVHost().getClient(id);
    }

    public ISharedObjects getSharedObjects() {
        return this.getSharedObjects(false);
    }

    /**
     * true selects the persistent set loaded in init, false the temporary one.
     */
    public ISharedObjects getSharedObjects(boolean isPersistent) {
        return isPersistent ? this.rsoSharedObjects : this.sharedObjects;
    }

    /**
     * Registration and removal synchronize on the set so they cannot clash with the snapshot
     * copies the notify methods take.
     */
    public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
        synchronized (liveStreamPacketizerNotifiers) {
            liveStreamPacketizerNotifiers.add(listener);
        }
    }

    public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener) {
        synchronized (liveStreamPacketizerNotifiers) {
            liveStreamPacketizerNotifiers.remove(listener);
        }
    }

    /**
     * DVR stream managers are routed to the DVR create notice and return early, so packetizer
     * listeners never see them. For other packetizers, listeners are copied under the set's
     * monitor and called outside it. A listener may therefore add or remove listeners without a
     * ConcurrentModificationException, but an exception from one listener stops the rest from
     * being called.
     */
    public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName) {
        if (liveStreamPacketizer instanceof IDvrStreamManager) {
            notifyDvrStreamManagerCreate((IDvrStreamManager) liveStreamPacketizer, streamName);
            // while dvr stream managers do extend from LiveStreamPacketizer they have their
            // own events so we don't want to call them here
            return;
        }

        Object pauseMap = null;
        ArrayList<ILiveStreamPacketizerActionNotify> listeners;

        synchronized (liveStreamPacketizerNotifiers) {
            listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerNotifiers);
        }

        Iterator<ILiveStreamPacketizerActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamPacketizerActionNotify listener = iter.next();
            listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
        }
    }

    /**
     * Same routing as the create notice: DVR stream managers get only the DVR destroy notice.
     */
    public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer) {
        if (liveStreamPacketizer instanceof IDvrStreamManager) {
            notifyDvrStreamManagerDestroy((IDvrStreamManager) liveStreamPacketizer);
            // while dvr stream managers do extend from LiveStreamPacketizer they have their
            // own events so we don't want to call them here
            return;
        }

        Object pauseMap = null;
        ArrayList<ILiveStreamPacketizerActionNotify> listeners;

        synchronized (liveStreamPacketizerNotifiers) {
            listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerNotifiers);
        }

        Iterator<ILiveStreamPacketizerActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamPacketizerActionNotify listener = iter.next();
            listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
        }
    }

    /**
     * DVR stream managers get the DVR init notice without the stream name, which this method
     * otherwise passes to packetizer listeners.
     */
    public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName) {
        if (liveStreamPacketizer instanceof IDvrStreamManager) {
            notifyDvrStreamManagerInit((IDvrStreamManager) liveStreamPacketizer);
            // while dvr stream managers do extend from LiveStreamPacketizer they have their
            // own events so we don't want to call them here
            return;
        }

        Object pauseMap = null;
        ArrayList<ILiveStreamPacketizerActionNotify> listeners;

        synchronized (liveStreamPacketizerNotifiers) {
            listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerNotifiers);
        }

        Iterator<ILiveStreamPacketizerActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamPacketizerActionNotify listener = iter.next();
            listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
        }
    }

    /**
     * Transcoder listeners share one set; all three transcoder notices copy it before calling out.
     */
    public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
        synchronized (transcoderNotifiers) {
            transcoderNotifiers.add(listener);
        }
    }

    public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
        synchronized (transcoderNotifiers) {
            transcoderNotifiers.remove(listener);
        }
    }

    /**
     * Listeners are called outside the monitor with no try/catch, so one listener's exception
     * skips the ones after it.
     */
    public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<ILiveStreamTranscoderNotify> listeners;

        synchronized (transcoderNotifiers) {
            listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
        }

        Iterator<ILiveStreamTranscoderNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamTranscoderNotify listener = iter.next();
            listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
        }
    }

    /**
     * Same snapshot-then-call pattern as the create notice, passing the stream the transcoder was
     * attached to.
     */
    public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<ILiveStreamTranscoderNotify> listeners;

        synchronized (transcoderNotifiers) {
            listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
        }

        Iterator<ILiveStreamTranscoderNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamTranscoderNotify listener = iter.next();
            listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
        }
    }

    /**
     * Init notice with the same snapshot pattern and the same exception behaviour.
     */
    public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<ILiveStreamTranscoderNotify> listeners;

        synchronized (transcoderNotifiers) {
            listeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
        }

        Iterator<ILiveStreamTranscoderNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamTranscoderNotify listener = iter.next();
            listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
        }
    }

    /**
     * Media reader listeners; the five reader notices below all snapshot this set before calling
     * out.
     */
    public void addMediaReaderListener(IMediaReaderActionNotify listener) {
        synchronized (mediaReaderNotifiers) {
            mediaReaderNotifiers.add(listener);
        }
    }

    public void removeMediaReaderListener(IMediaReaderActionNotify listener) {
        synchronized (mediaReaderNotifiers) {
            mediaReaderNotifiers.remove(listener);
        }
    }

    /**
     * Reader notices do not catch listener exceptions, unlike the media-caster notices, so one
     * failure ends the fan-out.
     */
    public void notifyMediaReaderCreate(IMediaReader mediaReader) {
        Object pauseMap = null;
        ArrayList<IMediaReaderActionNotify> listeners;

        synchronized (mediaReaderNotifiers) {
            listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
        }

        Iterator<IMediaReaderActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaReaderActionNotify listener = i.next();
            listener.onMediaReaderCreate(mediaReader);
        }
    }

    /**
     * Same pattern; the stream argument is passed through unchanged.
     */
    public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<IMediaReaderActionNotify> listeners;

        synchronized (mediaReaderNotifiers) {
            listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
        }

        Iterator<IMediaReaderActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaReaderActionNotify listener = i.next();
            listener.onMediaReaderInit(mediaReader, stream);
        }
    }

    /**
     * Same pattern for the open event.
     */
    public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<IMediaReaderActionNotify> listeners;

        synchronized (mediaReaderNotifiers) {
            listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
        }

        Iterator<IMediaReaderActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaReaderActionNotify listener = i.next();
            listener.onMediaReaderOpen(mediaReader, stream);
        }
    }

    /**
     * Same pattern for metadata extraction.
     */
    public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<IMediaReaderActionNotify> listeners;

        synchronized (mediaReaderNotifiers) {
            listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
        }

        Iterator<IMediaReaderActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaReaderActionNotify listener = i.next();
            listener.onMediaReaderExtractMetaData(mediaReader, stream);
        }
    }

    /**
     * Same pattern for the close event.
     */
    public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) {
        Object pauseMap = null;
        ArrayList<IMediaReaderActionNotify> listeners;

        synchronized (mediaReaderNotifiers) {
            listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
        }

        Iterator<IMediaReaderActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaReaderActionNotify listener = i.next();
            listener.onMediaReaderClose(mediaReader, stream);
        }
    }

    /**
     * Both overloads add into one set of IMediaCasterNotify; the second compiles only because
     * IMediaCasterNotify2 is a subtype of it, and one remove method serves both.
     */
    public void addMediaCasterListener(IMediaCasterNotify listener) {
        synchronized (mediaCasterNotifiers) {
            mediaCasterNotifiers.add(listener);
        }
    }

    /**
     * A listener registered here also receives every basic media-caster notice; the extended
     * callbacks below reach only listeners of this type.
     */
    public void addMediaCasterListener(IMediaCasterNotify2 listener) {
        synchronized (mediaCasterNotifiers) {
            mediaCasterNotifiers.add(listener);
        }
    }

    public void removeMediaCasterListener(IMediaCasterNotify listener) {
        synchronized (mediaCasterNotifiers) {
            mediaCasterNotifiers.remove(listener);
        }
    }

    /**
     * Media-caster notices wrap each listener call in its own try, logging failures so every later
     * listener is still called.
     */
    public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                l.onMediaCasterCreate(mediaCaster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(555 / 148, ""), e);
            }
        }
    }

    /**
     * Same per-listener error isolation for destroy.
     */
    public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                l.onMediaCasterDestroy(mediaCaster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1118 / 223, ""), e);
            }
        }
    }

    /**
     * Player registration notice, with per-listener error isolation.
     */
    public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaPlay) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                l.onRegisterPlayer(mediaCaster, mediaPlay);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(49 * 49, ""), e);
            }
        }
    }

    /**
     * Player unregistration notice, with per-listener error isolation.
     */
    public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaPlay) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                l.onUnRegisterPlayer(mediaCaster, mediaPlay);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(118 + 26, ""), e);
            }
        }
    }

    /**
     * Tells listeners which stream a media caster now feeds, with per-listener error isolation.
     */
    public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                l.onSetSourceStream(mediaCaster, mediaStream);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 792 / 198), e);
            }
        }
    }

    /**
     * Only listeners that implement IMediaCasterNotify2 receive the connect and stream events;
     * plain IMediaCasterNotify listeners are skipped silently.
     */
    public void notifyMediaCasterConnectStart(IMediaCaster caster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                if (l instanceof IMediaCasterNotify2)
                    ((IMediaCasterNotify2) l).onConnectStart(caster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 155 / 41), e);
            }
        }
    }

    /**
     * Connect-success event for IMediaCasterNotify2 listeners only.
     */
    public void notifyMediaCasterConnectSuccess(IMediaCaster caster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                if (l instanceof IMediaCasterNotify2)
                    ((IMediaCasterNotify2) l).onConnectSuccess(caster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(717 / 135, ""), e);
            }
        }
    }

    /**
     * Connect-failure event for IMediaCasterNotify2 listeners only.
     */
    public void notifyMediaCasterConnectFailure(IMediaCaster caster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                if (l instanceof IMediaCasterNotify2)
                    ((IMediaCasterNotify2) l).onConnectFailure(caster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 29 + 124), e);
            }
        }
    }

    /**
     * Stream-start event for IMediaCasterNotify2 listeners only.
     */
    public void notifyMediaCasterStreamStart(IMediaCaster caster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                if (l instanceof IMediaCasterNotify2)
                    ((IMediaCasterNotify2) l).onStreamStart(caster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 33 * 41), e);
            }
        }
    }

    /**
     * Stream-stop event for IMediaCasterNotify2 listeners only.
     */
    public void notifyMediaCasterStreamStop(IMediaCaster caster) {
        Object pauseMap = null;
        ArrayList<IMediaCasterNotify> listeners;

        synchronized (mediaCasterNotifiers) {
            listeners = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
        }

        Iterator<IMediaCasterNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaCasterNotify l = i.next();
            try {
                if (l instanceof IMediaCasterNotify2)
                    ((IMediaCasterNotify2) l).onStreamStop(caster);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 53 + 26), e);
            }
        }
    }

    /**
     * Client listeners receive connect, disconnect, accept and reject notices through the snapshot
     * methods below.
     */
    public void addClientListener(IClientNotify listener) {
        synchronized (clientNotifiers) {
            clientNotifiers.add(listener);
        }
    }

    public void removeClientListener(IClientNotify listener) {
        synchronized (clientNotifiers) {
            clientNotifiers.remove(listener);
        }
    }

    /**
     * RTP session listeners, used by the create and destroy notices.
     */
    public void addRTPListener(IRTPSessionNotify listener) {
        synchronized (rtpNotifiers) {
            rtpNotifiers.add(listener);
        }
    }

    public void removeRTPListener(IRTPSessionNotify listener) {
        synchronized (rtpNotifiers) {
            rtpNotifiers.remove(listener);
        }
    }

    /**
     * Snapshot-then-call, with no exception handling around listener calls.
     */
    public void notifyRTPSessionCreate(RTPSession rtpSession) {
        Object pauseMap = null;
        ArrayList<IRTPSessionNotify> listeners;

        synchronized (rtpNotifiers) {
            listeners = new ArrayList<IRTPSessionNotify>(rtpNotifiers);
        }

        Iterator<IRTPSessionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IRTPSessionNotify listener = i.next();
            listener.onRTPSessionCreate(rtpSession);
        }
    }

    /**
     * Destroy notice for RTP sessions, same pattern.
     */
    public void notifyRTPSessionDestroy(RTPSession rtpSession) {
        Object pauseMap = null;
        ArrayList<IRTPSessionNotify> listeners;

        synchronized (rtpNotifiers) {
            listeners = new ArrayList<IRTPSessionNotify>(rtpNotifiers);
        }

        Iterator<IRTPSessionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IRTPSessionNotify listener = i.next();
            listener.onRTPSessionDestroy(rtpSession);
        }
    }

    /**
     * HTTP session listeners; the notices pass this instance along with the session.
     */
    public void addHTTPListener(IHTTPSessionNotify listener) {
        synchronized (httpNotifiers) {
            httpNotifiers.add(listener);
        }
    }

    public void removeHTTPListener(IHTTPSessionNotify listener) {
        synchronized (httpNotifiers) {
            httpNotifiers.remove(listener);
        }
    }

    /**
     * Listeners receive this instance as the first argument, so one listener registered on several
     * instances can tell them apart.
     */
    public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession) {
        Object pauseMap = null;
        ArrayList<IHTTPSessionNotify> listeners;

        synchronized (httpNotifiers) {
            listeners = new ArrayList<IHTTPSessionNotify>(httpNotifiers);
        }

        Iterator<IHTTPSessionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IHTTPSessionNotify listener = i.next();
            listener.notifyHTTPSessionCreate(this, httpSession);
        }
    }

    /**
     * Destroy counterpart of the HTTP create notice.
     */
    public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
        Object pauseMap = null;
        ArrayList<IHTTPSessionNotify> listeners;

        synchronized (httpNotifiers) {
            listeners = new ArrayList<IHTTPSessionNotify>(httpNotifiers);
        }

        Iterator<IHTTPSessionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IHTTPSessionNotify listener = i.next();
            listener.notifyHTTPSessionDestroy(this, httpSession);
        }
    }

    /**
     * Media writer listeners for write-complete and metadata events.
     */
    public void addMediaWriterListener(IMediaWriterActionNotify listener) {
        synchronized (mediaWriterNotifiers) {
            mediaWriterNotifiers.add(listener);
        }
    }

    public void removeMediaWriterListener(IMediaWriterActionNotify listener) {
        synchronized (mediaWriterNotifiers) {
            mediaWriterNotifiers.remove(listener);
        }
    }

    /**
     * Passes the stream and the written file to each listener in a snapshot.
     */
    public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file) {
        Object pauseMap = null;
        ArrayList<IMediaWriterActionNotify> listeners;

        synchronized (mediaWriterNotifiers) {
            listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
        }

        Iterator<IMediaWriterActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaWriterActionNotify listener = i.next();
            listener.onWriteComplete(stream, file);
        }
    }

    /**
     * Passes the metadata map itself, so a listener that changes it changes what the next listener
     * sees.
     */
    public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata) {
        Object pauseMap = null;
        ArrayList<IMediaWriterActionNotify> listeners;

        synchronized (mediaWriterNotifiers) {
            listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
        }

        Iterator<IMediaWriterActionNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IMediaWriterActionNotify listener = i.next();
            listener.onFLVAddMetadata(stream, metadata);
        }
    }

    /**
     * Module listeners, notified one module at a time by notifyModuleLoadAll and
     * notifyModuleUnloadAll.
     */
    public void addModuleListener(IModuleNotify listener) {
        synchronized (moduleNotifiers) {
            moduleNotifiers.add(listener);
        }
    }

    public void removeModuleListener(IModuleNotify listener) {
        synchronized (moduleNotifiers) {
            moduleNotifiers.remove(listener);
        }
    }

    /**
     * Snapshot of listeners, each told about one module item.
     */
    public void notifyModuleLoad(ModuleItem moduleItem) {
        Object pauseMap = null;
        ArrayList<IModuleNotify> listeners;
        synchronized (moduleNotifiers) {
            listeners = new ArrayList<IModuleNotify>(moduleNotifiers);
        }

        Iterator<IModuleNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IModuleNotify listener = i.next();
            listener.onModuleLoad(moduleItem);
        }
    }

    /**
     * Unload counterpart; shutdown reaches it through notifyModuleUnloadAll.
     */
    public void notifyModuleUnload(ModuleItem moduleItem) {
        Object pauseMap = null;
        ArrayList<IModuleNotify> listeners;

        synchronized (moduleNotifiers) {
            listeners = new ArrayList<IModuleNotify>(moduleNotifiers);
        }

        Iterator<IModuleNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IModuleNotify listener = i.next();
            listener.onModuleUnload(moduleItem);
        }
    }

    /**
     * Called from initClient after the client is registered and the lock released.
     */
    public void notifyClientConnect(IClient client) {
        Object pauseMap = null;
        ArrayList<IClientNotify> listeners;

        synchronized (clientNotifiers) {
            listeners = new ArrayList<IClientNotify>(clientNotifiers);
        }

        Iterator<IClientNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IClientNotify listener = i.next();
            listener.onClientConnect(client);
        }
    }

    /**
     * Called from shutdownClient before the client leaves the clients list.
     */
    public void notifyClientDisconnect(IClient client) {
        Object pauseMap = null;
        ArrayList<IClientNotify> listeners;

        synchronized (clientNotifiers) {
            listeners = new ArrayList<IClientNotify>(clientNotifiers);
        }

        Iterator<IClientNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IClientNotify listener = i.next();
            listener.onClientDisconnect(client);
        }
    }

    /**
     * Accept notice; nothing in this class calls it, so acceptance is reported by other code.
     */
    public void notifyClientAccept(IClient client) {
        Object pauseMap = null;
        ArrayList<IClientNotify> listeners;

        synchronized (clientNotifiers) {
            listeners = new ArrayList<IClientNotify>(clientNotifiers);
        }

        Iterator<IClientNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IClientNotify listener = i.next();
            listener.onClientAccept(client);
        }
    }

    /**
     * Reject notice, same snapshot pattern.
     */
    public void notifyClientReject(IClient client) {
        Object pauseMap = null;
        ArrayList<IClientNotify> listeners;

        synchronized (clientNotifiers) {
            listeners = new ArrayList<IClientNotify>(clientNotifiers);
        }

        Iterator<IClientNotify> i = listeners.iterator();
        while (i.hasNext()) {
            IClientNotify listener = i.next();
            listener.onClientReject(client);
        }
    }

    /**
     * Stream listeners live in the stream map, not in a set here.
     */
    public void addMediaStreamListener(IMediaStreamNotify listener) {
        streams.addMediaStreamListener(listener);
    }

    public void removeMediaStreamListener(IMediaStreamNotify listener) {
        streams.removeMediaStreamListener(listener);
    }

    /**
     * The flag picks which of the two shared-object sets gets the listener; it must match the flag
     * later passed to removal.
     */
    public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent) {
        if (isPersistent) {
            rsoSharedObjects.addSharedObjectListener(listener);
        } else {
            sharedObjects.addSharedObjectListener(listener);
        }
    }

    public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent) {
        if (isPersistent) {
            rsoSharedObjects.removeSharedObjectListener(listener);
        } else {
            sharedObjects.removeSharedObjectListener(listener);
        }
    }

    /**
     * Snapshots the client, RTP and HTTP lists under the read lock, copying only non-empty lists.
     * After releasing the lock, it passes the aggregate counter to each session's
     * addIOPerformance. It returns that same shared counter, not a copy.
     */
    public IOPerformanceCounter updateIOPerformance() {
        List<IClient> clientsCopy = null;
        List<RTPSession> rtpCopy = null;
        List<IHTTPStreamerSession> httpCopy = null;

        clientsLock.readLock().lock();
        try {
            if (clients.size() > 0) {
                clientsCopy = new ArrayList<IClient>();
                clientsCopy.addAll(clients);
            }
            if (rtpSessions.size() > 0) {
                rtpCopy = new ArrayList<RTPSession>();
                rtpCopy.addAll(rtpSessions);
            }
            if (httpStreamerSessions.size() > 0) {
                httpCopy = new ArrayList<IHTTPStreamerSession>();
                httpCopy.addAll(httpStreamerSessions);
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 68 + 102), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        if (clientsCopy != null) {
            Iterator<IClient> i = clientsCopy.iterator();
            while (i.hasNext()) {
                // The cast assumes every registered client is a Client; any other IClient
                // implementation throws ClassCastException here.
                Client c = (Client) i.next();
                c.addIOPerformance(ioPerformance);
            }
        }

        if (httpCopy != null) {
            Iterator<IHTTPStreamerSession> i = httpCopy.iterator();
            while (i.hasNext()) {
                IHTTPStreamerSession s = i.next();
                s.addIOPerformance(ioPerformance);
            }
        }

        if (rtpCopy != null) {
            Iterator<RTPSession> i = rtpCopy.iterator();
            while (i.hasNext()) {
                RTPSession s = i.next();
                s.addIOPerformance(ioPerformance);
            }
        }

        return ioPerformance;
    }

    /**
     * Feeds one per-type counter from only the matching sessions. Type 0 uses clients, type 1 RTP
     * sessions, and types 2, 3 and 4 the HTTP sessions of protocols 1, 0 and 2. Other types from 0
     * to 7 return their counter unchanged. A type outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException before the lock is taken.
     */
    public IOPerformanceCounter updateIOPerformance(int type) {
        List<IClient> clientsCopy = null;
        List<RTPSession> rtpCopy = null;
        List<IHTTPStreamerSession> httpCopy = null;

        IOPerformanceCounter ioCounter = ioPerformanceByType[type];

        clientsLock.readLock().lock();
        try {
            if (type == 0 && clients.size() > 0) {
                clientsCopy = new ArrayList<IClient>();
                clientsCopy.addAll(clients);
            }
            if (type == 1 && rtpSessions.size() > 0) {
                rtpCopy = new ArrayList<RTPSession>();
                rtpCopy.addAll(rtpSessions);
            }
            if (type == 2 || type == 3 || type == 4) {
                // map the counter type to the HTTP session protocol
                int protocol = -1;
                // Example: type 2 selects protocol 1 and copies httpStreamerSessionsByProtocol[1];
                // type 3 selects protocol 0.
                switch (type) {
                    case 2:
                        protocol = 1;
                        break;
                    case 3:
                        protocol = 0;
                        break;
                    case 4:
                        protocol = 2;
                        break;
                }
                // The bound check keeps the protocol inside the 7 slots before it is used as an
                // index.
                if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
                    if (httpStreamerSessionsByProtocol[protocol].size() > 0) {
                        httpCopy = new ArrayList<IHTTPStreamerSession>();
                        httpCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
                    }
                }
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", -26 - -19), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        if (clientsCopy != null) {
            Iterator<IClient> i = clientsCopy.iterator();
            while (i.hasNext()) {
                Client c = (Client) i.next();
                c.addIOPerformance2(ioCounter);
            }
        }

        if (httpCopy != null) {
            Iterator<IHTTPStreamerSession> i = httpCopy.iterator();
            while (i.hasNext()) {
                IHTTPStreamerSession s = i.next();
                s.addIOPerformance2(ioCounter);
            }
        }

        if (rtpCopy != null) {
            Iterator<RTPSession> i = rtpCopy.iterator();
            while (i.hasNext()) {
                RTPSession s = i.next();
                s.addIOPerformance2(ioCounter);
            }
        }

        return ioCounter;
    }

    /**
     * Refreshes the per-type counter, clones it, and passes the clone and the previous baseline to
     * counter.addDifference. The clone becomes the new baseline. The first call for a type passes
     * a null baseline. It returns the live per-type counter, not the clone.
     */
    public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter counter) {
        updateIOPerformance(type);
        IOPerformanceCounter newVal = ioPerformanceByType[type].clone();
        counter.addDifference(newVal, ioPerformanceBaselineByType[type]);
        ioPerformanceBaselineByType[type] = newVal;
        return ioPerformanceByType[type];
    }

    /**
     * Same baseline scheme for the aggregate: refresh, clone, addDifference against the previous
     * clone, then store the clone.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter) {
        updateIOPerformance();
        IOPerformanceCounter newVal = ioPerformance.clone();
        counter.addDifference(newVal, ioPerformanceBaseline);
        ioPerformanceBaseline = newVal;
        return ioPerformance;
    }

    public IOPerformanceCounter getIOPerformanceCounter() {
        return ioPerformance;
    }

    /**
     * The type indexes the 8-slot array directly, so values outside 0 to 7 throw.
     */
    public IOPerformanceCounter getIOPerformanceCounter(int type) {
        return ioPerformanceByType[type];
    }

    /**
     * These getters read the aggregate as last refreshed; call updateIOPerformance first to
     * include live session traffic.
     */
    public long getMessagesInCount() {
        return ioPerformance.getMessagesInCount();
    }

    public long getMessagesInCountRate() {
        return ioPerformance.getMessagesInCountRate();
    }

    public long getMessagesOutCount() {
        return ioPerformance.getMessagesOutCount();
    }

    public long getMessagesOutCountRate() {
        return ioPerformance.getMessagesOutCountRate();
    }

    public long getMessagesInBytes() {
        return ioPerformance.getMessagesInBytes();
    }

    public double getMessagesInBytesRate() {
        return ioPerformance.getMessagesInBytesRate();
    }

    public long getMessagesOutBytes() {
        return ioPerformance.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate() {
        return ioPerformance.getMessagesOutBytesRate();
    }

    public ConnectionCounter getConnectionCounter() {
        return connectionCounter;
    }

    /**
     * Indexed directly; types outside 0 to 7 throw ArrayIndexOutOfBoundsException.
     */
    public ConnectionCounterSimple getConnectionCounter(int type) {
        return simpleConnectionCounters[type];
    }

    public IConnectionValidator getConnectionValidator() {
        return connectionValidator;
    }

    public ILicenseValidator getLicenseValidator() {
        return licenseValidator;
    }

    public String getDateStarted() {
        return elapsedTimer.getDateString();
    }

    public String getTimeRunning() {
        return elapsedTimer.getTimeString();
    }

    public double getTimeRunningSeconds() {
        return elapsedTimer.getTimeSeconds();
    }

    /**
     * Publishes the elapsed time divided by 1000.0 as a global log value; for example, 2500
     * becomes 2.5.
     */
    public void updateLoggingDuration() {
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(82 - 14, ""), new Double(elapsedTimer.getTime() / 1000.0));
    }

    public long getClientRemoveTime() {
        return clientRemoveTime;
    }

    public void setClientRemoveTime(long clientRemoveTime) {
        this.clientRemoveTime = clientRemoveTime;
    }

    /**
     * Passes a null parameter array to the varargs overload, which AMFUtils.convertParams turns
     * into the message parameters.
     */
    public void broadcastMsg(List<IClient> clients, String event) {
        broadcastMsg(clients, event, (Object[]) null);
    }

    /**
     * Converts the parameters once and sends the same AMF array to every client in the given list.
     * Null entries are skipped, and a non-Client entry throws ClassCastException and ends the
     * broadcast.
     */
    public void broadcastMsg(List<IClient> clients, String event, Object... params) {
        AMFData[] msgParams = AMFUtils.convertParams(params);

        Iterator<IClient> i = clients.iterator();
        while (i.hasNext()) {
            Client c = (Client) i.next();
            if (c == null)
                continue;

            c.callInternal(event, null, msgParams);
        }
    }

    public void broadcastMsg(String event) {
        broadcastMsg(event, (Object[]) null);
    }

    /**
     * Broadcasts to a copy of this instance's clients taken under the read lock; unlike the list
     * overload, null entries are not skipped here.
     */
    public void broadcastMsg(String event, Object... params) {
        AMFData[] msgParams = AMFUtils.convertParams(params);

        List<IClient> clientsList = null;

        clientsLock.readLock().lock();
        try {
            clientsList = new ArrayList<IClient>(clients);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 1646 / 245), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        Iterator<IClient> i = clientsList.iterator();
        while (i.hasNext()) {
            Client c = (Client) i.next();
            c.callInternal(event, null, msgParams);
        }
    }

    /**
     * Removes any earlier registration first, so re-adding moves a stream between names. Example:
     * stream S under "a", then addPlayStreamByName(S, "b") takes S out of "a" (dropping "a" if
     * that empties it) and adds it to "b".
     */
    public void addPlayStreamByName(IMediaStream stream, String name) {
        synchronized (playStreamsByName) {
            removePlayStreamByName(stream);

            playStreamNames.put(stream, name);

            List<IMediaStream> streamList = playStreamsByName.get(name);
            if (streamList != null) {
                streamList.add(stream);
            } else {
                streamList = new ArrayList<IMediaStream>();
                streamList.add(stream);
                playStreamsByName.put(name, streamList);
            }
        }
    }

    /**
     * Does nothing for a stream that was never added; drops the name key once its list is empty,
     * so the counts never report zero.
     */
    public void removePlayStreamByName(IMediaStream stream) {
        synchronized (playStreamsByName) {
            String name = playStreamNames.get(stream);
            if (name != null) {
                playStreamNames.remove(stream);

                List<IMediaStream> streamList = playStreamsByName.get(name);
                if (streamList != null) {
                    streamList.remove(stream);
                    if (streamList.size() == 0)
                        playStreamsByName.remove(name);
                }
            }
        }
    }

    /**
     * Returns a snapshot of the list sizes; names with no streams are absent rather than mapped to
     * 0.
     */
    public Map<String, Integer> getPlayStreamCountsByName() {
        Map<String, Integer> retVal = new HashMap<String, Integer>();
        synchronized (playStreamsByName) {
            Iterator<String> i = playStreamsByName.keySet().iterator();
            while (i.hasNext()) {
                String name = i.next();
                retVal.put(name, new Integer(playStreamsByName.get(name).size()));
            }
        }
        return retVal;
    }

    /**
     * Returns 0 for an unknown name, because empty names are removed from the map.
     */
    public int getPlayStreamCount(String name) {
        int count = 0;
        synchronized (playStreamsByName) {
            List<IMediaStream> streamList = playStreamsByName.get(name);
            if (streamList != null) {
                count = streamList.size();
            }
        }

        return count;
    }

    /**
     * Returns a copy for a known name and null, not an empty list, for an unknown one.
     */
    public List<IMediaStream> getPlayStreamsByName(String streamName) {
        synchronized (playStreamsByName) {
            List<IMediaStream> streamList = playStreamsByName.get(streamName);
            if (streamList != null)
                return new ArrayList<IMediaStream>(streamList);
            return null;
        }
    }

    public MediaCasterStreamMap getMediaCasterStreams() {
        return mediaCasterStreams;
    }

    /**
     * Each watchdog runs in its own try, so a media-caster failure does not skip the stream
     * watchdog.
     */
    public void doWatchdog() {
        try {
            mediaCasterStreams.doWatchdog();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 91 - 73), e);
        }

        try {
            streams.doWatchdog();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", -33 - 5), e);
        }
    }

    public int getStreamCount() {
        return streams.getCount();
    }

    public ModuleFunctions getModFunctions() {
        return modFunctions;
    }

    public ModuleList getModuleList() {
        return moduleList;
    }

    /**
     * Returns null both for an unknown module name and for a module whose item has no instance.
     */
    public Object getModuleInstance(String moduleName) {

        Object moduleInstance = null;

        ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
        if (moduleItem != null) {
            moduleInstance = moduleItem.getInstance();
        }

        return moduleInstance;
    }

    /**
     * Returns the source value of the published stream, or -1 when no stream by that name exists.
     */
    public int getPublishStreamIdByName(String name) {
        IMediaStream pstream = streams.getStream(name);
        return pstream == null ? -1 : pstream.getSrc();
    }

    public int getApplicationTimeout() {
        return applicationTimeout;
    }

    public void setApplicationTimeout(int applicationTimeout) {
        this.applicationTimeout = applicationTimeout;
    }

    public int getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimeout(int pingTimeout) {
        this.pingTimeout = pingTimeout;
    }

    public int getValidationFrequency() {
        return validationFrequency;
    }

    public void setValidationFrequency(int validationFrequency) {
        this.validationFrequency = validationFrequency;
    }

    public int getMaximumPendingWriteBytes() {
        return maximumPendingWriteBytes;
    }

    public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
        this.maximumPendingWriteBytes = maximumPendingWriteBytes;
    }

    public int getMaximumSetBufferTime() {
        return maximumSetBufferTime;
    }

    public void setMaximumSetBufferTime(int maximumSetBufferTime) {
        this.maximumSetBufferTime = maximumSetBufferTime;
    }

    public String getRepeaterOriginUrl() {
        return repeaterOriginUrl;
    }

    public void setRepeaterOriginUrl(String repeaterOriginUrl) {
        this.repeaterOriginUrl = repeaterOriginUrl;
    }

    public String getRepeaterQueryString() {
        return repeaterQueryString;
    }

    public void setRepeaterQueryString(String repeaterQueryString) {
        this.repeaterQueryString = repeaterQueryString;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it affect this instance.
     */
    public String[] getAllowDomains() {
        return allowDomains;
    }

    public void setAllowDomains(String[] allowDomains) {
        this.allowDomains = allowDomains;
    }

    /**
     * Splits the value on a separator, trims each piece and drops empty ones. Null input, or input
     * made only of blanks, leaves allowDomains null rather than an empty array. Example: pieces
     * "a", "  " and " b" give {"a", "b"}.
     */
    public void parseAllowDomains(String vhostAllowDomains) {

        if (vhostAllowDomains == null) {
            allowDomains = null;
            return;
        }

        allowDomains = null;
        List<String> allowDomainsList = new ArrayList<String>();

        String[] adlist = vhostAllowDomains.split(Base64.lastIndexOf(485 / 158, ""));
        for (int index = 0; index < adlist.length; index++) {
            String domain = adlist[index].trim();
            if (domain.length() > 0) {
                allowDomainsList.add(domain);
            }
        }

        if (allowDomainsList.size() > 0) {
            allowDomains = allowDomainsList.toArray(new String[0]);
        }
    }

    public int getClientIdleFrequency() {
        return clientIdleFrequency;
    }

    public void setClientIdleFrequency(int clientIdleFrequency) {
        this.clientIdleFrequency = clientIdleFrequency;
    }

    /**
     * Builds a tag map from the vhost name and home path (only when a vhost exists), the
     * application name and this instance's name. It expands the storage string through
     * SystemUtils.expandEnvironmentVariables and logs the input and result at debug level.
     */
    public String decodeStorageDir(String storageDir) {
        Map<String, String> tagMap = new HashMap<String, String>();

        if (getVHost() != null) {
            tagMap.put(Base64.lastIndexOf(54 - -56, ""), getVHost().getName());
            tagMap.put(Base64.lastIndexOf(-44 + 108, ""), getVHost().getHomePath());
        }

        tagMap.put(Base64.lastIndexOf(754 / 126, ""), getApplication().getName());
        if (this != null)
            tagMap.put(JSON.getChars("", 34 - -31), this.getName());

        String decodedDir = SystemUtils.expandEnvironmentVariables(storageDir, tagMap);
        WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 96 - 16) + storageDir + "" + decodedDir);

        return decodedDir;
    }

    /**
     * Walks up from the directory until it reaches an existing ancestor, pushing each missing
     * segment onto the front of a stack, then creates the segments from the top down. It returns
     * without creating anything if maxStorageDirDepth is zero or below, if the path starts with a
     * fixed prefix, or if the walk hits the depth limit.
     */
    private final void ensureDirectoryExists(String dir) {
        if (maxStorageDirDepth <= 0)
            return;

        ArrayList<String> stack = new ArrayList<String>();

        String dirPath = dir.replace("", "");

        File dirFile = new File(dirPath);
        WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(48 - -14, "") + dirFile);

        // Paths starting with this fixed prefix are left alone; no ancestor walk or mkdir is
        // attempted for them.
        if (dirPath.startsWith(Base64.lastIndexOf(133 / 39, "")))
            return;

        int level = 0;
        while (!dirFile.exists()) {
            String parentDirPath = dirFile.getParent();
            WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 41 * 27) + parentDirPath);

            // getParent returns null at the top of an absolute or relative path, so the walk stops
            // there and creation starts from that file.
            if (parentDirPath == null)
                break;

            // Each segment keeps its leading separator, because the substring starts at the
            // parent's length. For /a/b/c with parent /a/b the segment is /c, which is appended
            // directly to the path later.
            String fName = dirFile.toString().substring(parentDirPath.length(), dirFile.toString().length());
            WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 46 - 11) + fName);
            stack.add(0, fName);
            dirFile = new File(parentDirPath);
            level++;

            // Exactly maxStorageDirDepth missing levels is already too many. With a limit of 2 and
            // two missing levels, level reaches 2 on the second step, a warning is logged and
            // nothing is created; only fewer missing levels than the limit proceed.
            if (level >= maxStorageDirDepth) {
                WMSLoggerFactory.getLogger(null)
                        .warn(JSON.getChars("", -10 - -35) + maxStorageDirDepth + Base64.lastIndexOf(107 - 61, "") + dir);
                break;
            }
        }

        if (level >= maxStorageDirDepth)
            return;

        // Example: only /a exists and the directory is /a/b/c. The stack is ["/b", "/c"], so /a/b
        // and then /a/b/c are created.
        String filePath = dirFile.getAbsolutePath();
        for (String pName : stack) {
            filePath += pName;
            File childDir = new File(filePath);
            try {
                WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(59 - 55, "") + childDir);
                // mkdir signals failure by returning false, not by throwing, so the loop keeps
                // going after a failed level; only an exception breaks it.
                childDir.mkdir();
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(null).error(JSON.getChars("", -13 - 43) + filePath + JSON.getChars("", 80 - 55), e);
                break;
            }
        }
    }

    public String getStreamStorageDir() {
        return streamStorageDir;
    }

    /**
     * Expands tags first, stores the expanded form, and then tries to create the directory, so the
     * getter returns the expanded path and never re-derives it.
     */
    public void setStreamStorageDir(String streamStorageDir) {
        this.streamStorageDir = this.decodeStorageDir(streamStorageDir);
        this.ensureDirectoryExists(this.streamStorageDir);
    }

    public String getStreamKeyDir() {
        return streamKeyDir;
    }

    /**
     * Same expand, store and create sequence for the key directory.
     */
    public void setStreamKeyDir(String streamKeyDir) {
        this.streamKeyDir = this.decodeStorageDir(streamKeyDir);
        this.ensureDirectoryExists(this.streamKeyDir);
    }

    public String getRsoStorageDir() {
        return rsoStorageDir;
    }

    /**
     * Same expand, store and create sequence. init reads this path, so setting it after init does
     * not move shared objects that were already loaded.
     */
    public void setRsoStorageDir(String rsoStorageDir) {
        this.rsoStorageDir = this.decodeStorageDir(rsoStorageDir);
        this.ensureDirectoryExists(this.rsoStorageDir);
    }

    public String getStreamVideoSampleAccess() {
        return streamVideoSampleAccess;
    }

    public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
        this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    public String getStreamAudioSampleAccess() {
        return streamAudioSampleAccess;
    }

    public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
        this.streamAudioSampleAccess = streamAudioSampleAccess;
    }

    public String getStreamReadAccess() {
        return streamReadAccess;
    }

    public void setStreamReadAccess(String streamReadAccess) {
        this.streamReadAccess = streamReadAccess;
    }

    public String getStreamWriteAccess() {
        return streamWriteAccess;
    }

    public void setStreamWriteAccess(String streamWriteAccess) {
        this.streamWriteAccess = streamWriteAccess;
    }

    public String getSharedObjectReadAccess() {
        return sharedObjectReadAccess;
    }

    public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
        this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    public String getSharedObjectWriteAccess() {
        return sharedObjectWriteAccess;
    }

    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
        this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }

    /**
     * A null override falls back to defaultAuthenticationMethod, so clearing the setter with null
     * restores the default.
     */
    public String getRTPPublishAuthenticationMethod() {
        return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
    }

    public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod) {
        this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
    }

    /**
     * Same null fallback as the publish method.
     */
    public String getRTPPlayAuthenticationMethod() {
        return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
    }

    public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod) {
        this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
    }

    public int getRTPMaxRTCPWaitTime() {
        return rtpMaxRTCPWaitTime;
    }

    public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime) {
        this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
    }

    public int getRTPAVSyncMethod() {
        return rtpAVSyncMethod;
    }

    public void setRTPAVSyncMethod(int rtpAVSyncMethod) {
        this.rtpAVSyncMethod = rtpAVSyncMethod;
    }

    /**
     * Returns a copy of the sessions registered under that stream name; an unknown name gives an
     * empty list, not null.
     */
    public List<RTPSession> getRTPSessions(String name) {
        List<RTPSession> retVal = new ArrayList<RTPSession>();
        clientsLock.readLock().lock();
        try {
            List<RTPSession> streamList = rtpSessionsByName.get(name);
            if (streamList != null) {
                retVal.addAll(streamList);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(63 - -56, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    public List<RTPSession> getRTPSessions() {
        List<RTPSession> retVal = new ArrayList<RTPSession>();
        clientsLock.readLock().lock();
        try {
            retVal.addAll(rtpSessions);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 442 / 136), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Snapshot of per-name session counts taken under the read lock.
     */
    public Map<String, Integer> getRTPSessionCountsByName() {
        Map<String, Integer> retVal = new HashMap<String, Integer>();
        clientsLock.readLock().lock();
        try {
            Iterator<String> i = rtpSessionsByName.keySet().iterator();
            while (i.hasNext()) {
                String name = i.next();
                retVal.put(name, rtpSessionsByName.get(name).size());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(1232 / 238, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Returns 0 for names with no registered sessions.
     */
    public int getRTPSessionCount(String name) {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            List<RTPSession> streamList = rtpSessionsByName.get(name);
            if (streamList != null) {
                retVal = streamList.size();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(121 - 111, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    public int getRTPSessionCount() {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            retVal = rtpSessions.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 63 + 52), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Counts and appends the session with no duplicate check and no name index entry. Calling
     * registerPlayRTPSession afterwards adds the name entry without counting it again. Example:
     * add then register leaves clientCountTotal up by 1 and the session listed once.
     */
    public void addRTPSession(RTPSession rtpSession) {
        clientsLock.writeLock().lock();
        try {
            clientCountTotal++;
            rtpSessions.add(rtpSession);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 766 / 126), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    /**
     * Indexes the session under its RTSP stream name when it has one, skipping duplicates. The
     * flat list and the running total change only if the session is not already listed there.
     */
    public void registerPlayRTPSession(RTPSession rtpSession) {
        clientsLock.writeLock().lock();
        try {

            RTPStream stream = rtpSession.getRTSPStream();
            if (stream != null) {
                String streamName = stream.getStreamName();
                if (streamName != null) {
                    List<RTPSession> streamList = rtpSessionsByName.get(streamName);
                    if (streamList == null) {
                        streamList = new ArrayList<RTPSession>();
                        rtpSessionsByName.put(streamName, streamList);
                    }
                    if (!streamList.contains(rtpSession))
                        streamList.add(rtpSession);
                }
            }

            if (!rtpSessions.contains(rtpSession)) {
                clientCountTotal++;
                rtpSessions.add(rtpSession);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 2 - -22), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    /**
     * Folds the session's I/O into the aggregate and type-1 counters before taking the lock. It
     * then removes the session from the name index, dropping empty lists, and from the flat list,
     * and stamps the removal time. The index is keyed by the stream name read now.
     */
    public void removeRTPSession(RTPSession rtpSession) {
        rtpSession.addIOPerformance(ioPerformance);
        rtpSession.addIOPerformance2(ioPerformanceByType[1]);

        clientsLock.writeLock().lock();
        try {

            RTPStream stream = rtpSession.getRTSPStream();
            if (stream != null) {
                String streamName = stream.getStreamName();
                if (streamName != null) {
                    List<RTPSession> streamList = rtpSessionsByName.get(streamName);
                    if (streamList != null) {
                        streamList.remove(rtpSession);
                        if (streamList.size() <= 0)
                            rtpSessionsByName.remove(streamName);
                    }
                }
            }

            clientRemoveTime = System.currentTimeMillis();
            rtpSessions.remove(rtpSession);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(973 / 158, ""), e);
        } finally {
            clientsLock.writeLock().unlock();
        }

    }

    /**
     * Returns a copy of the sessions for one protocol; a protocol outside 0 to 6 gives an empty
     * list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol) {
        List<IHTTPStreamerSession> retVal = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try {
            if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
                retVal.addAll(httpStreamerSessionsByProtocol[protocol]);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 9 - 63), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Returns a copy of every HTTP session, including those whose protocol has no slot.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
        List<IHTTPStreamerSession> retVal = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try {
            retVal.addAll(httpStreamerSessions);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 95 + 11), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Looks up a single protocol and name; an invalid protocol or unknown name gives an empty
     * list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName) {
        List<IHTTPStreamerSession> retVal = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try {
            if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
                List<IHTTPStreamerSession> streamList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
                if (streamList != null)
                    retVal.addAll(streamList);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(70 + 118, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Gathers the sessions for one name across all seven protocol slots.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
        List<IHTTPStreamerSession> retVal = new ArrayList<IHTTPStreamerSession>();
        clientsLock.readLock().lock();
        try {
            for (int p = 0; p < httpStreamerSessionsByProtocol.length; p++) {
                List<IHTTPStreamerSession> streamList = httpStreamerSessionsByNameAndProtocol[p].get(streamName);
                if (streamList != null)
                    retVal.addAll(streamList);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-1 - -17, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Per-name counts for one protocol; an invalid protocol gives an empty map.
     */
    public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol) {
        Map<String, Integer> retVal = new HashMap<String, Integer>();
        clientsLock.readLock().lock();
        try {
            if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length) {
                Iterator<String> i = httpStreamerSessionsByNameAndProtocol[protocol].keySet().iterator();
                while (i.hasNext()) {
                    String name = i.next();
                    retVal.put(name, httpStreamerSessionsByNameAndProtocol[protocol].get(name).size());
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(490 / 94, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Sums the per-name counts over all seven protocols; for example, two sessions under protocol
     * 0 and one under protocol 2 give 3.
     */
    public int getHTTPStreamerSessionCount(String streamName) {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            for (int p = 0; p < httpStreamerSessionsByNameAndProtocol.length; p++) {
                List<IHTTPStreamerSession> streamList = httpStreamerSessionsByNameAndProtocol[p].get(streamName);
                if (streamList != null) {
                    retVal += streamList.size();
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 49 - -46), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    public int getHTTPStreamerSessionCount(int protocol, String streamName) {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length) {
                List<IHTTPStreamerSession> streamList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
                if (streamList != null) {
                    retVal = streamList.size();
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-28 - 10, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * The bound check uses the name-and-protocol array length, which equals the by-protocol length
     * of 7.
     */
    public int getHTTPStreamerSessionCount(int protocol) {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length) {
                retVal = httpStreamerSessionsByProtocol[protocol].size();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(444 / 109, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Counts the flat list, so sessions whose protocol has no slot are included.
     */
    public int getHTTPStreamerSessionCount() {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            retVal = httpStreamerSessions.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", -47 - -25), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Adds the session to the flat list, its protocol list and its protocol's name index, each
     * only if it is not already there. clientCountTotal rises on every call, even for a session
     * that is already listed.
     */
    public void addHTTPStreamerSession(IHTTPStreamerSession httpSession) {
        clientsLock.writeLock().lock();
        try {
            clientCountTotal++;

            if (!httpStreamerSessions.contains(httpSession))
                httpStreamerSessions.add(httpSession);

            int protocol = httpSession.getSessionProtocol();
            if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
                if (!httpStreamerSessionsByProtocol[protocol].contains(httpSession))
                    httpStreamerSessionsByProtocol[protocol].add(httpSession);

                String streamName = httpSession.getStreamName();
                // A session without a stream name is listed by protocol but has no name entry, so
                // the per-name counts skip it.
                if (streamName != null) {
                    List<IHTTPStreamerSession> streamList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
                    if (streamList == null) {
                        streamList = new ArrayList<IHTTPStreamerSession>();
                        httpStreamerSessionsByNameAndProtocol[protocol].put(streamName, streamList);
                    }
                    if (!streamList.contains(httpSession))
                        streamList.add(httpSession);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(46 + 15, ""), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    /**
     * Folds the session's I/O into the aggregate and a protocol-chosen counter before taking the
     * lock. Protocols 0, 1, 2 and 4 map to types 3, 2, 4 and 6; other protocols add only to the
     * aggregate. Failures there are logged and removal continues.
     */
    public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession) {
        try {
            httpSession.addIOPerformance(ioPerformance);

            // map the session protocol to the counter type
            int protocol = httpSession.getSessionProtocol();
            if (protocol == 0) {
                httpSession.addIOPerformance2(ioPerformanceByType[3]);
            } else if (protocol == 1) {
                httpSession.addIOPerformance2(ioPerformanceByType[2]);
            } else if (protocol == 2) {
                httpSession.addIOPerformance2(ioPerformanceByType[4]);
            } else if (protocol == 4) {
                httpSession.addIOPerformance2(ioPerformanceByType[6]);
            }
        } catch (Exception e) {

            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(3 * 7, ""), e);
        }
        // Removal mirrors addHTTPStreamerSession under the write lock and drops name keys whose
        // lists become empty.
        clientsLock.writeLock().lock();
        try {
            clientRemoveTime = System.currentTimeMillis();
            httpStreamerSessions.remove(httpSession);

            int protocol = httpSession.getSessionProtocol();
            if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length) {
                httpStreamerSessionsByProtocol[protocol].remove(httpSession);

                String streamName = httpSession.getStreamName();
                if (streamName != null) {
                    List<IHTTPStreamerSession> streamList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
                    if (streamList != null) {
                        streamList.remove(httpSession);
                        if (streamList.size() <= 0)
                            httpStreamerSessionsByNameAndProtocol[protocol].remove(streamName);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 55 - 63), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    /**
     * Returns a copy of the publishers taken under the shared lock.
     */
    public List<Publisher> getPublishers() {
        List<Publisher> retVal = new ArrayList<Publisher>();
        clientsLock.readLock().lock();
        try {
            retVal.addAll(publishers);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(60 - 22, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    public int getPublisherCount() {
        int retVal = 0;
        clientsLock.readLock().lock();
        try {
            retVal = publishers.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(443 / 76, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    /**
     * Appends without a duplicate check; removePublisher removes one occurrence per call.
     */
    public void addPublisher(Publisher pub) {
        clientsLock.writeLock().lock();
        try {
            publishers.add(pub);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(-47 - -33, ""), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    public void removePublisher(Publisher pub) {
        clientsLock.writeLock().lock();
        try {
            publishers.remove(pub);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(15 * 5, ""), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    @Override
    public WMSProperties getStreamProperties() {
        return streamProperties;
    }

    @Override
    public WMSProperties getMediaCasterProperties() {
        return mediaCasterProperties;
    }

    @Override
    public WMSProperties getMediaReaderProperties() {
        return mediaReaderProperties;
    }

    @Override
    public WMSProperties getMediaWriterProperties() {
        return mediaWriterProperties;
    }

    @Override
    public WMSProperties getRTPProperties() {
        return rtpProperties;
    }

    @Override
    public WMSProperties getLiveStreamPacketizerProperties() {
        return liveStreamPacketizerProperties;
    }

    @Override
    public WMSProperties getTranscoderProperties() {
        return transcoderProperties;
    }

    @Override
    public WMSProperties getHTTPStreamerProperties() {
        return httpStreamerProperties;
    }

    @Override
    public WMSProperties getDvrProperties() {
        return dvrProperties;
    }

    @Override
    public WMSProperties getStreamRecorderProperties() {
        return streamRecorderProperties;
    }

    /**
     * Only the ancestor walk in ensureDirectoryExists reads this limit, and only at the moment a
     * storage directory is set.
     */
    public int getMaxStorageDirDepth() {
        return maxStorageDirDepth;
    }

    public void setMaxStorageDirDepth(int maxStorageDirDepth) {
        this.maxStorageDirDepth = maxStorageDirDepth;
    }

    public IMediaStreamFileMapper getStreamFileMapper() {
        return streamFileMapper;
    }

    public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper) {
        this.streamFileMapper = streamFileMapper;
    }

    public String getLiveStreamPacketizerList() {
        return liveStreamPacketizerList;
    }

    /**
     * Stores the raw string, then rebuilds the name list: split on a separator, trim, skip
     * empties. Names the vhost does not define are kept anyway; only a warning is logged. Null
     * clears the list. Duplicate names are kept, since the list is not de-duplicated.
     */
    public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
        this.liveStreamPacketizerList = liveStreamPacketizerList;
        String[] lspArray = null;

        if (liveStreamPacketizerList != null)
            lspArray = liveStreamPacketizerList.replace("", "").replace("", "").split(JSON.getChars("", 69 + 77));

        IVHost vhost = getVHost();
        LiveStreamPacketizerList packetizerList = null;
        if (vhost != null)
            packetizerList = vhost.getLiveStreamPacketizerList();

        synchronized (liveStreamPacketizers) {
            liveStreamPacketizers.clear();
            if (lspArray != null)
                for (int index = 0; index < lspArray.length; index++) {
                    String name = lspArray[index].trim();
                    if (name.length() > 0) {
                        if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(name))
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(JSON.getChars("", -49 - -47) + getApplication().getName() + "" + getName()
                                            + Base64.lastIndexOf(399 / 108, "") + name);
                        liveStreamPacketizers.add(name);
                    }
                }
        }
    }

    public String getLiveStreamTranscoderList() {
        return liveStreamTranscoderList;
    }

    /**
     * Same parsing and warning rules for transcoders, checked against the vhost's transcoder
     * definitions.
     */
    public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
        this.liveStreamTranscoderList = liveStreamTranscoderList;

        String[] lstArray = null;
        if (liveStreamTranscoderList != null)
            lstArray = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.getChars("", 790 / 233));

        IVHost vhost = getVHost();
        LiveStreamTranscoderList transcoderList = null;
        if (vhost != null)
            transcoderList = vhost.getLiveStreamTranscoderList();

        synchronized (liveStreamTranscoders) {
            liveStreamTranscoders.clear();
            if (lstArray != null)
                for (int index = 0; index < lstArray.length; index++) {
                    String name = lstArray[index].trim();
                    if (name.length() > 0) {
                        if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(name))
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(JSON.getChars("", 98 + 42) + getApplication().getName() + "" + getName()
                                            + Base64.lastIndexOf(91 - 40, "") + name);
                        liveStreamTranscoders.add(name);
                    }
                }
        }
    }

    public String getHTTPStreamerList() {
        return httpStreamerList;
    }

    /**
     * Same parsing and warning rules for HTTP streamers, checked against the vhost's streamer
     * definitions.
     */
    public void setHTTPStreamerList(String httpStreamerList) {
        this.httpStreamerList = httpStreamerList;
        String[] hsArray = null;

        if (httpStreamerList != null)
            hsArray = httpStreamerList.replace("", "").replace("", "").split(Base64.lastIndexOf(16 + 59, ""));

        IVHost vhost = getVHost();
        HTTPStreamerList streamerList = null;
        if (vhost != null)
            streamerList = vhost.getHTTPStreamerList();

        synchronized (httpStreamers) {
            httpStreamers.clear();
            if (hsArray != null)
                for (int index = 0; index < hsArray.length; index++) {
                    String name = hsArray[index].trim();
                    if (name.length() > 0) {
                        if (streamerList != null && !streamerList.containsHTTPStreamerDef(name))
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(Base64.lastIndexOf(-19 - 35, "") + getApplication().getName() + "" + getName()
                                            + Base64.lastIndexOf(3 * 25, "") + name);
                        httpStreamers.add(name);
                    }
                }
        }
    }

    /**
     * Membership checks use the parsed, trimmed names, so a name only matches exactly as trimmed.
     */
    public boolean containsHTTPStreamer(String streamerName) {
        boolean retVal = false;
        synchronized (httpStreamers) {
            retVal = httpStreamers.contains(streamerName);
        }

        return retVal;
    }

    public boolean containsLiveStreamPacketizer(String packetizerName) {
        boolean retVal = false;
        synchronized (liveStreamPacketizers) {
            retVal = liveStreamPacketizers.contains(packetizerName);
        }

        return retVal;
    }

    public boolean containsDvrRecorder(String recorderName) {
        boolean retVal = false;
        synchronized (dvrRecorders) {
            retVal = dvrRecorders.contains(recorderName);
        }

        return retVal;
    }

    public boolean containsLiveStreamTranscoder(String transcoderName) {
        boolean retVal = false;
        synchronized (liveStreamTranscoders) {
            retVal = liveStreamTranscoders.contains(transcoderName);
        }

        return retVal;
    }

    /**
     * Starts as this instance; replacing it reroutes every internalResolve* call.
     */
    public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
        return streamNameAliasProvider;
    }

    public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider) {
        this.streamNameAliasProvider = streamNameAliasProvider;
    }

    /**
     * Returns the cached context for the streamer name. When none is cached and create is true, it
     * finds the streamer definition through the vhost, instantiates its context class with a
     * no-argument constructor, calls init(this, item) and caches the result. Each missing piece
     * logs a warning and returns null. The map's monitor is held throughout, so concurrent callers
     * create at most one context per name.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create) {
        IHTTPStreamerApplicationContext context = null;

        Object pauseMap = null;
        synchronized (httpStreamerContexts) {
            context = httpStreamerContexts.get(name);
            if (context == null && create) {
                IVHost vhost = getVHost();
                if (vhost == null)
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(113 - 6, ""));
                else {
                    HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
                    if (streamerList == null)
                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(63 * 19, ""));
                    else {
                        HTTPStreamerItem item = streamerList.getHTTPStreamerDef(name);
                        if (item == null)
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(183 / 52, "") + name);
                        else {
                            String acClassName = item.getApplicationContextClass();
                            if (acClassName == null)
                                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.getChars("", 47 - 11) + name);
                            else {
                                try {
                                    // Class.forName throws rather than returning null when the
                                    // class is missing, so an unknown class name ends up in the
                                    // catch block below.
                                    Class acClass = Class.forName(acClassName);
                                    if (acClass != null) {
                                        context = (IHTTPStreamerApplicationContext) acClass.newInstance();
                                        context.init(this, item);
                                    } else
                                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.getChars("", 443 / 90) + name + Base64.lastIndexOf(59 + 104, ""));
                                } catch (Exception e) {
                                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(424 / 125, "") + name + " ", e);
                                }
                                // context becomes non-null as soon as newInstance succeeds, so it
                                // is cached here whenever instantiation worked.
                                if (context != null) {
                                    httpStreamerContexts.put(name, context);
                                }
                            }
                        }
                    }
                }
            }
        }

        return context;

    }

    /**
     * Creates the range list on first use; ranges accumulate and are never removed here.
     */
    public void addRTPIncomingDatagramPortRange(int startPort, int endPort) {
        if (rtpDatagramPortRanges == null)
            rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
        rtpDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
    }

    /**
     * Adds a range that, judged by its factory, accepts every port.
     */
    public void addRTPIncomingDatagramPortAll() {
        if (rtpDatagramPortRanges == null)
            rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
        rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
    }

    /**
     * Null ranges reject every port. A single range is checked directly. Otherwise any matching
     * range accepts the port, stopping at the first match.
     */
    public boolean isRTPIncomingDatagramPortValid(int port) {
        if (rtpDatagramPortRanges == null)
            return false;

        if (rtpDatagramPortRanges.size() == 1)
            return rtpDatagramPortRanges.get(0).isValid(port);

        boolean portFound = false;
        Iterator<DatagramPortRange> i = rtpDatagramPortRanges.iterator();
        while (i.hasNext()) {
            DatagramPortRange datagramPortRange = i.next();
            if (datagramPortRange.isValid(port)) {
                portFound = true;
                break;
            }
        }

        return portFound;
    }

    /**
     * The path is the stream storage path joined with the file name, so it follows that getter's
     * running and non-running rules.
     */
    public String readAppInstConfig(String fileName) {
        String filePath = getStreamStoragePath() + "" + fileName;
        return Server.readXMLConfig(filePath);
    }

    public boolean writeAppInstConfig(String fileName, String fileContent) {
        String filePath = getStreamStoragePath() + "" + fileName;
        return Server.writeXMLConfig(filePath, fileContent);
    }

    /**
     * Default policy: every stream is packetized by every listed packetizer until
     * setLiveStreamPacketizerControl installs another control.
     */
    public boolean isLiveStreamPacketize(String lspName, IMediaStream stream) {
        return true;
    }

    public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream) {
        // don't transcode streams that have already been transcoded.
        return !stream.isTranscodeResult();
    }

    public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
        return liveStreamPacketizerControl;
    }

    public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl) {
        this.liveStreamPacketizerControl = liveStreamPacketizerControl;
    }

    public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
        return liveStreamTranscoderControl;
    }

    public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl) {
        this.liveStreamTranscoderControl = liveStreamTranscoderControl;
    }

    /**
     * Uses the base stream extension when the caller gives none.
     */
    public boolean resetMediaCasterStream(String streamName) {
        return this.resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
    }

    /**
     * For media-reader content type 2, it parses the media list and registers a name group under
     * streamName. The group holds the unique rendition names from the first segment whose type is
     * 9 and that are not marked audio-only. Any other type uses a single extension-prefixed name.
     * Each name's media caster is then force-reset if present. The result is always true; failures
     * are only logged.
     */
    public boolean resetMediaCasterStream(String streamName, String streamExt) {
        boolean rc = true;
        IApplicationInstance appInstance = this;

        try {
            List<String> streamNames = new ArrayList<String>();

            int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
            if (mediaReaderType == 2) {
                try {
                    MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
                    if (mediaList == null)
                        WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                .warn(JSON.getChars("", 33 * 51) + appInstance.getContextStr() + JSON.getChars("", 857 / 130));
                    else {
                        MediaListSegment mlSegment = mediaList.getFirstSegment();
                        if (mlSegment == null)
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(JSON.getChars("", 47 * 39) + appInstance.getContextStr() + JSON.getChars("", 43 * 7));
                        else {
                            List<MediaListRendition> renditions = mlSegment.getRenditions();
                            if (renditions.size() <= 0)
                                WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                        .warn(JSON.getChars("", 43 - -1) + appInstance.getContextStr() + JSON.getChars("", 41 * 11));
                            else {
                                MediaStreamMapGroup msmGroup = new MediaStreamMapGroup();
                                msmGroup.setName(streamName);
                                msmGroup.setMediaList(mediaList);
                                Iterator<MediaListRendition> ir = renditions.iterator();
                                while (ir.hasNext()) {
                                    MediaListRendition rendition = ir.next();
                                    String renditionName = rendition.getName();
                                    // Only renditions of type 9 that are not flagged audio-only
                                    // enter the group, and a name seen twice is added once.
                                    if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
                                        if (!streamNames.contains(renditionName)) {
                                            streamNames.add(renditionName);
                                            msmGroup.add(renditionName);
                                        }
                                    }
                                }
                                // The group is registered even when no rendition qualified, in
                                // which case nothing is reset below.
                                streams.addNameGroup(msmGroup);
                            }
                        }
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class)
                            .error(JSON.getChars("", -45 - 21) + appInstance.getContextStr() + Base64.lastIndexOf(63 * 53, ""), e);
                }
            } else {
                // standard stream
                streamNames.add(streamExt + "" + streamName);
            }

            MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

            rc = true;
            Iterator<String> i = streamNames.iterator();
            while (i.hasNext()) {
                String streamNameActual = i.next();
                // Splits each name back into base name and extension; the media-caster lookup uses
                // only the base name.
                String[] streamNameSet = ModuleUtils.decodeStreamExtension(streamNameActual, MediaStream.BASE_STREAM_EXT);
                String streamNameBase = streamNameSet[0];
                String streamNameExt = streamNameSet[1];

                MediaCasterStreamItem msItem = mediaCasterStreams.getMediaCaster(streamNameBase);
                if (msItem != null) {
                    IMediaCaster mediaCaster = msItem.getMediaCaster();
                    // forceReset runs on the existing caster; a missing caster is logged at info
                    // level, not treated as an error.
                    mediaCaster.forceReset();
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.lastIndexOf(856 / 148, "") + appInstance.getContextStr() + Base64.lastIndexOf(58 - 29, "") + streamNameBase);
                } else {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class)
                            .info(Base64.lastIndexOf(418 / 91, "") + appInstance.getContextStr() + Base64.lastIndexOf(442 / 126, "") + streamNameBase);
                }
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                    .error(Base64.lastIndexOf(777 / 217, "") + appInstance.getContextStr() + Base64.lastIndexOf(82 - 80, ""), e);
        }

        return rc;
    }

    /**
     * Splits off the stream extension and may trim a suffix from the name, depending on markers
     * found in it, before delegating to the three-argument overload with the resulting name,
     * extension and media-caster name.
     */
    public boolean startMediaCasterStream(String streamNameAll, String mediaCasterName) {
        String sourceStreamExtDefault = MediaStream.BASE_STREAM_EXT;
        String wowzaPrefix = "";

        String[] streamNameSet = ModuleUtils.decodeStreamExtension(streamNameAll, sourceStreamExtDefault);
        String streamName = streamNameSet[0];
        String streamExt = streamNameSet[1];

        int pos = streamName.indexOf(JSON.getChars("", 49 * 53));
        boolean wowzaEncoded = pos >= 0 ? true : false;
        pos = streamName.indexOf("");
        if (!wowzaEncoded && pos >= 0) {
            wowzaPrefix = streamName.substring(pos + 1);
            streamName = streamName.substring(0, pos);
        }

        return this.startMediaCasterStream(streamName, streamExt, mediaCasterName);
    }

    /**
     * Collects stream names exactly as resetMediaCasterStream does, then starts each through the
     * stream manager. It returns false when the media-caster name has no vhost definition, when
     * any start fails or when an exception escapes. With a valid caster and no names, for example
     * a media list without qualifying renditions, it returns true.
     */
    public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName) {
        boolean rc = false;
        IApplicationInstance appInstance = this;

        try {
            List<String> streamNames = new ArrayList<String>();

            int mediaReaderType = appInstance.getMediaReaderContentType(streamExt);
            if (mediaReaderType == 2) {
                try {
                    MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
                    if (mediaList == null) {
                        WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                .warn(JSON.getChars("", 17 - 19) + appInstance.getContextStr() + JSON.getChars("", 93 + 33));
                    } else {
                        MediaListSegment mlSegment = mediaList.getFirstSegment();
                        if (mlSegment == null) {
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(JSON.getChars("", 71 + 82) + appInstance.getContextStr() + JSON.getChars("", 45 - -27));
                        } else {
                            List<MediaListRendition> renditions = mlSegment.getRenditions();
                            if (renditions.size() <= 0)
                                WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                        .warn(Base64.lastIndexOf(49 + 119, "") + appInstance.getContextStr() + Base64.lastIndexOf(733 / 127, ""));
                            else {
                                MediaStreamMapGroup msmGroup = new MediaStreamMapGroup();
                                msmGroup.setName(streamName);
                                msmGroup.setMediaList(mediaList);
                                Iterator<MediaListRendition> ir = renditions.iterator();
                                while (ir.hasNext()) {
                                    MediaListRendition rendition = ir.next();
                                    if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
                                        String renditionName = rendition.getName();
                                        if (!streamNames.contains(renditionName)) {
                                            streamNames.add(renditionName);
                                            msmGroup.add(renditionName);
                                        }
                                    }
                                }
                                streams.addNameGroup(msmGroup);
                            }
                        }
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class)
                            .error(JSON.getChars("", -28 - 13) + appInstance.getContextStr() + Base64.lastIndexOf(78 - 44, ""), e);
                }
            } else {
                // standard stream
                streamNames.add(streamExt + "" + streamName);
            }

            MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

            IVHost vhost = appInstance.getVHost();
            MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();

            if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class)
                        .warn(Base64.lastIndexOf(45 * 35, "") + appInstance.getContextStr() + JSON.getChars("", 333 / 79) + mediaCasterName);
            } else {
                // rc is set true before starting, then turned false by any single failed start, so
                // one failure marks the whole call failed while the remaining names are still
                // tried.
                rc = true;
                try {
                    Iterator<String> i = streamNames.iterator();
                    while (i.hasNext()) {
                        String streamNameActual = i.next();
                        boolean callRC = mediaCasterStreamManager.startStream(streamNameActual, mediaCasterName);
                        if (callRC) {
                            WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.getChars("", -29 - -60) + appInstance.getContextStr() + Base64.lastIndexOf(138 / 37, "") + streamNameActual);
                        } else {
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(Base64.lastIndexOf(58 - -45, "") + appInstance.getContextStr() + JSON.getChars("", 65 + 119) + streamNameActual);
                            rc = false;
                        }
                    }

                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(HTTPStreamManager.class)
                            .error(Base64.lastIndexOf(55 * 21, "") + appInstance.getContextStr() + Base64.lastIndexOf(27 * 13, ""), e);
                }
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                    .error(Base64.lastIndexOf(6 + 126, "") + appInstance.getContextStr() + JSON.getChars("", 454 / 143), e);
        }

        return rc;
    }

    /**
     * Stops one stream by its full name; the result is only logged, and exceptions are caught and
     * logged.
     */
    public void stopMediaCasterStream(String streamNameActual) {
        try {
            MediaCasterStreamMap mediaCasterStreams = this.getMediaCasterStreams();
            MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
            boolean callRC = mediaCasterStreamManager.stopStream(streamNameActual);
            if (callRC) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.getChars("", -38 - -24) + streamNameActual);
            } else {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.lastIndexOf(10 + 32, "") + streamNameActual);
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 80 + 100), e);
        }
    }

    /**
     * Joins the application name and the instance name; used to prefix the log messages in this
     * class.
     */
    public String getContextStr() {
        return application.getName() + "" + this.getName();
    }

    public List<String> getPublishStreamNames() {
        return streams.getPublishStreamNames();
    }

    /**
     * Copied from the vhost in the constructor; this class only stores it.
     */
    public int getRTPIdleFrequency() {
        return rtpIdleFrequency;
    }

    public void setRTPIdleFrequency(int rtpIdleFrequency) {
        this.rtpIdleFrequency = rtpIdleFrequency;
    }

    public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
        return mediaCasterValidator;
    }

    public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator) {
        this.mediaCasterValidator = mediaCasterValidator;
    }

    /**
     * Takes the write lock for a single long store, so readers through getLastTouchTime never see
     * a torn 64-bit value.
     */
    public void touch() {
        clientsLock.writeLock().lock();
        try {
            lastTouchTime = System.currentTimeMillis();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 33 + 76), e);
        } finally {
            clientsLock.writeLock().unlock();
        }
    }

    /**
     * Returns -1 until touch has run at least once.
     */
    public long getLastTouchTime() {
        long retVal = 0;
        clientsLock.readLock().lock();
        try {
            retVal = lastTouchTime;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(13 + 91, ""), e);
        } finally {
            clientsLock.readLock().unlock();
        }

        return retVal;
    }

    public int getApplicationInstanceTouchTimeout() {
        return applicationInstanceTouchTimeout;
    }

    public void setApplicationInstanceTouchTimeout(int val) {
        this.applicationInstanceTouchTimeout = val;
    }

    public int getRTSPSessionTimeout() {
        return rtspSessionTimeout;
    }

    public void setRTSPSessionTimeout(int rtspSessionTimeout) {
        this.rtspSessionTimeout = rtspSessionTimeout;
    }

    public int getRTSPMaximumPendingWriteBytes() {
        return rtspMaximumPendingWriteBytes;
    }

    public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
        this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
    }

    public String getRTSPBindIpAddress() {
        return rtspBindIpAddress;
    }

    public void setRTSPBindIpAddress(String rtspBindIpAddress) {
        this.rtspBindIpAddress = rtspBindIpAddress;
    }

    public String getRTSPConnectionIpAddress() {
        return rtspConnectionIpAddress;
    }

    public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
        this.rtspConnectionIpAddress = rtspConnectionIpAddress;
    }

    public String getRTSPConnectionAddressType() {
        return rtspConnectionAddressType;
    }

    public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
        this.rtspConnectionAddressType = rtspConnectionAddressType;
    }

    public String getRTSPOriginIpAddress() {
        return rtspOriginIpAddress;
    }

    public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
        this.rtspOriginIpAddress = rtspOriginIpAddress;
    }

    public String getRTSPOriginAddressType() {
        return rtspOriginAddressType;
    }

    public void setRTSPOriginAddressType(String rtspOriginAddressType) {
        this.rtspOriginAddressType = rtspOriginAddressType;
    }

    /**
     * Default play-alias handling, used while this instance is its own alias provider.
     */
    public String resolvePlayAlias(IApplicationInstance appInstance, String streamName) {
        return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
    }

    /**
     * Default stream-alias handling, resolved through MediaCasterUtils alias-file support.
     */
    public String resolveStreamAlias(IApplicationInstance appInstance, String streamName) {
        return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
    }

    /**
     * Always goes through the current provider, so a replaced provider takes effect immediately.
     */
    public String internalResolvePlayAlias(String streamName) {
        return streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    /**
     * Context-aware overloads pass the client, session, packetizer or caster only when the
     * provider implements IMediaStreamNameAliasProvider2; otherwise they fall back to the
     * two-argument form and drop the context.
     */
    public String internalResolvePlayAlias(String streamName, IClient client) {
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
        else
            return streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession) {
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
        else
            return streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolvePlayAlias(String streamName, RTPSession rtpSession) {
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
        else
            return streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer) {
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
        else
            return streamNameAliasProvider.resolvePlayAlias(this, streamName);
    }

    public String internalResolveStreamAlias(String streamName) {
        return streamNameAliasProvider.resolveStreamAlias(this, streamName);
    }

    public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster) {
        if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
        else
            return streamNameAliasProvider.resolveStreamAlias(this, streamName);
    }

    public boolean isValidateFMLEConnections() {
        return validateFMLEConnections;
    }

    public void setValidateFMLEConnections(boolean validateFMLEConnections) {
        this.validateFMLEConnections = validateFMLEConnections;
    }

    public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
        return transcoderApplicationContext;
    }

    public DvrApplicationContext getDvrApplicationContext() {
        return dvrApplicationContext;
    }

    /**
     * Default DVR policy: record every stream with every recorder.
     */
    public boolean shouldDvrRecord(String recorderName, IMediaStream stream) {
        return true;
    }

    @Override
    public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
        return liveStreamDvrRecorderControl;
    }

    @Override
    public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl) {
        this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
    }

    public String getDvrRecorderList() {
        return dvrRecorderList;
    }

    /**
     * Same parsing and warning rules as the other list setters, checked against the vhost's DVR
     * recorder definitions.
     */
    public void setDvrRecorderList(String dvrRecorderList) {
        this.dvrRecorderList = dvrRecorderList;
        String[] dArray = null;

        if (dvrRecorderList != null)
            dArray = dvrRecorderList.replace("", "").replace("", "").split(Base64.lastIndexOf(47 + 41, ""));

        IVHost vhost = getVHost();
        DvrRecorderList recorderList = null;
        if (vhost != null)
            recorderList = vhost.getDvrRecorderList();

        synchronized (dvrRecorders) {
            dvrRecorders.clear();
            if (dArray != null)
                for (int index = 0; index < dArray.length; index++) {
                    String name = dArray[index].trim();
                    if (name.length() > 0) {
                        if (recorderList != null && !recorderList.containsDvrRecorderDef(name))
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(JSON.getChars("", 22 + 57) + getApplication().getName() + "" + getName()
                                            + JSON.getChars("", 112 / 33) + name);
                        dvrRecorders.add(name);
                    }
                }
        }
    }

    /**
     * DVR recorder listeners, notified through the three snapshot methods below.
     */
    public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
        synchronized (dvrRecorderNotifiers) {
            dvrRecorderNotifiers.add(listener);
        }
    }

    public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener) {
        synchronized (dvrRecorderNotifiers) {
            dvrRecorderNotifiers.remove(listener);
        }
    }

    /**
     * Snapshot-then-call, with no exception isolation between listeners.
     */
    public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName) {
        Object pauseMap = null;
        ArrayList<ILiveStreamDvrRecorderActionNotify> listeners;

        synchronized (dvrRecorderNotifiers) {
            listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
        }

        Iterator<ILiveStreamDvrRecorderActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamDvrRecorderActionNotify listener = iter.next();
            listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
        }
    }

    public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder) {
        Object pauseMap = null;
        ArrayList<ILiveStreamDvrRecorderActionNotify> listeners;

        synchronized (dvrRecorderNotifiers) {
            listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
        }

        Iterator<ILiveStreamDvrRecorderActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamDvrRecorderActionNotify listener = iter.next();
            listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
        }
    }

    public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName) {
        Object pauseMap = null;
        ArrayList<ILiveStreamDvrRecorderActionNotify> listeners;

        synchronized (dvrRecorderNotifiers) {
            listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
        }

        Iterator<ILiveStreamDvrRecorderActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            ILiveStreamDvrRecorderActionNotify listener = iter.next();
            listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
        }
    }

    @Override
    public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
        synchronized (dvrStreamManagerNotifiers) {
            dvrStreamManagerNotifiers.add(listener);
        }
    }

    @Override
    public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) {
        synchronized (dvrStreamManagerNotifiers) {
            dvrStreamManagerNotifiers.remove(listener);
        }
    }

    /**
     * Each listener gets the create event, and listeners that also implement
     * IDvrStreamManagerActionNotify2 get the stream name right after it, before the next listener
     * runs.
     */
    @Override
    public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName) {
        Object pauseMap = null;
        ArrayList<IDvrStreamManagerActionNotify> listeners;

        synchronized (dvrStreamManagerNotifiers) {
            listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
        }

        Iterator<IDvrStreamManagerActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            IDvrStreamManagerActionNotify listener = iter.next();
            listener.onDvrStreamManagerCreate(dvrStreamManager);
            if (listener instanceof IDvrStreamManagerActionNotify2) {
                ((IDvrStreamManagerActionNotify2) listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
            }
        }
    }

    /**
     * Init event for DVR stream managers; reached from notifyLiveStreamPacketizerInit when the
     * packetizer is a DVR stream manager.
     */
    @Override
    public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager) {
        Object pauseMap = null;
        ArrayList<IDvrStreamManagerActionNotify> listeners;

        synchronized (dvrStreamManagerNotifiers) {
            listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
        }

        Iterator<IDvrStreamManagerActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            IDvrStreamManagerActionNotify listener = iter.next();
            listener.onDvrStreamManagerInit(dvrStreamManager);
        }
    }

    /**
     * Destroy event for DVR stream managers, reached the same way from the packetizer destroy
     * notice.
     */
    @Override
    public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager) {
        Object pauseMap = null;
        ArrayList<IDvrStreamManagerActionNotify> listeners;

        synchronized (dvrStreamManagerNotifiers) {
            listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
        }

        Iterator<IDvrStreamManagerActionNotify> iter = listeners.iterator();
        while (iter.hasNext()) {
            IDvrStreamManagerActionNotify listener = iter.next();
            listener.onDvrStreamManagerDestroy(dvrStreamManager);
        }
    }

    @Override
    public String getVODTimedTextProviderList() {
        return vodTimedTextProviderList;
    }

    /**
     * Same parsing and warning rules, checked against the vhost's timed-text provider
     * configuration.
     */
    @Override
    public void setVODTimedTextProviderList(String vodTimedTextProviderList) {
        this.vodTimedTextProviderList = vodTimedTextProviderList;
        String[] vodArray = null;

        if (vodTimedTextProviderList != null)
            vodArray = vodTimedTextProviderList.replace("", "").replace("", "").split(Base64.lastIndexOf(39 * 51, ""));

        IVHost vhost = getVHost();
        TimedTextProviderConfiguration ttProviderConfig = null;
        if (vhost != null)
            ttProviderConfig = vhost.getTimedTextProviderConfig();

        synchronized (vodTimedTextProviders) {
            vodTimedTextProviders.clear();
            if (vodArray != null)
                for (int index = 0; index < vodArray.length; index++) {
                    String name = vodArray[index].trim();
                    if (name.length() > 0) {
                        if (ttProviderConfig != null && !ttProviderConfig.containsVODTimedTextProviderDef(name))
                            WMSLoggerFactory.getLogger(ApplicationInstance.class)
                                    .warn(JSON.getChars("", 129 / 39) + getApplication().getName() + "" + getName()
                                            + JSON.getChars("", -8 - 24) + name);
                        vodTimedTextProviders.add(name);
                    }
                }
        }

    }

    /**
     * Returns the live list, not a copy, and reads it without the monitor the setter uses.
     */
    @Override
    public List<String> getVODTimedTextProviderSet() {
        return vodTimedTextProviders;
    }

    @Override
    public WMSProperties getTimedTextProperties() {
        return timedTextProperties;
    }

    /**
     * Delegates to the vhost, so the type code follows the vhost's mapping of extensions.
     */
    @Override
    public int getMediaReaderContentType(String streamExt) {
        return application.getVHost().getMediaReaderContentType(streamExt);
    }

    /**
     * Returns null for types 20 and above; a negative type throws ArrayIndexOutOfBoundsException.
     */
    public LicenseCounter getLicenseCounter(int type) {
        LicenseCounter retVal = null;
        if (type < licenseCounters.length) {
            retVal = licenseCounters[type];
        }

        return retVal;
    }

    public IMediaListProvider getMediaListProvider() {
        return mediaListProvider;
    }

    public void setMediaListProvider(IMediaListProvider mediaListProvider) {
        this.mediaListProvider = mediaListProvider;
    }

    public int getMaximumPendingReadBytes() {
        return maximumPendingReadBytes;
    }

    public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
        this.maximumPendingReadBytes = maximumPendingReadBytes;
    }

    public int getMediacasterRTPRTSPRTPTransportMode() {
        return mediacasterRTPRTSPRTPTransportMode;
    }

    public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode) {
        this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
    }

    /**
     * Allocates 48 flags, all false, and lets the overload set the ones in use.
     */
    public boolean[] getProtocolUsage() {
        boolean[] usage = new boolean[48];
        getProtocolUsage(usage);
        return usage;
    }

    /**
     * Sets flags in the caller's array and never clears any, so several instances can fill one
     * array between them. The sections cover clients, running media casters, push-publish
     * sessions, the media cache, HTTP origin contexts, RTP sessions and HTTP protocols. Each
     * section catches its own exceptions, so a failure ends only that section.
     */
    public void getProtocolUsage(boolean[] usage) {
        try {
            for (IClient client : getClients()) {

                if (client == null)
                    continue;

                int clientType = client.getProtocol();
                boolean clientEncrypted = client.isEncrypted();
                boolean clientSSL = client.isSSL();

                int usageIndex = -1;
                int publishIndex = -1;
                int playIndex = -1;

                int playStreamCount = client.getPlayStreamCount();
                int publishStreamCount = client.getPublishStreamCount();

                // Each protocol has three slot triples: SSL, then encrypted, then plain. SSL is
                // tested first, so an SSL and encrypted client takes the SSL slots. Example: a
                // protocol-1 client that is encrypted but not SSL, playing 2 streams and
                // publishing none, sets usage[4] and usage[30].
                if (clientType == 4) {
                    if (clientSSL) {
                        usageIndex = 14;
                        publishIndex = 41;
                        playIndex = 42;
                    } else if (clientEncrypted) {
                        usageIndex = 13;
                        publishIndex = 39;
                        playIndex = 40;
                    } else {
                        usageIndex = 12;
                        publishIndex = 37;
                        playIndex = 38;
                    }
                } else if (clientType == 1) {
                    if (clientSSL) {
                        usageIndex = 2;
                        publishIndex = 25;
                        playIndex = 26;
                    } else if (clientEncrypted) {
                        usageIndex = 4;
                        publishIndex = 29;
                        playIndex = 30;
                    } else {
                        usageIndex = 0;
                        publishIndex = 21;
                        playIndex = 22;
                    }
                } else if (clientType == 3) {
                    if (clientSSL) {
                        usageIndex = 3;
                        publishIndex = 27;
                        playIndex = 28;
                    } else if (clientEncrypted) {
                        usageIndex = 5;
                        publishIndex = 31;
                        playIndex = 32;
                    } else {
                        usageIndex = 1;
                        publishIndex = 23;
                        playIndex = 24;
                    }
                }
                // Protocols other than 1, 3 and 4 leave all three indexes at -1, so that client
                // sets nothing.
                if (usageIndex >= 0)
                    usage[usageIndex] = true;

                // Play and publish slots are marked only when the client actually has streams of
                // that kind.
                if (playStreamCount > 0 && playIndex > 0) {
                    usage[playIndex] = true;
                }
                if (publishStreamCount > 0 && publishIndex > 0) {
                    usage[publishIndex] = true;
                }

            }
        } catch (Exception e) {
        }
        try {
            MediaCasterStreamMap mediaCasterStreams = this.getMediaCasterStreams();
            List<MediaCasterStreamItem> mediaCasterItems = mediaCasterStreams.getMediaCasterStreamItems();
            if (mediaCasterItems != null) {
                for (MediaCasterStreamItem item : mediaCasterItems) {
                    if (item == null)
                        continue;
                    IMediaCaster mediaCaster = item.getMediaCaster();
                    if (mediaCaster == null)
                        continue;
                    // Casters whose stream is not running are skipped, so idle casters never mark
                    // usage.
                    if (mediaCaster.isStreamIsRunning() == false)
                        continue;

                    // Type 1 sets slot 44 and, through its net connection, the connection slot and
                    // the publish slot, never the play slot. Type 2 sets 43 and type 3 sets 45;
                    // other types set nothing.
                    int type = mediaCaster.getMediaCasterType();
                    if (type == 1) {
                        usage[44] = true;

                        INetConnection netConn = null;
                        if (mediaCaster instanceof IMediaCasterNetConnection) {
                            netConn = ((IMediaCasterNetConnection) mediaCaster).getNetConnection();
                        }
                        if (netConn != null) {
                            int clientType = netConn.getProtocol();
                            // encrypted is fixed false here, so caster connections only ever take
                            // the SSL or plain slots.
                            boolean clientEncrypted = false;
                            boolean clientSSL = netConn.isSSL();

                            int usageIndex = -1;
                            int publishIndex = -1;
                            int playIndex = -1;

                            if (clientType == 4) {
                                if (clientSSL) {
                                    usageIndex = 14;
                                    publishIndex = 41;
                                    playIndex = 42;
                                } else if (clientEncrypted) {
                                    usageIndex = 13;
                                    publishIndex = 39;
                                    playIndex = 40;
                                } else {
                                    usageIndex = 12;
                                    publishIndex = 37;
                                    playIndex = 38;
                                }
                            } else if (clientType == 1) {
                                if (clientSSL) {
                                    usageIndex = 2;
                                    publishIndex = 25;
                                    playIndex = 26;
                                } else if (clientEncrypted) {
                                    usageIndex = 4;
                                    publishIndex = 29;
                                    playIndex = 30;
                                } else {
                                    usageIndex = 0;
                                    publishIndex = 21;
                                    playIndex = 22;
                                }
                            } else if (clientType == 3) {
                                if (clientSSL) {
                                    usageIndex = 3;
                                    publishIndex = 27;
                                    playIndex = 28;
                                } else if (clientEncrypted) {
                                    usageIndex = 5;
                                    publishIndex = 31;
                                    playIndex = 32;
                                } else {
                                    usageIndex = 1;
                                    publishIndex = 23;
                                    playIndex = 24;
                                }
                            }
                            if (usageIndex >= 0)
                                usage[usageIndex] = true;
                            if (publishIndex > 0)
                                usage[publishIndex] = true;
                        }
                    } else if (type == 2) {
                        usage[43] = true;
                    } else if (type == 3) {
                        usage[45] = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        try {

            // Any push-publish session at all sets slot 19.
            if (this.getPushPublishSessionCount() > 0)
                usage[19] = true;

            List<IPushPublishSession> sessions = this.getPushPublishSessions();
            if (sessions != null) {
                for (IPushPublishSession item : sessions) {
                    if (item == null)
                        continue;
                    IPushPublish push = item.getPushPublishImpl();
                    if (push == null)
                        continue;
                    int pType = push.getPushPublishType();
                    // Only push sessions of type 1 are inspected further; they mark the connection
                    // slot and the play slot, not the publish slot.
                    if (pType != 1)
                        continue;
                    INetConnection netConn = null;
                    PushPublishRTMPNetConnectionSession pushSession = null;
                    if (push instanceof PushPublishRTMP) {
                        netConn = ((PushPublishRTMP) push).getNetConnection();
                        if (netConn != null)
                            pushSession = ((PushPublishRTMP) push).getSessionHolderByNetConnection(netConn);
                    }
                    // Sessions without a net connection or without a live session object are
                    // skipped.
                    if (netConn == null || pushSession.getSession() == null)
                        continue;

                    int clientType = netConn.getProtocol();
                    boolean clientEncrypted = false;
                    boolean clientSSL = netConn.isSSL();

                    int usageIndex = -1;
                    int publishIndex = -1;
                    int playIndex = -1;

                    if (clientType == 4) {
                        if (clientSSL) {
                            usageIndex = 14;
                            publishIndex = 41;
                            playIndex = 42;
                        } else if (clientEncrypted) {
                            usageIndex = 13;
                            publishIndex = 39;
                            playIndex = 40;
                        } else {
                            usageIndex = 12;
                            publishIndex = 37;
                            playIndex = 38;
                        }
                    } else if (clientType == 1) {
                        if (clientSSL) {
                            usageIndex = 2;
                            publishIndex = 25;
                            playIndex = 26;
                        } else if (clientEncrypted) {
                            usageIndex = 4;
                            publishIndex = 29;
                            playIndex = 30;
                        } else {
                            usageIndex = 0;
                            publishIndex = 21;
                            playIndex = 22;
                        }
                    } else if (clientType == 3) {
                        if (clientSSL) {
                            usageIndex = 3;
                            publishIndex = 27;
                            playIndex = 28;
                        } else if (clientEncrypted) {
                            usageIndex = 5;
                            publishIndex = 31;
                            playIndex = 32;
                        } else {
                            usageIndex = 1;
                            publishIndex = 23;
                            playIndex = 24;
                        }
                    }
                    if (usageIndex >= 0)
                        usage[usageIndex] = true;
                    if (playIndex > 0) {
                        usage[playIndex] = true;
                    }
                }
            }

        } catch (Exception e) {
        }

        try {

            // Slot 20 is set only when the media cache returned for this instance holds at least
            // one item.
            MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
            if (mediaCache != null) {
                if (mediaCache.getItemCount() > 0) {
                    usage[20] = true;
                }
            }
        } catch (Exception e) {
        }

        String[] appNameArray = {Base64.lastIndexOf(680 / 153, ""), Base64.lastIndexOf(30 + 61, ""), JSON.getChars("", 22 + 8),
                Base64.lastIndexOf(57 * 45, "")};

        // The loop runs appUsageArray.length times, pairing each slot number with the name at the
        // same index in appNameArray.
        int[] appUsageArray = {};

        try {
            IVHost vhost = getVHost();
            for (int i = 0; i < appUsageArray.length; i++) {
                try {
                    if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(appNameArray[i])) {
                        // Passing create=true means this usage check can build and cache an HTTP
                        // streamer context as a side effect.
                        IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerApplicationContext(appNameArray[i], true);
                        if (appContext != null && appContext.isHTTPOriginOn())
                            usage[appUsageArray[i]] = true;
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // Any RTP session sets slot 6. Mode 0 is skipped. Pull sessions set 46 for mode 2 and 47
        // otherwise, RTSP sessions 35 or 36, and the rest 33 or 34. This section iterates
        // rtpSessions directly, so it holds the read lock for the whole loop.
        try {
            clientsLock.readLock().lock();
            try {
                if (rtpSessions.size() > 0) {
                    usage[6] = true;
                    for (RTPSession rtpSession : rtpSessions) {
                        try {
                            RTPStream rtspStream = rtpSession.getRTSPStream();
                            if (rtspStream == null)
                                continue;
                            int mode = rtspStream.getMode();

                            if (mode == 0)
                                continue;

                            boolean isRTSP = rtspStream.isRTSP();
                            if (rtspStream.isRTSPPull()) {
                                // RTSP pull
                                if (mode == 2) {
                                    usage[46] = true;
                                } else {
                                    usage[47] = true;
                                }
                            } else if (isRTSP) {
                                // RTSP
                                if (mode == 2) {
                                    usage[35] = true;
                                } else {
                                    usage[36] = true;
                                }
                            } else {
                                if (mode == 2) {
                                    usage[33] = true;
                                } else {
                                    usage[34] = true;
                                }
                            }
                        } catch (Exception e) {
                        }

                    }
                }

            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(96 + 96, ""), e);
            } finally {
                clientsLock.readLock().unlock();
            }
        } catch (Exception e) {
        }
        try {
            clientsLock.readLock().lock();
            try {

                // Protocols 0 to 4 map to slots 8, 7, 9, 11 and 10 when they have sessions;
                // protocols 5 and 6 set nothing.
                for (int protocol = 0; protocol < httpStreamerSessionsByProtocol.length; protocol++) {
                    if (httpStreamerSessionsByProtocol[protocol] != null && httpStreamerSessionsByProtocol[protocol].size() > 0) {

                        switch (protocol) {
                            case 0:
                                usage[8] = true;
                                break;
                            case 1:
                                usage[7] = true;
                                break;
                            case 2:
                                usage[9] = true;
                                break;
                            case 3:
                                usage[11] = true;
                                break;
                            case 4:
                                usage[10] = true;
                                break;
                        }
                    }
                }

            } catch (Exception e) {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.lastIndexOf(29 - -3, ""), e);
            } finally {
                clientsLock.readLock().unlock();
            }

        } catch (Exception e) {
        }
    }

    public boolean isDebugAppTimeout() {
        return debugAppTimeout;
    }

    public void setDebugAppTimeout(boolean debugAppTimeout) {
        this.debugAppTimeout = debugAppTimeout;
    }

    public List<MediaCacheSourceFilter> getMediaCacheFilters() {
        return mediaCacheFilters;
    }

    /**
     * Returns true on the first filter that matches; with no filters every host is rejected.
     */
    public boolean isMediaCacheSourceAllowed(String host) {
        boolean isMatch = false;
        for (MediaCacheSourceFilter filter : mediaCacheFilters) {
            if (filter.isMatch(host)) {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * Returns a copy for a known stream and null, not an empty list, when the stream has no
     * sessions.
     */
    public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream) {
        List<IPushPublishSession> retVal = null;
        synchronized (pushPublishLock) {
            List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
            if (sessions != null) {
                retVal = new ArrayList<IPushPublishSession>();
                retVal.addAll(sessions);
            }
        }
        return retVal;
    }

    /**
     * Counts the flat list inside pushPublishLock.
     */
    public int getPushPublishSessionCount() {
        int retVal = 0;
        synchronized (pushPublishLock) {
            retVal = pushPublishSessions.size();
        }
        return retVal;
    }

    /**
     * Returns null when there are no sessions, so callers must test for null before iterating.
     */
    public List<IPushPublishSession> getPushPublishSessions() {
        List<IPushPublishSession> retVal = null;
        synchronized (pushPublishLock) {
            int count = pushPublishSessions.size();
            if (count > 0) {
                retVal = new ArrayList<IPushPublishSession>();
                retVal.addAll(pushPublishSessions);
            }

        }
        return retVal;
    }

    /**
     * No duplicate check: adding the same session twice lists it twice in both views, and each
     * remove call takes out one occurrence.
     */
    public void addPushPublishSession(IMediaStream stream, IPushPublishSession session) {
        synchronized (pushPublishLock) {
            List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
            if (sessions == null) {
                sessions = new ArrayList<IPushPublishSession>();
                pushPublishSessionsByStream.put(stream, sessions);
            }
            sessions.add(session);
            pushPublishSessions.add(session);
        }
    }

    /**
     * A null stream is replaced by the session's own stream, so callers can remove a session
     * without knowing which stream it belongs to.
     */
    public void removePushPublishSession(IMediaStream stream, IPushPublishSession session) {
        synchronized (pushPublishLock) {
            if (stream == null) {
                stream = session.getStream();
            }
            List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
            if (sessions != null) {
                sessions.remove(session);
                if (sessions.size() <= 0)
                    pushPublishSessionsByStream.remove(stream);
            }
            pushPublishSessions.remove(session);
        }
    }

    /**
     * removeAll takes every occurrence of the stream's sessions out of the flat list, then the
     * stream's entry is dropped even if it was absent.
     */
    public void removePushPublishSessions(IMediaStream stream) {
        synchronized (pushPublishLock) {
            List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
            if (sessions != null) {
                pushPublishSessions.removeAll(sessions);
            }
            pushPublishSessionsByStream.remove(stream);
        }
    }

    /**
     * Push-publish listeners; the two notices copy this set only when it is non-empty.
     */
    public void addPushPublishSessionListener(IPushPublishSessionNotify listener) {
        synchronized (pushPublishNotifiers) {
            pushPublishNotifiers.add(listener);
        }
    }

    public void removePushPublishSessionListener(IPushPublishSessionNotify listener) {
        synchronized (pushPublishNotifiers) {
            pushPublishNotifiers.remove(listener);
        }
    }

    /**
     * Copies the listeners only if there are any, then calls each one in its own try, so one
     * listener's failure is logged and the rest still run.
     */
    public void notifyPushPublishSessionCreate(String eventName, IMediaStream stream, IPushPublishSession pushPublishSession) {
        List<IPushPublishSessionNotify> listenerList = null;

        synchronized (pushPublishNotifiers) {
            if (pushPublishNotifiers.size() > 0) {
                listenerList = new ArrayList<IPushPublishSessionNotify>();
                listenerList.addAll(pushPublishNotifiers);
            }
        }

        if (listenerList != null) {
            Iterator<IPushPublishSessionNotify> i = listenerList.iterator();
            while (i.hasNext()) {
                IPushPublishSessionNotify msl = i.next();
                try {
                    msl.onPushPublishSessionCreate(eventName, stream, pushPublishSession);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 71 + 40), e);
                }
            }
        }
    }

    /**
     * Destroy counterpart with the same copy and per-listener error handling.
     */
    public void notifyPushPublishSessionDestroy(String eventName, IMediaStream stream, IPushPublishSession pushPublishSession) {
        List<IPushPublishSessionNotify> listenerList = null;

        synchronized (pushPublishNotifiers) {
            if (pushPublishNotifiers.size() > 0) {
                listenerList = new ArrayList<IPushPublishSessionNotify>();
                listenerList.addAll(pushPublishNotifiers);
            }
        }

        if (listenerList != null) {
            Iterator<IPushPublishSessionNotify> i = listenerList.iterator();
            while (i.hasNext()) {
                IPushPublishSessionNotify msl = i.next();
                try {
                    msl.onPushPublishSessionDestroy(eventName, stream, pushPublishSession);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.getChars("", 41 * 59), e);
                }
            }
        }
    }

}
