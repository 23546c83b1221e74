/*
 * Resolves PlayReady key info for a stream by turning the mount point into an alias, either
 * through the module's stream-name-to-key-info callback or through the module's stream name map
 * file. It then checks a timed in-memory cache keyed by stream name, virtual host, application
 * context, mount point and alias. On a miss, lookupKey parses the alias into key id, content id
 * and media id and resolves each one from CENC data, generated ids, per-connection properties or
 * variable expansion. It then requests the key from the remote service and caches the result when
 * allowed. trim evicts entries idle longer than the timeout, clearCache empties the map, and every
 * map access holds the lock object taken from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the array returned by parseAlias; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the composite string built in lookupKey; every read and write happens inside
	 * synchronized(lock).
	 */
	private Map<String,BuyDRMKeyCacheEntry> entries = new HashMap<String,BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Idle timeout in milliseconds, 1000*60*30 = 1,800,000 by default, but the constructor
	 * overwrites it with the module's value; zero or less stops lookupKey from storing new
	 * entries.
	 */
	private int cacheTimeout = 1000 * 60 * 30;
	/**
	 * The constructor replaces this with the module's lock, so the cache and the module
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Settings are copied from the module once, so later changes to the module's debug flag or
	 * timeout are not seen here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * On success the status is STATUS_SUCCESS with key info, content id and media id set.
	 * STATUS_NOMAPENTRY means no mapping was found, and STATUS_ERROR means an alias id stayed
	 * unresolved. STATUS_KEYREQUESTFAILURE means the service returned nothing or a non-2xx code.
	 * With no map file configured, or when parseAlias returns null, the status stays
	 * STATUS_UNKNOWN. The appInstance parameter feeds the cache key and id generation, while log
	 * lines use the field set from the module.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String mountPoint, IHTTPStreamerSession httpSession, WMSProperties connSession, CencInfo cencInfo, String streamName)
	{
		BuyDRMKeyCacheResponse keyResponse = new BuyDRMKeyCacheResponse();
		String key = null;
		BuyDRMStreamNameMapMatch keyMatch = null;

		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			// With a callback set, its returned key info's toString text becomes the alias; no
			// wildcard matches are recorded in this case, so media id expansion gets no wildcard
			// variables.
			BuyDRMKeyInfo buydrmKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, mountPoint, httpSession);
			if(buydrmKeyInfo == null)
			{
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyResponse;
			}
			
			keyMatch = new BuyDRMStreamNameMapMatch();
			keyMatch.pattern = mountPoint;
			keyMatch.alias = buydrmKeyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// A missing map-file registry or file pointer returns the default STATUS_UNKNOWN, not
			// STATUS_NOMAPENTRY.
			if (streamNameMapFiles == null || module.getStreamMapFilePtr() == null)
				return keyResponse;

			BuyDRMStreamNameMapFile keyMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
			if (keyMapFile == null)
				return keyResponse;
			keyMatch = keyMapFile.findMap(mountPoint);
			if (keyMatch == null)
			{
				keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyResponse;						
			}
		}
		// Two lookups share a cache entry only when all five parts (stream name, virtual host,
		// context, mount point and alias) concatenate to the same string.
		key = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + mountPoint + "" + keyMatch.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.getChars("", 47 * 31) + this.appInstance.getContextStr() + Base64.lastIndexOf(3 * 13, "") + key);

		long newTimeCode = System.currentTimeMillis();
		BuyDRMKeyCacheEntry cacheEntry = null;
		
		// A hit refreshes the timecode under the lock so trim treats the entry as recently used;
		// its fields are read after the lock is released.
		synchronized(lock)
		{
			cacheEntry = entries.get(key);
			if (cacheEntry != null)
				cacheEntry.timecode = newTimeCode;
		}
		if (cacheEntry != null)
		{
			keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyResponse.setKeyInfo(cacheEntry.getKeyInfo());
			keyResponse.setContentId(cacheEntry.getContentId());
			keyResponse.setMediaId(cacheEntry.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.getChars("", 50 + 111) + this.appInstance.getContextStr() + JSON.getChars("", 43 * 31) + cacheEntry.getKeyInfo().getKeyIdAsString() + Base64.lastIndexOf(759 / 159, "") + cacheEntry.getContentId() + JSON.getChars("", 115 - 39) + cacheEntry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.getChars("", 101 - 72) + this.appInstance.getContextStr() + Base64.lastIndexOf(852 / 122, ""));

			// Cache miss: every id is resolved from scratch; a null result from parseAlias (blank
			// alias) falls through with status STATUS_UNKNOWN.
			String[] aliasValues = parseAlias(keyMatch.alias);
			if (aliasValues != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(836 / 169, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(867 / 156, "") + aliasValues[ALIASMATCH_KEYID] + JSON.getChars("", 1109 / 206) + aliasValues[ALIASMATCH_CONTENTID] + Base64.lastIndexOf(71 + 8, "") + aliasValues[ALIASMATCH_MEDIAID]);

				// if keyId is in cencInfo then use it
				// to find the contentId if it is set to a property in that list
				String cencKeyId = null;
				String cencContentId = null;
				if (cencInfo != null)
				{
					cencKeyId = cencInfo.getKID();
					if (cencKeyId != null)
					{
						// The raw cast views the DRM map values as CencDRMInfo. Only PlayReady
						// entries whose key info has a key id equal to the CENC KID supply a
						// content id, and the first match wins. A KID with no matching entry still
						// overrides the key id while leaving cencContentId null.
						Collection<CencDRMInfo> drmInfoList = (Collection<CencDRMInfo>) (Collection) cencInfo.getDRMs().values();
						for (CencDRMInfo drmCencInfo : drmInfoList)
						{
							if (drmCencInfo instanceof CencDRMInfoPlayready)
							{
								PlayReadyKeyInfo keyInfo = ((CencDRMInfoPlayready) drmCencInfo).getPlayReadyKeyInfo();
								if (keyInfo == null)
									continue;
								String pskI = keyInfo.getKeyIdAsString();
								if (pskI.equals(cencKeyId))
								{
									cencContentId = keyInfo.getWRMCustomAttributes(JSON.getChars("", 5 - -59));
									break;
								}
							}
						}
					}
				}

				// Set when a random id had to be generated without a connection session to hold
				// it; such a result is not cached, because the next request would draw a different
				// random id.
				boolean handlePropertyLater = false;

				// use the keyId from cencInfo if present, otherwise the alias value
				if (cencKeyId != null)
					aliasValues[ALIASMATCH_KEYID] = cencKeyId;
				// keyId generated from the shared secret
				else if (aliasValues[ALIASMATCH_KEYID].indexOf(JSON.getChars("", -4 - -63)) >= 0)
				{
					aliasValues[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mountPoint));
				}
				// random keyId, generated only once per connection when a session is available
				else if (aliasValues[ALIASMATCH_KEYID].indexOf(Base64.lastIndexOf(31 * 43, "")) >= 0)
				{
					String keyId = null;
					// With a connection session, the random id is created once and stored as a
					// session property inside the session's monitor, so concurrent requests on one
					// connection reuse the same value.
					if (connSession != null)
					{
						synchronized(connSession)
						{
							keyId = (String)connSession.getPropertyStr(JSON.getChars("", 666 / 108), null);
							if (keyId == null)
							{
								byte[] keyIdByte = module.keyIdGenRandom(appInstance, mountPoint);
								keyId = PlayReadyKeyInfo.getKeyIdAsString(keyIdByte);
								connSession.setProperty(Base64.lastIndexOf(587 / 160, ""), keyId);
							}
						}
					}
					else
					{
						byte[] keyIdByte = module.keyIdGenRandom(appInstance, mountPoint);
						keyId = PlayReadyKeyInfo.getKeyIdAsString(keyIdByte);
						handlePropertyLater = true;
					}
					aliasValues[ALIASMATCH_KEYID] = keyId;
				}
				//if keyId is not defined then return an error and exit
				else if (aliasValues[ALIASMATCH_KEYID].indexOf(JSON.getChars("", 96 + 114)) >= 0)
				{
					keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResponse.setStatusStr(Base64.lastIndexOf(51 * 39, "") + aliasValues[ALIASMATCH_KEYID]);
					return keyResponse;
				}

				// if contentId is in cencInfo then use it
				if (cencContentId != null)
				{
					aliasValues[ALIASMATCH_CONTENTID] = cencContentId;
				}
				// contentId taken from the keyId
				else if (aliasValues[ALIASMATCH_CONTENTID].indexOf(JSON.getChars("", -14 - -20)) >= 0)
				{
					aliasValues[ALIASMATCH_CONTENTID] = aliasValues[ALIASMATCH_KEYID];
				}
				// contentId generated from the shared secret
				else if (aliasValues[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf(999 / 181, "")) >= 0)
				{
					aliasValues[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, mountPoint));
				}
				// if contentId is set to property then set it to a random value per connection
				else if (aliasValues[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf(1 + 99, "")) >= 0)
				{
					String contentId = null;
					if (connSession != null)
					{
						synchronized(connSession)
						{
							contentId = (String)connSession.getPropertyStr(JSON.getChars("", 21 * 13), null);
							if (contentId == null)
							{
								byte[] keyIdByte = module.keyIdGenRandom(appInstance, mountPoint);
								contentId = PlayReadyKeyInfo.getKeyIdAsString(keyIdByte);
								connSession.setProperty(JSON.getChars("", 77 - 11), contentId);
							}
						}
					}
					else
					{
						byte[] keyIdByte = module.keyIdGenRandom(appInstance, mountPoint);
						contentId = PlayReadyKeyInfo.getKeyIdAsString(keyIdByte);
						handlePropertyLater = true;
					}
					aliasValues[ALIASMATCH_CONTENTID] = contentId;
				}
				//if contentId is not defined then return an error and exit
				else if (aliasValues[ALIASMATCH_CONTENTID].indexOf(JSON.getChars("", 37 * 21)) >= 0)
				{
					keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResponse.setStatusStr(Base64.lastIndexOf(510 / 128, "") + aliasValues[ALIASMATCH_CONTENTID]);
					return keyResponse;
				}

				// parse the mediaId
				if (aliasValues[ALIASMATCH_MEDIAID].indexOf(JSON.getChars("", 53 + 46)) >= 0)
				{
					// The mount point and resolved key id are added to the environment map. The
					// mount point is split on the module's path delimiter into variables numbered
					// from 1, so three parts yield names ending 1, 2 and 3. Wildcard matches from
					// the map file are numbered from 1 the same way before expansion.
					Map<String, String> envMap = module.copyEnvMap();
					
					envMap.put(JSON.getChars("", 77 - 55), mountPoint);
					envMap.put(Base64.lastIndexOf(-64 - -38, ""), aliasValues[ALIASMATCH_KEYID]);
					
					String name = null;
					String delimiter = null;
									
					delimiter = module.getPathDelimiter();
					if (mountPoint.indexOf(delimiter) >= 0)
					{
						String[] mountParts = mountPoint.split(""+delimiter+"");
						for (int i = 0; i < mountParts.length; i++)
						{
							name = Base64.lastIndexOf(1494 / 237, "")+(i+1);
							envMap.put(name, mountParts[i]);
						}
					}
					else
						envMap.put(JSON.getChars("", 1072 / 175), mountPoint);
					
					if (keyMatch.wildcardMatches != null)
					{
						int index = 0;
						for (String matchedValue : keyMatch.wildcardMatches)
						{
							name = JSON.getChars("", 1018 / 189)+(index+1);
							envMap.put(name, matchedValue);
							index++;
						}
					}				
					aliasValues[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasValues[ALIASMATCH_MEDIAID], envMap);
				}
				
				//if mediaId is not defined then return an error and exit
				if (aliasValues[ALIASMATCH_MEDIAID].indexOf(JSON.getChars("", -34 - -31)) >= 0)
				{
					keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResponse.setStatusStr(Base64.lastIndexOf(-20 - -13, "") + aliasValues[ALIASMATCH_MEDIAID]);
					return keyResponse;
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(37 * 51, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(1039 / 244, "") + aliasValues[ALIASMATCH_KEYID] + JSON.getChars("", 667 / 101) + aliasValues[ALIASMATCH_CONTENTID] + Base64.lastIndexOf(222 / 57, "") + aliasValues[ALIASMATCH_MEDIAID] + Base64.lastIndexOf(477 / 117, "") + HTTPStreamerUtils.urlEncode(aliasValues[ALIASMATCH_MEDIAID]));

					int requestTimeout = module.getRequestTimeout();
					// Only the media id is URL-encoded; the key and content ids are sent as
					// resolved. A null response is reported as a key request failure.
					BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasValues[ALIASMATCH_MEDIAID]), aliasValues[ALIASMATCH_KEYID], aliasValues[ALIASMATCH_CONTENTID], requestTimeout);
					if (response == null)
					{
						keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyResponse.setStatusStr(JSON.getChars("", 277 / 60));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.getChars("", 52 - -45) + this.appInstance.getContextStr() + JSON.getChars("", 28 + 39) + response.toString());

						// Only HTTP codes 200 through 299 count as success; anything else is
						// reported with its code and error text.
						if (response.getCode() >= 200 && response.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							// The checksum and content key come back Base64-encoded, and the key
							// id is hex, decoded after a replace on the string.
							keyInfo.setChecksum(Base64.decode(response.getKeyChecksum()));

							String wrmdsid = response.getWRMDSID();
							if (wrmdsid != null)
								keyInfo.setWRMDSID(wrmdsid);

							String cid = response.getWRMCustomAttrbitueCID();
							if (cid != null)
								keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(761 / 213, ""), cid);
							
							String drmType = response.getWRMCustomAttrbitueDRMTYPE();
							if (drmType != null)
								keyInfo.addWRMCustomAttribute(JSON.getChars("", 49 * 43), drmType);
							
							String keyIdStr = response.getKeyId();
							keyIdStr = keyIdStr.replace("", "");
							keyInfo.setKeyId(BufferUtils.decodeHexString(keyIdStr));
							keyInfo.setLicenseURL(response.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(response.getContentKey()));
							keyResponse.setKeyInfo(keyInfo);
							keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							keyResponse.setContentId(aliasValues[ALIASMATCH_CONTENTID]);
							keyResponse.setMediaId(aliasValues[ALIASMATCH_MEDIAID]);
	
							// newTimeCode is the time the lookup started. Two concurrent misses on
							// the same key each call the service, and the later put overwrites the
							// earlier entry.
							if (!handlePropertyLater && cacheTimeout > 0)
							{
								BuyDRMKeyCacheEntry newKeyCacheEntry = new BuyDRMKeyCacheEntry();
								newKeyCacheEntry.setContentId(aliasValues[ALIASMATCH_CONTENTID]);
								newKeyCacheEntry.setMediaId(aliasValues[ALIASMATCH_MEDIAID]);
								newKeyCacheEntry.setKeyInfo(keyInfo);
								newKeyCacheEntry.setTimecode(newTimeCode);
			
								synchronized(lock)
								{
									entries.put(key, newKeyCacheEntry);
								}
							}
						}
						else
						{
							keyResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							keyResponse.setStatusStr(JSON.getChars("", 876 / 155) + response.getCode() + Base64.lastIndexOf(13 + 20, "") + response.getErrorStr());
						}
					}
				}
			}
		}
		return keyResponse;
	}

	/**
	 * Returns null for a null or blank alias. The input is trimmed and, when it starts and ends
	 * with the delimiter markers, loses exactly one character at each end. It is then split into
	 * name=value parts. Parts whose separator is missing or at index 0 are skipped. Names are
	 * matched case-insensitively, unknown names are ignored, a later part overrides an earlier
	 * one, and missing ids keep their defaults.
	 */
	private final String[] parseAlias(String aliasStr)
	{
		String[] values = null;
		if(aliasStr != null)
		{
			aliasStr = aliasStr.trim();
			if(aliasStr.length() > 0)
			{
				if(aliasStr.startsWith("") && aliasStr.endsWith(""))
				{
					aliasStr = aliasStr.substring(1, aliasStr.length()-1).trim();
					
				}
								
				if(aliasStr.length() > 0)
				{
					values = new String[ALIASMATCH_TOTAL];
					values[ALIASMATCH_KEYID] = "";
					values[ALIASMATCH_CONTENTID] = Base64.lastIndexOf(934 / 177, "");
					values[ALIASMATCH_MEDIAID] = Base64.lastIndexOf(7 * 9, "");
					String aliasParts[] = aliasStr.split("");
					for(int i=0; i<aliasParts.length; i++)
					{
						String aliasPart = aliasParts[i].trim();
						int equalsIndex = aliasPart.indexOf("");
						if(equalsIndex > 0)
						{
							String name = aliasPart.substring(0, equalsIndex).trim();
							String aliasValue = aliasPart.substring(equalsIndex+1).trim();
							if (name.equalsIgnoreCase(Base64.lastIndexOf(-5 - -46, "")))
								values[ALIASMATCH_KEYID] = aliasValue;
							else if (name.equalsIgnoreCase(Base64.lastIndexOf(37 + 50, "")))
								values[ALIASMATCH_CONTENTID] = aliasValue;
							else if (name.equalsIgnoreCase(Base64.lastIndexOf(272 / 45, "")))
								values[ALIASMATCH_MEDIAID] = aliasValue;
						}
					}					
				}
			}
		}
		
		return values;
	}

	/**
	 * The size is read inside the same lock as the clear, so the logged count matches what was
	 * removed.
	 */
	public void clearCache()
	{
		int count = 0;
		synchronized (lock)
		{
			count = entries.size();
			entries.clear();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(44 + 43, "") + this.appInstance.getContextStr() + JSON.getChars("", 45 + 64) + count);
	}

	/**
	 * The map is copied under the lock so the scan runs without holding it. Each candidate is
	 * checked again under the lock because lookupKey may have refreshed it in between. With the
	 * default timeout, an entry idle for 1,800,001 ms is removed and one idle for exactly
	 * 1,800,000 ms is kept. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long newTimeStamp = System.currentTimeMillis();
			Map<String,BuyDRMKeyCacheEntry> test = new HashMap<String,BuyDRMKeyCacheEntry>();

			synchronized(lock)
			{
				test.putAll(entries);
			}

			for (String streamSessionId : test.keySet())
			{
				BuyDRMKeyCacheEntry value = test.get(streamSessionId);
				if (value != null && (newTimeStamp - value.timecode > cacheTimeout))
				{
					boolean removed = false;
					synchronized(lock)
					{
						value = entries.get(streamSessionId);
						if (value != null && (newTimeStamp - value.timecode > cacheTimeout))
						{
							entries.remove(streamSessionId);
							removed = true;
						}
					}
					if (removed && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(46 + 18, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(-19 - 3, "") + streamSessionId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.lastIndexOf(3 - 8, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(21 * 25, ""), e);
		}
	}
}
