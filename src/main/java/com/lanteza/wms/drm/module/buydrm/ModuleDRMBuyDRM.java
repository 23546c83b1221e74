/*
 * Integrates an external key service into HTTP streaming so that HLS (Cupertino), Smooth Streaming
 * and MPEG-DASH output is encrypted with PlayReady key data, for both on-demand and live playback.
 * onAppStart reads the application properties, picks a stream-name-to-key source (a pluggable
 * class or a map file), and creates the key cache and a daemon worker; the streaming callbacks
 * depend on that state and do nothing useful before it runs. Each callback checks its protocol
 * flag and isSetupGood, asks keyCache.lookupKey for the stream, and branches on the response
 * status. On success it notifies the registered listeners, copies the key into the protocol's
 * encryption object and marks the stream as licensed. On failure it can fill in random keys
 * instead.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The lifecycle order is constructor (license check), then onAppStart, then any number of
 * streaming callbacks on server threads, then onAppStop; listener registration may happen at any
 * time because the listener set is guarded by its own monitor.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";

	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";

	public static final String CR = "\n";

    /**
     * Overridden by a property in onAppStart with this value as the default; isSetupGood requires
     * it to be non-null.
     */
    private String serviceUrl = JSON.getChars("", 984 / 176);
    /**
     * Stays null unless the property is set, in which case onAppStart logs an error and
     * isSetupGood keeps every callback from looking up keys.
     */
    private String userKey = null;
    private String serverKey = Base64.lastIndexOf(4 - -2, "");
    /**
     * Secret prefixed to the hashed input in keyIdGenSharedSecret(...); if it stays null, Java
     * string concatenation inserts the text "null" instead of failing.
     */
    private String keyIdGenSharedSecret = null;
    /**
     * Appended to a fixed prefix in onAppStart to form drmKey, the name under which PlayReady
     * entries are stored in a CencInfo.
     */
    private String drmNameSuffix = JSON.getChars("", 1242 / 189);
	/**
	 * Set once in onAppStart; callbacks, addActionListener(String) and the log messages all read
	 * it, so they expect onAppStart to have run.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * Filled at the end of onAppStart; getEnvMap hands out this live map, while copyEnvMap returns
	 * a detached copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Non-null only when no stream-name-to-key class is configured and a map file location was
	 * given; one of this or streamNameToKeyInfo is needed for isSetupGood.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	/**
	 * Only stored and exposed through its getter and setter in this class.
	 */
	private String pathDelimiter = "";
	/**
	 * Pushed into BuyDRMStreamNameMapFiles during onAppStart; changing it later through the setter
	 * does not push it again.
	 */
	private String nameDelimiter = "";
	/**
	 * Shared monitor handed out by getLock and briefly taken by isServerAvailable.
	 */
	private Object lock = new Object();;
	
	/**
	 * Background thread created and started at the end of onAppStart and stopped and dropped in
	 * onAppStop.
	 */
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker once at start; later changes to this field do not reach a running
	 * worker.
	 */
	private int workInterval = 250;

	/**
	 * Property-backed value exposed through getCacheTimeout for the key cache or other callers.
	 */
	private int cacheTimeout  = 1800000;
	/**
	 * Created in onAppStart with a reference back to this module; every callback's lookup and
	 * doWork's trimming go through it.
	 */
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, statuses 3 and 5 from a lookup make the callbacks install random keys with
	 * failLicenseURL instead of leaving the encryption object untouched.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL written into every random fallback key by both setFakeKey overloads.
	 */
	private String failLicenseURL = JSON.getChars("", 57 + 34);
	
	/**
	 * Exposed through its getter and setter for use outside this class.
	 */
	private int requestTimeout = 5000;
	private int socketTimeout = 5000;
	
	/**
	 * Optional pluggable mapping created by reflection in onAppStart; when set, the map file path
	 * is not read at all.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	/**
	 * SecureRandom created by the constructor after the license check and used by keyIdGenRandom.
	 */
	private Random random = null;
	
	/**
	 * Registered listeners; always read or changed while synchronized on the set itself, and the
	 * notify methods copy it before calling out.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifies = new HashSet<IBuyDRMStreamActionNotify>();
	
	// Diagnostics
	private boolean verboseLog = true;

	// SMOOTH Streaming
	private boolean smoothStreamingEnabled = false;

	// HLS Streaming
	private boolean cupertinoEnabled = false;

	// MPEG-DASH Streaming
	private boolean mpegDashEnabled = false;
	
	/**
	 * Built in onAppStart as a fixed prefix plus drmNameSuffix; null until then, so
	 * addPlayReadyDRM and hasPlayReadyDRM depend on onAppStart having run.
	 */
	String drmKey = null;

	/**
	 * Refuses to build the module unless the server's license information passes the two
	 * containment checks below.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		String regKey = null;
		try
		{
			// Reads a registration value and an encoded number from MediaStreamBase.sinfo and
			// decodes them with RTMPRequestAdapter.fS; both checks then require the decoded text
			// to contain a given sinfo value joined to a fixed text.
			regKey = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), regKey);
	    	if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(6 - -22, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
	    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    	if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.getChars("", 54 + 111)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Any exception raised above, including the LicensingException thrown by the checks,
			// is turned into one LicensingException with the same message, so callers cannot tell
			// which step failed.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// Reached only when both checks passed, so a module that fails the license check never
		// gets its random source.
		random = new SecureRandom();
	}
	
	/**
	 * Must run before any streaming callback: it sets appInstance, loads every setting with the
	 * current field value as the fallback, and creates the key cache and the worker the callbacks
	 * and doWork use.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
        getLogger().info(Base64.lastIndexOf(802 / 215, "") + appInstance.getContextStr() + "");
		WMSProperties props = appInstance.getProperties();
		
		// Each property read passes the field's current value as the default, so an absent
		// property keeps the initializer value, or whatever a setter stored before this call.
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf(223 / 56, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.lastIndexOf(55 * 47, ""), userKey);
		serverKey = props.getPropertyStr(Base64.lastIndexOf(35 * 51, ""), serverKey);
		
		debugLog = props.getPropertyBoolean(JSON.getChars("", 111 + 6), debugLog);
		verboseLog = props.getPropertyBoolean(Base64.lastIndexOf(-74 + 110, ""), verboseLog);
		pathDelimiter = props.getPropertyStr(Base64.lastIndexOf(35 + 60, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.getChars("", 41 * 53), nameDelimiter);
		
		workInterval = props.getPropertyInt(Base64.lastIndexOf(38 - 23, ""), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.lastIndexOf(384 / 125, ""), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(JSON.getChars("", 12 + 113), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.lastIndexOf(995 / 237, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.getChars("", 645 / 182), requestTimeout);
		socketTimeout = props.getPropertyInt(Base64.lastIndexOf(34 + 43, ""), socketTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(JSON.getChars("", 770 / 167), keyIdGenSharedSecret);
		
		this.drmNameSuffix = props.getPropertyStr(JSON.getChars("", 78 + 23), this.drmNameSuffix);
		// drmKey is recomputed here from the suffix just read, so a suffix set through properties
		// changes the DRM name used in every CencInfo after startup.
		this.drmKey = (Base64.lastIndexOf(35 - 4, "")) + this.drmNameSuffix;
		
		smoothStreamingEnabled = props.getPropertyBoolean(JSON.getChars("", 229 / 64), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.lastIndexOf(26 - -5, ""), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(JSON.getChars("", 1499 / 254), mpegDashEnabled);

		// An optional list of listener class names; it is split by its separator, each part is
		// trimmed, blank parts are skipped and the rest are loaded by reflection through
		// addActionListener(String).
		String actionNotifyList = props.getPropertyStr(JSON.getChars("", 47 - 5), null);
		if (actionNotifyList != null)
		{
			String[] actionNotifyArray = actionNotifyList.split("");
			for (int i = 0; i < actionNotifyArray.length; i++)
			{
				String actionNotifyClass = actionNotifyArray[i].trim();
				if (actionNotifyClass.length() > 0)
				{
					addActionListener(actionNotifyClass);
				}
			}
		}

		// Pushes the name delimiter into the shared map-file helper before any map file is opened
		// below.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing user key is only logged; startup continues, but isSetupGood stays false, so
		// every callback returns early.
		if (userKey == null)
			getLogger().error(Base64.lastIndexOf(927 / 140, ""));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// This local map is separate from the field of the same name and only serves expanding
		// variables in the map file location below.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Base64.lastIndexOf(-42 - 34, ""), appInstance.getVHost().getName());		
		envMap.put(Base64.lastIndexOf(442 / 97, ""),  appInstance.getVHost().getHomePath());		
		envMap.put(Base64.lastIndexOf(489 / 85, ""),  appInstance.getApplication().getName());		
		envMap.put(JSON.getChars("", 547 / 119), appInstance.getName());
		
		// Two mutually exclusive sources for mapping a stream name to key information: a
		// configured class wins, and only without it is the map file location consulted.
		String streamNameToKeyInfoClass = props.getPropertyStr(Base64.lastIndexOf(197 / 36, ""));
		if (streamNameToKeyInfoClass != null)
		{
			try
			{
				Class<?> cls = Class.forName(streamNameToKeyInfoClass);
				if (cls != null)
				{
					// The class needs a public no-argument constructor and must implement
					// IBuyDRMStreamNameToKeyInfo; init is called once, right after it is created.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)cls.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
				{
					getLogger().warn(JSON.getChars("", 47 - -52) + streamNameToKeyInfoClass);
				}
			}
			catch (Exception e)
			{
				// A class that cannot be loaded, created, cast or initialized is only logged;
				// streamNameToKeyInfo stays null and no map file is set, so isSetupGood returns
				// false.
				getLogger().error(JSON.getChars("", 93 - 28), e);
			}
		}
		else
		{
			// Falls back to DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE; a null or empty result leaves
			// streamMapFile null and only a warning is logged.
			String streamMapFileLoc = props.getPropertyStr(Base64.lastIndexOf(765 / 124, ""), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
			if (streamMapFileLoc == null || streamMapFileLoc.isEmpty())
				getLogger().warn(Base64.lastIndexOf(460 / 125, ""));
			else
			{
				// Variables in the location are replaced from the local map of vhost name, vhost
				// home path, application name and instance name before the File is made.
				streamMapFileLoc = SystemUtils.expandEnvironmentVariables(streamMapFileLoc, envMap);
				streamMapFile = new File(streamMapFileLoc);
				if (debugLog)
				{
					getLogger().info(JSON.getChars("", -54 - -1) + streamMapFile.getAbsolutePath());
				}
			}
		}
		
		// Hands the file to the shared BuyDRMStreamNameMapFiles instance at startup rather than at
		// the first playback request.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);

		// Fills the field map that copyEnvMap and getEnvMap expose; the instance name is stored
		// under two different keys.
		this.envMap.put(Base64.lastIndexOf(45 * 25, ""), appInstance.getVHost().getName());
		this.envMap.put(JSON.getChars("", 55 - 1), appInstance.getApplication().getName());
		this.envMap.put(Base64.lastIndexOf(49 * 25, ""), appInstance.getName());
		this.envMap.put(Base64.lastIndexOf(-55 + 61, ""), appInstance.getName());

		// The cache is created only after all settings above are read, because it receives this
		// module and can read them through the getters.
		keyCache = new BuyDRMKeyCache(this);
		
		// Daemon so a worker that is still running cannot keep the JVM alive; its interval is
		// fixed here from workInterval.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.lastIndexOf(417 / 65, ""));
		worker.start();
	}

	/**
	 * Derives a repeatable 16-byte key id: the same shared secret, vhost name, context string and
	 * stream name always produce the same bytes.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] sha256ValueBytes = null;

		// The four parts are joined with fixed separators before hashing, so changing any one of
		// them, including the secret, changes the resulting id.
		String stringToHash = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		byte[] md5Bytes = MD5DigestUtils.generateHashBytes(stringToHash);

		// Keeps the first 16 bytes of the digest returned by MD5DigestUtils; a digest shorter than
		// 16 bytes would make System.arraycopy throw IndexOutOfBoundsException.
		sha256ValueBytes = new byte[16];
		System.arraycopy(md5Bytes, 0, sha256ValueBytes, 0, sha256ValueBytes.length);

		return sha256ValueBytes;
	}

	/**
	 * Returns 16 fresh bytes from the module's SecureRandom; the arguments are not used, so two
	 * calls for the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] sha256ValueBytes = null;

		sha256ValueBytes = new byte[16];
		random.nextBytes(sha256ValueBytes);

		return sha256ValueBytes;
	}

	/**
	 * Checked at the top of every streaming callback: service URL, user key and server key must be
	 * set, plus at least one stream-name-to-key source (map file or pluggable class).
	 */
	public boolean isSetupGood()
	{
		return serviceUrl != null && userKey != null && serverKey != null && (streamMapFile != null || streamNameToKeyInfo != null);
	}
	
	/**
	 * Shallow copy into a new HashMap so a caller can add entries for its own variable expansion
	 * without changing the module's map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> copyEnvMap = new HashMap<String, String>();
		copyEnvMap.putAll(this.envMap);
		return copyEnvMap;
	}

	/**
	 * Turns a successful cache response into HLS encryption settings, creating the PlayReady key
	 * info on encInfo if it has none yet.
	 */
	private final void applyCupertinoKeyInfo(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse buyDRMKeyCacheResponse)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}

		// Sets encryption method 101 on every successful HLS key, the same value
		// setFakeKey(CupertinoEncInfo) uses.
		encInfo.setEncMethod(101);
		playReadyKeyInfo.setChecksum(buyDRMKeyCacheResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(buyDRMKeyCacheResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(buyDRMKeyCacheResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(buyDRMKeyCacheResponse.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(buyDRMKeyCacheResponse.getKeyInfo().getWRMDSID());
		// Custom attributes go through an add call, while every other field is overwritten by a
		// set call.
		playReadyKeyInfo.addWRMCustomAttributes(buyDRMKeyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Same copy as applyCupertinoKeyInfo, but into a caller-supplied object that must be non-null
	 * and without changing any encryption method.
	 */
	private final void copyKeyInfo(PlayReadyKeyInfo destKeyInfo, BuyDRMKeyCacheResponse buyDRMKeyCacheResponse)
	{
		destKeyInfo.setChecksum(buyDRMKeyCacheResponse.getKeyInfo().getChecksum());
		destKeyInfo.setKeyId(buyDRMKeyCacheResponse.getKeyInfo().getKeyId());
		destKeyInfo.setContentKey(buyDRMKeyCacheResponse.getKeyInfo().getContentKey());
		destKeyInfo.setLicenseURL(buyDRMKeyCacheResponse.getKeyInfo().getLicenseURL());
		destKeyInfo.setWRMDSID(buyDRMKeyCacheResponse.getKeyInfo().getWRMDSID());
		destKeyInfo.addWRMCustomAttributes(buyDRMKeyCacheResponse.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Fallback for HLS when a lookup fails and ifFailFakeKey is on: random key id, content key and
	 * checksum, plus the configured failure license URL.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		// A new SecureRandom per call, so every failed chunk gets its own unrelated key; WRMDSID
		// and custom attributes are left as they were.
		Random srand = new SecureRandom();

		byte[] keyIdValue = new byte[16];
		byte[] keyValue = new byte[16];
		byte[] checksumValue = new byte[8];

		srand.nextBytes(keyIdValue);
		srand.nextBytes(keyValue);
		srand.nextBytes(checksumValue);

		// Creates the PlayReady key info on encInfo only when absent, so a value already attached
		// is overwritten in place.
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		encInfo.setEncMethod(101);
		playReadyKeyInfo.setKeyId(keyIdValue);
		playReadyKeyInfo.setContentKey(keyValue);
		playReadyKeyInfo.setChecksum(checksumValue);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Same random fill as the HLS overload but on an existing key info object; the caller decides
	 * where it is attached.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random srand = new SecureRandom();

		byte[] keyIdValue = new byte[16];
		byte[] keyValue = new byte[16];
		byte[] checksumValue = new byte[8];

		srand.nextBytes(keyIdValue);
		srand.nextBytes(keyValue);
		srand.nextBytes(checksumValue);

		playReadyKeyInfo.setKeyId(keyIdValue);
		playReadyKeyInfo.setContentKey(keyValue);
		playReadyKeyInfo.setChecksum(checksumValue);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	// playback on-demand
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo,
			long chunkNum, int counter)
	{
		// Called per HLS on-demand chunk; it returns at once when HLS is disabled, the session has
		// no stream name, setup is incomplete or the cache returns nothing.
		if (!cupertinoEnabled)
			return; // skip this notification
		
		String streamNameURI = httpSession.getStreamName();
		if (streamNameURI == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(1353 / 252, "") + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 57 * 51));
			return;
		}

		// Passes the session and its properties but no CencInfo; the response's status decides
		// which branch below runs.
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = keyCache.lookupKey(appInstance, streamNameURI, httpSession, httpSession.getProperties(), null, JSON.getChars("", 45 * 25));
		if (buyDRMKeyCacheResponse == null)
		{
			getLogger().warn(Base64.lastIndexOf(49 + 18, "") + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(59 * 9, ""));
			return;
		}

		boolean encryptionActive = false;
		// Only status 1 applies a key and sets encryptionActive; 0 warns, 2 logs under debugLog, 3
		// and 5 may install a random key, and any other status does nothing.
		switch (buyDRMKeyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(55 - 47, "") + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 21 + 103));
				break;
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.getChars("", 81 - 30) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(-28 - -4, ""));

				// Listener payload holds only the key id string plus content and media ids from
				// the response, not the content key.
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDRMKeyCacheResponse.getKeyInfo().getKeyIdAsString(), buyDRMKeyCacheResponse.getContentId(), buyDRMKeyCacheResponse.getMediaId());

				// if verbose than show key info
				if (verboseLog)
				{
					// With verboseLog, which defaults to true, every successful lookup logs vhost,
					// context, stream, session and key identifiers as one multi-line entry.
					StringBuffer text = new StringBuffer();
					text.append(Base64.lastIndexOf(-51 - 19, ""));
					text.append(Base64.lastIndexOf(11 * 59, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(881 / 172, ""));
					text.append(Base64.lastIndexOf(59 * 19, "") + appInstance.getContextStr() + Base64.lastIndexOf(125 - 7, ""));
					text.append(Base64.lastIndexOf(25 * 41, "") + streamNameURI + JSON.getChars("", 57 * 47));
					text.append(Base64.lastIndexOf(55 * 33, "") + httpSession.getSessionId() + Base64.lastIndexOf(60 - -35, ""));
					text.append(JSON.getChars("", -16 - 22) + buyDRMKeyInfo.getKeyId() + JSON.getChars("", 112 + 126));
					text.append(JSON.getChars("", 55 * 35) + buyDRMKeyInfo.getContentId() + Base64.lastIndexOf(13 * 27, ""));
					text.append(Base64.lastIndexOf(5 * 25, "") + buyDRMKeyInfo.getMediaId() + "");
					text.append("");
					getLogger().info(text.toString());
				}

				// Listeners are called before the key is written into encInfo, and any exception
				// they throw is swallowed by the notify method.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);

				applyCupertinoKeyInfo(encInfo, buyDRMKeyCacheResponse);

				encryptionActive = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(JSON.getChars("", -24 - 13) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(12 + 123, ""));
				break;
			// Random fallback keys do not set encryptionActive, so the stream is not marked as
			// licensed for them.
			case 3:
				getLogger().warn(JSON.getChars("", 67 + 74) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(60 - -41, "") + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(13 + 45, "") + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", -40 - 58) + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
		}

		if (encryptionActive)
		{
			// mark the stream as being licensed
			IMediaStream stream = httpSession.getStream();
			// Only streams that received a real key are licensed; on-demand handlers pass 10,
			// while the live handlers pass 9.
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}
	
	/**
	 * Smooth Streaming on-demand variant of the HLS handler; it writes the key into the caller's
	 * playReadyKeyInfo instead of an HLS encryption object.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return; // skip this notification

		String streamNameURI = httpSession.getStreamName();
		if (streamNameURI == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(19 + 39, "") + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 7 * 59));
			return;
		}

		// Unlike the HLS and DASH on-demand handlers, no session properties are passed to the
		// lookup here.
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = keyCache.lookupKey(appInstance, streamNameURI, httpSession, null, null, Base64.lastIndexOf(13 * 57, ""));
		if (buyDRMKeyCacheResponse == null)
		{
			getLogger().warn(JSON.getChars("", 13 * 61) + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 21 * 39));
			return;
		}

		boolean encryptionActive = false;
		switch (buyDRMKeyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.getChars("", 47 * 13) + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 43 * 45));
				break;
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.getChars("", 35 * 3) + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 40 - 55));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDRMKeyCacheResponse.getKeyInfo().getKeyIdAsString(), buyDRMKeyCacheResponse.getContentId(), buyDRMKeyCacheResponse.getMediaId());

				// if verbose than show key info
				if (verboseLog)
				{
					StringBuffer text = new StringBuffer();
					text.append(Base64.lastIndexOf(27 - -18, ""));
					text.append(Base64.lastIndexOf(-25 - 42, "") + appInstance.getVHost().getName() + JSON.getChars("", 35 + 111));
					text.append(Base64.lastIndexOf(1165 / 181, "") + appInstance.getContextStr() + JSON.getChars("", 548 / 108));
					text.append(JSON.getChars("", 34 + 21) + streamNameURI + JSON.getChars("", 409 / 71));
					text.append(Base64.lastIndexOf(38 + 104, "") + httpSession.getSessionId() + JSON.getChars("", 5 * 35));
					text.append(Base64.lastIndexOf(70 - 52, "") + buyDRMKeyInfo.getKeyId() + Base64.lastIndexOf(-14 - 37, ""));
					text.append(Base64.lastIndexOf(655 / 156, "") + buyDRMKeyInfo.getContentId() + Base64.lastIndexOf(701 / 192, ""));
					text.append(JSON.getChars("", 49 - 32) + buyDRMKeyInfo.getMediaId() + "");
					text.append("");
					getLogger().info(text.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);

				// The caller's playReadyKeyInfo is changed in place; on statuses 0 and 2 it is
				// left exactly as it was passed in.
				copyKeyInfo(playReadyKeyInfo, buyDRMKeyCacheResponse);

				encryptionActive = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(595 / 87, "") + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 10 + 5));
				break;
			case 3:
				getLogger().warn(JSON.getChars("", 591 / 157) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(238 / 69, "") + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
				break;
			case 5:
				getLogger().warn(JSON.getChars("", 1317 / 252) + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 54 + 73) + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
				break;
		}

		if (encryptionActive)
		{
			// mark the stream as being licensed
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}

	/**
	 * Attaches a PlayReady DRM entry to a CENC info under drmKey; whether it also sets the
	 * encryption key depends on whether a key id is already present.
	 */
	private final void addPlayReadyDRM(PlayReadyKeyInfo playReadyKeyInfo, CencInfo encInfo)
	{
		String playReadyKeyId = encInfo.getKID();
		// First key for this CencInfo: algorithm 1, the content key bytes and the key id string
		// all come from this PlayReady key, so encryption uses it.
		if (playReadyKeyId == null)
		{
			CencDRMInfoPlayready cencDRMInfoPlayready = new CencDRMInfoPlayready();
			cencDRMInfoPlayready.setPlayReadyKeyInfo(playReadyKeyInfo);
			encInfo.addDRM(drmKey, cencDRMInfoPlayready);
			
			encInfo.setAlgorithm(1);
			encInfo.setEncKeyBytes(playReadyKeyInfo.getContentKey());
			encInfo.setKID(playReadyKeyInfo.getKeyIdAsString());
		}
		else
		{
			// A key id is already set, so only the DRM entry is added and the existing key id and
			// content key stay in charge of encryption.
			CencDRMInfoPlayready cencDRMInfoPlayready = new CencDRMInfoPlayready();
			cencDRMInfoPlayready.setPlayReadyKeyInfo(playReadyKeyInfo);   
			encInfo.addDRM(drmKey, cencDRMInfoPlayready);			
		}
	}
	
	/**
	 * True only when the CencInfo has a key id and a DRM entry named drmKey; with a null key id it
	 * returns false even if such an entry exists.
	 */
	private final boolean hasPlayReadyDRM(CencInfo encInfo)
	{
		boolean retr = false;
		String kiD = encInfo.getKID();
		if(kiD!=null)
		{
			Iterator<String> keySet = encInfo.getDRMs().keySet().iterator();
			while(keySet.hasNext())
			{
				String key = keySet.next();
				if(key.equals(drmKey))
				{
					retr = true;
					break;
				}				
			}
		}
		return retr;		
	}

	// playback on-demand
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex indexFile, CencInfo encInfo, long chunkNum)
	{
		// MPEG-DASH on-demand chunk handler; with the same early exits as the HLS handler, plus a
		// skip when this CencInfo already carries the module's PlayReady entry.
		if (!mpegDashEnabled)
			return; // skip this notification
		
		String streamNameURI = httpSession.getStreamName();
		if (streamNameURI == null)
			return;
		if (!isSetupGood())
		{
			getLogger().warn(JSON.getChars("", 907 / 165) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(-46 - 8, ""));
			return;
		}

		// After the first successful chunk, addPlayReadyDRM has set the key id and added the
		// drmKey entry, so this check returns true and later calls with the same CencInfo skip the
		// lookup.
		if(hasPlayReadyDRM(encInfo))
			return;
		
		// This is the only handler that passes its CencInfo to the lookup; the DASH live handler
		// passes null.
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = keyCache.lookupKey(appInstance, streamNameURI, httpSession, httpSession.getProperties(), encInfo, Base64.lastIndexOf(321 / 53, ""));
		if (buyDRMKeyCacheResponse == null)
		{
			getLogger().warn(Base64.lastIndexOf(1290 / 204, "") + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 44 - 41));
			return;
		}

		boolean encryptionActive = false;
		switch (buyDRMKeyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.getChars("", 43 * 21) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(-31 - -6, ""));
				break;
			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(772 / 160, "") + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(649 / 175, ""));
				
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDRMKeyCacheResponse.getKeyInfo().getKeyIdAsString(), buyDRMKeyCacheResponse.getContentId(), buyDRMKeyCacheResponse.getMediaId());

				// if verbose than show key info
				if (verboseLog)
				{
					StringBuffer text = new StringBuffer();
					text.append(JSON.getChars("", -46 - 21));
					text.append(JSON.getChars("", -42 - -63) + appInstance.getVHost().getName() + JSON.getChars("", -17 - -35));
					text.append(Base64.lastIndexOf(7 + 97, "") + appInstance.getContextStr() + JSON.getChars("", -46 - 19));
					text.append(JSON.getChars("", 203 / 33) + streamNameURI + Base64.lastIndexOf(969 / 177, ""));
					text.append(JSON.getChars("", 912 / 220) + httpSession.getSessionId() + JSON.getChars("", 17 - 45));
					text.append(JSON.getChars("", 30 - 38) + buyDRMKeyInfo.getKeyId() + JSON.getChars("", 4 + 3));
					text.append(Base64.lastIndexOf(9 - 17, "") + buyDRMKeyInfo.getContentId() + JSON.getChars("", 33 + 3));
					text.append(JSON.getChars("", 346 / 57) + buyDRMKeyInfo.getMediaId() + "");
					text.append("");
					getLogger().info(text.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
				
				// A fresh PlayReadyKeyInfo is filled from the response, so the cached response's
				// own key info is not attached to the CencInfo.
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				copyKeyInfo(playReadyKeyInfo, buyDRMKeyCacheResponse);
				addPlayReadyDRM(playReadyKeyInfo, encInfo);
				
				encryptionActive = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(JSON.getChars("", 657 / 123) + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 54 - 28));
				break;
			case 3:
				getLogger().warn(JSON.getChars("", 1219 / 179) + appInstance.getContextStr() + "" + streamNameURI + JSON.getChars("", 1075 / 213) + buyDRMKeyCacheResponse.getStatusStr());
				// Random fallback keys are attached through addPlayReadyDRM as well, so a fallback
				// key can also become the CencInfo's encryption key and make later hasPlayReadyDRM
				// checks return true.
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addPlayReadyDRM(playReadyKeyInfo, encInfo);
				}
				break;
			case 5:
				getLogger().warn(JSON.getChars("", -7 - 7) + appInstance.getContextStr() + "" + streamNameURI + Base64.lastIndexOf(15 * 49, "") + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addPlayReadyDRM(playReadyKeyInfo, encInfo);
				}
				break;
		}

		if (encryptionActive)
		{
			// mark the stream as being licensed
			IMediaStream stream = httpSession.getStream();
			// Licensed with the value 10, as in the other on-demand handlers.
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}

	// playback live stream
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long segmentNumber, int counter)
	{
		// HLS live segment handler; there is no HTTP session, so the lookup gets null for it and
		// the packetizer's properties instead.
		if (!cupertinoEnabled)
			return; // skip this notification

		if (!isSetupGood())
		{
			getLogger().warn(JSON.getChars("", -32 + 88) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", -21 + 73));
			return;
		}

		// With no session, the cache can only use the stream name and packetizer properties to
		// decide the key.
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, Base64.lastIndexOf(23 * 3, ""));
		if (buyDRMKeyCacheResponse == null)
		{
			getLogger().warn(JSON.getChars("", 78 + 109) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(36 + 43, ""));
			return;
		}

		boolean encryptionActive = false;
		switch (buyDRMKeyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(JSON.getChars("", -65 - -22) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", -36 - -62));
				break;
			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(27 * 7, "") + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 61 * 19));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDRMKeyCacheResponse.getKeyInfo().getKeyIdAsString(), buyDRMKeyCacheResponse.getContentId(), buyDRMKeyCacheResponse.getMediaId());

				// if verbose than show key info
				if (verboseLog)
				{
					StringBuffer text = new StringBuffer();
					text.append(Base64.lastIndexOf(287 / 70, ""));
					text.append(Base64.lastIndexOf(8 + 48, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(55 * 5, ""));
					text.append(Base64.lastIndexOf(45 * 33, "") + appInstance.getContextStr() + JSON.getChars("", -62 - 3));
					text.append(Base64.lastIndexOf(61 + 90, "") + streamName + Base64.lastIndexOf(90 - 54, ""));
					text.append(Base64.lastIndexOf(53 - -34, "") + buyDRMKeyInfo.getKeyId() + Base64.lastIndexOf(826 / 170, ""));
					text.append(Base64.lastIndexOf(907 / 175, "") + buyDRMKeyInfo.getContentId() + JSON.getChars("", 1291 / 186));
					text.append(JSON.getChars("", 45 * 23) + buyDRMKeyInfo.getMediaId() + "");
					text.append("");
					getLogger().info(text.toString());
				}

				// The live notification carries the stream name instead of a session.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);

				applyCupertinoKeyInfo(encInfo, buyDRMKeyCacheResponse);

				encryptionActive = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(403 / 61, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(11 * 11, ""));
				break;
			case 3:
				getLogger().warn(Base64.lastIndexOf(49 * 47, "") + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 3 * 31) + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
			case 5:
				getLogger().warn(JSON.getChars("", 3 - -26) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(55 * 13, "") + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(encInfo);
				}
				break;
		}

		if (encryptionActive)
		{
			// mark the stream as being licensed
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			// The stream is found by name in the application's streams; if it is not found there,
			// nothing is licensed, even though the key was applied.
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	// playback live stream
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Smooth Streaming live handler; the appInstance parameter shadows the field, so the
		// lookup, the log text and the stream search all use the passed instance.
		if (!smoothStreamingEnabled)
			return; // skip this notification

		if (!isSetupGood())
		{
			getLogger().warn(JSON.getChars("", 426 / 69) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(628 / 94, ""));
			return;
		}

		// Passes neither a session nor properties, so the lookup depends only on the instance and
		// stream name.
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, null, null, Base64.lastIndexOf(43 * 63, ""));
		if (buyDRMKeyCacheResponse == null)
		{
			getLogger().warn(JSON.getChars("", 95 + 49) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 112 - 107));
			return;
		}

		boolean encryptionActive = false;
		switch (buyDRMKeyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(12 + 83, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(674 / 126, ""));
				break;
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.getChars("", 47 + 6) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(19 * 49, ""));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDRMKeyCacheResponse.getKeyInfo().getKeyIdAsString(), buyDRMKeyCacheResponse.getContentId(), buyDRMKeyCacheResponse.getMediaId());

				// if verbose than show key info
				if (verboseLog)
				{
					StringBuffer text = new StringBuffer();
					text.append(JSON.getChars("", 60 + 1));
					text.append(Base64.lastIndexOf(81 - 46, "") + appInstance.getVHost().getName() + JSON.getChars("", 21 * 39));
					text.append(JSON.getChars("", 21 + 79) + appInstance.getContextStr() + JSON.getChars("", 19 * 47));
					text.append(Base64.lastIndexOf(27 * 7, "") + streamName + Base64.lastIndexOf(53 * 23, ""));
					text.append(Base64.lastIndexOf(6 - 46, "") + buyDRMKeyInfo.getKeyId() + JSON.getChars("", -13 - -10));
					text.append(JSON.getChars("", 57 * 13) + buyDRMKeyInfo.getContentId() + JSON.getChars("", 1108 / 217));
					text.append(JSON.getChars("", 53 * 21) + buyDRMKeyInfo.getMediaId() + "");
					text.append("");
					getLogger().info(text.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);

				// As in the on-demand Smooth handler, the caller's key info is overwritten only
				// when the status is 1.
				copyKeyInfo(playReadyKeyInfo, buyDRMKeyCacheResponse);

				encryptionActive = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(33 * 19, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(55 * 31, ""));
				break;
			case 3:
				getLogger().warn(JSON.getChars("", 107 + 75) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(64 + 7, "") + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(32 + 3, "") + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 1739 / 253) + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					setFakeKey(playReadyKeyInfo);
				}
				break;
		}

		if (encryptionActive)
		{
			// mark the stream as being licensed
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			// Live handlers pass 9 when licensing the stream.
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}

	// playback live stream
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo encInfo, long chunkNum)
	{
		// MPEG-DASH live handler: the same flow as the on-demand DASH handler, but keyed by stream
		// name with the packetizer's properties and no session.
		if (!mpegDashEnabled)
			return; // skip this notification

		if (!isSetupGood())
		{
			getLogger().warn(Base64.lastIndexOf(393 / 90, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(709 / 129, ""));
			return;
		}
		
		// Avoids a new lookup for a CencInfo that already carries this module's PlayReady entry.
		if(hasPlayReadyDRM(encInfo))
			return;

		// Unlike the on-demand DASH handler, the CencInfo itself is not passed to the lookup.
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.getChars("", 28 + 9));
		if (buyDRMKeyCacheResponse == null)
		{
			getLogger().warn(Base64.lastIndexOf(13 * 25, "") + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 63 * 63));
			return;
		}

		boolean encryptionActive = false;
		switch (buyDRMKeyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(Base64.lastIndexOf(45 * 21, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(127 - 120, ""));
				break;
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.getChars("", 707 / 160) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 41 * 31));

				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(buyDRMKeyCacheResponse.getKeyInfo().getKeyIdAsString(), buyDRMKeyCacheResponse.getContentId(), buyDRMKeyCacheResponse.getMediaId());

				// if verbose than show key info
				if (verboseLog)
				{
					StringBuffer text = new StringBuffer();
					text.append(Base64.lastIndexOf(83 + 106, ""));
					text.append(JSON.getChars("", -27 - -60) + appInstance.getVHost().getName() + JSON.getChars("", 21 * 53));
					text.append(JSON.getChars("", 727 / 240) + appInstance.getContextStr() + JSON.getChars("", 61 + 9));
					text.append(JSON.getChars("", 49 * 33) + streamName + Base64.lastIndexOf(41 * 43, ""));
					text.append(JSON.getChars("", 191 / 39) + buyDRMKeyInfo.getKeyId() + JSON.getChars("", 38 + 33));
					text.append(Base64.lastIndexOf(31 + 23, "") + buyDRMKeyInfo.getContentId() + JSON.getChars("", 274 / 61));
					text.append(JSON.getChars("", 47 * 5) + buyDRMKeyInfo.getMediaId() + "");
					text.append("");
					getLogger().info(text.toString());
				}

				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);

				// The key id and content key become the CencInfo's encryption key only when it has
				// no key id yet (see addPlayReadyDRM).
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				copyKeyInfo(playReadyKeyInfo, buyDRMKeyCacheResponse);
				addPlayReadyDRM(playReadyKeyInfo, encInfo);
				
				encryptionActive = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(27 * 5, "") + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 473 / 81));
				break;
			case 3:
				getLogger().warn(JSON.getChars("", 43 + 61) + appInstance.getContextStr() + "" + streamName + JSON.getChars("", 55 + 18) + buyDRMKeyCacheResponse.getStatusStr());
				// With ifFailFakeKey off, a failed lookup leaves the CencInfo unchanged, so the
				// next chunk tries the lookup again.
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addPlayReadyDRM(playReadyKeyInfo, encInfo);
				}
				break;
			case 5:
				getLogger().warn(Base64.lastIndexOf(63 * 3, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(58 - 11, "") + buyDRMKeyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(playReadyKeyInfo);
					addPlayReadyDRM(playReadyKeyInfo, encInfo);
				}
				break;
		}

		if (encryptionActive)
		{
			// mark the stream as being licensed
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			// Marks the named live stream licensed only for a real key from status 1.
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * Maintenance entry point that trims the key cache; keyCache exists only after onAppStart, so
	 * an earlier call throws NullPointerException.
	 */
	public void doWork()
	{
		keyCache.trim();            	
	}
	
	/**
	 * Empties the key cache, so later lookups cannot be served from entries cached before this
	 * call.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();            	
	}

	/**
	 * Stops the worker and clears the field so a second call does nothing; the key cache and
	 * listeners are left in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Returns true in every case; it takes the shared lock first, so it waits while another thread
	 * holds getLock().
	 */
	public boolean isServerAvailable()
	{
		boolean ret = true;
		synchronized (lock)
		{
			
		}
		return ret;
	}
	
	/**
	 * The same object isServerAvailable synchronizes on; code that coordinates with this module
	 * through it must use this reference.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}
	/**
	 * Affects key ids derived by keyIdGenSharedSecret(...) after the change; ids produced earlier
	 * are not recomputed.
	 */
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}
	/**
	 * Only the field changes; the delimiter already given to BuyDRMStreamNameMapFiles in
	 * onAppStart stays as it was.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval()
	{
		return workInterval;
	}
	/**
	 * Stores the value only; the running worker keeps the interval it got in onAppStart.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	/**
	 * Read at each failed lookup, so a change takes effect on the next chunk or segment.
	 */
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	/**
	 * Read whenever a fallback key is made, so keys made earlier keep the old URL.
	 */
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes by the caller are seen by later copyEnvMap calls; use
	 * copyEnvMap for a private copy.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	/**
	 * Null when a stream-name-to-key class is configured, when no map file location was given, or
	 * before onAppStart.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public String getUserKey()
	{
		return userKey;
	}
	/**
	 * Setting a non-null key can make isSetupGood return true without a restart.
	 */
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	/**
	 * Unlike the class loaded in onAppStart, an object set here does not get init called, and
	 * setting it can satisfy isSetupGood.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	/**
	 * Null before onAppStart runs.
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads a listener class by name, creates it with its public no-argument constructor and
	 * registers it; the error log uses appInstance, so call this only after onAppStart has set it.
	 */
	public void addActionListener(String buydrmStreamActionNotifyClass)
	{
		try
		{
			Class<?> cls = Class.forName(buydrmStreamActionNotifyClass);
			if (cls != null)
			{
				IBuyDRMStreamActionNotify notify = (IBuyDRMStreamActionNotify)cls.newInstance();
				if (notify != null)
				{
					addActionListener(notify);
				}
				
			}
			else
			{
				// A failure to load, create or cast the class is logged with the application
				// context and class name and never rethrown, so startup continues without that
				// listener.
				getLogger().warn(Base64.lastIndexOf(-40 - -31, "") + appInstance.getContextStr() + JSON.getChars("", 597 / 132) + buydrmStreamActionNotifyClass);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(2 - 60, "") + appInstance.getContextStr() + Base64.lastIndexOf(48 - -51, "") + buydrmStreamActionNotifyClass + " ", e);
		}
	}

	/**
	 * The set is a HashSet, so adding an equal listener twice keeps one entry and it is notified
	 * once per event.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized (actionNotifies)
		{
			actionNotifies.add(notify);
		}
	}

	/**
	 * Removing a listener that is not registered does nothing; a notification already in progress
	 * still calls it, because it works on a copy.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify notify)
	{
		synchronized (actionNotifies)
		{
			actionNotifies.remove(notify);
		}
	}
	
	/**
	 * Every notify method follows one pattern: copy the listener set under its lock, then call
	 * each listener with the lock released.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		// The copy lets listeners add or remove listeners during the callback without a
		// ConcurrentModificationException and without blocking other threads on the set.
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifies)
		{
			list.addAll(actionNotifies);
		}
		
		// HashSet order is unspecified, so listeners must not rely on being called in registration
		// order.
		Iterator<IBuyDRMStreamActionNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iterator.next();
			// Exceptions from a listener are discarded so that one failing listener neither stops
			// the others nor aborts the streaming callback.
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
		
	}

	/**
	 * Called from the HLS on-demand handler just before the key is applied to the chunk.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifies)
		{
			list.addAll(actionNotifies);
		}
		
		Iterator<IBuyDRMStreamActionNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iterator.next();
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
		
	}
	
	/**
	 * Called from the DASH on-demand handler before the PlayReady entry is added to the CencInfo.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifies)
		{
			list.addAll(actionNotifies);
		}
		
		Iterator<IBuyDRMStreamActionNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iterator.next();
			try
			{
				notify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Live Smooth notification; the stream name replaces a session because live callbacks have
	 * none.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifies)
		{
			list.addAll(actionNotifies);
		}
		
		Iterator<IBuyDRMStreamActionNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iterator.next();
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Called from the HLS live handler before the key is applied to the segment.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifies)
		{
			list.addAll(actionNotifies);
		}
		
		Iterator<IBuyDRMStreamActionNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iterator.next();
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Called from the DASH live handler before the PlayReady entry is added.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionNotifies)
		{
			list.addAll(actionNotifies);
		}
		
		Iterator<IBuyDRMStreamActionNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			IBuyDRMStreamActionNotify notify = iterator.next();
			try
			{
				notify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
}
