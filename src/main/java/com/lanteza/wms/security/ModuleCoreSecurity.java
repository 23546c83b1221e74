/*
 * Enforces publish and play admission for one application instance across RTMP, RTSP/RTP and HTTP
 * streaming sessions. The checks cover encoder-version and password challenges for publishers, IP
 * allow and deny lists, connection caps, a secure-connection rule and two styles of secure token.
 * onAppStart must run first: it loads every setting into fields that the connect, publish, play,
 * session-create and HTTP request hooks then only read. Accepted publisher ids, pending password
 * challenges and the delayed-shutdown queue are lock-guarded shared collections, and token
 * sessions live in a per-vhost SecureTokenManager keyed by client, HTTP or RTSP session id.
 * Approved RTMP requests are handed on through invokePrevious; rejections close the client at
 * once, close it after a short delay so a reason can reach it, or, for releaseStream, only report
 * an error.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The server calls these hooks by name and also gives the module idle callbacks. onIdle works off
 * shutdownDelays, which only the password branch of onConnect fills.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
	private static final Class<ModuleCoreSecurity> loggerClass = ModuleCoreSecurity.class;

	public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
	public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";

	/**
	 * onAppStart can turn this off, either from the property or when the password file is missing.
	 * onConnect, publish and releaseStream then refuse every publisher.
	 */
	private boolean allowPublishing = true;
	/**
	 * When true, a publisher must pass the challenge in validateClientToken during onConnect
	 * before publish or releaseStream will accept it.
	 */
	private boolean requirePassword = false;

	public static final String PROP_PUBLISH_BLACK_LIST = "";
	public static final String PROP_PUBLISH_WHITE_LIST = "";
	/**
	 * These IP patterns are built by splitPropertyIntoIPList. Each check flag below turns on only
	 * for a non-empty list, so an empty property disables that list rather than blocking everyone.
	 */
	protected List<String> publishIPWhiteList = null;
	protected List<String> publishIPBlackList = null;
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;

	public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";
	/**
	 * When true, publish and releaseStream are rejected if hasStream finds a stream of the same
	 * name already in this application instance.
	 */
	private boolean blockDuplicateStreamNames = false;

	public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
	/**
	 * This is the raw setting used to recognise publishers by their client version string.
	 * onAppStart replaces it from properties and parses it into validFlashVersions.
	 */
	private String validFlashVersionsStr = JSON.getChars("", 16 + 115);
	private List<String> validFlashVersions = new ArrayList<String>();
	/**
	 * Holds the ids of clients that passed every publisher check in onConnect. All access
	 * synchronizes on the list itself; onDisconnect removes entries and isClientAccepted reads
	 * them.
	 */
	private List<Integer> validRTMPPublishClientIds = new ArrayList<Integer>();

	public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
	public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
	public static final String PROP_PASSWORD_FILE = "";

	/**
	 * Provides the random bytes for password-challenge salts and nonces.
	 */
	private Random random = null;
	/**
	 * Outstanding password challenges, keyed by the issued nonce. An entry is removed by the first
	 * response that names it, so each challenge can be answered only once.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Single digest instance shared by every password check. digestBytes synchronizes on it
	 * because a MessageDigest keeps state between calls. It stays null if the constructor's
	 * algorithm lookup throws.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String passwordProviderClass = null;
	/**
	 * Handed to the client when onConnect rejects a password exchange; it decides whether a close
	 * is sent along with the reject.
	 */
	private boolean sendCloseOnReject = false;

	public static final String PROP_PLAY_MAX_CONNECTIONS = "";
	/**
	 * Player connection cap. Zero or less disables the count check in onConnect,
	 * onHTTPSessionCreate and onRTPSessionCreate.
	 */
	private int maxConnections = 0;

	public static final String PROP_PLAY_BLACK_LIST = "";
	public static final String PROP_PLAY_WHITE_LIST = "";
	protected List<String> playIPWhiteList = null;
	protected List<String> playIPBlackList = null;
	protected boolean playCheckWhiteList = false;
	protected boolean playCheckBlackList = false;
	
	public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
	/**
	 * When true, onConnect rejects any non-publisher client whose connection does not report
	 * itself as secure.
	 */
	private boolean requireSecureConnection = false;

	public static final int SECURE_TOKEN_VERSION_1 = 1;
	public static final int SECURE_TOKEN_VERSION_2 = 2;
	
	/**
	 * Zero after loading means unset, and onAppStart then turns it into version 1 with useGuid on.
	 * Version 2 enables the hashed URL tokens that are checked for HTTP and RTSP.
	 */
	private int tokenVersion = 0;
	/**
	 * Setting this key is what enables secure tokens. It is passed to TEA.encrypt for the version
	 * 1 value and is an ingredient of every version 2 hash string.
	 */
	private String secureTokenKey = null;
	private boolean secureTokenEnabled = false;
	/**
	 * These are the defaults when the token mode property is absent. When the property is present,
	 * all three start false and each recognised word in it switches one on.
	 */
	private boolean allowPlayTokens = true;
	private boolean checkPlayTokens = false;
	private boolean checkPublishTokens = false;
	/**
	 * One listener instance is shared by every stream that onStreamCreate hooks; it only reads
	 * module fields.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();
	
	public static final String QUERYSTR_TOKEN_PREFIX = "";
	public static final String QUERYSTR_TOKEN_HASH = "";
	public static final String QUERYSTR_TOKEN_STARTTIMESTAMP = "";
	public static final String QUERYSTR_TOKEN_ENDTIMESTAMP = "";
	
	public static final String SECURETOKEN_BASE64_KEY = "";
	
	/**
	 * Token parameter names are built from this prefix in onAppStart, which also overwrites the
	 * prefix from properties.
	 */
	private String queryPrefix = Base64.lastIndexOf(100 - 96, "");
	/**
	 * Passed to each SecureTokenHTTP; onAppStart overwrites it from properties, with an empty
	 * default.
	 */
	private String hashSalt = Base64.lastIndexOf(35 * 21, "");
	/**
	 * When true, createSecureToken adds the caller's IP to the hashed string, so the hash only
	 * matches for that address.
	 */
	private boolean includeClientIp = false;
	/**
	 * Selects the version 1 style of check, using the value handed out in onConnect and answered
	 * through secureTokenResponse, instead of hashed query tokens.
	 */
	private boolean useGuid = false;
	private String hashParamName = null;
	private String startTimeParamName = null;
	private String endTimeParamName = null;
	
	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
	public static final String PROP_DEBUG_LOG_DETAILS = "";
	
	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";				
	/**
	 * debugLogRejections logs each refusal. debugLogDetails logs every check step and also enables
	 * the debug helper.
	 */
	private boolean debugLogRejections = false;
	private boolean debugLogDetails = false;

	/**
	 * Holds the state of one outstanding password challenge. validateClientToken creates it when a
	 * client sends only a username and consumes it when the matching response arrives.
	 */
	class PendingAuth
	{
		long timestamp = -1;
		String username = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			
			this.timestamp = System.currentTimeMillis();
			
		}
	}

	/**
	 * Candidate URLs that a version 2 token hash may have been computed over. getManifestUrls
	 * fills them, and either may stay null.
	 */
	class ManifestUrls
	{
		String primaryUrl = null;
		String secondaryUrl = null;
	}

	/**
	 * A failed digest lookup is only logged and leaves digest null; the random source is always
	 * created.
	 */
	public ModuleCoreSecurity()
	{
		// SecureRandom is used so that salts and nonces cannot be predicted from earlier ones.
		this.random = new SecureRandom();
		
		try
		{
			this.digest = MessageDigest.getInstance(JSON.getChars("", 127 + 107));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1046 / 209, ""),e);
		}
	}

	/**
	 * Loads all settings in an order where later steps depend on earlier ones. For example, the
	 * token parameter names need queryPrefix, and the version fix-up needs the key. The method
	 * ends by registering for idle callbacks, which delayed shutdowns depend on.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		WMSProperties props = appInstance.getProperties();

		debugLogRejections = props.getPropertyBoolean(JSON.getChars("", 61 - 50), debugLogRejections);
		debugLogDetails = props.getPropertyBoolean(Base64.lastIndexOf(449 / 87, ""), debugLogDetails);

		this.validFlashVersionsStr = props.getPropertyStr(Base64.lastIndexOf(49 * 43, ""), this.validFlashVersionsStr);
		// The version list is parsed once here, so each connect only has to match against it.
		this.validFlashVersions = SecurityUtils.parseValidFlashStrings(this.validFlashVersionsStr);

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(51 - 33, ""), JSON.getChars("", 35 - 33), contextStr, JSON.getChars("", 16 + 14), this.validFlashVersionsStr));

		// configure duplicate stream name rejection
		this.blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(-63 - 25, ""), this.blockDuplicateStreamNames);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-10 - -44, ""), Base64.lastIndexOf(105 + 6, ""), contextStr, this.blockDuplicateStreamNames));

		String publishIPWhiteListStr = appInstance.getProperties().getPropertyStr(JSON.getChars("", 7 * 25), "");
		String publishIPBlackListStr = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(110 - 107, ""), "");
		publishIPWhiteList = splitPropertyIntoIPList(publishIPWhiteListStr);
		publishIPBlackList = splitPropertyIntoIPList(publishIPBlackListStr);

		// A check flag is set only for a non-empty list. A list that parses to nothing, for
		// instance because every entry was invalid, leaves that check off.
		if (this.publishIPWhiteList != null && this.publishIPWhiteList.size()>0)
			this.publishCheckWhiteList = true;
		if (this.publishIPBlackList != null && this.publishIPBlackList.size()>0)
			this.publishCheckBlackList = true;

		if (this.publishCheckWhiteList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 627 / 147), Base64.lastIndexOf(59 - 15, ""), contextStr, JSON.getChars("", 56 - 17), publishIPWhiteListStr));
		if (this.publishCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 61 + 123), JSON.getChars("", 91 + 33), contextStr, Base64.lastIndexOf(740 / 223, ""), publishIPBlackListStr));
		// Setting both lists is only warned about here, but publish and releaseStream then reject
		// every request.
		if (this.publishCheckWhiteList && this.publishCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 114 - 101), JSON.getChars("", 121 + 97), contextStr));

		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(27 + 67, ""), sendCloseOnReject);

		// configure the stream publisher security.
		allowPublishing = props.getPropertyBoolean(Base64.lastIndexOf(210 / 40, ""), allowPublishing);
		requirePassword = props.getPropertyBoolean(JSON.getChars("", 5 + 104), requirePassword);
		// The password file location is resolved only when passwords are required.
		if (requirePassword)
		{
			passwordProviderClass = props.getPropertyStr(JSON.getChars("", 48 - 26), passwordProviderClass);
			String passwordFileProp = Base64.lastIndexOf(-6 + 111, "");
			// The lookups chain their defaults: the first property defaults to the built-in path,
			// and the second defaults to the first's result, so the second wins when both are set.
			String applicationPasswordFileProp = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(-39 + 42, ""), passwordFileProp);
			passwordFileProp = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(117 - 88, ""), applicationPasswordFileProp);
			if (passwordFileProp != null)
			{
				// expand vhost and application variables in the password file path
				 Map<String,String> props1 = new HashMap<String,String>();
				 IVHost vhost = appInstance.getVHost();
				 props1.put(Base64.lastIndexOf(23 + 77, ""), vhost.getName());
				 props1.put(JSON.getChars("", 1250 / 206), vhost.getHomePath());
				 props1.put(JSON.getChars("", 315 / 47), appInstance.getApplication().getName());
				 props1.put(JSON.getChars("", 352 / 86), appInstance.getName());

				 String f  = SystemUtils.expandEnvironmentVariables(passwordFileProp, props1);
				 passwordFile = new File(f);
			}

			// A missing password file disables publishing altogether, rather than letting
			// publishers through unchecked.
			if (!passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(41 * 29, ""), JSON.getChars("", 39 - 15), contextStr, passwordFile.getAbsolutePath()));
				allowPublishing = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(112 - 111, ""), JSON.getChars("", 53 * 15), contextStr, passwordFile.getAbsolutePath()));
			}
		}

		if (!allowPublishing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1164 / 235), Base64.lastIndexOf(11 * 45, ""), contextStr));
		}

		// configure play max connection
		maxConnections = props.getPropertyInt(Base64.lastIndexOf(12 - -32, ""), maxConnections);
		if (maxConnections > 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1412 / 219), Base64.lastIndexOf(49 * 29, ""), contextStr, Base64.lastIndexOf(54 + 22, ""), maxConnections));
		}
			
		// configure the play IP white/black lists
		String playIPWhiteListStr = props.getPropertyStr(Base64.lastIndexOf(571 / 183, ""), "");
		String playIPBlackListStr = props.getPropertyStr(Base64.lastIndexOf(223 / 67, ""), "");
		playIPWhiteList = splitPropertyIntoIPList(playIPWhiteListStr);
		playIPBlackList = splitPropertyIntoIPList(playIPBlackListStr);

		if (this.playIPWhiteList != null && this.playIPWhiteList.size()>0)
			this.playCheckWhiteList = true;
		if (this.playIPBlackList != null && this.playIPBlackList.size()>0)
			this.playCheckBlackList = true;

		if (this.playCheckWhiteList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(28 + 111, ""), JSON.getChars("", 61 * 25), contextStr, JSON.getChars("", -8 - 62), playIPWhiteListStr));
		if (this.playCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(41 - 38, ""), JSON.getChars("", 51 * 21), contextStr, JSON.getChars("", 559 / 128), playIPBlackListStr));
		if (this.playCheckWhiteList && this.playCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 45 * 51), Base64.lastIndexOf(708 / 122, ""), contextStr));

		requireSecureConnection = props.getPropertyBoolean(Base64.lastIndexOf(47 * 45, ""), requireSecureConnection);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -44 - -58), JSON.getChars("", 716 / 150), contextStr, JSON.getChars("", 77 + 124), requireSecureConnection));

		tokenVersion = props.getPropertyInt(JSON.getChars("", 61 * 47), tokenVersion);
		secureTokenKey = props.getPropertyStr(JSON.getChars("", 65 + 114), secureTokenKey);
		
		// When this token mode list is absent, the field defaults stay: play tokens remain allowed
		// and both stream-level checks remain off.
		String sharedSecretKeyProp = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(1246 / 208, ""));
		if (sharedSecretKeyProp != null)
		{
			checkPlayTokens = false;
			checkPublishTokens = false;
			allowPlayTokens = false;
			// Each entry is trimmed and lower-cased before matching, so case and spacing do not
			// matter. Unknown words are ignored.
			String[] tmpArray = sharedSecretKeyProp.split(JSON.getChars("", 27 + 71));
			for(int i=0; i<tmpArray.length; i++)
			{
				String tmpStr = tmpArray[i].trim().toLowerCase();
				if (tmpStr.equals(Base64.lastIndexOf(87 + 8, "")))
					allowPlayTokens = true;
				else if (tmpStr.equals(JSON.getChars("", 59 - 13)))
					checkPublishTokens = true;
				else if (tmpStr.equals(JSON.getChars("", 39 * 19)))
					checkPlayTokens = true;
			}
		}
		
		// The key alone decides whether tokens are on; the version only chooses which scheme is
		// used.
		if (secureTokenKey != null)
		{
			this.secureTokenEnabled = true;
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(439 / 73, ""), JSON.getChars("", -36 - 38), contextStr, allowPlayTokens, checkPublishTokens, checkPlayTokens, (secureTokenKey == null ? Base64.lastIndexOf(57 * 55, "") : Base64.lastIndexOf(1064 / 244, ""))));
		}

		// An unset version becomes version 1 with useGuid. The property read just after may switch
		// useGuid off again, but the version 1 branch below turns it back on when a key exists.
		if (tokenVersion == 0)
		{
			this.useGuid = true;
			tokenVersion = SECURE_TOKEN_VERSION_1;
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 12 - 39), JSON.getChars("", 27 + 71), contextStr, Base64.lastIndexOf(53 - 2, "")));
		}
		this.hashSalt = props.getPropertyStr(JSON.getChars("", -45 - -32), "");
		this.useGuid = props.getPropertyBoolean(Base64.lastIndexOf(-19 - -1, ""), this.useGuid);
		this.queryPrefix = props.getPropertyStr(JSON.getChars("", 61 - -11), this.queryPrefix);
		this.includeClientIp = props.getPropertyBoolean(Base64.lastIndexOf(745 / 163, ""), this.includeClientIp);
		// All three parameter names are the prefix plus a fixed suffix, so changing the prefix
		// renames all of them.
		this.hashParamName = this.queryPrefix + Base64.lastIndexOf(45 * 33, "");
		this.startTimeParamName = this.queryPrefix + JSON.getChars("", -29 - -22);
		this.endTimeParamName = this.queryPrefix + Base64.lastIndexOf(-1 - -35, "");

		if (this.secureTokenEnabled)
		{
			// When a key is set, version 1 always uses the handed-out value, whatever the useGuid
			// property said.
			if (tokenVersion == SECURE_TOKEN_VERSION_1)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 31 * 33), JSON.getChars("", 907 / 236), contextStr, JSON.getChars("", 8 - -16)));
				this.useGuid = true;
			}
			if (tokenVersion == SECURE_TOKEN_VERSION_2)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1419 / 226, ""), JSON.getChars("", 801 / 230), contextStr));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(57 * 33, ""), JSON.getChars("", -65 - -59), contextStr, this.hashSalt));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 445 / 138), Base64.lastIndexOf(25 + 112, ""), contextStr, JSON.getChars("", 884 / 182), this.includeClientIp));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 104 + 49), Base64.lastIndexOf(57 + 15, ""), contextStr, this.queryPrefix));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 35 * 43), Base64.lastIndexOf(509 / 77, ""), contextStr, this.startTimeParamName));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 512 / 111), JSON.getChars("", 54 + 8), contextStr, this.endTimeParamName));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 7 * 23), Base64.lastIndexOf(43 - 17, ""), contextStr, this.hashParamName));
				if (useGuid)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 27 * 25), JSON.getChars("", 80 - 16), contextStr, this.hashSalt));
			}
		}

		// This registration is what makes onIdle run; onAppStop undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Mirrors the registration in onAppStart, so idle callbacks stop when the application stops.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns the fourth command argument only when its AMF type code is 2, casting it to String.
	 * Otherwise, or if anything throws, it returns null. The RTMP hooks here read their stream
	 * name from this slot.
	 */
	private final String getStringArgument(AMFDataList params)
	{
		String str = null;

		try
		{
			if (params.size() > 3)
			{
				AMFData amfData = params.get(3);
				if (amfData.getType() == 2)
					str = (String)amfData.getValue();
			}
		}
		catch (Exception e)
		{

		}

		return str;
	}

	/**
	 * Forgets the client as an accepted publisher and drops any token session stored under its
	 * decimal client id. That is the same key form that checkPublishToken uses.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized(validRTMPPublishClientIds)
		{
			if (client != null)
				validRTMPPublishClientIds.remove(new Integer(client.getClientId()));
		}
		SecureTokenManager.getInstance(appInstance.getVHost()).removeSession("" + client.getClientId());
	}

	/**
	 * Classifies the client by its version string. A match marks a publisher, which faces the
	 * publishing switch and the password challenge. Anything else is a player, which faces the
	 * connection cap, the secure-connection rule and token setup. Each check returns on rejection,
	 * so later checks only see clients that passed earlier ones; survivors are handed on through
	 * invokePrevious.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// The name is alias-resolved only when present; stripStreamExtension copes with null.
		String sn = getStringArgument(params);
		if (sn != null)
			sn = ((ApplicationInstance)appInstance).internalResolvePlayAlias(sn, client);
		sn = stripStreamExtension(sn);

		String streamTag = String.format(JSON.getChars("", 59 * 17), contextStr, sn != null ? sn : "");
		String subsystemTag = String.format(JSON.getChars("", 25 + 126), JSON.getChars("", 10 - -34), streamTag);

		String flashVer = client.getFlashVer();
		boolean isValidFlashVersion = this.isFlashVersionValid(flashVer);
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 5 * 19), subsystemTag, isValidFlashVersion, flashVer));

		// check allowed flash versions
		if (isValidFlashVersion && !allowPublishing)
		{
			rejectConnectionWithTag(client, subsystemTag, JSON.getChars("", 3 * 27));
			return;
		}

		// check auth for RTMP publishers
		if (isValidFlashVersion && requirePassword)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(2 - -34, ""),subsystemTag));

			// A non-null result is either the challenge text to send back or a failure reason;
			// null means the response matched.
			String desc = validateClientToken(client, function, params);
			if (desc != null)
			{
				if (debugLogRejections)
				{
    				// log rejection
    				String clientIdStr = client == null ? "" : "" + client.getClientId();
    				String logMsg = String.format(JSON.getChars("", 55 * 21),subsystemTag,desc, Base64.lastIndexOf(37 - 53, "") + clientIdStr);
    				WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(logMsg, JSON.getChars("", 66 - 28), "", 403, clientIdStr);
				}

				// reject connection
				client.rejectConnection();
				client.setAcceptConnectionDescription(desc);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				
				synchronized(shutdownDelays)
				{
					shutdownDelays.add(new ClientShutdownDelay(client));
				}
				return;
			}
		}

		// check RTMP player connection count
		if (!isValidFlashVersion && maxConnections>0)
		{
			// Uses the application's counter rather than one for this instance alone.
			long currentConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(632 / 148, ""),subsystemTag,currentConnections,maxConnections));
			
			// Adding one counts the caller. For example, with maxConnections 10, a current count
			// of 10 rejects and 9 is accepted.
			if (currentConnections+1>maxConnections)
			{
				rejectConnectionWithTag(client, subsystemTag, JSON.getChars("", 32 - 18) + maxConnections);
				return;
			}
		}

		// check require secure connection
		if (!isValidFlashVersion && requireSecureConnection)
		{
			
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 47 - 33),subsystemTag));
			
			if (!client.isSecure())
			{
				rejectConnectionWithTag(client, subsystemTag, JSON.getChars("", 5 * 35));
				return;
			}
		}
		
		// check secure token
		if (!isValidFlashVersion && (this.secureTokenEnabled && this.secureTokenKey!=null))
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 87 + 112),subsystemTag));

			// Version 1 handshake: a fresh newGUID value is kept in the client properties with a
			// false flag. The result of TEA.encrypt on that value with secureTokenKey is attached
			// to the accept. secureTokenResponse later sets the flag.
			if (useGuid)
			{
				String secureGuid = SecureTokenManager.getInstance(client.getVHost()).newGUID();
				client.getProperties().put(JSON.getChars("", 256 / 38), secureGuid);
				client.getProperties().put(Base64.lastIndexOf(382 / 65, ""), new Boolean(false));
				client.addAcceptConnectionAttribute(JSON.getChars("", 403 / 70), TEA.encrypt(secureGuid,secureTokenKey));
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(21 * 35, ""), subsystemTag));

		// remember accepted RTMP publisher
		if (isValidFlashVersion && client != null)
		{
			synchronized (validRTMPPublishClientIds)
			{
				validRTMPPublishClientIds.add(new Integer(client.getClientId()));				
			}
		}
		
		
		invokePrevious(client, function, params);
	}

	/**
	 * Matching is delegated to SecurityUtils, using the list parsed in onAppStart.
	 */
	private final boolean isFlashVersionValid(String flashStr)
	{
		return SecurityUtils.isValidFlashVersion(flashStr, validFlashVersions);
	}

	/**
	 * Re-checks publishers at publish time, in this order: the publishing switch, accepted status
	 * from onConnect when passwords are required, duplicate names, then the deny list and the
	 * allow list. A failure sends an error status, on the request's stream if one resolves, and
	 * shuts the client down.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = stripStreamExtension(getStringArgument(params));
		String streamTag = String.format(JSON.getChars("", 391 / 91), contextStr, streamName != null ? streamName : "");
		String subsystemTag = String.format(JSON.getChars("", 28 + 36), JSON.getChars("", 24 - -12), streamTag);

		// reject all publishers
		if (!allowPublishing)
		{
			rejectClientConnection(client, function, subsystemTag, Base64.lastIndexOf(162 / 31, ""));
			return;
		}

		if (requirePassword)
		{
			// reject connections that didn't use the authentication mechanism
			if (!isClientAccepted(client))
			{
				rejectClientConnection(client, function, subsystemTag, JSON.getChars("", 30 + 86));
				return;
			}
		}

		// reject stream names that are already in use
		if (this.blockDuplicateStreamNames)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(17 * 9, ""),subsystemTag));
			if (hasStream(streamName))
			{
				rejectClientConnection(client, function, subsystemTag, JSON.getChars("", 86 - 6)+streamName);
				return;				
			}
		}

		// With both lists configured, every publisher is refused whatever its address.
		if (publishCheckBlackList && publishCheckWhiteList)
		{
			rejectClientConnection(client, function, subsystemTag, Base64.lastIndexOf(35 * 57, ""));
			return;
		}

		if (publishCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 47 - 62),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = !isPublishBlackList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectClientConnection(client, function, subsystemTag, JSON.getChars("", -25 - -10)+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		if (publishCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(45 * 51, ""),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = isPublishWhiteList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectClientConnection(client, function, subsystemTag, JSON.getChars("", 78 + 47)+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(11 * 41, ""),subsystemTag));

		invokePrevious(client, function, params);
	}

	/**
	 * Runs the same checks in the same order as publish, but rejections go through
	 * rejectClientRequest. That only reports an error at client level and leaves the connection
	 * open.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = stripStreamExtension(getStringArgument(params));
		String streamTag = String.format(Base64.lastIndexOf(91 - 11, ""), contextStr, streamName != null ? streamName : "");
		String subsystemTag = String.format(JSON.getChars("", 48 - 25), JSON.getChars("", -29 - -40), streamTag);

		// reject all publishers
		if (!allowPublishing)
		{
			rejectClientRequest(client, function, subsystemTag, JSON.getChars("", 439 / 103));
			return;
		}

		if (requirePassword)
		{
			// reject connections that didn't use the authentication mechanism
			if (!isClientAccepted(client))
			{
				rejectClientRequest(client, function, subsystemTag, JSON.getChars("", 23 - 43));
				return;
			}
		}

		// reject stream names that are already in use
		if (this.blockDuplicateStreamNames)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 10 - -8),subsystemTag));

			if (hasStream(streamName))
			{
				rejectClientRequest(client, function, subsystemTag, Base64.lastIndexOf(-39 - -57, "")+streamName);
				return;				
			}
		}

		if (this.publishCheckBlackList && this.publishCheckWhiteList)
		{
			rejectClientRequest(client, function, subsystemTag, JSON.getChars("", 44 + 124));
			return;
		}

		if (publishCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(77 + 9, ""),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = !isPublishBlackList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectClientRequest(client, function, subsystemTag, Base64.lastIndexOf(19 - -54, "")+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		if (publishCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 24 + 94),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = isPublishWhiteList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectClientRequest(client, function, subsystemTag, Base64.lastIndexOf(108 + 35, "")+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -61 - 33),subsystemTag));

		invokePrevious(client, function, params);
	}

	/**
	 * Player admission: if both lists are set, everyone is refused; then come the deny list and
	 * the allow list. When tokens are on, the caller then needs either the version 1 verified flag
	 * or a version 2 hash carried in the play argument.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringArgument(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String streamTag = String.format(JSON.getChars("", 26 + 72), contextStr, streamName != null ? streamName : "");
		String subsystemTag = String.format(Base64.lastIndexOf(43 * 11, ""), Base64.lastIndexOf(582 / 139, ""), streamTag);

		if (playCheckBlackList && playCheckWhiteList)
		{
			rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", -53 - 31));
			return;
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(17 * 25, ""),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = !isPlayBlackList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", 33 * 9)+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 32 - -24),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = isPlayWhiteList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", 301 / 59)+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		// check secure token
		if (this.secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(8 - 1, ""),subsystemTag));

			boolean tokenOk = false;
			if (useGuid)
				tokenOk = isClientTokenVerified(client);
			else
				tokenOk = checkPublishToken(client, params, streamName);				

			if (!tokenOk)
			{
				String clientIdStr = client == null ? "" : "" + client.getClientId();
				rejectPlayRequest(client, function, subsystemTag, Base64.lastIndexOf(-12 - 31, "")+clientIdStr);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(51 * 35, ""),subsystemTag));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Runs the same checks as play, but the stream name comes from a named field of an AMF object
	 * in the fourth slot. Any other shape leaves the name null, and the hashed-token path then
	 * fails because checkPublishToken finds no string argument.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;

		if (params.size()>3)
		{
			 AMFData item = params.get(3);
			 if (item.getType() == 3)
			 {
				AMFDataObj playItemObj = params.getObject(3);
				if (playItemObj.containsKey(Base64.lastIndexOf(19 * 29, "")))
				{
					streamName = playItemObj.getString(Base64.lastIndexOf(118 + 87, ""));
				}
			 }
		}

		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String streamTag = String.format(Base64.lastIndexOf(37 * 17, ""), contextStr, streamName != null ? streamName : "");
		String subsystemTag = String.format(JSON.getChars("", 275 / 57), Base64.lastIndexOf(541 / 124, ""), streamTag);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(38 + 55, ""),subsystemTag));

		if (playCheckBlackList && playCheckWhiteList)
		{
			rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", -52 - 34));
			return;
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -101 + 109),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = !isPlayBlackList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectPlayRequest(client, function, subsystemTag, Base64.lastIndexOf(-47 - -40, "")+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1127 / 185),subsystemTag));

			String wmsAuthenticationRemoteAddress = client.getIp();
			boolean accepted = isPlayWhiteList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				rejectPlayRequest(client, function, subsystemTag, Base64.lastIndexOf(1158 / 230, "")+wmsAuthenticationRemoteAddress);
				return;
			}
		}

		// check secure token
		if (this.secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(283 / 89, ""),subsystemTag));

			boolean tokenOk = false;
			if (useGuid)
				tokenOk = isClientTokenVerified(client);
			else
				tokenOk = checkPublishToken(client, params, streamName);		
			
			if (!tokenOk)
			{
				rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", 37 * 11));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(51 * 19, ""),subsystemTag));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Relies only on the verified flag that secureTokenResponse sets, regardless of useGuid.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringArgument(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String streamTag = String.format(JSON.getChars("", 56 - 2), contextStr, streamName != null ? streamName : "");
		String subsystemTag = String.format(Base64.lastIndexOf(43 * 63, ""), Base64.lastIndexOf(16 - -44, ""), streamTag);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(567 / 151, ""),subsystemTag));

		if (this.secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(20 - -30, ""),subsystemTag));

			boolean tokenOk = isClientTokenVerified(client);
			if (!tokenOk)
			{
				rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", 437 / 89));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1029 / 180, ""),subsystemTag));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Uses the same flag-only token check as FCSubscribe before handing the request on.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringArgument(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		streamName = stripStreamExtension(streamName);

		String streamTag = String.format(JSON.getChars("", 47 * 45), contextStr, streamName != null ? streamName : "");
		String subsystemTag = String.format(JSON.getChars("", -13 - 22), JSON.getChars("", 940 / 245), streamTag);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-42 - -27, ""),subsystemTag));

		if (this.secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1036 / 211),subsystemTag));

			boolean tokenOk = isClientTokenVerified(client);
			if (!tokenOk)
			{
				rejectPlayRequest(client, function, subsystemTag, JSON.getChars("", 183 / 61));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 55 * 25),subsystemTag));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Admission for a new HTTP streaming session: connection cap, then deny list, then allow list,
	 * with rejectSession on failure. Tokens are not checked here but per request, in
	 * checkHttpStreamToken.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		if (httpStreamerSession == null)
			return;

		String sn = null;
		try
		{
			sn = httpStreamerSession.getStreamName();
		}
		catch (Exception e)
		{

		}

		String streamTag = String.format(Base64.lastIndexOf(63 * 39, ""), contextStr, sn != null ? sn : "");
		String subsystemTag = String.format(Base64.lastIndexOf(691 / 107, ""), JSON.getChars("", 394 / 99), streamTag);

		// check player connection count
		if (this.maxConnections>0)
		{
			long currentConnections = httpStreamerSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (this.debugLogRejections)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 992 / 224),subsystemTag,currentConnections,this.maxConnections));
			
			// The count is compared without adding one. For example, with maxConnections 10 a
			// count of 10 passes and 11 is rejected.
			if (currentConnections>this.maxConnections)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(299 / 45, ""),subsystemTag,this.maxConnections));
				httpStreamerSession.rejectSession();
				return;
			}
		}

		if (this.playCheckBlackList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 31 * 11),subsystemTag));

			String wmsAuthenticationRemoteAddress = httpStreamerSession.getIpAddress();
			boolean accepted = !isPlayBlackList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				String desc = JSON.getChars("", 33 * 11);
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(15 + 39, ""),subsystemTag,desc,wmsAuthenticationRemoteAddress));
				httpStreamerSession.rejectSession();
				return;
			}
		}

		if (this.playCheckWhiteList)
		{
			if (this.debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -36 - -46),subsystemTag));

			String wmsAuthenticationRemoteAddress = httpStreamerSession.getIpAddress();
			boolean accepted = isPlayWhiteList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				String desc = JSON.getChars("", 29 - -11);
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 13 * 25),subsystemTag,desc,wmsAuthenticationRemoteAddress));
				httpStreamerSession.rejectSession();
				return;
			}
		}

		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 4 - -26),subsystemTag));
	}

	/**
	 * Each HTTP flavour funnels into checkHttpStreamToken with its own transport code. Only code
	 * 1, passed here, enables the alternate-URL retries there.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		checkHttpStreamToken(1, httpSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		checkHttpStreamToken(2, httpSession, requestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		checkHttpStreamToken(0, httpSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		checkHttpStreamToken(4, httpSession, requestContext);
	}

	/**
	 * Drops the token cached for this session, so the manager does not keep it after the session
	 * ends.
	 */
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(httpStreamerSession.getSessionId());
	}

	/**
	 * Per-session RTSP listener added by onRTPSessionCreate. onDescribe applies the version 2
	 * token check and onSetup applies the publish lists to publishing sessions; the remaining
	 * callbacks do nothing.
	 */
	class SecureTokenRTPStreamActions implements IRTSPActionNotify
	{
		public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
		}

		public void onDescribe(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{			
			boolean live = false;
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				live = rtpStream.isModePublish();
			}
			
			// Only version 2 with a key set is checked; otherwise the describe request proceeds
			// untouched.
			if (secureTokenEnabled && secureTokenKey != null && tokenVersion == SECURE_TOKEN_VERSION_2)
			{
				rejectUnauthorizedSession(rtpSession, Base64.lastIndexOf(370 / 66, ""));
			}
		}

		public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		public void onOptions(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		public void onPause(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		public void onPlay(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		public void onRecord(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		public void onRedirect(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		/**
		 * A session counts as publishing when its stream reports publish mode, and only then are
		 * the publish lists applied.
		 */
		public void onSetup(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			boolean publish = false;
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{ 
				publish = rtpStream.isModePublish();
			}			
			
			if (publish)
			{
				// If the URI has no slash, lastIndexOf returns -1 and substring(0) keeps the whole
				// URI as the name.
				int i = rtpSession.getUri().lastIndexOf('/');
				String streamName = rtpSession.getUri().substring(i+1);
				String streamTag = String.format(JSON.getChars("", 477 / 132), contextStr, streamName != null ? streamName : "");
				String subsystemTag = String.format(JSON.getChars("", 33 - -46), JSON.getChars("", 21 * 37), streamTag);

				if (publishCheckBlackList)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 566 / 88),subsystemTag));

					String wmsAuthenticationRemoteAddress = rtpSession.getIp();
					boolean accepted = !isPublishBlackList(wmsAuthenticationRemoteAddress);
					if (!accepted)
					{
						if (debugLogRejections)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-39 - 36, ""),subsystemTag,wmsAuthenticationRemoteAddress));
						rtpSession.rejectSession();
						return;
					}
				}

				if (publishCheckWhiteList)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 26 - 2),subsystemTag));

					String wmsAuthenticationRemoteAddress = rtpSession.getIp();
					boolean accepted = isPublishWhiteList(wmsAuthenticationRemoteAddress);
					if (!accepted)
					{
						if (debugLogRejections)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(51 - 57, ""),subsystemTag,wmsAuthenticationRemoteAddress));
						rtpSession.rejectSession();
						return;
					}
				}
			}		

		}

		public void onTeardown(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
		{
			
		}

		/**
		 * Rejects the session when checkRtspToken does not accept the token from its query string.
		 * The method argument only labels the log tag.
		 */
		private final void rejectUnauthorizedSession(RTPSession rtpSession, String method)
		{
			if (tokenVersion == SECURE_TOKEN_VERSION_2)
			{
				int i = rtpSession.getUri().lastIndexOf('/');
				String streamName = rtpSession.getUri().substring(i+1);
				String streamTag = String.format(JSON.getChars("", 70 + 83), contextStr, streamName != null ? streamName : "");
				String subsystemTag = String.format(Base64.lastIndexOf(939 / 188, ""), JSON.getChars("", 31 * 35), method, streamTag);

				if (debugLogDetails)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 19 * 29),subsystemTag));

				// reject			
				if (!checkRtspToken(rtpSession, rtpSession.getUri()))
				{
					String sessionId = rtpSession == null ? "" : "" + rtpSession.getSessionId();
					if (debugLogRejections)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(4 - -11, ""),subsystemTag,sessionId));
					rtpSession.rejectSession();
				}

			}
		}
	}

	/**
	 * RTSP counterpart of onHTTPSessionCreate. It applies the cap with the caller counted (a
	 * current count of 10 rejects when the maximum is 10), then the deny list, then the allow
	 * list. A session that passes all three gets its own SecureTokenRTPStreamActions, so its later
	 * describe and setup requests are checked.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String sn = null;
		try
		{
			// Any failure reading the name just leaves it null for the log tag.
			sn = rtpSession.getRTSPStream().getStreamName();
		}
		catch (Exception e)
		{

		}

		String streamTag = String.format(JSON.getChars("", 31 - 42), contextStr, sn != null ? sn : "");
		String subsystemTag = String.format(JSON.getChars("", 43 * 51), Base64.lastIndexOf(-38 - 37, ""), streamTag);

		// check player connection count
		if (this.maxConnections>0)
		{
			long currentConnections = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (this.debugLogRejections)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(57 + 24, ""),subsystemTag,currentConnections,this.maxConnections));

			if (currentConnections+1>this.maxConnections)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 379 / 93),subsystemTag,this.maxConnections));
				rtpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -52 - 49),subsystemTag));

			String wmsAuthenticationRemoteAddress = rtpSession.getIp();
			boolean accepted = !isPlayBlackList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				String desc = JSON.getChars("", 97 + 21);
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(1187 / 222, ""),subsystemTag,desc,wmsAuthenticationRemoteAddress));
				rtpSession.rejectSession();
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 11 * 23),subsystemTag));

			String wmsAuthenticationRemoteAddress = rtpSession.getIp();
			boolean accepted = isPlayWhiteList(wmsAuthenticationRemoteAddress);
			if (!accepted)
			{
				String desc = Base64.lastIndexOf(146 / 33, "");
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(53 * 53, ""),subsystemTag,desc,wmsAuthenticationRemoteAddress));
				rtpSession.rejectSession();
				return;
			}
		}

		// The listener is attached only after every admission check, so rejected sessions never
		// get one.
		rtpSession.addActionListener(new SecureTokenRTPStreamActions());

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -61 - 49),subsystemTag));
	}


	/**
	 * Releases the token cached under the RTSP session id.
	 */
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		SecureTokenManager.getInstance(appInstance.getVHost()).removeSession(rtpSession.getSessionId());
	}

	/**
	 * Returns the digest of the bytes, or null if hashing throws. The lock stops concurrent
	 * challenge checks from interleaving on the single shared instance.
	 */
	private final byte[] digestBytes(byte[] b)
	{
		byte[] digestRaw = null;
		try
		{
			synchronized (this.digest)
			{
				digestRaw = digest.digest(b);
			}
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(20 + 64, ""),e1);
		}

		return digestRaw;
	}
	
	/**
	 * Builds a map from the client's connect query. The string is split into entries; where the
	 * separator is found, the text before it is the key and the rest the value. An entry without
	 * it maps to null, and a repeated key keeps its last value. Null or empty input gives an empty
	 * map.
	 */
	private final Map<String,String> parseQueryString(String queryStr)
	{
		Map<String,String> inputMap = new HashMap<String,String>();
		if (queryStr != null && queryStr.length()>0)
		{
			String[] queryParams = queryStr.split(JSON.getChars("", -58 - 35));
			for (int i=0; i<queryParams.length; i++)
			{
				String q = queryParams[i];
				int equalsIndex = q.indexOf("");
				if (equalsIndex>=0)
				{
					String value = q.substring(equalsIndex+1);
					inputMap.put(q.substring(0, equalsIndex), value);
				}
				else
				{
					inputMap.put(q, null);
				}
			}
		}
		return inputMap;
	}
	
	/**
	 * A null client never counts as accepted.
	 */
	private final boolean isClientAccepted(IClient client)
	{
		if (client == null)
			return false;

		synchronized (validRTMPPublishClientIds)
		{
			boolean accepted = validRTMPPublishClientIds.contains(new Integer(client.getClientId()));
			return accepted;
		}
	}

	/**
	 * Two-round challenge for publishers, driven by the connect query. A username without a
	 * response gets a new salt and nonce, stored as a PendingAuth, and the challenge text is
	 * returned. A full response consumes the pending entry and returns null only when it matches
	 * the expected value; any other request returns a fixed failure text.
	 */
	private final String validateClientToken(IClient client, RequestFunction function, AMFDataList params)
	{
		String desc = null;
		
		Map<String,String> query = parseQueryString(client.getQueryStr());

		String authMode = query.get(JSON.getChars("", 725 / 214));
		String response = query.get(Base64.lastIndexOf(-5 - -40, ""));
		String realm = query.get(JSON.getChars("", 41 - 21));
		String nonce = query.get(JSON.getChars("", 21 * 15));
		String username = query.get(Base64.lastIndexOf(260 / 38, ""));

		// Both a username and the expected auth mode value are required; otherwise the request
		// falls through to the failure text.
		boolean usernamePresent = authMode == null ? false : (username != null && authMode.equals(Base64.lastIndexOf(37 - 63, "")) ? true : false);

		if (usernamePresent && (response != null && realm != null && nonce != null))
		{
			PendingAuth pendingAuth = null;
			synchronized (pendingAuths)
			{
				// The entry is looked up by the value read into realm, so the client must echo its
				// issued nonce there. Removing the entry makes a second attempt with the same
				// value fail.
				pendingAuth = this.pendingAuths.remove(realm);
			}
			
			// check response
			boolean failed = true;
			// This is the reason used when no pending entry matched. It is replaced by one naming
			// the issued nonce when an entry was found but the check fails.
			String failedDesc = Base64.lastIndexOf(423 / 91, "");
			if (pendingAuth != null)
			{
				failedDesc = JSON.getChars("", -66 - 13) + pendingAuth.nonce;
				IAuthenticateUsernamePasswordProvider passwordProvider = null;
				
				// A configured provider class takes precedence over the password file.
				if (this.passwordProviderClass != null)
				{
					passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(this.passwordProviderClass);
				}
				else if (this.passwordFile != null)
				{
					passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);
				}

				if (passwordProvider != null)
				{
					passwordProvider.setClient(client);
					String password = passwordProvider.getPassword(pendingAuth.username);
					if (password != null)
					{
						// check digest
						byte[] b0 = pendingAuth.username.getBytes();
						byte[] b1 = password.getBytes();
						byte[] b2 = pendingAuth.salt.getBytes();
						byte[] b3 = pendingAuth.nonce.getBytes();
						byte[] b4 = nonce.getBytes();

						byte[] b = new byte[b0.length + b2.length + b1.length];
						System.arraycopy(b0, 0, b, 0, b0.length);
						System.arraycopy(b2, 0, b, b0.length, b2.length);
						System.arraycopy(b1, 0, b, b0.length + b2.length, b1.length);

						String authStr = Base64.encodeBytes(digestBytes(b),8);

						b0 = authStr.getBytes();
						b = new byte[b0.length + b3.length + b4.length];
						System.arraycopy(b0, 0, b, 0, b0.length);
						System.arraycopy(b3, 0, b, b0.length, b3.length);
						System.arraycopy(b4, 0, b, b0.length + b3.length, b4.length);

						if (response.equals(Base64.encodeBytes(digestBytes(b),8)))
						{
							failed = false;
							desc = null;
						}
					}
				}
			}

			if (failed)
				desc = failedDesc;
		}
		else
		{
			if (usernamePresent)
			{
				Base64.lastIndexOf(5 * 49, "");

				// Salt and nonce are four random bytes each. The loop draws nonces until one is
				// not already pending, checking and storing under the lock so two connects cannot
				// claim the same key.
				byte[] randBytes = new byte[4];
				byte[] randBytes2 = new byte[4];
				this.random.nextBytes(randBytes);
				String salt = Base64.encodeBytes(randBytes,8);

				while(true)
				{
					this.random.nextBytes(randBytes2);
					String newNonce = Base64.encodeBytes(randBytes2,8);

					synchronized (pendingAuths)
					{
						if (pendingAuths.containsKey(newNonce))
							continue;

						PendingAuth pendingAuth = new PendingAuth(username, newNonce, salt);
						pendingAuths.put(newNonce, pendingAuth);
					}

					// challenge returned to the publisher
					return Base64.lastIndexOf(842 / 207, "") + username + JSON.getChars("", 62 + 13) + salt + JSON.getChars("", 57 - -6) + newNonce + Base64.lastIndexOf(-10 - -63, "") + newNonce;
				}
			}

			desc = JSON.getChars("", -19 - -47);
		}
		
		return desc;
	}

	/**
	 * Logs the refusal when enabled and shuts the client down at once, without sending a status
	 * message.
	 */
	private final void rejectClientConnection(IClient client, String streamTag, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.lastIndexOf(-55 - -24, ""),streamTag,desc, JSON.getChars("", 92 + 93) + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, JSON.getChars("", -9 + 87), "", 403, clientIdStr);
		}
		shutdownClient(client);
	}

	/**
	 * Behaves the same as the three-argument rejectClientConnection; onConnect calls this one.
	 */
	private final void rejectConnectionWithTag(IClient client, String streamTag, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.getChars("", 50 + 73),streamTag,desc, Base64.lastIndexOf(35 * 41, "") + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, JSON.getChars("", -17 + 95), "", 403, clientIdStr);
		}
		shutdownClient(client);
	}
	
	/**
	 * Tells the client why with an onStatus error, on the stream the request targeted if one
	 * resolves and otherwise at client level, then shuts the client down.
	 */
	private final void rejectClientConnection(IClient client, RequestFunction function, String streamTag, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.getChars("", 11 - -45),streamTag,desc, JSON.getChars("", -1 - -59) + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, JSON.getChars("", 1084 / 242), "", 403, clientIdStr);
		}
		
		IMediaStream stream = getStreamForRequest(client, function);

		if (stream != null)
			sendStreamOnStatusError(stream, JSON.getChars("", 1513 / 249), desc);
		else
			sendClientOnStatusError(client, JSON.getChars("", 57 * 17), desc);
		shutdownClient(client);
	}

	/**
	 * Reports the error at client level only and does not shut the client down, so releaseStream
	 * refusals leave the connection open.
	 */
	private final void rejectClientRequest(IClient client, RequestFunction function, String streamTag, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.lastIndexOf(23 * 47, ""),streamTag,desc, Base64.lastIndexOf(49 * 15, "") + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, Base64.lastIndexOf(1293 / 247, ""), "", 403, clientIdStr);
		}

		sendClientOnStatusError(client, JSON.getChars("", 1182 / 240), desc);
	}

	/**
	 * Follows the same sequence as the four-argument rejectClientConnection, using its own status
	 * code string.
	 */
	private final void rejectPlayRequest(IClient client, RequestFunction function, String streamTag, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(Base64.lastIndexOf(593 / 154, ""),streamTag,desc, JSON.getChars("", 22 + 11) + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, JSON.getChars("", 8 + 110), "", 403, clientIdStr);
		}
		
		IMediaStream stream = getStreamForRequest(client, function);

		if (stream != null)
			sendStreamOnStatusError(stream, Base64.lastIndexOf(-7 - -19, ""), desc);
		else
			sendClientOnStatusError(client, JSON.getChars("", 1245 / 181), desc);
		shutdownClient(client);
	}
	
	/**
	 * The three log-and-shut-down helpers serve the stream listeners; they differ only in their
	 * log texts.
	 */
	private final void logRejectedPlay(IClient client, String srcDesc, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.getChars("", 1055 / 202),srcDesc,desc, Base64.lastIndexOf(490 / 163, "") + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, JSON.getChars("", 25 * 51), "", 403, clientIdStr);
		}
		shutdownClient(client);
	}
	
	private final void logRejectedRequest(IClient client, String srcDesc, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.getChars("", 34 + 49),srcDesc,desc, Base64.lastIndexOf(184 / 31, "") + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, Base64.lastIndexOf(-13 - -16, ""), "", 403, clientIdStr);
		}
		shutdownClient(client);
	}

	private final void logRejectedStream(IClient client, String srcDesc, String desc)
	{
		if (debugLogRejections)
		{
			String clientIdStr = client == null ? "" : "" + client.getClientId();
			String msg = String.format(JSON.getChars("", 45 * 43),srcDesc,desc, Base64.lastIndexOf(14 - -15, "") + clientIdStr);
			WMSLoggerFactory.getLogger(ModuleCoreSecurity.loggerClass).info(msg, Base64.lastIndexOf(43 * 61, ""), "", 403, clientIdStr);
		}
		shutdownClient(client);
	}

	/**
	 * Requires the concrete Client implementation. Setting the flag and calling doIdle runs the
	 * client's idle processing immediately instead of leaving the flag for later.
	 */
	private final void shutdownClient(IClient client)
	{
		if (client != null)
		{
			Client c = (Client)client;
			c.setShutdownClient(true);
			c.doIdle();
		}
	}

	/**
	 * The request's source id names a stream within the client. Any failure, including an unknown
	 * id, yields null, so callers fall back to client-level errors.
	 */
	private final IMediaStream getStreamForRequest(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		try
		{
			int streamId = function.getSrc(); 
			stream = getAppInstance(client).getStreams().getStream(client, streamId);
		}
		catch (Exception e)
		{

		}
		
		return stream;
	}
	
	/**
	 * Reads the flag that onConnect and secureTokenResponse write into the client properties. A
	 * null client passes, and a missing key passes nothing. Null or empty properties, an absent
	 * checked key, or a read that throws (such as unboxing a null or non-Boolean value) all fail.
	 */
	private final boolean isClientTokenVerified(IClient client)
	{
		if (client == null)
			return true;
		
		if (this.secureTokenKey == null)
			return false;

		WMSProperties props = client.getProperties();
		
		if (props == null || props.isEmpty())
			return false;

		synchronized(props)
		{
			try
			{
				if (!props.containsKey(JSON.getChars("", 5 + 23)))
				{
					return false;
				}
				boolean authReply = (Boolean)props.get(Base64.lastIndexOf(791 / 145, ""));
				return authReply;
			} catch (Exception e) 
			{
				return false;
			}
		}
		
	}
	
	/**
	 * Client reply to the version 1 handshake. The string argument must equal the value stored in
	 * the client properties under the key read here; only then is the verified flag set that play,
	 * FCSubscribe and the stream listeners check.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamTag = String.format(Base64.lastIndexOf(167 / 48, ""), Base64.lastIndexOf(63 * 61, ""), contextStr);
		String clientIdStr = client == null ? "" : "" + client.getClientId();
		String encryptedToken = getStringArgument(params);
		
		
		boolean authenticated = false;
		
		WMSProperties props = client.getProperties();
		String rndTextTmp = null;
		synchronized (props)
		{
			rndTextTmp = (String)props.get(Base64.lastIndexOf(63 + 16, ""));
		}
		
		if (rndTextTmp == null)
			rejectClientConnection(client, streamTag, Base64.lastIndexOf(-54 - 43, "") + clientIdStr);
		else if (encryptedToken == null)
			rejectClientConnection(client, streamTag, JSON.getChars("", -20 + 36) + clientIdStr);
		else if (!encryptedToken.equals(rndTextTmp))
			rejectClientConnection(client, streamTag, Base64.lastIndexOf(1513 / 218, "") + clientIdStr);
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.getChars("", 53 + 80));
			synchronized (props)
			{
				props.put(JSON.getChars("", 63 * 61), new Boolean(true));
				authenticated = true;
			}
		}

		// A Boolean result is sent whatever the outcome, false after a rejection that has already
		// flagged the client for shutdown.
		sendResult(client, params, new AMFDataItem(authenticated));
	}

	/**
	 * Lower-cases and splits the setting, trims each entry and keeps only those SecurityUtils
	 * accepts as IP patterns, logging the rest. Empty input returns an empty list, never null.
	 */
	protected List<String> splitPropertyIntoIPList(String ipList)
	{
		ArrayList<String> result = new ArrayList<String>();
		if (StringUtils.isEmpty(ipList))
			return result;

		ipList = ipList.toLowerCase();
		String[] tmpList = ipList.split("");

		for(String tmpStr : tmpList)
		{
			tmpStr = tmpStr.trim();
			if(SecurityUtils.isValidIPMatchingString(tmpStr))
				result.add(tmpStr);
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 114 + 12), JSON.getChars("", 48 - 7), contextStr, tmpStr));
		}

		return result;
	}

	/**
	 * The four membership tests delegate to SecurityUtils.isInIPList using the lists parsed at
	 * start.
	 */
	protected boolean isPlayWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, publishIPWhiteList);
	}
	
	protected boolean isPlayBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, playIPBlackList);
	}
	
	protected boolean isPublishBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, publishIPBlackList);
	}

	/**
	 * Takes the first element from decodeStreamExtension, then cuts the name at the separator only
	 * when it is found beyond position 0. Null or empty input comes back unchanged, and on an
	 * exception whatever was computed so far is returned.
	 */
	private final String stripStreamExtension(String sn)
	{
		try
		{
			if (!StringUtils.isEmpty(sn))
			{
				sn = ModuleUtils.decodeStreamExtension(sn, MediaStream.BASE_STREAM_EXT)[0];
				int i = sn.indexOf("");
				if (i>0)
					sn = sn.substring(0,i);
			}
		}
		catch (Exception e)
		{

		}

		return sn;
	}

	/**
	 * Returns false for a null name, or when onAppStart has not yet set appInstance.
	 */
	private final boolean hasStream(String name)
	{
		if (name == null || appInstance == null)
			return false;
		
		IMediaStream stream = appInstance.getStreams().getStream(name);
		boolean hasStream = stream != null;

		return hasStream;
	}

	/**
	 * Detail-logging helper used by the token paths; it stays silent unless debugLogDetails is on.
	 */
	protected void debug(Class cls, String type, String message)
	{
		if (this.debugLogDetails)
			WMSLoggerFactory.getLogger(cls).info("" + type + "" + cls.getSimpleName() + "" + message);
	}

	/**
	 * With tokens on and play tokens allowed, a stream whose client is neither absent nor an
	 * accepted publisher must belong to a verified client when useGuid is set, or the client is
	 * shut down. With useGuid off, nothing is checked here. Streams that pass get streamActions
	 * attached if either stream-level check is on.
	 */
	public void onStreamCreate(IMediaStream axsStream)
	{
		String streamTag = String.format(JSON.getChars("", 25 + 1), Base64.lastIndexOf(102 - 98, ""), contextStr);

		if (this.secureTokenEnabled)
		{
			if (this.allowPlayTokens)
			{
				IClient client = axsStream.getClient();
				if (client == null)
				{
					if (this.debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 86 + 44),streamTag));
				}
				else if (isClientAccepted(client))
				{
					if (this.debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-28 + 91, ""),streamTag));
				}
				else
				{
					boolean authenticated = false;
					if (this.useGuid)
					{
						if (this.debugLogDetails)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(45 * 29, ""),streamTag));
						
						if (this.useGuid)
							authenticated = isClientTokenVerified(client);
						if (!authenticated)
						{
							logRejectedPlay(client, streamTag, Base64.lastIndexOf(434 / 85, ""));
							// Returning here skips attaching the listener, since the client is
							// already being shut down.
							return;
						}
					}
				}
			}
	
			if (this.checkPlayTokens || this.checkPublishTokens)
			{
				axsStream.addClientListener(this.streamActions);
			}
		}
	}

	public void onStreamDestroy(IMediaStream axsStream)
	{

	}

	public void onConnectAccept(IClient client)
	{

	}

	public void onConnectReject(IClient client)
	{

	}

	/**
	 * Listener called as streams start playing or publishing. It enforces checkPlayTokens and
	 * checkPublishTokens and ignores every other event.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{

		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
			String str1 = String.format(Base64.lastIndexOf(31 * 21, ""), contextStr, streamName != null ? streamName : "");
			String str2 = String.format(JSON.getChars("", 13 * 11), JSON.getChars("", 36 + 90), str1);

			// Absent clients and accepted publishers pass. Others need the verified flag under
			// useGuid, or otherwise a version 2 token cached for their client id, which
			// checkPlayToken checks without a hash.
			if (checkPlayTokens)
			{
				IClient client = stream.getClient();
				if (client == null)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 897 / 154),str2));
				}
				else if (isClientAccepted(client))
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(37 + 117, ""),str2));
				}
				else
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 31 * 15),str2));
					
					boolean authenticated = false;
					if (useGuid)
						authenticated = isClientTokenVerified(client);
					else
						authenticated = checkPlayToken(client);
					if (!authenticated)
					{
						logRejectedRequest(client, str2, Base64.lastIndexOf(504 / 152, ""));
						return;
					}
				}
			}
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			String str1 = String.format(JSON.getChars("", 71 + 8), contextStr, streamName != null ? streamName : "");
			String str2 = String.format(Base64.lastIndexOf(-28 - -21, ""), JSON.getChars("", 117 + 119), str1);

			// The publish check relies only on the verified flag, whatever the token version.
			if (checkPublishTokens)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 103 + 95),str2));

				IClient client = stream.getClient();
				boolean authenticated = isClientTokenVerified(client);
				if (!authenticated)
				{
					logRejectedStream(client, str2, Base64.lastIndexOf(38 - 21, ""));
					return;
				}
			}
		}

		public void onSeek(IMediaStream stream, double location)
		{

		}

		public void onStop(IMediaStream stream)
		{

		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{

		}
		
	}
	
	/**
	 * Delay record for a client rejected during the password exchange, so the reject description
	 * can reach the client before the connection closes.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long initialBytesIn = -1;
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			// Baseline count of bytes received, which isTime compares against.
			this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * Ready once the client has sent anything since the reject, or once more than 1000 ms have
		 * passed. For example, an entry queued at 5000 is not ready at a tick of 6000 but is ready
		 * at 6001.
		 */
		public boolean isTime(long ts)
		{
			boolean RDY = false;
			
			long currentBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
			if (currentBytesIn > this.initialBytesIn)
				RDY = true;
			else
			{
				if ((ts-this.startTime) > 1000) // 1 sec delay
					RDY = true;
			}
			
			return RDY;
		}
	}
	
	/**
	 * Pending delayed shutdowns. onConnect adds and onIdle removes, both while holding this list's
	 * lock.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	/**
	 * For each ready entry, sets the shutdown flag and removes the entry through the iterator,
	 * which is safe mid-loop. An entry whose flag call throws is still removed.
	 */
	public void onIdle(long ts)
	{
		synchronized(shutdownDelays)
		{
			Iterator<ClientShutdownDelay> iter = shutdownDelays.iterator();
			while(iter.hasNext())
			{
				ClientShutdownDelay item = iter.next();
				if (item.isTime(ts))
				{
					try
					{
						item.client.setShutdownClient(true);
					}
					catch(Exception e)
					{
						
					}
					iter.remove();
				}
			}
		}

	}	
	
	/**
	 * Keeps only entries whose key starts with the prefix read from the application properties
	 * here, not from the queryPrefix field. Results go into a TreeMap, so keys come out sorted;
	 * null input gives an empty map.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> params)
	{
		Map<String,String> result = new TreeMap<String,String>();
		if (params != null)
		{
			WMSProperties props = appInstance.getProperties();
			String prefix = props.getPropertyStr(Base64.lastIndexOf(20 - 19, ""), "");
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, String> item = iter.next();
				if (item.getKey().startsWith(prefix))
					result.put(item.getKey(), item.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Convenience overload that first splits a raw query string with HTTPUtils.
	 */
	public static Map<String, String> extractTokenQueryParameters(IApplicationInstance appInstance, String queryStr)
	{
		return extractTokenQueryParameters(appInstance, HTTPUtils.splitQueryStr(queryStr));
	}
	
    /**
     * Looks for a token in the last path segment first, falling back to prefixed query parameters.
     * In the path, the first part starting with the marker yields its text from index 2 up to the
     * last dot, when that dot lies beyond index 1. For example, a last dot at index 9 keeps
     * indices 2 to 8; otherwise everything from index 2 is kept. Returns null when neither source
     * has a token.
     */
    public static String getTokenBase64(IApplicationInstance appInstance, IHTTPRequest httpRequest)
    {
    	String base64Token = null;
		String[] tmpArray = httpRequest.getRequestURL().split("");
		String[] parts = tmpArray[tmpArray.length-1].split("");
		for (int i=0; i<parts.length; i++)
		{
			String part = parts[i];
			if (!part.startsWith(Base64.lastIndexOf(26 + 3, "")))
				continue;
			
			int lastDot = part.lastIndexOf('.');
			if (lastDot>1)
				base64Token = part.substring(2,lastDot);
			else
				base64Token = part.substring(2);
			// Only the first matching part is used.
			break;
		}

		if (base64Token == null)
		{
    		String queryStr = httpRequest.getQueryString();
    		if (queryStr != null)
    		{
    			String uri = "";
        		
        		WMSProperties props = appInstance.getProperties();
        		String prefix = props.getPropertyStr(Base64.lastIndexOf(761 / 147, ""), "");
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				Iterator<Map.Entry<String, String>> iter = queryParams.entrySet().iterator();
				while(iter.hasNext())
				{
					Map.Entry<String, String> item = iter.next();
					if (item.getKey().startsWith(prefix))
					{
						uri += item.getKey() + "" + item.getValue() + "";
					}
				}
				// The fallback joins the matching pairs, trims a trailing separator and
				// Base64-encodes the result.
				if (uri.length()>0)
				{
					if (uri.endsWith(""))
						uri = uri.substring(0, uri.length()-1);
					try
					{
						base64Token = Base64.encodeBytes(uri.getBytes(Base64.lastIndexOf(-4 - -18, "")),8).replace("", "");
					}
					catch (UnsupportedEncodingException e)
					{
						// An unsupported charset is only logged, and the token stays null.
						WMSLoggerFactory.getLogger(loggerClass).info("" + appInstance.getContextStr() + "" + loggerClass.getSimpleName() + "" + JSON.getChars("", 61 * 49) + uri);
					}
				}
    		}
		}
		
    	return base64Token;
    	
    }
	
	/**
	 * Recovers version 2 parameters embedded in the path. The last segment with one of the listed
	 * endings is cut at its marker; its parts starting with the prefix marker are Base64-decoded
	 * (after '!' becomes '_'), URL-decoded and merged into a sorted map. If nothing is found, the
	 * map is empty.
	 */
	private static Map<String, String> parseTokenFromUri(String url)
	{
		Map<String,String> uriQueryParams = new TreeMap<String,String>();
		String uriQueryStr = null;
		String uri = null;
		String[] tmpArray = url.split("");
		// The loop stops before index 0, so the first segment is never examined, and it ends at
		// the first match counting from the end.
		for(int i=tmpArray.length-1; i>0; i--)
		{
			uri = tmpArray[i];
			
			if (uri.endsWith(Base64.lastIndexOf(7 * 29, "")))
				uri = uri.substring(0,uri.lastIndexOf(JSON.getChars("", 591 / 99)));
			else if (uri.endsWith(Base64.lastIndexOf(39 * 15, "")))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(24 + 49, "")));
			else if (uri.endsWith(Base64.lastIndexOf(40 - 36, "")))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(53 * 11, "")));
			else if (uri.endsWith(Base64.lastIndexOf(173 / 34, "")))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(15 - 29, "")));
			else if (uri.endsWith(JSON.getChars("", 55 * 49)))
				uri = uri.substring(0,uri.lastIndexOf(JSON.getChars("", 59 * 23)));
			else if (uri.endsWith(Base64.lastIndexOf(21 * 15, "")))
				uri = uri.substring(0,uri.lastIndexOf(JSON.getChars("", 1 - 34)));
			else if (uri.endsWith(Base64.lastIndexOf(942 / 169, "")))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(214 / 42, "")));
			else if (uri.endsWith(Base64.lastIndexOf(63 * 27, "")))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(26 + 78, "")));
			else if (uri.endsWith(Base64.lastIndexOf(39 * 29, "")))
				uri = uri.substring(0,uri.lastIndexOf(JSON.getChars("", 56 - 19)));
			else if (uri.endsWith(JSON.getChars("", 1003 / 194)))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(39 + 40, "")));
			else if (uri.endsWith(JSON.getChars("", 55 * 53)))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(732 / 142, "")));
			else if (uri.endsWith(Base64.lastIndexOf(3 + 31, "")))
				uri = uri.substring(0,uri.lastIndexOf(Base64.lastIndexOf(17 * 55, "")));
			else
				continue;
			
			uriQueryStr = uri;
			break;
		}
		if (!StringUtils.isEmpty(uriQueryStr))
		{
			tmpArray = uriQueryStr.split("");
			for (int i=0; i<tmpArray.length; i++)
			{
				String uriPart = tmpArray[i];
				if (uriPart.startsWith(JSON.getChars("", 328 / 88)))
				{
					uriQueryStr = uriPart.substring(2);
					if (!StringUtils.isEmpty(uriQueryStr))
					{
						uriQueryStr = uriQueryStr.replace('!', '_');
						try
						{
							byte[] raw = Base64.decode(uriQueryStr,8);
							String decodedStr = URLDecoder.decode(new String(raw,JSON.getChars("", -50 - -32)),Base64.lastIndexOf(37 * 11, ""));
							Map<String, String> p = HTTPUtils.splitQueryStr(decodedStr);
							uriQueryParams.putAll(p);
						}
						catch (Exception e) 
						{
							// A part that fails to decode is logged and skipped; other parts still
							// count.
							WMSLoggerFactory.getLogger(loggerClass).info(loggerClass.getSimpleName()+"" + JSON.getChars("", -49 - -25) + uriQueryStr);
						}
					}
				}
			}
		}
		return uriQueryParams;
	}
	
	/**
	 * given a url, what is the url to a manifest (reverse)
	 */
	private final ManifestUrls getManifestUrls(int requestType, String url)
	{
		// Maps the request URL back to the URL a token was issued for, chosen by request type.
		// Some types cut at the last slash or at a type-specific marker, while types 2 to 5 use
		// buildManifestUrls to produce a primary and a secondary form. Unknown types and empty
		// URLs leave both null.
		ManifestUrls manifestUrls = new ManifestUrls();

		if (!StringUtils.isEmpty(url))
		{
			switch (requestType)
			{
				case 1:
				case 10:
				case 20:
				case 30:
					// For example, app/stream/x becomes app/stream, without the trailing slash.
					manifestUrls.primaryUrl = url.substring(0,url.lastIndexOf('/'));
					break;
				case 2:
					manifestUrls = buildManifestUrls(url,url.indexOf(Base64.lastIndexOf(-61 - -60, "")),url.indexOf(JSON.getChars("", 79 + 16)));
					break;
				case 3:
					manifestUrls = buildManifestUrls(url,url.indexOf(Base64.lastIndexOf(-54 - 30, "")),url.indexOf(Base64.lastIndexOf(35 * 35, "")));
					break;
				case 4:
					manifestUrls = buildManifestUrls(url,url.indexOf(Base64.lastIndexOf(722 / 193, "")),url.indexOf(Base64.lastIndexOf(110 + 10, "")));
					break;
				case 5:
					manifestUrls = buildManifestUrls(url,url.indexOf(JSON.getChars("", -36 - -64)),url.indexOf(JSON.getChars("", -14 - -63)));
					break;
				case 11:
					manifestUrls.primaryUrl = url.substring(0,url.indexOf(Base64.lastIndexOf(47 * 25, "")));
					break;
				case 21:
				case 22:
				case 23:
					manifestUrls.primaryUrl = url.substring(0,url.lastIndexOf(Base64.lastIndexOf(21 - -19, "")));
					break;
				case 31:
					manifestUrls.primaryUrl = url.substring(0,url.lastIndexOf(Base64.lastIndexOf(37 - 43, "")));
					break;
				default:
					break;
			}
		}

		return manifestUrls;
	}
	
	/**
	 * start is the marker position minus one, so the cut also drops the character just before the
	 * marker. For example, start 30 keeps indices 0 to 28.
	 */
	private final ManifestUrls buildManifestUrls(String requestUrl, int start, int secondary)
	{
		ManifestUrls urls = new ManifestUrls();
		start--;
		// When the secondary marker is found, primaryUrl removes, from the secondary position, a
		// fixed text's length plus one character. With secondary 10 and length 5, indices 10 to 15
		// are removed.
		if (secondary > -1)
		{
			urls.secondaryUrl = requestUrl.substring(0,start);
			urls.primaryUrl = urls.secondaryUrl.substring(0, secondary);
			urls.primaryUrl = urls.primaryUrl + urls.secondaryUrl.substring(secondary + Base64.lastIndexOf(95 + 23, "").length() + 1);
		}
		else
		{
			// Otherwise secondaryUrl is the cut URL with the fixed text inserted just before its
			// first slash.
			urls.primaryUrl = requestUrl.substring(0,start);
			int end = requestUrl.indexOf('/');
			urls.secondaryUrl = requestUrl.substring(0,end);
			urls.secondaryUrl = urls.secondaryUrl + Base64.lastIndexOf(110 - 50, "") + requestUrl.substring(end,start);
		}
		
		return urls;
	}
	
	/**
	 * Version 2 check for every HTTP streaming request, using a hash from parameters embedded in
	 * the path or, failing that, from prefixed query parameters. A session that already holds a
	 * token reuses it; otherwise a token is built over the URL this request maps to. Status 0
	 * stores the token and lets the request through. Any other status, including a missing hash
	 * (which leaves -1), rejects the session.
	 */
	private final void checkHttpStreamToken(int transportType, IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext requestContext)
	{
		if (this.secureTokenEnabled && this.tokenVersion == SECURE_TOKEN_VERSION_2)
		{
			SecureTokenHTTP token = null;
			int tokenStatus = -1;
			Map<String,String> uriQueryParams = null;
			String clientIP = null;
			// Seconds since the epoch, used here only in the debug output.
			long currentTs = System.currentTimeMillis()/1000;
			clientIP = requestContext.getRequest().getRemoteAddr();
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
			
			// uri tokens
			uriQueryParams = (Map<String, String>) parseTokenFromUri(requestContext.getRequest().getRequestURL());
			String origQueryString = uriQueryParams.get(hashParamName);
			if (StringUtils.isEmpty(origQueryString))
			{
				Map<String,String> queryParams = null;
				String queryStr = requestContext.getRequest().getQueryString(); 
				queryParams = extractTokenQueryParameters(this.appInstance, queryStr);
				// Merging into the same map keeps path parameters alongside query ones, with query
				// values winning on equal keys.
				uriQueryParams.putAll(queryParams);
				origQueryString = uriQueryParams.get(hashParamName);
			}
						
			debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(29 * 49, "") + currentTs);
			debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", -19 - -60) + httpStreamerSession.getSessionId());
			debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(51 * 55, "") + origQueryString);
				
			if (!StringUtils.isEmpty(origQueryString))
			{
				// get existing token from session
				token = secureTokenManager.getSecureToken(httpStreamerSession.getSessionId());
				boolean isManifestType = false;
				if (token == null)
				{
					debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", -16 - -49) + httpStreamerSession.getSessionId() + Base64.lastIndexOf(312 / 60, "") + requestContext.getRequest().getRequestURI());
					ManifestUrls manifestUrls = getManifestUrls(requestContext.getRequestType(),requestContext.getRequest().getRequestURL());
					token = createSecureToken(uriQueryParams,manifestUrls.primaryUrl,clientIP); // create using primary token uri
					isManifestType = true;
				}
				else
				{
					debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 272 / 74) + httpStreamerSession.getSessionId() + JSON.getChars("", 110 + 80) + requestContext.getRequest().getRequestURI());
				}
				
				tokenStatus = getTokenStatus(token, clientIP, origQueryString);
				
				// retry against alternate manifest urls
				if (isManifestType && (transportType == 1 && tokenStatus == 1))
				{
					ManifestUrls manifestUrls = null;
					manifestUrls = getManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
					String uri = manifestUrls.primaryUrl;
					token = createSecureToken(uriQueryParams,uri.substring(0,uri.length()-1),clientIP); // create using short primary token uri
					tokenStatus = getTokenStatus(token, clientIP, origQueryString);
					
					if (requestContext.getRequestType() != 1 && tokenStatus == 1 && (!((HTTPStreamerCupertinoRequestContext)requestContext).isRelativePlaylistItems() || !((HTTPStreamerCupertinoRequestContext)requestContext).isRelativePlaylistPlaylists()))
					{
						if (tokenStatus == 1)
						{
							manifestUrls = getManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
							token = createSecureToken(uriQueryParams,manifestUrls.secondaryUrl,clientIP); // create using secondary token uri
							tokenStatus = getTokenStatus(token, clientIP, origQueryString);
						}
						
						if (tokenStatus == 1)
						{
							manifestUrls = getManifestUrls(requestContext.getRequestType(), requestContext.getRequest().getRequestURL());
							uri = manifestUrls.secondaryUrl;
							token = createSecureToken(uriQueryParams,uri.substring(0,uri.length()-1),clientIP); // create using short secondary token uri
							tokenStatus = getTokenStatus(token, clientIP, origQueryString);
						}
					}
				}
			}
			else
			{
				if (this.debugLogRejections)
					WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.getChars("", 36 - -13) + requestContext.getRequest().getRequestURI());
			}
			
			if (tokenStatus != 0)
			{
				httpStreamerSession.rejectSession();
				return;
			}
			else
			{
				// The stored token lets later requests in the same session skip rebuilding.
				secureTokenManager.addSession(httpStreamerSession.getSessionId(), token);
			}
		}
	}
	
	/**
	 * The play listener uses this when useGuid is off. It takes the token cached under the client
	 * id by checkPublishToken and checks it with only the IP; no cached token means failure.
	 */
	private final boolean checkPlayToken(IClient client)
	{
		boolean authenticated = false;
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
		SecureTokenHTTP token = null;
		int tokenStatus = -1;
		String clientIP = client.getIp();
		
		if (this.secureTokenEnabled)
		{
			// Integer.toString gives the same key form as the "" + id used in onDisconnect.
			token = secureTokenManager.getSecureToken(Integer.toString(client.getClientId()));
			if (token != null)
			{
				tokenStatus = getTokenStatusChecked(token, clientIP, null, false);
				authenticated = tokenStatus == 0;
			}
			else if (this.debugLogRejections)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
					loggerClass.getSimpleName() + "" +
					appInstance.getContextStr() +
					JSON.getChars("", -49 - 47) + client.getClientId());
			}
		}

		return authenticated;
	}
	
	/**
	 * Version 2 check for RTMP play and play2. Parameters come from the query part of the fourth
	 * argument. The hash is checked against a token cached for the client or, if there is none,
	 * one built over the client URI plus stream name without scheme and host. Success with a newly
	 * built token caches it for checkPlayToken; a missing hash or name fails.
	 */
	private final boolean checkPublishToken(IClient client, AMFDataList params, String streamName)
	{
		boolean authenticated = false;
		if (secureTokenEnabled)
		{
			Map<String,String> queryParamMap = null;
			SecureTokenHTTP token = null;
			int tokenStatus = -1;
			long currentTs = System.currentTimeMillis()/1000;
			String clientIP = client.getIp();
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
			String origQueryString = null;
			
			String uri = client.getUri();
			if (uri.endsWith(""))
				uri = uri + streamName;
			else
				uri = uri + "" + streamName;

			// uri tokens
			queryParamMap = parseTokenParamsFromList(params);
			
			debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 74 + 26) + currentTs);
			debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(19 * 55, "") + client.getClientId());
						
			if (queryParamMap != null && !StringUtils.isEmpty(streamName))
			{
				origQueryString = queryParamMap.get(hashParamName);
				debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 454 / 118) + origQueryString);
				if (!StringUtils.isEmpty(origQueryString))
				{
					boolean isManifestType = false;
					token = secureTokenManager.getSecureToken(Integer.toString(client.getClientId()));
					if (token == null)
					{
						debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(-18 - 1, "") + client.getClientId() + Base64.lastIndexOf(748 / 140, "") + uri);
						token = createSecureToken(queryParamMap,uri.substring(uri.indexOf('/', 7) + 1),clientIP);
						isManifestType = true;
					}
					else
					{
						debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", -10 - 36) + client.getClientId() + Base64.lastIndexOf(45 * 3, "") + uri);
					}
					tokenStatus = getTokenStatus(token, clientIP, origQueryString);

					if (tokenStatus == 0)
					{
						authenticated = true;
						if (isManifestType)
						{
							secureTokenManager.addSession(Integer.toString(client.getClientId()), token);
						}
					}
				}
			}

			if (StringUtils.isEmpty(origQueryString))
			{
				if (this.debugLogRejections)
					WMSLoggerFactory.getLogger(loggerClass).warn(
						loggerClass.getSimpleName() + "" +
						appInstance.getContextStr() +
						JSON.getChars("", 22 - 43) + uri);
			}
			if (StringUtils.isEmpty(streamName))
			{
				if (this.debugLogRejections)
					WMSLoggerFactory.getLogger(loggerClass).warn(
						loggerClass.getSimpleName() + "" +
						appInstance.getContextStr() +
						JSON.getChars("", 29 * 5) + uri);
			}
		}

		return authenticated;
	}

	/**
	 * RTSP counterpart of checkPublishToken, keyed by the RTSP session id. Parameters come from
	 * the session's query string, and the token is built over the session URI past scheme and
	 * host.
	 */
	private final boolean checkRtspToken(RTPSession rtpSession, String url)
	{
		boolean authenticated = false;
		if (secureTokenEnabled && rtpSession != null)
		{
			Map<String,String> queryParamMap = null;
			SecureTokenHTTP token = null;
			int tokenStatus = -1;
			long currentTs = System.currentTimeMillis()/1000;
			String uri = rtpSession.getUri();
			String clientIP = rtpSession.getIp();
			String sessionId = rtpSession.getSessionId();
			String origQueryString = null;
			
			queryParamMap = extractTokenQueryParameters(this.appInstance, rtpSession.getQueryStr());
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(appInstance.getVHost());
			
			debug(loggerClass, appInstance.getContextStr(), Base64.lastIndexOf(25 * 49, "") + currentTs);
			debug(loggerClass, appInstance.getContextStr(), JSON.getChars("", 113 - 108) + sessionId);
						
			if (queryParamMap != null && !StringUtils.isEmpty(uri))
			{
				origQueryString = queryParamMap.get(hashParamName);
				debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(-47 - -15, "") + origQueryString);
				if (!StringUtils.isEmpty(origQueryString))
				{
					boolean isManifestType = false;
					token = secureTokenManager.getSecureToken(sessionId);
					if (token == null)
					{
						debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 49 * 23) + sessionId + JSON.getChars("", 72 - 35) + uri);
						token = createSecureToken(queryParamMap,uri.substring(uri.indexOf('/', 7) + 1),clientIP);
						isManifestType = true;
					}
					else
					{
						debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", -37 - 50) + sessionId + JSON.getChars("", 101 - 93) + uri);
					}
					tokenStatus = getTokenStatus(token, clientIP, origQueryString);

					if (tokenStatus == 0)
					{
						authenticated = true;
						if (isManifestType)
						{
							secureTokenManager.addSession(sessionId, token);
						}
					}
				}
			}

			if (StringUtils.isEmpty(origQueryString))
			{
				if (this.debugLogRejections)
					WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(21 + 39, "") + uri);
			}
		}

		return authenticated;
	}
		
	/**
	 * Builds a version 2 token's hashed string. Start and end times parse as longs; absent or
	 * malformed values stay 0, and malformed ones are logged. Each remaining pair, the key and
	 * optionally the client IP are sorted with Collections.sort and appended after the URI, so
	 * parameter order in the request does not matter. Uppercase sorts before lowercase, so Kx
	 * precedes ax.
	 */
	private final SecureTokenHTTP createSecureToken(Map<String,String> params, String uri, String clientIP)
	{
		SecureTokenHTTP token = null;
		String tmpStart = params.get(this.startTimeParamName);
		String tmpEnd = params.get(this.endTimeParamName);
		long startTime = 0;
		long endTime = 0;
		if (tmpStart != null)
		{
			try
			{
				startTime = Long.valueOf(tmpStart);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(3 - -22, "") + tmpStart);
			}
		}
		if (tmpEnd != null)
		{
			try
			{
				endTime = Long.valueOf(tmpEnd);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.lastIndexOf(13 * 61, "") + tmpEnd);
			}
		}
		
		// remove hash from map if present
		params.remove(this.hashParamName);
			
		ArrayList<String> orderedList = new ArrayList<String>();
		if (params.size()>0)
		{
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, String> item = iter.next();
				orderedList.add(item.getKey() + "" + item.getValue());
			}
		}
		orderedList.add(this.secureTokenKey);
		if (this.includeClientIp)
			orderedList.add(clientIP);
		Collections.sort(orderedList);
		if (orderedList.size()>0)
		{
			uri = uri + "";
			Iterator<String> iter = orderedList.iterator();
			while(iter.hasNext())
			{
				String str = iter.next();
				uri = uri + str + "";
			}
			uri = uri.substring(0,uri.length()-1);
		}
		
		token = new SecureTokenHTTP(appInstance, uri, hashSalt, debugLogDetails);
		token.setStartTime(startTime);
		token.setEndTime(endTime);
		token.setClientIP(clientIP);
		
		return token;
	}
	
	private final int getTokenStatus(SecureTokenHTTP token, String clientIP, String hashStr)
	{
		return getTokenStatusChecked(token, clientIP, hashStr, true);
	}

	/**
	 * A null token gives -1. With fullCheck, status receives the supplied hash; without it, status
	 * receives only the IP, which is how checkPlayToken rechecks a token accepted earlier.
	 */
	private final int getTokenStatusChecked(SecureTokenHTTP token, String clientIP, String hashStr, boolean fullCheck)
	{
		int tokenStatus = -1;
		if (token != null)
		{
			debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(289 / 82, "") + clientIP);
			debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 382 / 85) + token.getHash());
			debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 5 * 41) + token.getHashString());
			debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(47 * 47, "") + token.getStartTime());
			debug(loggerClass, appInstance.getContextStr(),JSON.getChars("", 224 / 37) + token.getEndTime());
			
			if (fullCheck)
				tokenStatus = token.status(clientIP, hashStr);
			else
				tokenStatus = token.status(clientIP);
		}
		else
		{
			debug(loggerClass, appInstance.getContextStr(),Base64.lastIndexOf(45 * 37, ""));
		}
		
		return tokenStatus;
	}
	
	/**
	 * Reads the fourth argument as a string, splits it and takes the second part as a query string
	 * if it starts with queryPrefix. That part is split into pairs, or read as one pair at the
	 * first '='; with no '=', a null key and value are stored. Any exception keeps what was
	 * gathered. An empty result is returned as null, which callers treat as no token.
	 */
	private final Map<String,String> parseTokenParamsFromList(AMFDataList params)
	{
		Map<String,String> queryParams = new HashMap<String,String>();
		String queryStr = null;
		String tmpParts[] = null;
		if (params != null)
		{
			try
			{
				AMFData amf = params.get(3);
				if (amf.getType() == 2)
				{
					tmpParts = ((String)amf.getValue()).split(Base64.lastIndexOf(52 - 54, ""));
					if (tmpParts.length>1)
					{
						queryStr = tmpParts[1];
						if (queryStr != null && queryStr.startsWith(this.queryPrefix))
						{
							if (queryStr.contains(""))
							{
								queryParams.putAll(HTTPUtils.splitQueryStr(queryStr));									
							}
							else
							{
								int i = queryStr.indexOf('=');
								String v = null;
								String k = null;
								if (i>-1)
								{
									k = queryStr.substring(0,i);
									v = queryStr.substring(i+1,queryStr.length());
								}
								queryParams.put(k, v);
							}
						}
						
					}
				}
			}
			catch (Exception e) 
			{
				
			}
		}
		
		if (queryParams.isEmpty())
			queryParams = null;
		
		return queryParams;
	}
}
