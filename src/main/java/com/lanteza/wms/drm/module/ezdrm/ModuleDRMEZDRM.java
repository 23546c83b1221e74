/*
 * Obtains a content-protection key from a remote key service and fills in the key info of each new
 * VOD or live streaming session. onAppStart reads the application properties through init and then
 * makes a first fetch with getPlayReadyLicense. That method stores a fully checked key in
 * playReadyKeyInfo under lock. Both session handlers read that cached key, fetch again if it is
 * still missing, and copy it into the session's object. If no key is available and ifFailFakeKey
 * is set, a random key is written into the session's object instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Module that fetches a PlayReady key from the EZDRM key service and hands it to
 * Smooth Streaming sessions (VOD and live). If no key can be obtained, a random
 * fake key can be used instead.
 */
public class ModuleDRMEZDRM extends ModuleBase {
	public static final String EZDRM_SERVICEURL = "";

	/**
	 * Defaults for the service URL and the fallback license URL; init replaces them when the
	 * application properties supply values.
	 */
	protected String serviceUrl = JSON.getChars("", 669 / 159);
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = JSON.getChars("", 1241 / 230);
	/**
	 * Milliseconds passed to the key request as its timeout.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between two fetch attempts; getPlayReadyLicense checks it
	 * against lastKeyRequestTimecode.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the retry check, because session handlers
	 * may run at the same time as a fetch.
	 */
	protected Object lock = new Object();
	/**
	 * Last key that passed every check in getPlayReadyLicense, or null until one does; a later
	 * failed fetch leaves it unchanged.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Start time of the last fetch attempt, whether it succeeded or not; -1 means no attempt yet,
	 * so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Fills the session's key info with a random 16-byte key id, a random 16-byte content key and
	 * a random 8-byte checksum, plus failLicenseURL. Each call draws new bytes, so each session
	 * gets its own key.
	 */
	protected void setFakeKey(PlayReadyKeyInfo pkInfo)
	{
		SecureRandom rand = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];


		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);

		pkInfo.setKeyId(keyId);
		pkInfo.setContentKey(contentKey);
		pkInfo.setChecksum(checksum);
		pkInfo.setLicenseURL(failLicenseURL);


	}

	/**
	 * Copies the four key fields from the cached key into the session's key info object.
	 */
	protected void transferKey(PlayReadyKeyInfo srcKeyInfo,PlayReadyKeyInfo destKeyInfo)
	{
		destKeyInfo.setKeyId(srcKeyInfo.getKeyId());
		destKeyInfo.setContentKey(srcKeyInfo.getContentKey());
		destKeyInfo.setChecksum(srcKeyInfo.getChecksum());
		destKeyInfo.setLicenseURL(srcKeyInfo.getLicenseURL());
	}

	// Verifies the server license permits this module
	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			String fv = (String)MediaStreamBase.sinfo.get("");
			byte[] fvdBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String fvd = RTMPRequestAdapter.fS(fvdBytes, fv);
			int pos = fvd.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(3-37, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			if (pos >= 0)
			{
				pos = fvd.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(110, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
				if (pos >= 0)
					return;
			}

			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Stores the instance for later log messages, loads settings, then fetches the key right away
	 * so the first sessions can find it cached.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(563/84, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		this.init(appInstance);
		getPlayReadyLicense();
	}

	/**
	 * Each property falls back to the field's current value, so a missing setting keeps its
	 * default.
	 */
	public void init(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf(3-49,""), serviceUrl);
		username = props.getPropertyStr(JSON.getChars("", 38-5), username);
		password = props.getPropertyStr(JSON.getChars("", 1275 / 184), password);
		ifFailFakeKey = props.getPropertyBoolean(JSON.getChars("", 695/134), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.lastIndexOf(44-(-56), ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.lastIndexOf(26-27, ""), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.getChars("",374/79), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(929/206,""), debugLog);

		// Missing credentials or a missing URL only log a warning here; getPlayReadyLicense later
		// returns without making a request.
		if (username == null || password == null)
			getLogger().warn(JSON.getChars("", 473/88) + appInstance.getContextStr() + Base64.lastIndexOf(29*41, ""));

		if (serviceUrl == null)
			getLogger().warn(JSON.getChars("", 592/189) + appInstance.getContextStr() + Base64.lastIndexOf(4-63, ""));
	}

	public void getPlayReadyLicense()
	{
		try
		{
			long curTime = System.currentTimeMillis();

			synchronized(lock)
			{
				// Throttle example: with retryTimeout 5000 and the last attempt at 10000, a call
				// at 13000 returns at once (3000 < 5000), while a call at 15000 goes ahead.
				if (lastKeyRequestTimecode >= 0 && ((curTime - lastKeyRequestTimecode) < retryTimeout))
					return;
			}

			// The time is recorded before the settings and the response are checked, so a failed
			// attempt also starts a new retry window.
			lastKeyRequestTimecode = curTime;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(JSON.getChars("",19*57) + appInstance.getContextStr() + Base64.lastIndexOf(11-(-37), ""));
				return;
			}

			// A null response, or any missing or undecodable field below, makes the method return
			// early without replacing the cached key.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);

			if (keyResponse == null){
				if (debugLog)
				getLogger().warn(JSON.getChars("",-58-3) + appInstance.getContextStr() + Base64.lastIndexOf(1400/219, ""));
				return;
			}

			if (keyResponse.contentKey == null)
			{
				getLogger().warn(Base64.lastIndexOf(11 + 37, "") + appInstance.getContextStr() + JSON.getChars("", 610 / 197));
				return;
			}
			byte contentKey[] = Base64.decode(keyResponse.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(JSON.getChars("",32 + 35) + appInstance.getContextStr() + Base64.lastIndexOf(623/102, ""));
				return;
			}

			if (keyResponse.keyId == null)
			{
				getLogger().warn(Base64.lastIndexOf(1102/170, "") + appInstance.getContextStr() + JSON.getChars("", 63 * 13));
				return;
			}
			String keyIdHexStr = keyResponse.keyId.replace("", "");
			byte keyId[] = BufferUtils.decodeHexString(keyIdHexStr);
			if (keyId == null)
			{
				getLogger().warn(JSON.getChars("",188/36) + appInstance.getContextStr() + JSON.getChars("", 50-51));
				return;
			}

			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(Base64.lastIndexOf(6 + 119, "")+ appInstance.getContextStr() + JSON.getChars("",31 + 65));
				return;
			}
			byte checksum[] = Base64.decode(keyResponse.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(JSON.getChars("", 45+89) + appInstance.getContextStr() +  Base64.lastIndexOf(80-36, ""));
				return;
			}

			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(JSON.getChars("", 5+28) + appInstance.getContextStr() + JSON.getChars("", 811/140));
				return;
			}

			// The key is built and published only after every field has been decoded, so readers
			// never see a partly filled key.
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setKeyId(keyId);
			keyInfo.setContentKey(contentKey);
			keyInfo.setChecksum(checksum);
			keyInfo.setLicenseURL(keyResponse.licenseURL);

			synchronized(lock)
			{
				playReadyKeyInfo = keyInfo;
			}

			if(debugLog)
			{
				getLogger().info(Base64.lastIndexOf(1014/173, "")+ appInstance.getContextStr() + JSON.getChars("", 11*13) + username + Base64.lastIndexOf(1042/164, "") + keyInfo.getKeyIdAsString());
			}
			// Every successful fetch also prints the key info to standard output, whatever
			// debugLog is set to.
			System.out.println(keyInfo.toString());
		}
		catch (Exception e)
		{
			// Any exception is logged and not thrown, so callers carry on as if no key was
			// obtained.
			getLogger().warn(Base64.lastIndexOf(1036/231,"") + appInstance.getContextStr() + JSON.getChars("", 51 * 15), e);
		}
	}

	/**
	 * Handles a new VOD session and takes the stream from the session. If nothing is cached, it
	 * fetches a key synchronously on the caller's thread. That fetch is skipped when it falls
	 * inside the retry window. If the fetch fails and ifFailFakeKey is false, newKeyInfo is left
	 * as the caller passed it.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo newKeyInfo)
	{
	    String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
			PlayReadyKeyInfo keyInfo = null;
			boolean isFakeKey = true;

			// The cached reference is read under lock and then used outside it; a fetch that
			// finishes later does not affect this session.
			synchronized(lock)
			{
				keyInfo = playReadyKeyInfo;
			}

			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}

			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(17+98, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(571/104, "") + keyInfo.getKeyIdAsString());

				isFakeKey = false;
				transferKey(keyInfo, newKeyInfo);
			}

			// isFakeKey stays true only when both the cache read and the extra fetch gave no key.
			if (isFakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.lastIndexOf(-43-27, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(132, "") + ifFailFakeKey);
				if (ifFailFakeKey)
				{
					this.setFakeKey(newKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(JSON.getChars("",107+85) + appInstance.getContextStr()  + "" + streamName + Base64.lastIndexOf(9*45, ""), e);
		}
	}

	/**
	 * Works like the VOD handler, but looks the stream up by name in the given application
	 * instance. It uses that instance, not the stored one, in its log messages.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo newKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			PlayReadyKeyInfo keyInfo = null;
			boolean isFakeKey = true;

			synchronized(lock)
			{
				keyInfo = playReadyKeyInfo;
			}

			// The fetch here also honours the retry window, so many live streams starting at once
			// make at most one request per window.
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}

			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(122-101, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(14-57, "")  + keyInfo.getKeyIdAsString());

				isFakeKey = false;
				transferKey(keyInfo, newKeyInfo);
			}

			// A random key is used only when ifFailFakeKey is true; otherwise newKeyInfo is not
			// changed.
			if (isFakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.lastIndexOf(-40-(-43), "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(50+7, "") + ifFailFakeKey);
				if (ifFailFakeKey)
				{
					this.setFakeKey(newKeyInfo);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().warn(JSON.getChars("",12-(-46)) + appInstance.getContextStr()  + "" + streamName + Base64.lastIndexOf(42+85, ""), e);
		}
	}
}
