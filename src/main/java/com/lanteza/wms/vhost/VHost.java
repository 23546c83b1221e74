package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * Implements both request-validator interfaces itself, so `httpStreamerRequestValidator` and
 * `rtspRequestValidator` start out pointing at this object. A custom validator set through the
 * setters replaces the built-in length and path checks shown at the end of the class.
 */
public class VHost implements IVHost,
		IVHostHTTPStreamerRequestValidator,
		IVHostRTSPRequestValidator {

    public static final String XMLFILE_RESOURCE_PREFIX = "";
    public static final String XMLFILE_RESOURCE_PATH = "";
    public static final String AUTHENTICATION_XML = "";
    public static final String STREAMS_XML = "";
    public static final String MEDIAREADERS_XML = "";
    public static final String MEDIAWRITERS_XML = "";
    public static final String MP3TAGS_XML = "";
    public static final String CEACAPTIONCONVERSION_XML = "";
    public static final String HTTPSTREAMERS_XML = "";
    public static final String LIVESTREAMPACKETIZERS_XML = "";
    public static final String LIVESTREAMTRANSCODERS_XML = "";
    public static final String DVR_XML = "";
    public static final String VHOST_XML = "";
    public static final String MEDIACASTERS_XML = "";
    public static final String RTP_XML = "";
    public static final String STARTUPSTREAMS_XML = "";
    public static final String TIMEDTEXTPROVIDERS_XML = "";
    public static final String MEDIACACHESOURCETEMPLATES_XML = "";
    public static final String HOSTPORTTEMPLATES_XML = "";
    public static final String PUSHPUBLISHPROFILES_XML = "";
    
	/**
	 * Initial value of `netConnectionIdleFrequency`, the interval the idle workers use for net
	 * connections.
	 */
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Default for `unidentifiedSessionTimeout`, in milliseconds, since `checkUnidentifiedSessions`
	 * compares it with differences of `System.currentTimeMillis()`. With this default the check
	 * runs at most once every 15000 ms, which is half the timeout.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;

	/**
	 * Validator installed on every one of this host's license counters. It decodes the key bytes,
	 * enforces a per-host cap for license type 1, and then defers to the server-wide license
	 * validator. Both checks must pass for the license to be accepted.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;
		
		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}
		
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder holder, byte[] keyBytes)
		{
			boolean isAllowedApp = true;
			// Decodes the caller's key array in place by XOR with a key taken from
			// `MediaStreamBase.sinfo`, stepping through the key cyclically from offset 2. For a
			// 4-byte key, byte 0 uses key[2], byte 1 uses key[3] and byte 2 wraps around to
			// key[0]. The caller's array is modified, and the decoded bytes are what the server
			// validator receives.
			byte[] symkey_bytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", -42 - 27))).toByteArray();
			for(int i=0;i<keyBytes.length;i++)
				keyBytes[i] = (byte)(keyBytes[i] ^ symkey_bytes[(i+2)%symkey_bytes.length]);
				
			// Reads the current count from this host's own counter for the same type rather than
			// from `licenseCounter`. A type of 20 or more makes `getLicenseCounter` return null,
			// so callers must stay within the array.
			int licenseType = licenseCounter.getLicenseType();
			long licenseCount = vHost.getLicenseCounter(licenseType).getCurrent();

			switch(licenseType)
			{
				case 1:
				{				
					int maxLicenses = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					// A maximum of 0 or less means no per-host cap. With a maximum of 3 and 3
					// sessions already counted, `3 >= 3` holds and the request is refused.
					if(maxLicenses > 0 && licenseCount >= maxLicenses)
						isAllowedApp = false;
					break;
				}
			}
			// The server validator is called first and always runs, even when the per-host cap has
			// already failed, because it sits on the left of `&&`. Any side effects it has happen
			// either way.
			return ((Server)vHost.server).getLicenseValidator().validateLicense(licenseCounter, holder, keyBytes) && isAllowedApp;
		}
		
	}
	
	/**
	 * Validator for connections: it decodes the key, asks the server-wide validator, and then
	 * applies this host's own connection limit. The host limit overrides a positive server answer.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;
		
		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}
		
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte[] keyBytes)
		{
			// Decodes the key bytes in place by the same cyclic XOR as the license path, starting
			// at key offset 2, before they reach the server validator.
			byte[] symkey_bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(853 / 164, ""))).toByteArray();
			for(int i=0;i<keyBytes.length;i++)
				keyBytes[i] = (byte)(keyBytes[i] ^ symkey_bytes[(i+2)%symkey_bytes.length]);
			
			// verify the license at the server level
			boolean isValid = ((Server)vHost.server).getConnectionValidator().validateConnection(connectionCounter, holder, keyBytes);

			// enforce the virtual host connection limit
			int maxConnections = vHost.getConnectionLimit();
			// A limit of 0 or less turns the per-host connection cap off.
			if(maxConnections > 0)
			{
				long connections = vHost.getConnectionCounter().getCurrent();
				// With a limit of 100 and 100 current connections the check `100 >= 100` holds, so
				// the 101st connection is refused.
				if(connections >= maxConnections)
				{					
					// Tells the admin notifier which client hit the limit. Any exception is
					// swallowed, so a failed notification never changes the outcome.
					try
					{
						IClient client = holder.getClient();
						if(client != null)
						{
							AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.lastIndexOf(655 / 122, ""));
						}
					}
					catch(Exception e)
					{
					}										
					// Rejects regardless of what the server validator returned in `isValid`.
					return false;
				}
			}
			// Reached only when the host limit is off or not yet reached, so the server's answer
			// decides.
			return isValid;
		}
		
	}
	
	/**
	 * Listener added to each license counter of every application that `getApplication` creates.
	 * It forwards accept, reject and disconnect events to this host's counter of the same license
	 * type, so host totals follow application activity. Each forwarded call is followed by a
	 * byte-by-byte check of the key copy it passed along.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte[] lcCopy = null;
		
		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;
			// Keeps a private copy of `ModuleConnect.lc`, then XORs it with a key from `sinfo`
			// starting at key offset 11. `lcCopy` is the reference that `verifyChecksum` compares
			// against, and it never changes after construction.
			lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcCopy, 0, ModuleConnect.lc.length);		

			byte[] xorKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(69 + 13, ""))).toByteArray();
			for(int i=0;i<lcCopy.length;i++)
				lcCopy[i] = (byte)(lcCopy[i] ^ xorKey[(i+11)%xorKey.length]);
		}
			
		/**
		 * Runs after a counter call has received `keyCopy`. It XORs each byte with a key from
		 * `sinfo` starting at offset 8, then compares the result with `lcCopy`. At the first byte
		 * that differs it logs both values and ends the whole JVM with `System.exit(0)`. The loop
		 * runs for `ModuleConnect.lc.length` bytes, so `keyCopy` must be at least that long.
		 */
		private final void verifyChecksum(byte[] keyCopy)
		{
			byte[] xorKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(78 + 75, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				keyCopy[i] = (byte)(keyCopy[i] ^ xorKey[(i+8)%xorKey.length]);
				if(keyCopy[i] != lcCopy[i])
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					logger.error(JSON.getChars("", 63 * 41) + keyCopy[i] + "" + lcCopy[i]);
					System.exit(0);
				}
			}
		}

		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder, Date keyDate, long keyVal)
		{
			// Each event starts from a fresh copy of `lcCopy`. The counter may change the array it
			// is handed, and the check afterwards then sees exactly what the counter left.
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcCopy, 0, keyCopy, 0, ModuleConnect.lc.length);
			// The host counter is chosen by the event's license type. A type outside 0 to 19
			// yields null and fails here.
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(holder, keyDate, keyVal, keyCopy);
			verifyChecksum(keyCopy);
		}

		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int rejectReason, Date keyDate, long keyVal)
		{
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcCopy, 0, keyCopy, 0, ModuleConnect.lc.length);
			// Same pattern as acceptance, but records a rejection together with its reason code.
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(holder, rejectReason, keyDate, keyVal, keyCopy);
			verifyChecksum(keyCopy);
		}

		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean success, Date keyDate, long keyVal)
		{
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcCopy, 0, keyCopy, 0, ModuleConnect.lc.length);
			// Lowers the host's count for this license type. `success` is passed through
			// unchanged.
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(holder, success, keyDate, keyVal, keyCopy);
			verifyChecksum(keyCopy);
		}

	}
	
	/**
	 * Listener added to the connection counter of each application that `getApplication` creates.
	 * It mirrors every accept, reject and disconnect into the host's total `connectionCounter` and
	 * into the per-type simple counter, then runs the same key-copy check as the license notifier.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte[] lcCopy = null;
		
		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;
			// Builds the reference copy of `ModuleConnect.lc`, XORed with a key from `sinfo`
			// starting at offset 11, exactly as `LicenseNotifier` does.
			lcCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcCopy, 0, ModuleConnect.lc.length);		
			
			byte[] xorKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-39 - -20, ""))).toByteArray();
			for(int i=0;i<lcCopy.length;i++)
				lcCopy[i] = (byte)(lcCopy[i] ^ xorKey[(i+11)%xorKey.length]);
		}
		
		/**
		 * Same check as in `LicenseNotifier`: XOR with key offset 8, compare with `lcCopy`, and
		 * exit the process with status 0 on the first mismatch.
		 */
		private final void verifyChecksum(byte[] keyCopy)
		{
			byte[] xorKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(652 / 168, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				keyCopy[i] = (byte)(keyCopy[i] ^ xorKey[(i+8)%xorKey.length]);
				if(keyCopy[i] != lcCopy[i])
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					logger.error(Base64.lastIndexOf(75 + 21, "") + keyCopy[i] + "" + lcCopy[i]);
					System.exit(0);
				}
			}
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date keyDate, long keyVal)
		{
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcCopy, 0, keyCopy, 0, ModuleConnect.lc.length);
			// Only the total counter receives `keyCopy`; the per-type simple counter on the next
			// line takes no key.
			vHost.connectionCounter.incrementAccept(holder, keyDate, keyVal, keyCopy);
			// `VHost.this` is the enclosing host. It is the same object as `vHost`, because the
			// only place shown that builds this listener passes `this`. `getConnectionType()`
			// indexes an array of 8, so connection types must lie in 0 to 7.
			VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, keyDate, keyVal);	
			verifyChecksum(keyCopy);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int rejectReason, Date keyDate, long keyVal)
		{
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcCopy, 0, keyCopy, 0, ModuleConnect.lc.length);
			// A rejection is recorded in both the total and the per-type counter before the key
			// check runs.
			vHost.connectionCounter.incrementReject(holder, rejectReason, keyDate, keyVal, keyCopy);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectReason, keyDate, keyVal);
			verifyChecksum(keyCopy);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean success, Date keyDate, long keyVal)
		{
			byte[] keyCopy = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcCopy, 0, keyCopy, 0, ModuleConnect.lc.length);
			// Disconnects lower both counters. `success` is passed to each of them unchanged.
			vHost.connectionCounter.decrement(holder, success, keyDate, keyVal, keyCopy);
			VHost.this.connectionCounters[holder.getConnectionType()].decrement(holder, success, keyDate, keyVal);
			verifyChecksum(keyCopy);
		}

	}
	
    /**
     * Connected clients by client ID. Reads take the read side of `applicationLock` and changes
     * take the write side. IDs come from the shared `clientIdGenerator` and are handed back in
     * `removeClient`.
     */
    private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
    /**
     * Loaded applications by name, guarded by `applicationLock`. Entries are added lazily by
     * `getApplication` and removed by `removeApplication`.
     */
    private Map applicationMap = new HashMap();
    
    private ClientID clientIds = new ClientID(100);
    /**
     * Source of net connection IDs. `getNextNetConnectionId` synchronizes on this object so
     * concurrent callers get distinct IDs; `mediaCasterIds` below is handled the same way.
     */
    private NetConnectionID netConnectionIds = new NetConnectionID(100);
    private MediaCasterID mediaCasterIds = new MediaCasterID(100);

    /**
     * Idle limit in milliseconds for clients. `checkClientTimeout` kills a client whose last touch
     * is older than this.
     */
    private int clientTimeout = 90000;
    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Defaults to 512 KiB, which is 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
    /**
     * Together with the next two fields, these values are handed to `idleWorkers` in `init`.
     * Changing them after `init` has no effect in the code shown.
     */
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;
    private int keepAliveTimeout = 2000;
    private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
    /**
     * A value of -1 means no unidentified-session check has run yet, so the first watchdog pass
     * runs one straight away.
     */
    private long lastSessionCheckTime = -1L;
    /**
     * A pool size of 0 means no host-level pool is created in `init`. The pool getters then return
     * the server-wide pools instead.
     */
    private int coreTransportPoolSize = 0;
    private int coreHandlerPoolSize = 0;
    /**
     * Read only once, when `init` calls `ioScheduler.init`. Setting it later does not resize the
     * running scheduler.
     */
    private int fileIOPoolSize = 20;
    
    private VHostWatchdog watchdog = null;
    private HostPortList hostPortsList = new HostPortList();
    private HostPort adminInterfaceHostPort = null;
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
    private AuthenticationList authenticationList = new AuthenticationList();
    
    /**
     * Maps each `HostPort` to a two-entry map holding its IO acceptor and its handler. Guarded by
     * synchronizing on the map itself.
     */
    private Map acceptors = new HashMap();
    private StreamList streamTypes = new StreamList();
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();
    private String homePath = null;
    protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    private String name;
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;
    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
    private IOScheduler ioScheduler = new IOScheduler();
    
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Per-type IO counters, one per index from 0 to 7, all created in the constructor.
     */
    private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type from 0 to 19. Each is created in the constructor with
     * `licenseValidator` attached, so every license decision on this host passes through it.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * Per-type connection counters indexed by `ConnectionHolder.getConnectionType()`. The
     * constructor fills them in the same loop as `ioPerformanceCounters`, which works only because
     * both arrays have length 8.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    private IServer server = null;
    
    private ElapsedTimer timer = new ElapsedTimer();
    private int connectionLimit = 0;
    public Map mp3TagMap = new HashMap();
    
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
    
    /**
     * Guards `clientMap` and `applicationMap`. Methods here take the lock again while already
     * holding it: `shutdown` holds the write lock and calls `getApplication`, which takes the read
     * lock. The lock must therefore let its write holder reacquire both sides.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
    private IdleWorkersUtil idleWorkers = null;
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
    private String byteArrayOutputStreamBaseClassPath = "";
    private Class outputStreamClass = null;
    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
    private boolean shuttingDown = false;
    /**
     * Comes from the server, so client IDs are unique across all hosts sharing that generator.
     */
    private RandomIdGenerator clientIdGenerator = null;
    private Properties dynamicLogProperties = null;
    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    /**
     * Adapters by ID, accessed only inside `synchronized(httpStreamerAdapters)` blocks.
     */
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
    private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private int startupStreamsDelayTime = 0;
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startStartupStreams = true;
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	/**
	 * Upper bound in characters for both the path part and the query part of an HTTP streamer URI;
	 * `rtspMaxPathLen` below plays the same role for RTSP URIs.
	 */
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	// loads the optional provider class by reflection and keeps it in the properties
	private final void initProvider()
	{
		try
		{
			Class cl = Class.forName(
					JSON.getChars("",
					47 * 49));
			if(cl != null)
			{
				Object provider = cl.newInstance();
				if(provider != null)
				{
					Method method = cl.getMethod(JSON.getChars("", 1173 / 205), IVHost.class); 
					if(method != null)
					{
						method.invoke(provider, this);
						properties.put(Base64.lastIndexOf(6 + 17, ""), provider);
						properties.put(Base64.lastIndexOf(31 * 17, ""), cl);
					}
				}
			}
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Looks up a `Class` and a provider object in `properties` and calls the named no-argument
	 * method on the object. If either entry is missing, nothing happens. A missing method or an
	 * exception thrown by the call is swallowed too.
	 */
	private final void invokeProvider(String method)
	{
		try
		{
			Class cl = (Class)properties.get(Base64.lastIndexOf(19 + 78, ""));
			if(cl != null)
			{
				Object provider = properties.get(Base64.lastIndexOf(-27 - 29, ""));
				if(provider != null)
				{
					Method meth = cl.getMethod(method);  
					if(meth != null)
						meth.invoke(provider);
				}
			}
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Called at the end of `init`. Like the start and stop methods below, it only forwards a fixed
	 * method name to `invokeProvider`.
	 */
	public void initWinMedia()
	{
    	invokeProvider(JSON.getChars("", 43 - -41));
 	}
 	
    public void startWinMedia()
    {
    	invokeProvider(Base64.lastIndexOf(9 * 55, ""));
    }
    
    public void stopWinMedia()
    {
    	invokeProvider(Base64.lastIndexOf(21 * 55, ""));
    }
    
    /**
     * Must be called before any license or connection decision. Both validators cast this field to
     * `Server` and call through it, so a null server makes them throw.
     */
    @NoMBean
    public void setServer(IServer server)
    {
    	this.server = server;
    }
    
    /**
     * `Server.getInstance()` must already exist, because the client ID generator comes from it.
     * The counters and validators are created here, before `init`, so application counters can be
     * wired to them as soon as applications load.
     */
    public VHost(String name)
    {
    	this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// Resolves the output stream class at once. If loading fails, `outputStreamClass` stays
		// null and `getOutputStream` returns null.
		setByteArrayOutputStreamBaseClassPath(JSON.getChars("", 35 * 15));
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		for(int i=0;i<licenseCounters.length;i++)
		{
			// The counter's index is also its license type, which is what
			// `getLicenseCounter(type)` relies on.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Runs last so the provider receives a host whose fields are all set, although `init` has
		// not yet run.
		initProvider();
    }
    
    @Override
    @NoMBean
    public void init(String path)
    {
		// The path is kept as given, since `normalizeHomePath` returns its argument unchanged.
		// Every configuration file path and the application folder are built from it.
		homePath = normalizeHomePath(path);

		// Configuration loads before anything is started, so the pool sizes, idle settings and
		// `fileIOPoolSize` read below hold loaded values where loading set them, and the field
		// defaults otherwise.
		loadConfigFiles();
		initLogging();
		
		// The watchdog is given this host and the value 500. It is a daemon thread, so it alone
		// does not keep the JVM running. `shutdown` halts it.
		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(Base64.lastIndexOf(45 - 29, ""));
		watchdog.setDaemon(true);
		watchdog.start();
		
		// Create the scheduler that is used to handle file IO
		ioScheduler.init(fileIOPoolSize);
		
		// A separate transport pool is created only when a positive size is configured. Otherwise
		// `getTransportThreadPool` falls back to the server's pool; the handler pool below works
		// the same way.
		if(coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, JSON.getChars("", 104 + 81) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if(coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.lastIndexOf(26 - -24, "") + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
	
		idleWorkers.start();

		udpTransportManager.init(this);
		rtpContext.init();
		
		httpStreamerContext.init();
        
        liveStreamRecordManager.init(this);
        
        // Reads the startup-stream delay from the host properties and uses the current field value
        // as the default when the property is absent.
        startupStreamsDelayTime = properties.getPropertyInt(JSON.getChars("", 15 * 41), startupStreamsDelayTime);
		
       	initWinMedia();

    }
    
    /**
     * Returns true when the host home path names the same location as the server's application
     * home. When the server takes its configuration from a URL, it always returns false.
     * `File.equals` compares path names as text, so a relative path and an absolute path to the
     * same folder do not count as equal.
     */
    public boolean isHomePathAppPath()
    {
		if(Bootstrap.isServerURLConfig())
			return false;
	    String appdir = Bootstrap.getServerHome(1);
	    File r1 = new File(homePath);
	    File r2 = new File(appdir);
		return r1.equals(r2);
    }
    
    /**
     * Sets up host-level logging only when the host has its own home path. A local logging file
     * under the home path wins; otherwise, if a configuration URL exists, logging is initialized
     * from that URL with the host name and a file ID added as parameters.
     */
    private final void initLogging()
    {
    	if(!isHomePathAppPath())
    	{
			String logPath = homePath + File.separatorChar + Base64.lastIndexOf(31 - 6, "") + File.separatorChar + Base64.lastIndexOf(100 - 98, "");
			if((new File(logPath)).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logPath), this);					
			}
			else if(Bootstrap.getConfigURL() != null)
			{
				String configURL = Bootstrap.getConfigURL();
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURL, 
						Base64.lastIndexOf(1202 / 225, "") + URLUtils.encodeValue(getName()) + 
						JSON.getChars("", -16 - 39) + URLUtils.encodeValue(Base64.lastIndexOf(94 + 69, ""))), this);
			}
    	}
    }
   
    /**
     * Order matters here. The RTP, HTTP streamer and transcoder contexts stop first, and the idle
     * workers are halted. Then, under the write lock, every client is killed and every application
     * removed as timed out. Only after that are the watchdog, the thread pools and the IO
     * scheduler stopped. After this runs, `getIOScheduler` returns null.
     */
    @Override
    public void shutdown()
    {
    	List clientKeys = new ArrayList();
    	
    	rtpContext.shutdown();
    	httpStreamerContext.shutdown();
    	transcoderVODContext.shutdown();
    	idleWorkers.halt();
    	  	
    	WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Copies the keys first, because `killClient` reaches `removeClient`, which removes
			// entries from `clientMap`. Iterating the live key set would fail.
			clientKeys.addAll(clientMap.keySet());
			Iterator i = clientKeys.iterator();
			while(i.hasNext())
			{
				int nextClientID = ((Integer)i.next()).intValue();
				killClient(nextClientID);				
			}
				
			clientKeys.clear();	
			
			// Application names are copied into the reused list before any removal, since
			// `removeApplication` deletes entries from `applicationMap` during the loop.
			Set keys = applicationMap.keySet();
			i = keys.iterator();
			while(i.hasNext())
				clientKeys.add(new String((String)i.next()));
			
			i = clientKeys.iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();
				// The names came from the map, so `getApplication` finds the loaded object. It
				// would only create an application if one had vanished from the map and still
				// existed on disk.
				IApplication application = getApplication(name);
				// The logging context is cleared before and after each application so messages
				// from one shutdown are not tagged with another application's context.
				VHostUtils.clearLoggingContext();					
				if(application != null)
				{
					removeApplication(application, true);
				}
				VHostUtils.clearLoggingContext();				
			}
			
			clientKeys.clear();	
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 1091 / 214), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
    	
        // The watchdog is halted only after applications are gone, so a watchdog pass running
        // during the loop above waits on the write lock instead of touching half-removed state.
        watchdog.halt();

        if(transportThreadPool != null)
        {
        	transportThreadPool.terminate();
        	transportThreadPool = null;
        }
        if(handlerThreadPool != null)
        {
        	handlerThreadPool.terminate();
        	handlerThreadPool = null;
        }
        
        if(ioScheduler != null)
        	ioScheduler.terminate();
        ioScheduler = null;

    }
    
    /**
     * @see IVHost#shutdownApplication(String)
     */
    @Override
    public void shutdownApplication(String name)
	{
		shutdownApplication(name, false);
	}

	/**
	 * @see IVHost#shutdownApplication(String, boolean)
	 */
	@Override
	public void shutdownApplication(String name, boolean deleteFiles)
	{
		// The whole operation runs under the write lock, so no client can create or fetch this
		// application while it is being torn down.
		WMSReadWriteLock writeLock = getApplicationLock();
		writeLock.writeLock().lock();
		try
		{
			Application app = (Application) applicationMap.get(name);
			if(app == null)
			{
				// Files are deleted on request even when the application is not loaded, so
				// deletion also works for applications that only exist on disk.
				if(deleteFiles)
				{
					deleteApplicationFiles(name);
				}
				return;
			}
			// The application is marked as not running before its files are deleted and its
			// instances shut down, so code that checks that flag stops treating it as live first.
			app.setRunningToFalse();
			if(deleteFiles)
			{
				deleteApplicationFiles(name);
			}
			List instanceNames = app.getAppInstanceNames();
			for(String instanceName : (List<String>) instanceNames)
			{
				app.shutdownAppInstance(instanceName);
			}
			// Passes `timedOut = false`, unlike host shutdown, which passes true.
			removeApplication(app, false);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(105 + 119, ""), e);
		}
		finally
		{
			writeLock.writeLock().unlock();
		}
	}

	/**
	 * Deletes the application's folder tree if it exists. Errors are logged with the application
	 * name and never rethrown, so `shutdownApplication` continues either way.
	 */
	private final void deleteApplicationFiles(String appname)
	{
		try
		{
			String path = Application.getApplicationPath(this, appname);
			if(path != null)
			{
				File appDir = new File(path);
				if(appDir.exists())
					FileUtils.deleteFolder(appDir);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("",
					1 - -51)
					+ appname + JSON.getChars("", 99 - 45), e);
		}
	}

	/**
	 * @see IVHost#startApplicationInstance(String)
	 */
	@Override
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}

	/**
	 * @see IVHost#startApplicationInstance(String, String)
	 */
	@Override
	public boolean startApplicationInstance(String appName, String appInstance)
	{
		// Returns true only when the application exists, its object can be obtained or created,
		// and `getAppInstance` returns an instance. Null names are replaced with fixed default
		// names. The write lock is held throughout, so concurrent starts of the same application
		// run one at a time.
		boolean rc = false;
		WMSReadWriteLock writeLock = getApplicationLock();
		writeLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = Base64.lastIndexOf(47 - 34, "");
			if(appInstance == null)
				appInstance = JSON.getChars("", 27 * 33);

			IApplication app = getApplication(appName);
			if(app != null)
			{
				if(app.getAppInstance(appInstance) != null)
					rc = true;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("",
					51 * 51), e);
		}
		finally
		{
			writeLock.writeLock().unlock();
		}
		return rc;
	}

	/**
	 * @see IVHost#touchApplicationInstance(String)
	 */
	@Override
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	/**
	 * @see IVHost#touchApplicationInstance(String, String)
	 */
	@Override
	public boolean touchApplicationInstance(String appName, String appInstance)
	{
		// Same lookup as `startApplicationInstance`, but also calls `touch()` on the instance it
		// finds. The method returns false when the application or instance is not available.
		boolean rc = false;
		WMSReadWriteLock writeLock = getApplicationLock();
		writeLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = Base64.lastIndexOf(-36 - 14, "");
			if(appInstance == null)
				appInstance = Base64.lastIndexOf(61 - -62, "");

			IApplication app = getApplication(appName);
			if(app != null)
			{
				IApplicationInstance netGroupInstance = (IApplicationInstance) app.getAppInstance(appInstance);
				if(netGroupInstance != null)
				{
					netGroupInstance.touch();
					rc = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("",
					61 * 15), e);
		}
		finally
		{
			writeLock.writeLock().unlock();
		}
		return rc;
	}


	/**
	 * @see IVHost#getApplicationFolderNames()
	 */
	@Override
	public List getApplicationFolderNames()
	{
		// Lists the folder names directly under the host's applications directory. When a
		// configuration URL exists, it then adds the names that URL reports for this host. Both
		// sources are appended without removing duplicates, so a name present in both appears
		// twice.
		List folders = new ArrayList();
		String appsDirName = getHomePath() + JSON.getChars("", 31 * 9);
		File appsDir = new File(appsDirName);
		if(appsDir.exists())
		{
			File[] fileList = appsDir.listFiles();
			for(int i = 0; i < fileList.length; i++)
			{
				File file = fileList[i];
				if(file.getName().startsWith(""))
					continue;
				if(file.exists() && file.isDirectory())
				{
					folders.add(file.getName());
				}
			}
		}
		if(Bootstrap.getConfigURL() != null)
		{
			String configURL = Bootstrap.getConfigURL();
			folders.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(configURL, JSON.getChars("", 1239 / 195) + URLUtils.encodeValue(getName()) + JSON.getChars("", 51 - 7)
					+ URLUtils.encodeValue(JSON.getChars("", 23 * 43)))));
		}
		return folders;
	}

	/**
	 * @see IVHost#getApplicationNames()
	 */
	@Override
	public List getApplicationNames()
	{
		// Returns a snapshot taken under the read lock, so callers may iterate it while
		// applications come and go. The order follows the `HashMap` and is not fixed.
		List names = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			names.addAll(applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 21 * 19), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return names;
	}

	/**
	 * Marks the application as not running and folds its IO figures into the host's total counter
	 * before shutting it down. Only then is it dropped from the map. Listeners hear of the removal
	 * last, after the map no longer holds the application. Callers such as `shutdown` and
	 * `shutdownIdleApplications` already hold the write lock, so the lock taken here is a
	 * reentrant acquisition.
	 */
	private final void removeApplication(IApplication app, boolean timedOut)
	{
		((Application) app).setRunningToFalse();
		((Application) app).addIOPerformance(ioPerformanceCounter);
		app.shutdown(timedOut);
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String key = app.getName();
			applicationMap.remove(key);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(1138 / 234, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		notifyApplicationDestroy(app);
	}

	/**
	 * Returns the path exactly as given.
	 */
	private final String normalizeHomePath(String homePath)
	{
		return homePath;
	}

	@Override
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * Loads every configuration section into its target object in a fixed order: stream types,
	 * media readers and writers, MP3 tags, CEA caption conversion, HTTP streamers, packetizers,
	 * transcoders, DVR, host settings, media casters, RTP, authentication, startup streams, timed
	 * text providers and push publish profiles. `b` is reset for each section and set by that
	 * section's loader. When every source fails, an error naming the local file path is logged and
	 * loading goes on to the next section.
	 */
	private final void loadConfigFiles()
	{
		boolean b = false;
		
		String u = Bootstrap.getConfigURL();
		// Every local configuration file path is this prefix plus a per-section file name.
		String prefix = homePath + JSON.getChars("", 1072 / 204);
		
		// Base of the file ID sent to the configuration URL. Each section appends its own suffix,
		// and the result is URL-encoded into the request along with the host name.
		String configFileId = Base64.lastIndexOf(19 * 53, "");
		
		/*
		 * 
		 * The order of loading for any configuration file goes like this:
		 * 1) Load the file from the local hard drive
		 * 2) If the configuration URL is available, load from there
		 * 3) Load the file from the internal default
		 * 
		 */
		
		// stream types
		String streamsFName = prefix + JSON.getChars("", 77 - 33);
		b = false;
		
		if(!b && (new File(streamsFName)).exists())
		{
			// Loads into the existing `streamTypes` object. This block and its two fallbacks show
			// the pattern used by every section: a local file first, then the configuration URL,
			// then a built-in default.
			b = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								11 * 43));
		}

		if(!b && u != null)
		{
			b = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(-48 - -19, "") + URLUtils.encodeValue(getName()) +
					JSON.getChars("", 123 - 7) + URLUtils.encodeValue(configFileId+JSON.getChars("", -53 - 61))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								51 * 15));
		}
		
		if(!b)
		{
			b = StreamUtils.loadConfigFile(streamTypes, JSON.getChars("", 7 + 75));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("", 117 + 28));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 21 * 27) +
					streamsFName);
		
		// media readers
		String mediaReadersFName = prefix + Base64.lastIndexOf(49 * 61, "");
		b = false;
		
		if(!b && (new File(mediaReadersFName)).exists())
		{
			b = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								392 / 105));
		}
		
		if(!b && u != null)
		{
			b = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(96 + 83, "") + URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(17 + 52, "") + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(31 * 55, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(43 * 23,
								""));
		}
		
		if(!b)
		{
			b = MediaReaderUtils.loadConfigFile(mediaReaders, Base64.lastIndexOf(758 / 130, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("", 1362 / 233));
		}
		
		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1198 / 229, "") +
					mediaReadersFName);

		// media writers
		String mediaWritersFName = prefix + Base64.lastIndexOf(21 * 25, "");
		b = false;
		
		if(!b && (new File(mediaWritersFName)).exists())
		{
			b = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(6 - 5,
								""));
		}
		
		if(!b && u != null)
		{
			b = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(1241 / 215, "") + URLUtils.encodeValue(getName()) +
					JSON.getChars("", 33 - 55) + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(443 / 73, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(330 / 61,
								""));
		}
		
		if(!b)
		{
			b = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.getChars("", 47 - 62));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("", 41 * 13));
		}
		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 102 - 51) +
					mediaWritersFName);

		
		// MP3 tag map
		String mp3TagsFName = prefix + Base64.lastIndexOf(-2 - 5, "");
		b = false;
		
		if(!b && (new File(mp3TagsFName)).exists())
		{
			// The MP3 tag map is filled in place, so `getMp3TagMap` callers see the loaded entries
			// in the same public map object.
			b = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(51 * 45,
								""));
		}

		if(!b && u != null)
		{
			b = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(23 - 53, "") + URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(326 / 64, "") + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(17 * 25, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								41 - -62));			
		}
		
		if(!b)
		{
			b = VHostUtils.loadMP3TagMap(mp3TagMap, Base64.lastIndexOf(45 * 25, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						Base64.lastIndexOf(67 - 38, ""));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(63 - 29, "") +
					mp3TagsFName);
		
		// CEA caption conversion contexts
		String ceaCaptionConversionFName = prefix + JSON.getChars("", 190 / 31);
		b = false;
		
		if(!b && (new File(ceaCaptionConversionFName)).exists())
		{
			b = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(ceaCaptionConversionFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								593 / 114));
		}

		if(!b && u != null)
		{
			b = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(u, JSON.getChars("", 25 * 19) + URLUtils.encodeValue(getName()) +
					JSON.getChars("", 1322 / 242) + URLUtils.encodeValue(configFileId+JSON.getChars("", 2 - -52))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(39 * 57,
								""));
		}
		
		if(!b)
		{
			b = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, Base64.lastIndexOf(48 + 123, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						Base64.lastIndexOf(3 - -10, ""));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(15 * 63, "") +
					ceaCaptionConversionFName);
		
		// HTTP streamers
		String httpstreamerFName = prefix + Base64.lastIndexOf(84 + 95, "");
		b = false;
		
		if(!b && (new File(httpstreamerFName)).exists())
		{
			// HTTP streamer, packetizer, transcoder, DVR, host, media caster, authentication,
			// startup-stream, timed-text and push-publish loaders receive the host itself and
			// apply settings to it, rather than to one list field.
			b = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpstreamerFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								856 / 130));
		}

		if(!b && u != null)
		{
			b = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(46 + 101, "") + URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(21 - 11, "") + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(117 - 80, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								608 / 195));
		}
		
		if(!b)
		{
			b = HTTPStreamerConfigUtils.loadConfigFile(this, JSON.getChars("", 882 / 230));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						Base64.lastIndexOf(59 * 13,
						""));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 493 / 116) +
					httpstreamerFName);
		
		// live stream packetizers
		String packetizersFName = prefix + Base64.lastIndexOf(52 - -37, "");
		b = false;
		
		if(!b && (new File(packetizersFName)).exists())
		{
			b = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(packetizersFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(7 * 23, ""));
		}

		if(!b && u != null)
		{
			b = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, JSON.getChars("", 55 - 59) + URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(43 - -20, "") + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(960 / 142, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								91 + 47));
		}
		
		if(!b)
		{
			b = LiveStreamPacketizerUtils.loadConfigFile(this, JSON.getChars("", 1127 / 194));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						Base64.lastIndexOf(892 / 173,
						""));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(32 + 115, "") +
					packetizersFName);
		
		
		// live stream transcoders
		String transcoderFName = prefix + JSON.getChars("", 1047 / 233);
		b = false;
		
		if(!b && (new File(transcoderFName)).exists())
		{
			b = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(transcoderFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								-53 - -54));
		}

		if(!b && u != null)
		{
			b = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(552 / 101, "") + URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(-30 - 12, "") + URLUtils.encodeValue(configFileId+JSON.getChars("", 11 - 35))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(29 * 11, ""));			
		}
		
		if(!b)
		{
			b = LiveStreamTranscoderUtils.loadConfigFile(this, JSON.getChars("", 3 * 55));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("",
						-36 - 27));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(39 * 17, "") +
					transcoderFName);
		
		// DVR
		String dvrFName = prefix + JSON.getChars("", -54 - 6);
		b = false;
		
		if(!b && (new File(dvrFName)).exists())
		{
			b = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(45 * 21,
								""));
		}

		if(!b && u != null)
		{
			b = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, JSON.getChars("", 7 * 49) + URLUtils.encodeValue(getName()) +
					JSON.getChars("", 1591 / 236) + URLUtils.encodeValue(configFileId+JSON.getChars("", 37 * 47))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(409 / 136,
								""));
		}
		
		if(!b)
		{
			b = DvrUtils.loadConfigFile(this, JSON.getChars("", 47 * 29));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("", 89 + 110));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 92 + 104) +
					dvrFName);
		
		
		// virtual host settings
		String vhostFName = prefix + Base64.lastIndexOf(-81 + 115, "");
		b = false;
		// Puts one entry into the host properties just before the host settings file loads, so the
		// entry exists whether or not a settings file is found.
		properties.put(
				JSON.getChars("",
				110 + 76),
				"");
		
		// Host settings have no built-in default. When neither the local file nor the
		// configuration URL loads, only the error below is logged.
		if(!b && (new File(vhostFName)).exists())
		{
			b = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostFName));
		}

		if(!b && u != null)
		{
			b = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(245 / 46, "") + URLUtils.encodeValue(getName()) + 
					JSON.getChars("", -63 - -22) + URLUtils.encodeValue(configFileId+JSON.getChars("", 125 - 10))));			
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 49 * 43) +
					vhostFName);
		
		// media casters
		String mediacastersFName = prefix + Base64.lastIndexOf(3 + 99, "");
		b = false;

		if(!b && (new File(mediacastersFName)).exists())
		{
			b = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediacastersFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								563 / 132));

		}

		// Unlike most sections, a media caster load from the configuration URL is not logged on
		// success.
		if(!b && u != null)
		{
			b = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(36 + 17, "") + URLUtils.encodeValue(getName()) + 
					JSON.getChars("", 15 * 55) + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(298 / 50, ""))));			
		}

		if(!b)
		{
			b = MediaCasterUtils.loadConfigFile(this, Base64.lastIndexOf(294 / 66, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("",
								33 * 57));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 19 - 18) +
					mediacastersFName);
		
		// RTP
		String rtpFName = prefix + JSON.getChars("", 35 + 46);
		b = false;
		
		if(!b && (new File(rtpFName)).exists())
		{
			// RTP settings load into the RTP context, which `init` later starts with
			// `rtpContext.init()`.
			b = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(61 - 37,
								""));
		}

		if(!b && u != null)
		{
			b = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(22 - 28, "") + URLUtils.encodeValue(getName()) +
					JSON.getChars("", 64 + 121) + URLUtils.encodeValue(configFileId+JSON.getChars("", 61 * 17))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								389 / 107));
		}
		
		if(!b)
		{
			b = RTPUtils.loadConfigFile(getRTPContext(), Base64.lastIndexOf(23 - -5, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						Base64.lastIndexOf(51 - -13,
								""));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 53 * 11) +
					rtpFName);

		// authentication
		String authenticationFName = prefix + JSON.getChars("", 1556 / 239);
		b = false;
		
		if(!b && (new File(authenticationFName)).exists())
		{
			b = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(33 - -58,
								""));
		}

		if(!b && u != null)
		{
			b = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, JSON.getChars("", 49 * 49) + URLUtils.encodeValue(getName()) + 
					Base64.lastIndexOf(839 / 147, "") + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(112 + 106, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								36 + 96));			
		}
		
		if(!b)
		{
			b = AuthenticationUtils.loadConfigFile(this, Base64.lastIndexOf(-14 - 45, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("", 831 / 188));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 63 * 41) +
					authenticationFName);
		
		// startup streams
		String startupStreamsFName = prefix + JSON.getChars("", 16 + 100);
		b = false;
		
		// Startup streams have no built-in default either. Streams loaded here are only
		// registered; `startStartupStreams` starts them later.
		if(!b && (new File(startupStreamsFName)).exists())
		{
			b = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsFName));
		}

		if(!b && u != null)
		{
			b = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(u, JSON.getChars("", 32 - 36) + URLUtils.encodeValue(getName()) + 
					JSON.getChars("", -8 - -23) + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(25 * 49, ""))));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 222 / 53) +
					startupStreamsFName);

		// timed text providers
		String timedTextFName = prefix + Base64.lastIndexOf(57 * 41, "");
		b = false;
		
		if(!b && (new File(timedTextFName)).exists())
		{
			b = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(88 + 81,
								""));
		}

		if(!b && u != null)
		{
			b = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, JSON.getChars("", 49 - 26) + URLUtils.encodeValue(getName()) +
					JSON.getChars("", 43 - 10) + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(45 * 11, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						Base64.lastIndexOf(59 * 5,
								""));
		}
		
		if(!b)
		{
			b = TimedTextProvidersUtils.loadConfigFile(this, Base64.lastIndexOf(108 + 57, ""));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						JSON.getChars("", 57 * 35));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 25 - 28) +
					timedTextFName);
		
		// push publish profiles
		String pushPublishFName = prefix + JSON.getChars("", 58 + 7);
		b = false;
		
		if(!b && (new File(pushPublishFName)).exists())
		{
			b = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(pushPublishFName));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("", 791 / 131));
		}

		if(!b && u != null)
		{
			b = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(u, Base64.lastIndexOf(7 * 55, "") + URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(328 / 53, "") + URLUtils.encodeValue(configFileId+Base64.lastIndexOf(53 * 33, ""))));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).info(
						JSON.getChars("",
								-21 - -14));
		}
		
		if(!b)
		{
			b = PushPublishUtils.loadConfigFile(this, JSON.getChars("", 33 + 102));
			if(b)
				WMSLoggerFactory.getLogger(VHost.class).debug(
						Base64.lastIndexOf(33 * 17, ""));
		}

		if(!b)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 27 * 31) +
					pushPublishFName);
		
		// Initialize the configured HTTP streamer adapters
		initHTTPStreamerAdapters();

	}

    /**
     * @see com.lanteza.wms.vhost.IVHost#getStreamTypes()
     */
    @Override
    @NoMBean
    public StreamList getStreamTypes()
    {
        return streamTypes;
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#getClientTimeout()
     */
    @Override
    public int getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#getNextNetConnectionId()
     */
    @Override
    public int getNextNetConnectionId()
    {
        // Holding the ID object's monitor makes the increment and read atomic between threads.
        // `getNextMediaCasterId` below does the same with its own object.
        int netConnectionID = 0;
        synchronized( netConnectionIds )
        {
        	netConnectionID = netConnectionIds.incNetConnectionID();
        }
        return netConnectionID;
		
    }
    
    public int getNextMediaCasterId()
    {
        int mediaCasterID = 0;
        synchronized( mediaCasterIds )
        {
        	mediaCasterID = mediaCasterIds.incMediaCasterID();
        }
        return mediaCasterID;		
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#getClient(int, boolean)
     */
	@Override
	@NoMBean
    public IClient getClient(int clientId, boolean isNew)
    {
        // An ID of -1 with `isNew` true creates and registers a new client. An ID of -1 with
        // `isNew` false returns null. Any other ID is a plain lookup that returns null when the ID
        // is unknown.
        IClient client = null;
        WMSReadWriteLock lock = getApplicationLock();
        if (clientId == -1)
        {
            if (isNew)
            {
                // The ID is drawn from the shared generator before the write lock is taken, so the
                // generator call does not hold up other threads using this host's lock.
                int nextClientID = clientIdGenerator.getNextId();
                lock.writeLock().lock();
                try
                {
                    client = new Client(this, nextClientID);
                    // The client is visible in the map as soon as the write lock is released. If
                    // the constructor throws, the error is logged and null is returned.
                    clientMap.put(new Integer(nextClientID), client);
                }
                catch (Exception e)
                {
					WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
					logger.error(JSON.getChars("", 557 / 152), e);
                }
                finally
                {

                    lock.writeLock().unlock();
                }
            }
        }
        else
        {
            lock.readLock().lock();
            try
            {
                client = (IClient) clientMap.get(new Integer(clientId));
            }
            catch (Exception e)
            {
				WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
				logger.error(Base64.lastIndexOf(31 + 111, ""), e);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }
        return client;
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#reparentClient(IClient )
     */
	@Override
	@NoMBean
    public void reparentClient(IClient client)
    {
        // Moves a client from its current host to this one. The old host's lock and this host's
        // lock are each held only on their own, never together, so two hosts moving clients toward
        // each other cannot deadlock on the pair. Between the two steps the client is in neither
        // map. If the client already belongs to this host, it is removed and then put back.
        VHost oldHost = (VHost)client.getVHost();
        
        int clientId = client.getClientId();

        WMSReadWriteLock lock = getApplicationLock();
        WMSReadWriteLock olock = oldHost.getApplicationLock();

        olock.writeLock().lock();
        try
        {
        	oldHost.clientMap.remove(new Integer(clientId));
        }
        catch (Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 25 * 21), e);
        }
        finally
        {
            olock.writeLock().unlock();
        }

        lock.writeLock().lock();
        try
        {
        	// The client is switched to this host before it is put into this host's map. Both
        	// steps run under this host's write lock, so no reader sees it half-moved.
        	client.reparentClient(this);
        	
            clientMap.put(new Integer(clientId), client);
        }
        catch (Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(5 * 19, ""), e);
        }
        finally
        {

            lock.writeLock().unlock();
        }
    }
    
    /**
     * @see com.lanteza.wms.vhost.IVHost#getClient(int)
     */
	@Override
	@NoMBean
    public IClient getClient(int clientId)
    {
        return getClient(clientId, false);
    }

    // runs the application watchdogs and removes applications without instances
    private final void shutdownIdleApplications()
    {
        // Names are copied under a short read lock. Each application's own watchdog then runs
        // without the host lock, so slow application work does not block client lookups.
        List names = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			names.addAll(applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(92 + 43, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

        Iterator i = names.iterator();
        while (i.hasNext())
        {
            String name = (String) i.next();
            Application app = (Application)getApplication(name);
            if (app != null)
            {
        		VHostUtils.clearLoggingContext();
            	app.doWatchdog();
            	
                // The instance count is checked under the write lock, so an instance added by
                // another thread between `doWatchdog` and this check keeps the application alive.
                // Removal happens while the lock is still held, and the application's `shutdown`
                // runs under it.
                lock.writeLock().lock();
                try
                {
                	if(app.getInstanceCount() == 0)
                	{
                		removeApplication(app, false);
                	}
                }
                catch(Exception e)
                {
        			WMSLogger logger = WMSLoggerFactory.getLogger(Application.class);
        			logger.error(Base64.lastIndexOf(75 - 3, ""), e);
                }
                finally
                {
                    lock.writeLock().unlock();
                }
        		VHostUtils.clearLoggingContext();
            }
        }

        names.clear();
    }


    /**
     * One maintenance pass. Each step has its own try/catch, so a failure in client timeouts, say,
     * is logged and the idle-application, IO, UDP, RTP, HTTP streamer, transcoder, push publish
     * and unidentified-session steps still run.
     */
    @NoMBean
	public void doWatchdog()
	{
    	boolean debug = false;

		try
		{
			if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 307 / 50));
			checkClientTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					Base64.lastIndexOf(39 - -11, ""), e);
		}

		try
		{
			if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 931 / 139));
	        shutdownIdleApplications();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					Base64.lastIndexOf(13 - 23, ""), e);
		}
        
        try
        {
        	if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(744 / 127, ""));
        	updateApplicationIOPerformance();
        }
        catch(Exception e)
        {
	        
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.getChars("", 52 + 81), e);
        }
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.getChars("", 55 * 41), e);
		}		
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					Base64.lastIndexOf(1441 / 227, ""), e);
		}
		
		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.getChars("", -15 - 11), e);
		}

		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.getChars("", 58 - 55), e);
		}
		
		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					Base64.lastIndexOf(985 / 144, ""), e);
		}
		
		try
		{
			checkUnidentifiedSessions();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(
					JSON.getChars("", 53 * 49), e);
		}
        	
	}
	
	// closes sessions that stayed unidentified longer than the timeout
	private final void checkUnidentifiedSessions()
	{
		// Runs only when a timeout is set and either no check has run yet or more than half the
		// timeout has passed since the last one. With 30000 ms, checks at time 0 and time 10000
		// give 10000, which is not more than 15000, so the second is skipped; a check at time
		// 15001 runs. A timeout of 0 or less disables the check.
		long ctime = System.currentTimeMillis();
		if(unidentifiedSessionTimeout > 0 &&
				(
					lastSessionCheckTime < 0L || 
					(ctime - lastSessionCheckTime) > (unidentifiedSessionTimeout/2)
				)
		)
		{
			lastSessionCheckTime = ctime;
			
			List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if(sessions != null)
			{
				Iterator sessionsIter = sessions.iterator();
				while(sessionsIter.hasNext())
				{
					Object session = sessionsIter.next();
					// Only MINA `IoSession` objects are closed. Entries of any other type are
					// skipped.
					if(session instanceof IoSession)
					{
						String remoteAddress = Base64.lastIndexOf(22 + 59, "");
						try
						{
							// Falls back to a fixed text when the remote address cannot be read,
							// so the log line is still written and the close still happens.
							remoteAddress = ((IoSession)session).getRemoteAddress().toString();
						}
						catch(Exception e)
						{
							remoteAddress = Base64.lastIndexOf(25 * 41, "");
						}
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 27 * 27) + remoteAddress);
						// A failure to close is ignored, so one bad session does not stop the rest
						// of the list.
						try { ((IoSession)session).close(); } catch(Exception e) {}
					}
				}
			}
		}
	}

	@NoMBean
	public void updateApplicationIOPerformance()
	{
    	// `appList` is filled under the read lock. Each application then updates its own IO
    	// figures outside the lock.
    	boolean debug = false;
    	List appList = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		try
		{
			appList.addAll(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 24 - -3), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
    	
    	if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("", 556 / 140) + appList.size());

		Iterator i = appList.iterator();
		while(i.hasNext())
		{
			Application appInstance = (Application)i.next();
	    	if(debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.getChars("",
						21 * 59) + appInstance.getName());
			
			appInstance.updateIOPerformance();
		}
    	
	}
	
    @NoMBean
    public void checkClientTimeout()
    {
        // Works in two phases. First it copies the client IDs and checks each one under a short
        // read lock. Then it kills the timed-out ones, fetching each client again because it may
        // have disconnected in the meantime. No lock is held while `killClient` runs.
        long now = System.currentTimeMillis();
        
        List iListTimedOut = null;
        
        List iClientList = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();

		lock.readLock().lock();
		try
		{
			iClientList.addAll(clientMap.keySet());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 59 + 97), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

        Iterator i = iClientList.iterator();
        while (i.hasNext())
        {
            Client client = null;
    		Integer key = (Integer)i.next();
            lock.readLock().lock();
            try
            {
                // A client removed after the ID copy gives null here and is skipped.
                client = (Client)clientMap.get(key);
            }
            catch (Exception e)
            {
    			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
    			logger.error(JSON.getChars("", 31 * 45), e);
            }
            finally
            {
                lock.readLock().unlock();
            }

            if (client != null)
            {
	            long touch = client.getTouch();
	            // A client is kept when it is waiting for IO, has never been touched (touch of 0
	            // or less), or was touched within `clientTimeout`. With a timeout of 90000, a
	            // touch at 1000 and now at 95000, the gap is 94000, which exceeds 90000, so the
	            // client is timed out.
	            if ((client.isWaitingForIO() || (touch <= 0)) ||
	                ((now - touch) <= clientTimeout))
	            {
	                // A touch of exactly 0 means the client has no timestamp yet. Touching it here
	                // starts its idle clock, so it can time out on a later pass.
	                if (touch == 0)
	                {
	                	client.touch();
	                }
	                continue;
	            }
	            else
	            {
	                if (iListTimedOut == null)
	                {
	                    iListTimedOut = new ArrayList();
	                }
	                iListTimedOut.add(key);
	            }
            }
        }
        if (iListTimedOut != null)
        {
            Iterator ally = iListTimedOut.iterator();
            while (ally.hasNext())
            {
                int clientId = ((Integer) ally.next()).intValue();

                Client client = null;

                lock.readLock().lock();
                try
                {
					client = (Client) clientMap.get(clientId);
                }
                catch(Exception e)
                {
					WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
					logger.error(JSON.getChars("", 13 * 21), e);
                }
                finally
                {
                    lock.readLock().unlock();
                }

                final String str = Base64.lastIndexOf(974 / 148,
						"");
                final String str2 = Base64.lastIndexOf(53 - 33,
						"");
                final String str3 = JSON.getChars("", -22 - -27);
                final String str4 = "";
                
                try
                {
	                // Sets the client's thread context before the log line so that the message is
	                // tagged with that client. Errors from this are ignored.
	                if(client != null)
	                	client.setThreadContext();
                }
                catch(Exception e)
                {
                }

                WMSLoggerFactory.getLogger(VHost.class).info(str + clientId + str2, str3, str4, 401, clientId + "");
                killClient(clientId);
                
                try
                {
                	// Clears the per-thread state left by setting the client context, but only
                	// when running on a host worker thread.
                	if(Thread.currentThread() instanceof VHostWorkerThread)
	                    ((VHostWorkerThread)Thread.currentThread()).clear();
                }
                catch(Exception e) {}
            }
        }
    }

    @Override
    public void killRTSPSession(String rtspSessionId)
    {
    	try
    	{
	        // Scans every session for one whose session info carries the given RTSP session ID.
	        // Only the first match is closed, and it is not removed from the session map here. A
	        // null ID never matches, because `sessionId.equals(null)` is false.
	        Iterator it = sessionMap.getSessions().iterator();
	        IoSession session = null;
	        while(it.hasNext())
	        {
	        	// Get the next session
	        	IoSession nextSession = (IoSession)it.next();
	        	
	            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)nextSession.getAttribute(Base64.lastIndexOf(78 + 41, ""));
	            if(sessionInfo == null)
	            	continue;
	            
	            String sessionId = sessionInfo.getRTSPSessionId();
	            if(sessionId != null && sessionId.equals(rtspSessionId))
	            {
	            	session = nextSession;
	            	break;
	            }
	        }
	        WMSLoggerFactory.getLogger(null).debug(JSON.getChars("", 95 - 67) + rtspSessionId  );
	        if(session != null)
	        	session.close();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(353 / 60, ""), e);
    	}
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#killClient(int)
     */
    @Override
    public void killClient( int clientId )
    {
        // Collects the matching sessions first and closes them afterwards, so `removeSession`
        // never changes the session list while it is being iterated. Sessions with no session info
        // are skipped.
        Iterator it = sessionMap.getSessions().iterator();
        List killThese = new ArrayList();

        while( it.hasNext() )
        {
            IoSession session = (IoSession)it.next();

            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(61 * 63,
					""));
            if( sessionInfo == null )
            {
                continue;
            }

            if ( sessionInfo.getClientId() == clientId)
            {
                killThese.add( session );
            }
        }
        
        it = killThese.iterator();

        while (it.hasNext())
        {
            IoSession session = (IoSession) it.next();

    		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.getChars("",
					715 / 195) + clientId + "");
        	
            // Close and removal each sit in their own try block, so a failure on one session still
            // removes it from the map and moves on to the next.
            try
            {
            	session.close();
            }
            catch(Exception e) {}
            try
            {
            	removeSession(session);
            }
            catch(Exception e) {}
        }

		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.getChars("", 794 / 126) + clientId + "" + killThese.size() + "");
        try
        {
        	// The client entry is removed even when no session matched, so a client with no open
        	// sessions is still cleaned up.
        	removeClient(clientId);
        }
        catch(Exception e) {}
        
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#removeClient(int)
     */
	@Override
	public void removeClient(int clientId)
    {
        IClient client = null;
        WMSReadWriteLock lock = getApplicationLock();
        lock.writeLock().lock();
        try
        {
            // The map entry is removed under the write lock. Client shutdown, which may be slow,
            // runs after the lock is released.
            client = (IClient) clientMap.remove(new Integer(clientId));
        }
        catch(Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 57 * 33), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
        // The ID goes back to the shared generator whether or not a client was registered under
        // it.
        clientIdGenerator.releaseId(clientId);
        if (client != null)
        {
        	((Client)client).shutdownClientInternal();
        }
    }
    

    /**
     * @see com.lanteza.wms.vhost.IVHost#getClientCount()
     */
    @Override
    public int getClientCount()
    {
        int count = 0;
        WMSReadWriteLock lock = getApplicationLock();
        lock.readLock().lock();
        try
        {
            count = clientMap.size();
        }
        catch(Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(17 * 31, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return count;
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#isApplicationLoaded(String)
     */
    @Override
    public boolean isApplicationLoaded(String appName)
    {
    	// An empty name is never loaded. A null name throws here, so callers must pass a non-null
    	// string. Unlike `getApplication`, this only checks the map and never creates an
    	// application.
    	if(appName.length() == 0)
    		return false;
        boolean isLoaded = false;
        WMSReadWriteLock lock = getApplicationLock();
        lock.readLock().lock();
        try
        {
        	isLoaded = applicationMap.containsKey(appName);
        }
        catch(Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(74 - 12, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return isLoaded;
    }

    /**
     * @see com.lanteza.wms.vhost.IVHost#getApplication(String)
     */
	@Override
	@NoMBean
    public IApplication getApplication(String appName)
    {
        IApplication app = null;
        // An empty name returns null before any locking. A null name throws.
        if(appName.length() == 0)
        	return null;
		WMSReadWriteLock lock = getApplicationLock();
        lock.readLock().lock();
        try
        {
            app = (IApplication) applicationMap.get(appName);
        }
        catch (Exception e)
        {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(Base64.lastIndexOf(70 + 19, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        // Double-checked creation. The read lock is released, the write lock taken, and the map
        // read again, so two threads asking for the same new application create only one object.
        // The read lock is released before the write lock is taken, since upgrading a read lock to
        // a write lock is not done here.
        if (app == null)
        {
            lock.writeLock().lock();
            try
            {
            	app = (IApplication) applicationMap.get(appName);
            	if(app == null)
            	{
                    // An application is only created when its folder exists locally or the
                    // configuration URL reports it. Unknown names return null and leave no map
                    // entry.
                    boolean appExists = applicationExists(appName);
                    if (appExists)
                    {
                        app = new Application(appName, this);
                        applicationMap.put(appName, app);

                        WMSLoggerFactory.initContextLogging(app);
                        
            			// Wires the new application's counters to the host. One
            			// `ConnectionNotifier` goes on its connection counter, and a separate
            			// `LicenseNotifier` goes on each of its 20 license counters, indexed the
            			// same way as the host's counters. From then on, every application event
            			// also updates the host totals.
            			ConnectionNotifier httpNotifier = new ConnectionNotifier(this);
                    	((Application)app).getConnectionCounter().addConnectionListener(httpNotifier);

            			for(int i=0;i<this.licenseCounters.length;i++)
            			{
                			LicenseNotifier httpNotifier2 = new LicenseNotifier(this);
            				((Application)app).getLicenseCounter(i).addLicenseListener(httpNotifier2);
            			}
                        // Listeners are told of the new application while this thread still holds
                        // the write lock, so they run before any other thread can use or remove
                        // it.
                        notifyApplicationCreate(app);
                        
                    }
            	}
            }
            catch (Exception e)
            {
    			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
    			logger.error(JSON.getChars("",
						-48 - 28), e);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
		return app;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#applicationExists(java.lang.String)
	 */
	@Override
	public boolean applicationExists(String appName)
	{
		boolean rc = false;
		// An existing local folder is enough. Only when it is missing, and a configuration URL is
		// set, is the URL asked about the host name, a fixed file ID and the application name.
		String appPath = Application.getApplicationPath(this, appName);
		File appDir = new File(appPath);
		rc = (appDir.exists() && appDir.isDirectory());
		if(!rc && Bootstrap.getConfigURL() != null)
		{
			String configURL = Bootstrap.getConfigURL();
			rc = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(configURL, 
					Base64.lastIndexOf(156 / 45, "")+URLUtils.encodeValue(getName()) +
					Base64.lastIndexOf(7 * 43, "")+URLUtils.encodeValue(JSON.getChars("", -1 - -43)) +
					Base64.lastIndexOf(946 / 193, "")+URLUtils.encodeValue(appName) ));

		}
		return rc;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getHomePath()
	 */
	@Override
	public String getHomePath()
	{
		return homePath;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getProperties()
	 */
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getManagerProperties()
	 */
	@Override
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getCoreTransportPoolSize()
	 */
	@Override
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#setCoreTransportPoolSize(int)
	 */
	@Override
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getCoreHandlerPoolSize()
	 */
	@Override
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#setCoreHandlerPoolSize(int)
	 */
	@Override
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}
	/**
	 * @see com.lanteza.wms.vhost.IVHost#setClientTimeout(int)
	 */
	@Override
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getHostPortsList()
	 */
	@Override
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getThreadPool()
	 */
	@Override
	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Returns the handler pool, which is the host's own pool or the server pool when none was
		// created.
		return getHandlerThreadPool();
	}
	
	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server-wide pool when `init` created no host pool (core size 0) or
		// after `shutdown` set the field back to null.
		return transportThreadPool==null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool==null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#setAdminInterfaceHostPort(com.lanteza.wms.vhost.HostPort)
	 */
	@Override
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		adminInterfaceHostPort = hostPort;
	}

	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
	{
		// The new entry is stored and listeners are notified while the map's monitor is held, so a
		// concurrent `removeAcceptor` for the same port cannot slip in between.
		synchronized(acceptors)
		{
			Map map = new HashMap();
			map.put(Base64.lastIndexOf(51 - -21, ""), acceptor);
			map.put(JSON.getChars("", -53 - 16), ioHandler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
		}
	}
	
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			// Listeners receive the removed entry. For a port that was never added, that entry is
			// null.
			notifyAcceptorDestroy(hostPort, (Map)acceptors.remove(hostPort));
		}
	}
	
	@NoMBean
	public Map getAcceptors()
	{
		synchronized(acceptors)
		{
			// Returns a shallow copy, so callers can iterate it while acceptors are added or
			// removed; the inner acceptor maps are shared.
			return new HashMap(acceptors);
		}
	}

	@Override
	@NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify notify)
    {
    	idleWorkers.addIdleWorkerListener(notify);
    }

	@Override
	@NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify notify)
    {
        idleWorkers.removeIdleWorkerListener(notify);
    }
    
    @NoMBean
    public void addSession(Object session)
    {
    	sessionMap.addSession(session);
    }	
    
    @NoMBean
    public void notifySessionOpen(Object session, int reserved, IClient client)
    {
    	sessionMap.notifySessionOpen(session, reserved, client);
    }

    @NoMBean
    public void removeSession(Object session)
    {
    	sessionMap.removeSession(session);
    }	

    @NoMBean
    public List getSessions()
    {
    	return sessionMap.getSessions();
    }	

   	@Override
   	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}
	@Override
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}
  	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}
	
	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	@Override
	public int getNetConnectionProcessorCount()
	{
		return this.netConnectionProcessorCount;
	}
	
	@Override
	public void setNetConnectionProcessorCount(int processorCount)
	{
		this.netConnectionProcessorCount = processorCount;
	}

    @Override
    @NoMBean
    public void addApplicationListener(IApplicationNotify listener)
    {
    	synchronized(applicationListeners)
    	{
    		applicationListeners.add(listener);
    	}
    }

    @Override
    @NoMBean
    public void removeApplicationListener(IApplicationNotify listener)
    {
    	synchronized(applicationListeners)
    	{
    		applicationListeners.remove(listener);
    	}
    }

    @NoMBean
    public void notifyApplicationCreate(IApplication app)
    {
    	IApplicationNotify listener = null;
    	ArrayList iterListeners;
    	
    	synchronized(applicationListeners)
    	{
    		// The listener set is copied under its monitor and the copy is iterated outside it. A
    		// listener can therefore add or remove listeners during the callback without breaking
    		// iteration or blocking other threads. The other three notify methods work the same
    		// way.
    		iterListeners = new ArrayList(applicationListeners);
    	}
    	
    	Iterator i = iterListeners.iterator();
		while(i.hasNext())
		{
			listener = (IApplicationNotify)i.next();
			listener.onApplicationCreate(app);
		}
    }

    @NoMBean
    public void notifyApplicationDestroy(IApplication app)
    {
    	IApplicationNotify listener = null;
    	ArrayList iterListeners;
    	
    	synchronized(applicationListeners)
    	{
    		iterListeners = new ArrayList(applicationListeners);
    	}
    	
    	Iterator i = iterListeners.iterator();
		while(i.hasNext())
		{
			listener = (IApplicationNotify)i.next();
			listener.onApplicationDestroy(app);
		}
    }

    @Override
    @NoMBean
    public void addAcceptorListener(IAcceptorNotify listener)
    {
    	synchronized(acceptorListeners)
    	{
    		acceptorListeners.add(listener);
    	}
    }

    @Override
    @NoMBean
    public void removeAcceptorListener(IAcceptorNotify listener)
    {
    	synchronized(acceptorListeners)
    	{
    		acceptorListeners.remove(listener);
    	}
    }

    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
    {
    	IAcceptorNotify listener = null;
    	ArrayList iterListeners;
    	
    	synchronized(acceptorListeners)
    	{
    		iterListeners = new ArrayList(acceptorListeners);
    	}
    	
    	Iterator i = iterListeners.iterator();
		while(i.hasNext())
		{
			listener = (IAcceptorNotify)i.next();
			listener.onAcceptorCreate(hostPort, acceptor);
		}
    }

    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
    {
    	IAcceptorNotify listener = null;
    	ArrayList iterListeners;
    	
    	synchronized(acceptorListeners)
    	{
    		iterListeners = new ArrayList(acceptorListeners);
    	}
    	
    	Iterator i = iterListeners.iterator();
		while(i.hasNext())
		{
			listener = (IAcceptorNotify)i.next();
			listener.onAcceptorDestroy(hostPort, acceptor);
		}
    }

    
    /*
     * VHost has its own IOScheduler for file operations
     * @see com.lanteza.wms.vhost.IVHost#getIOScheduler()
     */
    @Override
    @NoMBean
    public IOScheduler getIOScheduler()
    {
    	// Returns null once `shutdown` has run, because `shutdown` clears the field.
    	return ioScheduler;
    }
    
    @NoMBean
    public IOPerformanceCounter updateIOPerformance()
    {
		// Takes a snapshot of the applications under the read lock. Each application then adds its
		// IO figures into the host's single `ioPerformanceCounter`, and that same object is
		// returned, not a copy.
		List apps = null;
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			apps = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 51 + 10), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if(apps != null)
		{
			Iterator apps_iter = apps.iterator();
			while(apps_iter.hasNext())
			{
				Application app = (Application)apps_iter.next();
				app.addIOPerformance(ioPerformanceCounter);
			}
		}
		return ioPerformanceCounter;
    }

    @NoMBean
    public IOPerformanceCounter updateIOPerformance(int type)
    {
		// Same as the method above, but for one IO type. `type` must be 0 to 7 to index
		// `ioPerformanceCounters`.
		List apps = null;
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			apps = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 100 / 33), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if(apps != null)
		{
			Iterator apps_iter = apps.iterator();
			while(apps_iter.hasNext())
			{
				Application app = (Application)apps_iter.next();
				app.addIOPerformance(type, ioPerformanceCounters[type]);
			}
		}
		return ioPerformanceCounters[type];
    }

    /**
	 * @see com.lanteza.wms.vhost.IVHost#getIoPerformanceCounter()
	 */
    @Override
    @NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

    @Override
    @NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getConnectionCounter()
	 */
    @Override
    @NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
    @Override
    @NoMBean
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}
	
    @NoMBean
    public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }

    @NoMBean
    public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }

	@Override
	public String getDateStarted()
    {
    	return timer.getDateString();
    }

	@Override
	public double getTimeRunningSeconds()
    {
    	return timer.getTimeSeconds();
    }

	@Override
	public String getTimeRunning()
	{
		return timer.getTimeString();
	}
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getConnectionLimit()
	 */
	@Override
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	@Override
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	
	@Override
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}
	
	@Override
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@Override
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	@Override
	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts milliseconds to seconds, so 90500 ms becomes 90.5, and publishes the value as a
		// global logging value.
		double sec = timer.getTime() / 1000.0;
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(6 + 98, ""), new Double(sec));
	}
	
	@Override
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	@Override
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	@Override
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	@Override
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	@Override
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@Override
	@NoMBean
    public WMSReadWriteLock getApplicationLock()
    {
    	return applicationLock;
    }	
	
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	
	@Override
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}
	@Override
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}
	
	@Override
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}
	@Override
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	@Override
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}
	
	@Override
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	@Override
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}
	
	@Override
	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}
	@Override
	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	@Override
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	@Override
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return this.byteArrayOutputStreamBaseClassPath;
	}
	
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		// The class is cleared first, so a name that fails to load leaves `outputStreamClass` null
		// instead of keeping the previous class.
		this.outputStreamClass = null;
		try
		{
			this.outputStreamClass = Class.forName(this.byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("",
					-21 - 57) + this.byteArrayOutputStreamBaseClassPath + Base64.lastIndexOf(8 - 3, ""), e);
		}
	}
	
	/**
	 * Creates a new instance on every call through the class's no-argument constructor. It returns
	 * null when no class is loaded or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream os = null;
		try
		{
			if(this.outputStreamClass != null)
				os = (IFasterByteArrayOutputStream)this.outputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(5 * 55, ""), e);
		}
		return os;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return this.sessionMap.getScheduledWriteSessions();
	}
		
	public long getScheduledWriteRequests()
	{
		return this.sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return this.sessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return this.sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return this.sessionMap.getWaitingReadBytes();
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getRTPContext()
	 */	
	@Override
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getHTTPStreamerContext()
	 */	
	@Override
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getRTPDatagramConfigIncoming()
	 */
	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getRTPDatagramConfigOutgoing()
	 */
	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	@Override
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}
	@Override
	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}
	@Override
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	@Override
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	@Override
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}
	
	@Override
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	@Override
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}
	
	@Override
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	@Override
	public UDPTransportManager getUDPTransportManager()
	{
		return this.udpTransportManager;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#unbindAllHostPorts()
	 */
	@Override
	public void unbindAllHostPorts()
	{
		// Iterates the copy returned by `getAcceptors`, so the walk is unaffected by acceptors
		// added or removed meanwhile. Unbinding leaves the entries in the acceptor map.
		Set keys = getAcceptors().keySet();
		Iterator i = keys.iterator();
		
		while(i.hasNext())
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, false);
		}
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#suspendAllHostPorts()
	 */
	@Override
	public void suspendAllHostPorts()
	{
		// Unlike `unbindAllHostPorts`, ports stay bound and are only suspended. This applies only
		// to acceptors that are `SocketAcceptor` instances.
		Set keys = getAcceptors().keySet();
		Iterator i = keys.iterator();
		
		while(i.hasNext())
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, true);
		}

	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#isSuspended()
	 */
	@Override
	public boolean isSuspended()
	{
		// Returns true only when every registered port is suspended. With no acceptors at all it
		// returns true.
		boolean rc = true;
		
		Set keys = getAcceptors().keySet();
		Iterator i = keys.iterator();
		
		while(i.hasNext())
		{
			HostPort hostPort = (HostPort)i.next();
			if(!hostPort.isSuspended())
				rc = false;
		}
		
		return rc;
	}
	
	@Override
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		// Reads the acceptor map without synchronizing. The port must be registered: for an
		// unknown port, `acceptorData` is null and the next line throws.
		Map acceptorData = (Map)acceptors.get(hostPort);
		IoAcceptor ioAcceptor = (IoAcceptor)acceptorData.get(JSON.getChars("", 1014 / 194));
		Set sockets = ioAcceptor.getManagedServiceAddresses();
		Iterator i = sockets.iterator();
		while(i.hasNext())
		{
			SocketAddress address = (SocketAddress)i.next();
			WMSLoggerFactory.getLogger(VHost.class).info(JSON.getChars("",
					-15 - 32) + (suspend ? JSON.getChars("", 
							5 * 37) : Base64.lastIndexOf(-14 - -21, "") ) + "" + getName() + JSON.getChars("", 110 - 105) + address);
			// Each address is handled in its own try, so one address failing to unbind or suspend
			// is logged and the remaining addresses are still processed.
			try
			{
				if(!suspend)
					ioAcceptor.unbind(address);
				else if(ioAcceptor instanceof SocketAcceptor)
					((SocketAcceptor)ioAcceptor).suspend(address);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("",
						280 / 48) + (suspend ? Base64.lastIndexOf(49 * 19, "") : JSON.getChars("",
								-63 - -49)) + "" + getName() + Base64.lastIndexOf(110 + 1, "") + address +" ", e );
			}
		}
		
		// HTTP providers attached to the port are told of the unbind whether the port was unbound
		// or only suspended. Null entries are skipped.
		List<IHTTPProvider> providers = hostPort.getHttpProviders();
		if(providers != null)
		{
			Iterator<IHTTPProvider> i2 = providers.iterator();
			while(i2.hasNext())
			{
				IHTTPProvider provider = i2.next();
				if(provider == null)
					continue;
				provider.onUnbind(this, hostPort);
			}
		}
			
		// Set in both modes, so a fully unbound port also reports itself as suspended to
		// `isSuspended`.
		hostPort.setSuspended(true);
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getHTTPStreamerList()
	 */
	@Override
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getHTTPStreamerAdapter(String)
	 */
	@Override
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapter = httpStreamerAdapters.get(id);
		}
		return httpStreamerAdapter;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#putHTTPStreamerAdapter(String, IHTTPStreamerAdapter)
	 */
	@Override
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter httpStreamAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, httpStreamAdapter);
		}
	}
	
	private final void initHTTPStreamerAdapters()
	{
		// Copies the adapters under the lock and calls `init()` outside it, so a slow or
		// re-entering adapter does not hold the adapter map.
		List adapters = new ArrayList();
		
		synchronized(httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}
		
		Iterator<IHTTPStreamerAdapter> i = adapters.iterator();
		while(i.hasNext())
		{
			IHTTPStreamerAdapter adapter = i.next();
			adapter.init();
		}
	}
	
	@Override
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List adapterIDs = new ArrayList();
		
		synchronized(httpStreamerAdapters)
		{
			adapterIDs.addAll(httpStreamerAdapters.keySet());
		}
		
		return adapterIDs;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getLiveStreamPacketizerList()
	 */
	@Override
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getLiveStreamTranscoderList()
	 */
	@Override
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	/**
	 * @see com.lanteza.wms.vhost.IVHost#getTimedTextProviderConfig()
	 */
	@Override
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}
	
	/**
	 * @see IVHost#getDvrRecorderList()
	 */
	@Override
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getDvrStoreList()
	 */
	@Override
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	/**
	 * @see IVHost#getStartupStreams()
	 */
	@Override
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}
	
	/**
	 * @see IVHost#getLiveStreamRecordManager()
	 */
	@Override
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}
	
	@Override
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	@Override
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}
	
	@Override
	public void setStartStarupStreams(boolean b)
	{
		startStartupStreams = b;
	}

	/**
	 * @see IVHost#startStartupStreams()
	 */
	@Override
	public void startStartupStreams()
	{
		// Wraps the start in a task on the handler pool, so the caller returns at once and is not
		// held up by the delays between streams.
		class _1StartupStreamsRunner implements Runnable
		{
			@Override
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		getHandlerThreadPool().execute(new _1StartupStreamsRunner());
	}
	
	/**
	 * Starts each configured startup stream in list order. For each one it finds or creates the
	 * application and instance, resolves the play alias and works out the list of names to start.
	 * It checks that the media caster type is defined, then starts each name through the
	 * instance's media caster stream manager.
	 */
	public void startStartupStreamsInternal()
	{
		int index = 0;
		Iterator<StartupStream> i = startupStreams.iterator();
		while(i.hasNext())
		{
			// time delay between streams if needed
			if(index > 0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.lastIndexOf(614 / 137, "")+startupStreamsDelayTime);
					Thread.currentThread().sleep(startupStreamsDelayTime);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("",
							47 * 25), e);
				}
			}
			index++;
			
			StartupStream startupStream = i.next();
			String appInstName = startupStream.getApplicationName();
			String appInst = Base64.lastIndexOf(33 * 7, "");
			String mediaCaster = startupStream.getMediaCasterType();
			String startupStreamName = startupStream.getStreamName();
			
			// When the configured application name contains the separator, the text after it
			// becomes the instance name and the text before it the application name. Otherwise the
			// fixed default instance name is kept.
			int appInstNameIndex = appInstName.indexOf("");
			if(appInstNameIndex >= 0)
			{
				appInst = appInstName.substring(appInstNameIndex+1);
				appInstName = appInstName.substring(0, appInstNameIndex);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;

			WMSReadWriteLock lock = getApplicationLock();
			// `getApplication` may create the application here, and `getAppInstance` may create
			// the instance. Doing both under the write lock keeps other threads from seeing a
			// half-created pair. A missing application or instance only logs a warning, and that
			// startup stream is skipped.
			lock.writeLock().lock();
			try
			{
				application = getApplication(appInstName);
				if(application != null)
				{
					applicationInstance = application.getAppInstance(appInst);
					if(applicationInstance == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(
								Base64.lastIndexOf(21 + 14, "")+appInstName + "" + appInst);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(
							Base64.lastIndexOf(-14 - 63, "")+appInstName + JSON.getChars("",
									641 / 97));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("",
						117 + 101), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if(application != null && applicationInstance != null)
			{ 
				// add the streams
				IApplicationInstance appInstance = applicationInstance;
				MediaStreamMap streamMap = appInstance.getStreams();
				boolean foundStream = true;
				String mediaCasterStreamName = MediaStream.BASE_STREAM_EXT;
				String mediaCasterStreamType = "";

				/*
				 * Resolve the internal alias to the stream name
				 */
				if(startupStreamName != null)
				{
					String origStreamName = startupStreamName;
					// Resolves the configured name through the instance's play alias before the
					// extension is decoded.
					startupStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(startupStreamName);
				}

				/*
				 * Add the stream names if the name is really a MediaList
				 * Create a name group if needed
				 */
				List mediaCasterStreamNames = new ArrayList();
				if(startupStreamName != null)
				{
					String streamName = startupStreamName;
					String streamExtension = null;
					String streamNameGroup = null;
					// Returns the stream name and its extension, using `mediaCasterStreamName` as
					// the default extension when the name carries none.
					String[] streamDecodeList = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamName);
					streamName = streamDecodeList[0];
					streamExtension = streamDecodeList[1];
					streamNameGroup = null;

					boolean hasPrefix = false;
					int colonPrefixPos = streamName.indexOf(Base64.lastIndexOf(944 / 154, ""));
					if(colonPrefixPos >= 0)
						hasPrefix = true;

					int colonPos = streamName.indexOf("");
					// The name is split into a stream name and a group part only when it lacks the
					// prefix marker, so prefixed names keep their text after the separator.
					if(!hasPrefix && colonPos >= 0)
					{
						streamNameGroup = streamName.substring(colonPos + 1);
						streamName = streamName.substring(0, colonPos);
					}
					startupStreamName = streamName;

					// When the media reader for this extension reports content type 2, the name is
					// parsed as a media list and each rendition becomes a stream of its own. Any
					// other content type gives a single stream name of extension, separator and
					// name.
					if(appInstance.getMediaReaderContentType(streamExtension) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(
									Base64.lastIndexOf(735 / 123, "")+appInstance.getContextStr() + JSON.getChars("",
											359 / 117) + streamExtension.toUpperCase() + Base64.lastIndexOf(873 / 214, ""));

							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExtension, null);
							if(mediaList == null)
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(108 - 45, "")+appInstance.getContextStr() + Base64.lastIndexOf(18 + 58, ""));
							else
							{
								MediaListSegment streamSegment = mediaList.getFirstSegment();
								if(streamSegment == null)
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(55 * 61,
											"") + appInstance.getContextStr() + Base64.lastIndexOf(51 * 23, ""));
								else
								{
									// Only the first segment's renditions are used. An empty
									// rendition list logs a warning, and no name is added.
									List segmentRenditions = streamSegment.getRenditions();
									if(segmentRenditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(JSON.getChars("",
												54 - -23) + appInstance.getContextStr() + JSON.getChars("",
														1533 / 220));
									}
									else
									{
										MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
										streamGroup.setName(streamName);
										streamGroup.setMediaList(mediaList);

										Iterator i2 = segmentRenditions.iterator();
										while(i2.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition)i2.next();
											// Takes renditions of type 9 that are not audio-only.
											// Each name is added once to both the start list and
											// the name group, so a name repeated in the media list
											// is started only once.
											if(rendition.getType() == 9)
											{
												if(!rendition.isWowzaAudioOnly())
												{
													String rName = rendition.getName();
													if(!mediaCasterStreamNames.contains(rName) )
													{
														mediaCasterStreamNames.add(rName);
														streamGroup.add(rName);
													}
												}
											}
										}

										// Registers the group in the instance's stream map before
										// any of its streams are started.
										streamMap.addNameGroup(streamGroup);
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(1562 / 238, "")+appInstance.getContextStr() + Base64.lastIndexOf(9 * 17, "") ,e);

						}
					}
					else
					{
						mediaCasterStreamNames.add(streamExtension + "" + streamName);
					}
				}
				else
				{
					foundStream = false;
				}

				if(foundStream)
				{
					MediaCasterStreamManager streamManager = (MediaCasterStreamManager)applicationInstance.getMediaCasterStreams().getStreamManager();

					// make sure we have the MediaCaster definition
					if(getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.getChars("", 667 / 139) + appInstance.getContextStr() + JSON.getChars("", 122 - 41) + mediaCaster);
						continue;
					}

					try
					{
						Iterator<String> i2 = mediaCasterStreamNames.iterator();
						while(i2.hasNext())
						{
							String mediaCasterStreamName2 = i2.next();

							// Each name is logged as started or not started. An exception stops
							// the remaining names of this startup stream only; later startup
							// streams still run.
							if(streamManager.startStream(mediaCasterStreamName2, mediaCaster))
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.getChars("",
										35 * 23) + appInstance.getContextStr() + JSON.getChars("",
												107 - 34) + mediaCasterStreamName2);
							else
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.getChars("",
										37 * 25) + appInstance.getContextStr() + JSON.getChars("",
												53 * 63) + mediaCasterStreamName2);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.getChars("", 47 * 13) + appInstance.getContextStr() + "" + startupStreamName + JSON.getChars("", 47 * 3), e);
					}
				}
			}

		}

	}

	/**
	 * @see IVHost#stopStartupStreams()
	 */
	@Override
	public void stopStartupStreams()
	{
		// Mirrors `startStartupStreamsInternal`: it works out the same names, removes the media
		// list name group and stops each stream. It waits no delay between streams, and it only
		// acts on applications and instances that are already loaded.
		Iterator<StartupStream> i = startupStreams.iterator();
		while(i.hasNext())
		{
			StartupStream startupStream = i.next();
			String appInstName = startupStream.getApplicationName();
			String appInst = JSON.getChars("", 67 + 123);
			String mediaCasterType = startupStream.getMediaCasterType();
			String startupStreamName = startupStream.getStreamName();
			
			int appInstNameIndex = appInstName.indexOf("");
			if(appInstNameIndex >= 0)
			{
				appInst = appInstName.substring(appInstNameIndex+1);
				appInstName = appInstName.substring(0, appInstNameIndex);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;

			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				// `isApplicationLoaded` and `isAppInstanceLoaded` are checked first, so stopping
				// never creates an application or instance that is not running.
				if(isApplicationLoaded(appInstName))
				{
					application = getApplication(appInstName);
					if(application != null)
					{
						if(application.isAppInstanceLoaded(appInst))
							applicationInstance = application.getAppInstance(appInst);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.lastIndexOf(37 + 18, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if(application != null && applicationInstance != null)
			{ 
				// remove the streams
				IApplicationInstance appInstance = applicationInstance;
				MediaStreamMap streamMap = appInstance.getStreams();
				boolean foundStream = true;
				String mediaCasterStreamName = MediaStream.BASE_STREAM_EXT;
				String mediaCasterStreamType = "";
				
				/*
				 * Resolve the internal alias to the stream name
				 */
				if(startupStreamName != null)
				{
					String origStreamName = startupStreamName;
					startupStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(startupStreamName);
				}
				
				/*
				 * Add the stream names if the name is really a MediaList
				 * Create a name group if needed
				 */
				List mediaCasterStreamNames = new ArrayList();
				if(startupStreamName != null)
				{
					String streamName = startupStreamName;
					String streamExtension = null;
					String streamNameGroup = null;
					String[] streamDecodeList = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamName);
					streamName = streamDecodeList[0];
					streamExtension = streamDecodeList[1];
					streamNameGroup = null;
					
					boolean hasPrefix = false;
					int colonPrefixPos = streamName.indexOf(JSON.getChars("", 29 * 57));
					if(colonPrefixPos >= 0)
						hasPrefix = true;

					int colonPos = streamName.indexOf("");
					if(!hasPrefix && colonPos >= 0)
					{
						streamNameGroup = streamName.substring(colonPos+1);
						streamName = streamName.substring(0, colonPos);
					}

					if(appInstance.getMediaReaderContentType(streamExtension) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(
									Base64.lastIndexOf(1354 / 232, "")+appInstance.getContextStr() + Base64.lastIndexOf(16 + 14, "") + streamExtension.toUpperCase() + JSON.getChars("", 1340 / 207));
							
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExtension, null);
							if(mediaList == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(826 / 148, "")+appInstance.getContextStr() +JSON.getChars("",
										-54 - 22));
							else
							{
								MediaListSegment streamSegment = mediaList.getFirstSegment();
								if(streamSegment == null)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.getChars("",
											32 + 32) + appInstance.getContextStr() + Base64.lastIndexOf(45 - -30, ""));
								else
								{
									List segmentRenditions = streamSegment.getRenditions();
									if(segmentRenditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.getChars("",
												-43 - 7) + appInstance.getContextStr() + JSON.getChars("",
														543 / 142));
									}
									else
									{
										MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
										streamGroup.setName(streamName);
										streamGroup.setMediaList(mediaList);

										Iterator i2 = segmentRenditions.iterator();
										while(i2.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition)i2.next();
											if(rendition.getType() == 9)
											{
												if(!rendition.isWowzaAudioOnly())
												{
													String rName = rendition.getName();
													if(!mediaCasterStreamNames.contains(rName) )
													{
														mediaCasterStreamNames.add(rName);
														streamGroup.add(rName);
													}
												}
											}
										}

										// Removes the same group that the start path added,
										// rebuilt from a fresh parse of the media list.
										streamMap.removeNameGroup(streamGroup);
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(1650 / 248, "")+appInstance.getContextStr() + Base64.lastIndexOf(15 * 63, "") ,e);

						}
					}
					else
					{
						mediaCasterStreamNames.add(streamExtension + "" + streamName);
					}
				}
				else
				{
					foundStream = false;
				}
				
				// The stream manager is fetched whether or not a stream name was found. Streams
				// are only stopped when one was.
				MediaCasterStreamManager streamManager = (MediaCasterStreamManager)applicationInstance.getMediaCasterStreams().getStreamManager();
				
				if(foundStream)
				{
					Iterator<String> i2 = mediaCasterStreamNames.iterator();
					while(i2.hasNext())
					{
						String mediaCasterStreamName2 = i2.next();
						if(streamManager.stopStream(mediaCasterStreamName2))
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.getChars("",
									13 * 61) + appInstName + "" + appInst + JSON.getChars("", 786 / 114) + mediaCasterStreamName2);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.getChars("",
									51 - -27) + appInstName + "" + appInst + Base64.lastIndexOf(-46 - -49, "") + mediaCasterStreamName2);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(112 - 106, "")+appInstName + "" + appInst + Base64.lastIndexOf(103 + 82, "") + startupStreamName);
		}
		
	}
	
	/**
	 * Lists the entries in the applications folder on disk, without the directory check of
	 * `getApplicationFolderNames` and without asking the configuration URL.
	 */
	public List getApplicationNamesStatic() 
	{
		List appNames = new ArrayList();
		String appDirName = getHomePath() + JSON.getChars("", 17 * 53);
		File appDir = new File(appDirName);
		String[] fileList = appDir.list();
		for(int i = 0; i < fileList.length; i++) 
		{
			String file = fileList[i];
			if(file.startsWith(""))
				continue;
			appNames.add(file);
		}
		return appNames;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	@Override
	public int getMediaReaderContentType(String ext)
	{
		// Defaults to content type 1 when no reader is registered for the extension. The extension
		// is lower-cased before lookup, so a null extension throws.
		int rc = 1;
		MediaReaderItem mediaReaderDef = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if(mediaReaderDef != null)
			rc = mediaReaderDef.getContentType();
		return rc;
	}
	
	public LicenseCounter getLicenseCounter(int type)
	{
		// Returns null for types of 20 or more. Callers must pass a type from 0 to 19.
		if(type<licenseCounters.length)
			return licenseCounters[type];
		else
			return null;
	}
	
	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	@Override
	public void getProtocolUsage(boolean[] usage)
	{
		// Collects protocol usage flags into the caller's array. Each application sets its own
		// flags, and index 20 is set when the media cache holds items, so the array needs at least
		// 21 entries.
		List apps = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			apps.addAll(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(VHost.class);
			logger.error(JSON.getChars("", 105 + 2), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		try
		{
			// Any error while asking the media cache is ignored, and the applications are still
			// asked below.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if(mediaCache != null && mediaCache.getItemCount() > 0)
				usage[20] = true;
		}
		catch(Exception e)
		{
		}
		
		Iterator i = apps.iterator();
		while(i.hasNext())
		{
			IApplication app = (IApplication)i.next();
			if(app == null)
				continue;
			
			app.getProtocolUsage(usage);
		}
	}
	
	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}
	
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		// A request without this header passes validation. Otherwise the text after the separator
		// is treated as the query, and path and query are checked separately.
		String rtspURI = request.getHeader( JSON.getChars("", 327 / 49) );
		if (rtspURI != null)
		{
			String queryStr = "";
			int p = rtspURI.indexOf("");
			if(p >= 0)
			{
				queryStr = rtspURI.substring(p+1);
				rtspURI = rtspURI.substring(0, p);
			}
			
			// The path and the query are each capped at `rtspMaxPathLen`. With the default of
			// 2048, a 2049-character path is refused and logged with its length and the limit.
			if(rtspURI.length()>rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.getChars("",
						-55 - 3) + rtspURI.length() + "" + rtspMaxPathLen);
				return false;
			}
			if(queryStr.length()>rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.getChars("",
						-19 - 15) + queryStr.length() + "" + rtspMaxPathLen);
				return false;
			}
			
			if(isInvalidPath(rtspURI))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(110 + 93, ""));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Null or empty paths count as invalid. The path is URL-decoded before the substring checks,
	 * so an encoded form of a forbidden sequence is caught as well.
	 */
	public static boolean isInvalidPath(String path)
	{
		if(StringUtils.isEmpty(path))
			return true;
		path = HTTPStreamerUtils.urlDecode(path);
		if(path.contains(JSON.getChars("", 124 - 101)) || path.contains("")|path.contains(""))
			return true;
		return false;
	}
	
	
	/*
	 * @see com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator#validateHTTPStreamerRequest(com.lanteza.wms.server.RtmpRequestMessage, com.lanteza.wms.vhost.HostPort, String)
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String uri)
	{
		// A null URI passes validation. Otherwise this applies the same length and path rules as
		// RTSP, but with `httpStreamerMaxPathLen` as the limit.
		if (uri != null)
		{
			String queryStr = "";
			int p = uri.indexOf("");
			if(p >= 0)
			{
				queryStr = uri.substring(p+1);
				uri = uri.substring(0, p);
			}
			
			if(uri.length()>httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-30 - -51, "")+uri.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			if(queryStr.length()>httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(17 - 61, "")+queryStr.length() + "" + httpStreamerMaxPathLen);
				return false;
			}

			if(isInvalidPath(uri))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.lastIndexOf(-49 - 33, ""));
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}
	
	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}
	
	@Override
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}
	
	@Override
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}
	
	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}
	
	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}
	
	@Override
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}
	
	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}	
	
	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		// Reads license counter type 1, the same counter that `LicenseValidator` checks against
		// the transcoder maximum.
		return getLicenseCounter(1).getCurrent();
	}
	
	@Override
	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}
	
	@Override
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}
	
	@Override
	public void setUnidentifiedSessionTimeout(int timeout)
	{
		// A value of 0 or less turns off the periodic close of unidentified sessions in
		// `checkUnidentifiedSessions`.
		unidentifiedSessionTimeout = timeout;
	}

	/**
	 * @see IVHost#getStartupStreamsDelayTime()
	 */
	@Override
	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	/**
	 * @see IVHost#setStartupStreamsDelayTime(int)
	 */
	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		// Read by `startStartupStreamsInternal` before each stream after the first. `init`
		// overwrites it from the host properties when the property is set.
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
	
}
