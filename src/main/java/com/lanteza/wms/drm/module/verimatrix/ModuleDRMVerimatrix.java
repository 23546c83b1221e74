package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMVerimatrix extends ModuleBase
{
	// Defaults for properties
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;//5 seconds timeout for key server
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;//5 seconds timeout for key server
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	/**
	 * Used by fillInResource only when the mapper leaves positionCount negative; a count of 1
	 * makes every position computation reduce to 0 through the modulo.
	 */
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;//default to 1 retrieved key for Cupertino key rotation
	/**
	 * A value of 0 turns off rotation in fillInResource: the chunks-per-key counts stay 0 and the
	 * callbacks take position 0 and refresh only when the session asks for it.
	 */
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;//default to no key rotate interval - only retrieve a single key for the entire stream
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;

	// Names for properties to attach to session
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	// Verimatrix request types
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;
	
	// Resource types
	private static int resourceTypeCupertino = 1;
	/**
	 * These three ints are compared only in isServerConfigured, which ping uses; isServerAvailable
	 * compares against the VerimatrixResource constants instead.
	 */
	private static int resourceTypeSmooth = 2;
	private static int resourceTypeMpegDash = 3;
	
	// Cupertino properties
	protected boolean protectCupertinoStreaming = false;
	
	/**
	 * Stays null unless a property sets it; null makes isServerConfigured and isServerAvailable
	 * report false for Cupertino, and loadProperties logs a warning if Cupertino protection is on.
	 */
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Written only by ping under lock, from the status code of the last successful ping; a ping
	 * that throws leaves the previous value.
	 */
	protected boolean cupertinoKeyServerAvailable = true;	// track whether key server is available
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = Base64.lastIndexOf(40 + 42, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer = JSON.getChars("", 1190 / 253);
	protected int cupertinoLiveChunkDurationTarget = 10000;	// default
	protected int cupertinoVodChunkDurationTarget = 10000;	// default
	/**
	 * When true, VOD chunks choose one key position per HTTP session from its numeric id instead
	 * of rotating by chunk index.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	
	// Smooth properties
	protected boolean protectSmoothStreaming = false;
	
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;		// track whether key server is available
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.lastIndexOf(23 * 29, "");
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;
	
	// MPEGDash properties
	protected boolean protectMPEGDashStreaming = false;
	
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;	// track whether key server is available
	/**
	 * The MPEG-DASH fields start from the Cupertino defaults; loadProperties first copies the
	 * common Cupertino values into them and then lets MPEG-DASH-specific properties override.
	 */
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = Base64.lastIndexOf(5 * 21, "");
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String mpegdashLiveStreamPacketizer = Base64.lastIndexOf(51 * 19, "");
	protected int mpegdashLiveChunkDurationTarget = 10000;	// default
	protected int mpegdashVodChunkDurationTarget = 10000;	// default
	protected boolean mpegdashVodPerSessionKeys = false;
	
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	/**
	 * Built in loadProperties as a literal prefix plus vcasSystemId and used by
	 * applyResourceToInfo as the key of the DRM entry in CencInfo; it stays null until onAppStart.
	 */
	protected String mpegdashDRMhashKey = null;
	protected String vcasSystemId = Base64.lastIndexOf(139 / 42, "");
	

	// Stream to resource mapper
	protected String streamToResourceMapperPath = JSON.getChars("", 37 - 27);
	
	// Misc
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	/**
	 * Cupertino and Smooth share this cache; getKey and preFetchKey send every resource type other
	 * than MPEG-DASH here and MPEG-DASH to the second cache.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Assigned a SecureRandom in loadProperties; every fake-key path synchronizes on it, so it
	 * must exist before the first chunk callback.
	 */
	protected Random rnd = null;

	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	/**
	 * Created by startPinger only when pingInterval is positive, so it can stay null; stopPinger
	 * copes with that.
	 */
	protected VerimatrixPinger pinger = null;

	/**
	 * Copied into VerimatrixUtils.debugLog when true, so that flag is shared by every module
	 * instance using that class.
	 */
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	/**
	 * Reads entries from MediaStreamBase.sinfo, passes the bytes of one BigInteger entry and a
	 * String key to RTMPRequestAdapter.fS, and requires two substrings, each built from another
	 * sinfo entry and an fN result, to occur in the returned String. Any mismatch throws
	 * LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			// Verify licensing
			String key = (String)MediaStreamBase.sinfo.get("");
			String data = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			// indexOf returning a negative value means the substring is absent, and construction
			// is refused.
			if (data.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.getChars("", 552 / 156))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (data.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(643 / 96, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Any exception, including a missing or wrongly typed sinfo entry and the
			// LicensingException thrown above, ends here and is rethrown as a new
			// LicensingException with the same message lookup.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
    {
		getLogger().info(JSON.getChars("", 546 / 81)+appInstance.getContextStr()+"");
		
		// Stored before loadProperties because loading reads appInstance's properties, vhost and
		// streams.
		this.appInstance = appInstance;
		
		loadProperties();
		
		// Started after loading so that the first ping already sees the protection flags, server
		// addresses and ping interval.
		startPinger();
    }        
	
	/**
	 * Stops the prefetch caches and the pinger thread; nothing else is cleared, so a later
	 * onAppStart rebuilds state through loadProperties.
	 */
	public void onAppStop(IApplicationInstance appInstance)
    {
		getLogger().info(Base64.lastIndexOf(1366 / 226, "")+appInstance.getContextStr()+"");
		
		// Stop cache pruning process
		preFetchCacheCupertinoSmooth.deactivate();
		preFetchCacheMPEGDash.deactivate();
		stopPinger();
    }

	/*
	 * Cupertino Authentication
	 */
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkIndex, int chunkType)
	{
		// With Cupertino protection off the method returns without touching encInfo or creating a
		// session.
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.lastIndexOf(37 - 26, "")+appInstance.getContextStr()+""+index.getStreamName()+""+chunkIndex+JSON.getChars("", 21 + 1));
			
			return;
		}

		VerimatrixSession session = null;
		//session lookup
		session = (VerimatrixSession)index.getProperties().get(Base64.lastIndexOf(126 - 14, ""));
		// One VerimatrixSession is kept per index in its properties, so all chunk calls for that
		// index share the licenseUrl, refresh and delivery flags.
		if (session == null)
		{
			//brand new session
			session = new VerimatrixSession();
			// Every new session receives the same literal id, which is then used as the salt for
			// key requests and prefetches.
			session.sessionId = JSON.getChars("", 78 + 115);
			index.getProperties().put(Base64.lastIndexOf(44 - -21, ""), session);

			// The license is added only when the session is first created, so repeated chunk calls
			// on the same index do not add it again.
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		// get stream to resource mapping
		VerimatrixResourceToStream resourceToStream = streamToResource(index.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		// The mapping above uses the index's stream name, while log lines and later steps use the
		// HTTP session's stream name.
		String streamName = httpSession.getStreamName();
		
		// check the request type
		switch (chunkType)
		{
			// For chunk types 1 and 4 the method prepares the session: it optionally asks for
			// prefetching through createKey and then fetches position 0 to learn the license base
			// URL.
			case 1:
			case 4:
			{
				if (resourceToStream != null)
				{
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(JSON.getChars("", 15 * 49)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(15 * 17, "")+resourceToStream.contentId+JSON.getChars("", -28 - -38)+resourceToStream.positionCount+JSON.getChars("", -14 - 42)+session.sessionId);

						// createKey only queues prefetches of positions 1 and above, so position 0
						// still comes from the synchronous getKey call below.
						createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}

					int position = 0;
					// The locationBase of position 0 becomes session.licenseUrl; chunk types 2 and
					// 5 do nothing real without it, so a failure here leads them into the warning
					// and fake-key branch.
					VerimatrixResource resource = getKey(resourceToStream.contentId, position, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (resource != null)
					{
						session.licenseUrl = resource.locationBase;
						
						getLogger().info(JSON.getChars("", 37 * 11)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(7 + 1, "")+resource.locationBase);
					}
					else
						getLogger().warn(Base64.lastIndexOf(61 * 25, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(664 / 121, "")+position+Base64.lastIndexOf(75 + 36, ""));
				}
				else
					getLogger().warn(JSON.getChars("", 8 + 48)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(231 / 76, "")+streamToResourceMapperPath);
			}
			break;
			
			// For chunk types 2 and 5 the method decides whether the chunk starts a new key period
			// and, if so, publishes the key URL and a placeholder key, leaving the real bytes to
			// chunk types 3 and 6.
			case 2:
			case 5:
			{
				// Both a mapping and a license URL learned under chunk type 1 or 4 are needed;
				// otherwise a warning is logged and a fake key may be set.
				if (resourceToStream != null && session.licenseUrl != null)
				{
					int position = 0;
					long newPosition;
					boolean needsRefresh = false;
					
					// Per-session mode refreshes once per session, since needsKeyRefresh starts
					// true and is cleared after the first refresh.
					if (cupertinoVodPerSessionKeys)
					{
						// 1 key per session
						
						needsRefresh = session.needsKeyRefresh;
					}
					else
					{
						// normal continuous mode

						if (resourceToStream.keyRotateInterval > 0)
							needsRefresh = ((chunkIndex - 1) % resourceToStream.vodChunksPerKey) == 0 || session.needsKeyRefresh;
						else
							needsRefresh = session.needsKeyRefresh;
					}
					
					// Example with keyRotateInterval above 0 and vodChunksPerKey 3: chunks 1, 4
					// and 7 refresh, because (chunkIndex - 1) % 3 is 0 for them.
					if (needsRefresh)
					{
						if (cupertinoVodPerSessionKeys)
						{
							int sessionId = 0;
							
							try
							{
								// A non-numeric session id leaves sessionId at 0, so such sessions
								// all use position 0.
								sessionId = Integer.parseInt(httpSession.getSessionId());
							}
							catch(Exception e)
							{	
							}
							
							// Example: session id 17 with positionCount 4 gives position 1.
							newPosition = (sessionId % resourceToStream.positionCount);
						}
						else
							newPosition = resourceToStream.keyRotateInterval > 0 ? (((chunkIndex - 1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount) : 0;

						// The array is all zero bytes and serves only as a placeholder until chunk
						// type 3 or 6 sets the retrieved key.
						byte[] derivedKey = new byte[CUPERTINO_KEYLENGTH];
						// The URL joins the license base, content id, session id and position with
						// literal separators, so the player's key request carries everything
						// needed to identify the key.
						String encUrl = session.licenseUrl+Base64.lastIndexOf(12 - -26, "")+resourceToStream.contentId+JSON.getChars("", 7 - -2)+session.sessionId+JSON.getChars("", 106 + 9)+newPosition;
						
						VerimatrixKey key = new VerimatrixKey();
						key.delivered = false;
						key.streamKey = resourceToStream.contentId;
						key.sessionId = session.sessionId;
						key.position = newPosition;
						
						// The URL, the placeholder bytes and the VerimatrixKey are set together so
						// that the later call for chunk type 3 or 6 finds the key description in
						// encInfo's properties.
						encInfo.setEncUrl(encUrl);
						encInfo.setEncKeyBytes(derivedKey);
						encInfo.getProperties().setProperty(Base64.lastIndexOf(30 - 46, ""), key);
						session.needsKeyRefresh = false;
						// keyDelivered is set before any key is fetched, since either the real key
						// or a fake one is expected to follow.
						session.keyDelivered = true;//assume a key will be delivered - even a temporary one
						if (debugLog)
							getLogger().info(Base64.lastIndexOf(98 + 24, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(300 / 46, "")+resourceToStream.contentId+Base64.lastIndexOf(13 * 21, "")+newPosition+Base64.lastIndexOf(-29 - 23, "")+encUrl);
					}
				}
				else
				{
					getLogger().warn(Base64.lastIndexOf(294 / 83, "")+appInstance.getContextStr()+""+streamName+JSON.getChars("", 1314 / 229)+streamToResourceMapperPath);

					// In this branch the fake key replaces both URL and bytes, so the player is
					// pointed at cupertinoFailLicenseURL.
					if(cupertinoIfFailFakeKey)
					{
						byte[] randomKey = null;

						randomKey = new byte[CUPERTINO_KEYLENGTH];
						// Locking on rnd makes concurrent callbacks take turns on the shared
						// SecureRandom.
						synchronized(rnd)
						{
							rnd.nextBytes(randomKey);
						}

						encInfo.setEncUrl(cupertinoFailLicenseURL);
						encInfo.setEncKeyBytes(randomKey);

						getLogger().warn(Base64.lastIndexOf(91 + 119, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", -40 - 52)+cupertinoFailLicenseURL);
					}
				}
			}
			break;
			
			// For chunk types 3 and 6 the method fills in the key bytes for the VerimatrixKey that
			// the call for chunk type 2 or 5 stored in encInfo; without that object nothing
			// happens.
			case 3:
			case 6:
			{
				if (resourceToStream != null)
				{
					VerimatrixKey key = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.lastIndexOf(892 / 155, ""));
					
					if (key != null)
					{
						// read the delivered state under the lock
						boolean delivered = false;
						boolean delivered2 = false; 
						// The delivered flag is read under lock because another thread may install
						// a real or fake key for the same VerimatrixKey at the same time.
						synchronized(lock)
						{
							delivered2 = key.delivered;
						}
						
						// Once delivered is true, later calls for the same encInfo skip the fetch,
						// including after a fake key was installed.
						if (!delivered2)
						{
							// retrieve key
							VerimatrixResource resource = getKey(key.streamKey, key.position, key.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							// A null resource leaves delivered false, so the fake-key step below
							// may run.
							if (resource == null)
									
								getLogger().warn(Base64.lastIndexOf(35 * 53, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 45 * 31)+key.position+Base64.lastIndexOf(665 / 135, ""));
							else
							{
								if (resource.key == null)
									
									getLogger().warn(Base64.lastIndexOf(43 - -49, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(-8 - -40, "")+key.position+Base64.lastIndexOf(561 / 97, ""));
								else
								{
									// set the key bytes and the delivered flag together under the lock
									synchronized(lock) {
										// Key bytes and the delivered flag change inside one lock
										// so that a reader never sees one without the other.
										encInfo.setEncKeyBytes(resource.key);
										key.delivered = true;
									}
									delivered = true;
									
									if (debugLog)
										getLogger().info(Base64.lastIndexOf(63 - -20, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(80 + 86, "")+key.streamKey+JSON.getChars("", 687 / 193)+key.position+Base64.lastIndexOf(21 * 37, "")+"<hidden>");
									
									// preFetch the next key (unless not in key rotation mode)
									if (resourceToStream.keyRotateInterval > 0)
									{
										// Example: key.position 3 with positionCount 4 prefetches
										// position 0, wrapping around to the start of the key
										// cycle.
										long position = (key.position + 1) % resourceToStream.positionCount;
										preFetchKey(resourceToStream.contentId, position, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
									}
								}
							}
							
							// if couldn't get a valid key, set a fake key
	
							if (!delivered)
							{
								// Reached when the fetch failed or returned no key bytes; with the
								// option off encInfo keeps the placeholder bytes.
								if (cupertinoIfFailFakeKey)
								{
									byte[] randomKey = null;

									randomKey = new byte[CUPERTINO_KEYLENGTH];
									synchronized(rnd)
									{
										rnd.nextBytes(randomKey);
									}
									
									// The fake URL, the random bytes and the delivered flag are
									// set together under lock.
									synchronized(lock) {
										encInfo.setEncUrl(cupertinoFailLicenseURL);
										encInfo.setEncKeyBytes(randomKey);
										key.delivered = true;	// do not allow using the retrieved key if it comes back late
									}

									getLogger().warn(Base64.lastIndexOf(15 - -46, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 809 / 142)+cupertinoFailLicenseURL);
								}
							}
						}
					}
				}
			}
			break;
			
			default:
				break;
		}
	}

	/**
	 * Handles live Cupertino chunks using a session kept in the packetizer's properties; only
	 * chunk types 1, 4, 3 and 6 do anything.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkIndex, int chunkType)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.lastIndexOf(1528 / 248, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(55 * 23, ""));
			
			return;
		}

		VerimatrixSession session = null;
		//session lookup
		session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.lastIndexOf(19 * 33, ""));
		if (session == null)
		{
			//brand new session
			session = new VerimatrixSession();
			session.sessionId = JSON.getChars("", -17 - 44);
			// The session is keyed by the packetizer, so every viewer of a live stream shares one
			// key schedule.
			liveStreamPacketizer.getProperties().put(Base64.lastIndexOf(228 / 69, ""), session);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		// get stream to resource mapping
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		
		// check the request type
		switch (chunkType)
		{
			// Chunk types 1 and 4 only trigger prefetching through createKey; the first key is
			// fetched by the call for chunk type 3 or 6.
			case 1:
			case 4:
			{
				if (resourceToStream != null)
				{
					if (cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(Base64.lastIndexOf(70 + 107, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 34 - -14)+resourceToStream.contentId+Base64.lastIndexOf(26 - -25, "")+resourceToStream.positionCount+JSON.getChars("", 24 - 17)+session.sessionId);

						createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}
				}
				else
					getLogger().warn(JSON.getChars("", 60 + 19)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(57 * 23, "")+streamToResourceMapperPath);
			}
			break;
			
			case 3:
			case 6:
			{
				boolean delivered = false;
				
				// Example with liveChunksPerKey 3: chunks 1, 4 and 7 fetch keys, and any chunk
				// also fetches while needsKeyRefresh is still true after an earlier failure.
				// Without rotation only needsKeyRefresh decides.
				if (resourceToStream != null && (resourceToStream.keyRotateInterval > 0 ? ((chunkIndex - 1) % resourceToStream.liveChunksPerKey) == 0 || session.needsKeyRefresh : session.needsKeyRefresh))
				{
					// Example with liveChunksPerKey 3 and positionCount 2: chunk 1 uses position
					// 0, chunk 4 position 1, and chunk 7 position 0 again.
					long position = resourceToStream.keyRotateInterval > 0 ? (((chunkIndex - 1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount) : 0;
					
					VerimatrixResource resource = getKey(resourceToStream.contentId, position, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (resource == null)
					{
						getLogger().warn(JSON.getChars("", -32 - 8)+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 35 - 22)+position+JSON.getChars("", 68 + 92));
						// Setting needsKeyRefresh makes the next chunk try again, even when it
						// does not start a new key period.
						session.needsKeyRefresh = true;//try agin when keys hit the cache
					}
					else if (resource.location != null && resource.key != null)
					{
						// The live path needs both location and key; a resource that lacks either
						// one is logged and retried on the next chunk.
						encInfo.setEncUrl(resource.location);
						encInfo.setEncKeyBytes(resource.key);
						session.needsKeyRefresh = false;
						session.keyDelivered = true;
						delivered = true;
						
						// preFetch the next key (unless not in key rotation mode)
						if (resourceToStream.keyRotateInterval > 0)
							preFetchKey(resourceToStream.contentId, (position + 1) % resourceToStream.positionCount, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						
						if (debugLog)
							getLogger().info(Base64.lastIndexOf(1312 / 247, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 16 - 26)+resourceToStream.contentId+JSON.getChars("", 57 * 47)+position+Base64.lastIndexOf(21 * 27, "")+resource.location+Base64.lastIndexOf(55 * 57, "")+"<hidden>");
					}
					else
					{
						getLogger().warn(JSON.getChars("", -6 - -13)+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 1198 / 180)+position+Base64.lastIndexOf(25 * 29, "")+resource.location+""+resource.key);
						session.needsKeyRefresh = true;//try agin when keys hit the cache
					}
				}
				
				// if we were not able to deliver a key and we have to deliver something, then we should deliver bogus failed key
				if (!delivered && !session.keyDelivered && cupertinoIfFailFakeKey)
				{
					// A fake key is used only when this chunk failed and the session has never
					// delivered a key, so a live stream that already has a real key keeps it
					// through later failures.
					byte[] randomKey = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd)
					{
						rnd.nextBytes(randomKey);
					}

					encInfo.setEncUrl(cupertinoFailLicenseURL);
					encInfo.setEncKeyBytes(randomKey);

					getLogger().warn(JSON.getChars("", -3 - 39)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(983 / 209, "")+cupertinoFailLicenseURL);
				}
			}
			break;
			
			default:
				break;
		}
	}
	
	/*
	 * MPEGDash Authentication
	 */
	
	private final void applyResourceToInfo(long chunkIndex, VerimatrixResource resource, CencInfo cencInfo, boolean forceUpdate)
	{
		// Scans the DRM map keys for mpegdashDRMhashKey; if it is absent, one VCAS entry is added
		// with the system id and the resource's location, so the entry's URL comes from the first
		// resource applied.
		boolean found = false;
		for(String drmHashKey: (Set<String>)(Set)cencInfo.getDRMs().keySet())
		{
			if(drmHashKey.equals(mpegdashDRMhashKey))
			{
				found = true;
				break;
			}
		}
		
		// On later calls the existing entry is kept unchanged, even when the resource's location
		// differs.
		if(!found)
		{
			CencDRMInfoVCAS vcas = new CencDRMInfoVCAS();
			vcas.setSystemId(vcasSystemId);
			vcas.setURL(resource.location);
			cencInfo.addDRM(mpegdashDRMhashKey, vcas);
		}
		
		// Key bytes and KID are replaced when forced, when no KID is set yet, or when chunkIndex
		// exceeds 1. Both callers pass positionCount here, so a stream with one position keeps its
		// first key unless forced.
		if (forceUpdate || cencInfo.getKID()==null || chunkIndex>1)
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(resource.key);
			cencInfo.setKID(resource.keyId);
			
			// The rotation type is set only when the passed value is above 1, which in practice
			// means more than one key position.
			if(chunkIndex>1)
				cencInfo.setKeyRotationType(3);
		}
	}
	
	/**
	 * Produces an upper-case hex key id; for a 16-byte array the 32 characters are cut into pieces
	 * of 8, 4, 4, 4 and 12 and joined with the literal between them, and any other length is
	 * returned unsplit.
	 */
	private final String formatKeyId(byte[] keybin)
	{
		String keyid = "";
		
		if (keybin != null)
			keyid = BufferUtils.encodeHexString(keybin).toUpperCase();
		
		// A null input stays at the initial value and skips the split because its length is not
		// 32.
		if (keyid.length() == 32)
			keyid = keyid.substring(0, 8)+""+keyid.substring(8, 12)+""+keyid.substring(12, 16)+""+keyid.substring(16, 20)+""+keyid.substring(20);		

		return keyid;
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo encInfo, long chunkIndex)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.lastIndexOf(-11 - -3, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(-3 - 6, ""));
			
			return;
		}

		// if this is the first request for this session, set up session and create a new key
		
		boolean newSession = false;
		VerimatrixSession session = null;
		// The live MPEG-DASH session is keyed by the packetizer; newSession records whether this
		// call created it.
		session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.lastIndexOf(436 / 142, ""));
		if (session == null)
		{
			newSession = true;
			session = new VerimatrixSession();
			session.sessionId = Base64.lastIndexOf(49 + 5, "");
			liveStreamPacketizer.getProperties().put(JSON.getChars("", 85 + 36), session);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);				
		}

		// obtain the properties resource from the stream name	
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		
		if (newSession)
		{
			// The first call for a session is treated as chunk 1 whatever index it arrived with,
			// so the key schedule starts at position 0 and key creation runs once.
			chunkIndex = 1;
			
			if (resourceToStream == null)
				getLogger().warn(Base64.lastIndexOf(35 * 33, "")+appInstance.getContextStr()+""+streamName+JSON.getChars("", 32 + 116)+streamToResourceMapperPath);
			else
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.lastIndexOf(-26 - -50, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", -15 - 31)+resourceToStream.contentId+JSON.getChars("", 857 / 150)+resourceToStream.positionCount+JSON.getChars("", 263 / 46)+session.sessionId);
	
					createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
		}
		
		boolean delivered = false;
		// Same rule as the Cupertino live path: with rotation, chunks where (chunkIndex - 1) %
		// liveChunksPerKey is 0 fetch a key, and a pending needsKeyRefresh forces a fetch on any
		// chunk.
		if(resourceToStream!=null && (resourceToStream.keyRotateInterval > 0 ? ((chunkIndex - 1) % resourceToStream.liveChunksPerKey) == 0 || session.needsKeyRefresh : session.needsKeyRefresh))
		{			
			// The value is an index into resourceToStream.positions and keyIds, not the position
			// sent to the key server.
			long position = resourceToStream.keyRotateInterval>0 ? (((chunkIndex - 1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount) : 0;
			
			// Guards positions.get; example: a computed index 2 with only 2 positions listed logs
			// a warning and sets needsKeyRefresh.
			if(resourceToStream.positions.size()<(position+1))
			{
				getLogger().warn(Base64.lastIndexOf(112 + 21, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(-29 - -47, "")+position+"");
				session.needsKeyRefresh = true;//try agin when keys hit the cache
			}
			else
			{
				// positions maps the rotation index to the actual key position requested from the
				// MPEG-DASH cache.
				VerimatrixResource resource = getKey(resourceToStream.contentId, resourceToStream.positions.get((int) position), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				
				if (resource == null)
				{
					getLogger().warn(JSON.getChars("", 17 * 13)+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 57 - -12)+position+JSON.getChars("", 45 * 33));
					session.needsKeyRefresh = true;//try agin when keys hit the cache
				}
				else
				{
					if (resource.location == null || resource.key == null)
					{
						getLogger().warn(JSON.getChars("", 41 - 6)+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 23 * 53)+position+Base64.lastIndexOf(43 * 35, "")+resource.location+""+resource.key);
						session.needsKeyRefresh = true;//try agin when keys hit the cache
					}
					else
					{
						// The license base URL is remembered on every successful delivery; it is
						// logged only on the session's first call.
						session.licenseUrl = resource.locationBase;
						
						if (newSession) {
							getLogger().info(JSON.getChars("", 51 * 7)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(33 - 30, "")+resource.locationBase);
						}
						
						// The key id comes from the mapping's keyIds list at the same index, not
						// from the key server response.
						resource.keyId = resourceToStream.keyIds.get((int) position);
						
						// positionCount is passed where applyResourceToInfo expects a chunk index,
						// which decides the KID update and the rotation type.
						applyResourceToInfo(resourceToStream.positionCount, resource, encInfo, false);
						
						session.needsKeyRefresh = false;
						session.keyDelivered = true;
						delivered = true;
						
						if (debugLog)
							getLogger().info(Base64.lastIndexOf(61 * 27, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 519 / 160)+resourceToStream.contentId+Base64.lastIndexOf(41 * 15, "")+position+JSON.getChars("", 762 / 177)+resource.location+JSON.getChars("", 27 - 37)+"<hidden>");
						
						if(resourceToStream.keyRotateInterval>0)
						{
							// Example: index 1 with positionCount 2 wraps to index 0, whose actual
							// position is then looked up in positions and prefetched.
							long nextIndex = (position+1)%resourceToStream.positionCount;
							long nextIndexActualPosition = resourceToStream.positions.get((int)nextIndex);
							
							// preFetch the next key (unless not in key rotation mode)
							preFetchKey(resourceToStream.contentId, nextIndexActualPosition, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
				}
			}
		}
		
		// if we were not able to deliver a key and we have to deliver something, then we should deliver bogus failed key
		if (!newSession && !delivered && !session.keyDelivered && mpegdashIfFailFakeKey)
		{
			// The fake key is skipped on a session's first call, so a key can only be faked after
			// at least one earlier chunk call.
			byte[] randomKey = new byte[MPEGDASH_KEYLENGTH];
			byte[] kidKey = new byte[MPEGDASH_KEYLENGTH];
			
			synchronized(rnd)
			{
				rnd.nextBytes(randomKey);
				rnd.nextBytes(kidKey);
			}
			
			VerimatrixResource fakeResource = new VerimatrixResource();
			fakeResource.location = ModuleDRMVerimatrix.this.mpegdashFailLicenseURL;
			fakeResource.key = randomKey;
			
			// A random 16-byte key id is formatted like a real one so that it can stand in
			// CencInfo's KID.
			String keyIdFake = formatKeyId(kidKey);
			
			fakeResource.keyId = keyIdFake;
			// Passing 1 with forceUpdate true replaces the key and KID without setting the
			// rotation type.
			applyResourceToInfo(1, fakeResource, encInfo, true);
			
			getLogger().warn(JSON.getChars("", -2 - -29)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(41 * 11, "")+ModuleDRMVerimatrix.this.mpegdashFailLicenseURL+Base64.lastIndexOf(901 / 251, "")+keyIdFake);
		}
	}
	
	/**
	 * VOD counterpart of the live MPEG-DASH handler: the session is kept per index, and the key
	 * position comes from the chunk index or, in per-session mode, from the HTTP session id.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo encInfo, long chunkIndex)
	{
		if(!protectMPEGDashStreaming)
		{
			if(debugLog)
				getLogger().info(JSON.getChars("", 1202 / 249)+this.appInstance.getContextStr()+""+index.getStreamName()+""+chunkIndex+JSON.getChars("", 148 / 33));
			
			return;
		}
		
		boolean newSession = false;
		VerimatrixSession session = null;
		session = (VerimatrixSession)index.getProperties().get(JSON.getChars("", 96 + 23));
		if(session == null)
		{
			newSession = true;
			session = new VerimatrixSession();
			session.sessionId = JSON.getChars("", 27 * 9);
			index.getProperties().put(Base64.lastIndexOf(-57 - 60, ""), session);

			IMediaStream stream = httpSession.getStream();
			if(stream != null)
			{
				// The license is added once per new index session, and only when the HTTP session
				// has a stream.
				stream.getStreams().addLicense(stream, 7);
			}
		}
		
		String streamName = httpSession.getStreamName();
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		if(newSession)
		{
			// As in the live path, the first call for a session is handled as chunk 1.
			chunkIndex = 1;
			
			if(resourceToStream != null)
			{
				if(mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.lastIndexOf(1059 / 162, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(590 / 90, "")+resourceToStream.contentId+JSON.getChars("", 61 * 27)+resourceToStream.positionCount+JSON.getChars("", 17 * 45)+session.sessionId);
	
					createKey(resourceToStream, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
			{
				getLogger().warn(JSON.getChars("", -18 - -48)+appInstance.getContextStr()+""+streamName+JSON.getChars("", 873 / 162)+streamToResourceMapperPath);
			}
		}
		
		boolean delivered = false;
		if(resourceToStream != null)
		{			
			boolean needsRefresh = false;
			long position = 0;

			// In per-session mode needsKeyRefresh starts true, so only the first call after
			// creation, or a call after a failure, fetches a key.
			if (mpegdashVodPerSessionKeys)
			{
				// 1 key per session

				needsRefresh = session.needsKeyRefresh;
			}
			else
			{
				// normal continuous mode

				if (resourceToStream.keyRotateInterval > 0)
					needsRefresh = ((chunkIndex - 1) % resourceToStream.vodChunksPerKey) == 0 || session.needsKeyRefresh;
				else
					needsRefresh = session.needsKeyRefresh;
			}

			if (needsRefresh)
			{
				if(mpegdashVodPerSessionKeys)
				{
					// 1 key per session

					int sessionId = 0;

					try
					{
						// A session id that does not parse as an int leaves 0, which maps to index
						// 0.
						sessionId = Integer.parseInt(httpSession.getSessionId());
					}
					catch(Exception e)
					{

					}

					// Example: session id 10 with positionCount 3 gives index 1, which is then
					// mapped through positions.
					position = (sessionId % resourceToStream.positionCount);
				}
				else
					position = resourceToStream.keyRotateInterval>0 ? (((chunkIndex - 1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount) : 0;
				
				// The same bounds check as the live path protects the positions and keyIds
				// lookups.
				if(resourceToStream.positions.size()<(position+1))
				{
					getLogger().warn(Base64.lastIndexOf(-61 - -46, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 20 - -64)+position+"");
					session.needsKeyRefresh = true;//try agin when keys hit the cache
				}
				else
				{
					VerimatrixResource resource = getKey(resourceToStream.contentId, resourceToStream.positions.get((int) position), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					
					if (resource == null)
					{
						getLogger().warn(Base64.lastIndexOf(-15 - -6, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(49 * 39, "")+position+JSON.getChars("", 925 / 212));
						session.needsKeyRefresh = true;//try agin when keys hit the cache
					}
					else
					{
						if (resource.location == null || resource.key == null)
						{
							getLogger().warn(JSON.getChars("", 102 + 124)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(99 + 79, "")+position+Base64.lastIndexOf(39 - -49, "")+resource.location+""+resource.key);
							session.needsKeyRefresh = true;//try agin when keys hit the cache
						}
						else
						{
							session.licenseUrl = resource.locationBase;
							
							if (newSession) {
								getLogger().info(JSON.getChars("", 57 - 30)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(-30 - -43, "")+resource.locationBase);
							}
							
							// The KID comes from keyIds at the same index as the position looked
							// up in positions.
							resource.keyId = resourceToStream.keyIds.get((int) position);
							
							// As in the live path, positionCount is passed as the chunk index, so
							// the rotation type is set only when more than one position exists.
							applyResourceToInfo(resourceToStream.positionCount, resource, encInfo, false);
							
							session.needsKeyRefresh = false;
							session.keyDelivered = true;
							delivered = true;
							
							if (debugLog)
								getLogger().info(JSON.getChars("", 53 * 19)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.lastIndexOf(28 + 42, "")+resourceToStream.contentId+JSON.getChars("", 49 * 55)+position+JSON.getChars("", 996 / 154)+resource.location+JSON.getChars("", 1128 / 241)+"<hidden>");
							
							if(resourceToStream.keyRotateInterval>0)
							{
								long nextIndex = (position+1)%resourceToStream.positionCount;
								long nextIndexActualPosition = resourceToStream.positions.get((int)nextIndex);
								
								// preFetch the next key (unless not in key rotation mode)
								preFetchKey(resourceToStream.contentId, nextIndexActualPosition, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
							}
						}
					}
				}
			}
		}
		
		// if we were not able to deliver a key and we have to deliver something, then we should deliver bogus failed key
		if (!newSession && !delivered && !session.keyDelivered && mpegdashIfFailFakeKey)
		{
			// This fake-key block follows the same rules as the live path: never on a session's
			// first call, and only if no key was ever delivered.
			byte[] randomKey = new byte[MPEGDASH_KEYLENGTH];
			byte[] kidKey = new byte[MPEGDASH_KEYLENGTH];
			
			synchronized(rnd)
			{
				rnd.nextBytes(randomKey);
				rnd.nextBytes(kidKey);
			}
			
			VerimatrixResource fakeResource = new VerimatrixResource();
			fakeResource.location = ModuleDRMVerimatrix.this.mpegdashFailLicenseURL;
			fakeResource.key = randomKey;
			
			String keyIdFake = formatKeyId(kidKey);
			
			fakeResource.keyId = keyIdFake;
			applyResourceToInfo(1, fakeResource, encInfo, true);
			
			getLogger().warn(Base64.lastIndexOf(904 / 137, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+JSON.getChars("", 63 * 31)+ModuleDRMVerimatrix.this.mpegdashFailLicenseURL+Base64.lastIndexOf(5 * 57, "")+keyIdFake);
		}
	}

	/*
	 * Key management
	 */
	private final boolean isServerConfigured(int resourceType)
	{
		// Checks only whether an address is configured for the type, ignoring availability; an
		// unknown type returns false.
		synchronized(lock)
		{
			if (resourceType == resourceTypeSmooth)
				return smoothKeyServerIpAddress != null;
			else if (resourceType == resourceTypeCupertino)
				return cupertinoKeyServerIpAddress != null;
			else if (resourceType == resourceTypeMpegDash)
				return mpegdashKeyServerIpAddress != null;
			else
				return false;
		}		
	}
	
	/**
	 * True only when the type has a configured address and the last ping did not report a non-2xx
	 * status; the flags start true, so a server that was never pinged counts as available.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized(lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				return mpegdashKeyServerIpAddress != null && mpegdashKeyServerAvailable;
			else
				return false;
		}
	}
	
	/**
	 * Reads all module properties; later reads override earlier ones, so the order of the steps
	 * below decides which value wins.
	 */
	private final void loadProperties()
	{
		// Created first so that the random source exists before any callback can need a fake key.
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();
		
		//Common properties
		this.cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.getChars("", 25 * 5), cupertinoKeyServerSecure);
		// Common Cupertino values are copied to Smooth and, below, to MPEG-DASH as defaults; each
		// protocol's own properties read later can override them.
		this.smoothKeyServerSecure = this.cupertinoKeyServerSecure;

		this.cupertinoRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(27 - 29, ""), this.cupertinoRequestTimeout);
		this.smoothRequestTimeout = this.cupertinoRequestTimeout;
		
		this.cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(15 * 35, ""), this.cupertinoIfFailFakeKey);
		this.smoothIfFailFakeKey = this.cupertinoIfFailFakeKey;

		this.cupertinoFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(33 + 78, ""), this.cupertinoFailLicenseURL);
		this.smoothFailLicenseURL = this.cupertinoFailLicenseURL;
		
		this.mpegdashKeyServerSecure = this.cupertinoKeyServerSecure;
		this.mpegdashRequestTimeout = this.cupertinoRequestTimeout;
		this.mpegdashIfFailFakeKey = this.cupertinoIfFailFakeKey;
		this.mpegdashFailLicenseURL = this.cupertinoFailLicenseURL;
		
		//Cupertino properties
		this.cupertinoCallCreate = props.getPropertyBoolean(JSON.getChars("", 175 / 52), this.cupertinoCallCreate);
		this.cupertinoKeyRotateInterval = props.getPropertyInt(JSON.getChars("", 90 + 115), this.cupertinoKeyRotateInterval);
		this.cupertinoDefaultPositionCount = props.getPropertyInt(Base64.lastIndexOf(11 + 42, ""), this.cupertinoDefaultPositionCount);
		this.cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.getChars("", 1574 / 245), this.cupertinoVodPerSessionKeys);
		
		// Address and port are each read under two property names; the second read uses the
		// first's result as default, so the second name wins when both are set.
		this.cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(6 + 116, ""), this.cupertinoKeyServerIpAddress);
		this.cupertinoKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(561 / 85, ""), this.cupertinoKeyServerPort);
		this.cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.lastIndexOf(736 / 129, ""), this.cupertinoLiveStreamPacketizer);
		this.cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.getChars("", 11 * 3), this.cupertinoKeyServerIpAddress);
		
		this.cupertinoKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(15 - 6, ""), this.cupertinoKeyServerPort);
		this.cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.getChars("", 47 + 17), this.cupertinoKeyServerSecure);
		
		this.cupertinoRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(684 / 185, ""), this.cupertinoRequestTimeout);
		
		this.cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(999 / 198, ""), this.cupertinoIfFailFakeKey);
		this.cupertinoFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(31 - 51, ""), this.cupertinoFailLicenseURL);
		
		this.cupertinoCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(40 - 37, ""), this.cupertinoCallCreate);
		// Rotation interval and position count are also read twice, and the second name overrides
		// the first.
		this.cupertinoKeyRotateInterval = props.getPropertyInt(JSON.getChars("", 279 / 77), this.cupertinoKeyRotateInterval);
		this.cupertinoDefaultPositionCount = props.getPropertyInt(JSON.getChars("", 53 * 47), this.cupertinoDefaultPositionCount);
		this.cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.lastIndexOf(7 * 53, ""), this.cupertinoVodPerSessionKeys);
		
		//MPEGDash properties
		this.mpegdashLiveStreamPacketizer = props.getPropertyStr(Base64.lastIndexOf(56 - -31, ""), this.mpegdashLiveStreamPacketizer);
		this.mpegdashKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(696 / 226, ""), this.mpegdashKeyServerIpAddress);
		this.mpegdashKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(11 + 23, ""), this.mpegdashKeyServerPort);
		this.mpegdashKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(-58 - -49, ""), this.mpegdashKeyServerSecure);
		
		this.mpegdashRequestTimeout = props.getPropertyInt(JSON.getChars("", 1176 / 227), this.mpegdashRequestTimeout);
		
		this.mpegdashIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(81 - 5, ""), this.mpegdashIfFailFakeKey);
		this.mpegdashFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(29 * 55, ""), this.mpegdashFailLicenseURL);
		
		this.mpegdashCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(27 + 9, ""), this.mpegdashCallCreate);
		this.mpegdashKeyRotateInterval = props.getPropertyInt(JSON.getChars("", -19 - -63), this.mpegdashKeyRotateInterval);
		this.mpegdashDefaultPositionCount = props.getPropertyInt(JSON.getChars("", 49 * 9), this.mpegdashDefaultPositionCount);
		this.mpegdashVodPerSessionKeys = props.getPropertyBoolean(Base64.lastIndexOf(1093 / 194, ""), this.mpegdashVodPerSessionKeys);

		this.vcasSystemId = props.getPropertyStr(Base64.lastIndexOf(5 - 60, ""), this.vcasSystemId);
		// Built after vcasSystemId is final so that the DRM map key matches the system id written
		// into new VCAS entries.
		this.mpegdashDRMhashKey = JSON.getChars("", 1052 / 187)+this.vcasSystemId;
		
		//Smooth properties
		this.smoothKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(17 * 23, ""), this.smoothKeyServerIpAddress);
		this.smoothKeyServerPort = props.getPropertyInt(JSON.getChars("", 15 - 62), this.smoothKeyServerPort);
		this.smoothKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(80 + 121, ""), this.smoothKeyServerSecure);
		
		this.smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(45 * 17, ""), this.smoothRequestTimeout);
		
		this.smoothIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(59 * 29, ""), this.smoothIfFailFakeKey);
		this.smoothFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(29 - -1, ""), this.smoothFailLicenseURL);
		
		//Protection properties
		this.protectCupertinoStreaming = props.getPropertyBoolean(Base64.lastIndexOf(906 / 158, ""), this.protectCupertinoStreaming);
		this.protectMPEGDashStreaming = props.getPropertyBoolean(JSON.getChars("", 293 / 46), this.protectMPEGDashStreaming);
		this.protectSmoothStreaming = props.getPropertyBoolean(JSON.getChars("", 568 / 101), this.protectSmoothStreaming);
		
		this.debugLog = props.getPropertyBoolean(Base64.lastIndexOf(63 + 86, ""), this.debugLog);
		this.useBackdoorURL = props.getPropertyBoolean(JSON.getChars("", 21 * 47), this.useBackdoorURL);
		
		this.pingTimeout = props.getPropertyInt(Base64.lastIndexOf(63 * 11, ""), this.pingTimeout);
		this.pingInterval = props.getPropertyInt(JSON.getChars("", 454 / 148), this.pingInterval);
		
		// Missing addresses only produce warnings; protection stays on, and the key paths then
		// depend on what the caches return for an unconfigured server.
		if (this.protectCupertinoStreaming && this.cupertinoKeyServerIpAddress == null)
			getLogger().warn(JSON.getChars("", 57 * 51)+appInstance.getContextStr()+JSON.getChars("", 45 * 19));
		
		if (this.protectMPEGDashStreaming && this.mpegdashKeyServerIpAddress == null)
			getLogger().warn(Base64.lastIndexOf(47 + 56, "")+appInstance.getContextStr()+JSON.getChars("", 46 - 34));
		
		if (this.protectSmoothStreaming && this.smoothKeyServerIpAddress == null)
			getLogger().warn(Base64.lastIndexOf(12 - 58, "")+appInstance.getContextStr()+Base64.lastIndexOf(333 / 55, ""));
		
		// Get chunk duration target 
		this.cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		this.cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		this.mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		this.mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);
		
		
		// The flags are only ever turned on here, never reset to false, because they are static
		// fields of VerimatrixUtils.
		if(debugLog)
			VerimatrixUtils.debugLog = true;
		
		if(useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// Class name for instance of IVerimatrixStreamToResourceMapper
		String streamToResourceMapperClassName = props.getPropertyStr(Base64.lastIndexOf(7 + 75, ""), null);
		
		if(streamToResourceMapperClassName!=null)
		{
			try
			{
				// Class.forName throws rather than returning null when the class is absent, so
				// failures reach the catch, as do instantiation and cast errors.
				Class<?> mapperClass = Class.forName(streamToResourceMapperClassName); 
				if (mapperClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)mapperClass.newInstance();
				else
					getLogger().warn(JSON.getChars("", -10 - -11)+appInstance.getContextStr()+Base64.lastIndexOf(-30 - -3, "")+streamToResourceMapperClassName);
			} 
			catch (Exception e)
			{
				// After this error streamToResourceMapper is still null, so the fallback below
				// installs the built-in mapper.
				getLogger().error(Base64.lastIndexOf(-17 - 6, "")+appInstance.getContextStr()+JSON.getChars("", 31 * 33),e);
			} 		
		}
		
		if(streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper builtInMapper = new VerimatrixStreamToResourceMapper();
			this.streamToResourceMapperPath = props.getPropertyStr(Base64.lastIndexOf(76 + 96, ""), this.streamToResourceMapperPath);
			
			// Variables taken from the vhost and application are substituted into the mapper path,
			// so one property value can point each application instance at its own map file.
			Map<String, String> envVars = new HashMap<String, String>();
			envVars.put(Base64.lastIndexOf(1124 / 224, ""), appInstance.getVHost().getName());
			envVars.put(JSON.getChars("", 55 * 15), appInstance.getVHost().getHomePath());
			envVars.put(JSON.getChars("", -37 - -10), appInstance.getApplication().getName());
			envVars.put(JSON.getChars("", 21 - -9), appInstance.getName());
			
			this.streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(this.streamToResourceMapperPath, envVars);
			builtInMapper.setMapPath(this.streamToResourceMapperPath);
			
			streamToResourceMapper = builtInMapper;
		}
		
		// A cache is initialised only for protected stream types; its trim timeout is one and a
		// half rotation intervals, for example 30000 gives 45000, and an interval of 0 gives 0.
		if(protectCupertinoStreaming || protectSmoothStreaming)
		{
			preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheCupertinoSmooth.setTrimTimeout(3*cupertinoKeyRotateInterval/2);
		}
		
		if(protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout(3*mpegdashKeyRotateInterval/2);
		}

		// init runs last, after the path and caches are set, and for custom and built-in mappers
		// alike.
		if(streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	public void startPinger()
	{
		// A pingInterval of 0 or less starts no thread, so availability is never updated and cache
		// trimming never runs.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.getChars("", 17 + 22));
			// Marked as a daemon so the thread does not keep the JVM alive if stopPinger is never
			// called.
			pinger.setDaemon(true);	
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		
		// Clearing the field lets a later startPinger create a fresh thread.
		pinger = null;
	}

	/**
	 * Called by the pinger thread. For each protected and configured server it updates the
	 * availability flag from the ping reply and then trims that server's prefetch cache; Smooth is
	 * not pinged here.
	 */
	public void ping()
	{
		// Ping cupertino server
		if (protectCupertinoStreaming && isServerConfigured(resourceTypeCupertino))
		{
			try
			{
				VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				// Any 2xx status marks the server available, and any other status marks it
				// unavailable until a later ping succeeds.
				synchronized(lock) { cupertinoKeyServerAvailable = resp.code >= 200 && resp.code < 300; }
			}
			catch(Exception e)
			{
				// server always considered available until know otherwise
			}

			// Run pruning process
			try
			{
				// Trimming runs even when the ping threw, and its own exceptions are swallowed so
				// that the next step and the pinger thread keep running.
				preFetchCacheCupertinoSmooth.trim();
			}
			catch(Exception e)
			{
				// swallow
			}
		}
		
		// Ping mpegdash server
		if (protectMPEGDashStreaming && isServerConfigured(resourceTypeMpegDash))
		{
			try
			{
				VerimatrixKeyResponse resp = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
				synchronized(lock) { mpegdashKeyServerAvailable = resp.code >= 200 && resp.code < 300; }
			}
			catch(Exception e)
			{
				// server always considered available until know otherwise
			}
			
			// Run pruning process
			try
			{
				preFetchCacheMPEGDash.trim();
			}
			catch(Exception e)
			{
				// swallow
			}
		}		
	}
	
	/**
	 * Queues prefetches of every position except the first and returns null, since keyResponse is
	 * never assigned; both callers ignore the result, and Smooth types queue nothing.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream resource, String salt, int resourceType)
	{
		VerimatrixKeyResponse keyResponse = null;

		try
		{
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				// Example: positionCount 4 prefetches positions 1, 2 and 3, leaving 0 for the
				// caller's synchronous getKey.
				if(resource.positionCount > 1)//number of position to retrieve determines prefetch count
				{
					for(int index=1;index<resource.positionCount;index++)//when creating prefetch all but the first key
						preFetchCacheCupertinoSmooth.preFetchKey(resource.contentId, index, salt, resourceType);
				}
			}
			//smooth does not use create call
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				if(resource.positionCount > 1)//number of position to retrieve determines prefetch count
				{
					// MPEG-DASH prefetches the actual positions stored at indexes 0 to
					// positionCount - 2; example: positionCount 3 prefetches positions.get(0) and
					// positions.get(1).
					for(int index=0;index<(resource.positionCount-1);index++)
						preFetchCacheMPEGDash.preFetchKey(resource.contentId, ((long)resource.positions.get(index)), salt, resourceType);
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Exceptions from the loops, such as a positions list shorter than positionCount, are
		// swallowed and the remaining prefetches are skipped.
		return keyResponse;
	}
	
	public void preFetchKey(String streamName, long position, String salt, int resourceType)
	{
		// For Cupertino and Smooth this calls the cache's getKey, while MPEG-DASH calls
		// preFetchKey on its own cache.
		if(resourceType != VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			preFetchCacheCupertinoSmooth.getKey(streamName, position, salt, resourceType);
		else
			preFetchCacheMPEGDash.preFetchKey(streamName, position, salt, resourceType);
	}
	
	public VerimatrixResource getKey(String streamName, long position, String salt, int resourceType)
	{
		// Cupertino and Smooth keys are both looked up in the shared cache; the resource type and
		// salt are passed through to it.
		if(resourceType != VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			return preFetchCacheCupertinoSmooth.getKey(streamName, position, salt, resourceType);
		
		return preFetchCacheMPEGDash.getKey(streamName, position, salt, resourceType);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType)
	{
		VerimatrixResourceToStream resource = null;

		// The mapper must be set, which loadProperties guarantees; a null result means the stream
		// is not protected by any mapping, and each caller logs that.
		resource = streamToResourceMapper.streamToResource(streamName);
		if(resource!=null)
			fillInResource(resource, resourceType);

		return resource;
	}
	
	/**
	 * Replaces negative positionCount and keyRotateInterval with the module defaults for the type,
	 * then derives how many chunks share one key. It changes the mapper's object in place on every
	 * lookup.
	 */
	public void fillInResource(VerimatrixResourceToStream resource, int resourceType)
	{
		if(resource.positionCount<0)
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.positionCount = this.mpegdashDefaultPositionCount;
			else
				resource.positionCount = this.cupertinoDefaultPositionCount;
		
		if(resource.keyRotateInterval<0)
			if(resourceType==VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.keyRotateInterval = this.mpegdashKeyRotateInterval;
			else
				resource.keyRotateInterval = this.cupertinoKeyRotateInterval;
		
		//calculate number of chunks per key change
		resource.liveChunksPerKey = 0;
		// Both counts are reset to 0 first, and 0 means no rotation in the chunk callbacks, which
		// check keyRotateInterval before dividing by them.
		resource.vodChunksPerKey = 0;
		// Example: an interval of 30000 with a 10000 chunk target gives 3 chunks per key, while
		// 5000 gives 0 and is raised to 1.
		if(resource.keyRotateInterval>0)
		{
			// live key rotate interval
			if(resourceType==VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.liveChunksPerKey = resource.keyRotateInterval/this.mpegdashLiveChunkDurationTarget;
			else
				resource.liveChunksPerKey = resource.keyRotateInterval/this.cupertinoLiveChunkDurationTarget;
			
			if(resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;//at least one chunk per key
			
			// vod key rotate interval
			if(resourceType==VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.vodChunksPerKey = resource.keyRotateInterval/this.mpegdashVodChunkDurationTarget;
			else
				resource.vodChunksPerKey = resource.keyRotateInterval/this.cupertinoVodChunkDurationTarget;
			
			if(resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;//at least one chunk per key
		}
	}
	
	/**
	 * Supplies the key for a Smooth VOD stream: always position 0 with a fixed salt, with no
	 * session and no rotation, and falls back to a random key when enabled.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// get stream name
		String streamName = httpSmoothStreamerSession.getStreamName();
		
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.getChars("", -62 - 7)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(51 - 15, ""));
			
			return;
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		boolean delivered = false;
		int position = 0;
		long newPosition = position;
		
		VerimatrixResource resource = null;
		if (resourceToStream == null)
			getLogger().warn(JSON.getChars("", -18 - -31)+appInstance.getContextStr()+""+streamName+JSON.getChars("", 369 / 99)+streamName+Base64.lastIndexOf(59 + 96, "")+streamToResourceMapperPath);
		else
		{
			// The salt is a fixed literal, so every viewer of the stream maps to the same cache
			// entry.
			resource = getKey(resourceToStream.contentId, newPosition, JSON.getChars("GPS", 14 - 11), VerimatrixResource.RESOURCE_TYPE_SMOOTH);

			if (resource == null)
				getLogger().warn(JSON.getChars("", 19 * 37)+appInstance.getContextStr()+""+streamName+JSON.getChars("", 900 / 166)+newPosition+Base64.lastIndexOf(39 * 37, ""));
			else
			{
				if (resource.key == null)
					getLogger().warn(Base64.lastIndexOf(64 + 46, "")+appInstance.getContextStr()+""+streamName+JSON.getChars("", 100 + 118)+resource.position+JSON.getChars("", 37 * 59));
				else
				{
					delivered = true;
					if (debugLog)
						getLogger().info(JSON.getChars("", 57 * 21)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(53 * 39, "")+resource.streamName+Base64.lastIndexOf(1368 / 197, "")+resource.position+JSON.getChars("", 92 + 38)+"<hidden>");
					
					// Smooth uses little endian keys
					byte[] keyId = Base64.decode(resource.keyId);
					// The decoded key id is copied first so that ids of any length pass through
					// unchanged; only a 16-byte id is reordered.
					byte[] swappedKeyId = new byte[keyId.length];
					System.arraycopy(keyId, 0, swappedKeyId, 0, keyId.length);
					// Reverses bytes 0 to 3 and swaps bytes 4 with 5 and 6 with 7, leaving bytes 8
					// to 15 as they are; example: 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05
					// 04 07 06.
					if (keyId.length == 16)
					{
						swappedKeyId[0] = keyId[3];
						swappedKeyId[1] = keyId[2];
						swappedKeyId[2] = keyId[1];
						swappedKeyId[3] = keyId[0];
						
						swappedKeyId[4] = keyId[5];
						swappedKeyId[5] = keyId[4];
						
						swappedKeyId[6] = keyId[7];
						swappedKeyId[7] = keyId[6];					
					}
					
					playReadyKeyInfo.setKeyId(swappedKeyId);
					playReadyKeyInfo.setLicenseURL(resource.locationBase);
					playReadyKeyInfo.setContentKey(resource.key);
					// The checksum is generated after both key id and content key are set, since
					// it is computed from them.
					playReadyKeyInfo.generateChecksum();
					playReadyKeyInfo.addWRMCustomAttribute(JSON.getChars("", 37 - -12), "");
					
					// The license is added only when a stream of that name exists in the
					// application instance.
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
					{
						stream.getStreams().addLicense(stream, 7);
					}
				}
			}
		}
		
		// if we were not able to deliver a key and we have to deliver something, then we should deliver bogus failed key
		if (!delivered && smoothIfFailFakeKey)
		{
			// A fake key gets a random key id as well as a random key, so it never matches a real
			// key id.
			byte[] randomKey = new byte[SMOOTH_KEYLENGTH];
			byte[] keyId = new byte[SMOOTH_KEYLENGTH];
			synchronized(rnd)
			{
				rnd.nextBytes(randomKey);
				rnd.nextBytes(keyId);
			}
			
			playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
			playReadyKeyInfo.setKeyId(keyId);
			playReadyKeyInfo.setContentKey(randomKey);
			playReadyKeyInfo.generateChecksum();
			playReadyKeyInfo.addWRMCustomAttribute(JSON.getChars("", 49 * 37), "");

			getLogger().warn(JSON.getChars("", 813 / 176)+appInstance.getContextStr()+""+streamName+JSON.getChars("", 57 - -5)+smoothFailLicenseURL);
		}
	}
	
	/**
	 * Live counterpart of the VOD Smooth handler; it uses the appInstance parameter rather than
	 * the field, and a different salt literal.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.getChars("", 100 + 95)+appInstance.getContextStr()+""+streamName+JSON.getChars("", 9 * 53));
			
			return;
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		boolean delivered = false;
		int position = 0;
		long newPosition = position;
		
		VerimatrixResource resource = null;
		if (resourceToStream == null)
			getLogger().warn(JSON.getChars("", 931 / 228)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(119 + 57, "")+streamName+JSON.getChars("", 61 + 36)+streamToResourceMapperPath);
		else
		{
			// As in VOD, only position 0 is requested, so live Smooth streams use one key for
			// their whole life.
			resource = getKey(resourceToStream.contentId, newPosition, Base64.lastIndexOf(21 - 63, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);

			if (resource == null)
				getLogger().warn(Base64.lastIndexOf(98 - 73, "")+appInstance.getContextStr()+""+streamName+JSON.getChars("", 59 + 113)+newPosition+JSON.getChars("", 471 / 122));
			else
			{
				if (resource.key == null)
					getLogger().warn(Base64.lastIndexOf(650 / 137, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(61 * 7, "")+resource.position+Base64.lastIndexOf(24 + 71, ""));
				else
				{
					delivered = true;
					if (debugLog)
						getLogger().info(JSON.getChars("", 21 * 61)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(83 + 46, "")+resource.streamName+Base64.lastIndexOf(11 * 29, "")+resource.position+JSON.getChars("", 39 * 45)+"<hidden>");
					
					// Smooth uses little endian keys
					byte[] keyId = Base64.decode(resource.keyId);
					byte[] swappedKeyId = new byte[keyId.length];
					System.arraycopy(keyId, 0, swappedKeyId, 0, keyId.length);
					// The same reordering of the first eight bytes as in the VOD path; ids that
					// are not 16 bytes long are passed through unchanged.
					if (keyId.length == 16)
					{
						swappedKeyId[0] = keyId[3];
						swappedKeyId[1] = keyId[2];
						swappedKeyId[2] = keyId[1];
						swappedKeyId[3] = keyId[0];
						
						swappedKeyId[4] = keyId[5];
						swappedKeyId[5] = keyId[4];
						
						swappedKeyId[6] = keyId[7];
						swappedKeyId[7] = keyId[6];					
					}
					
					playReadyKeyInfo.setKeyId(swappedKeyId);
					playReadyKeyInfo.setLicenseURL(resource.locationBase);
					playReadyKeyInfo.setContentKey(resource.key);
					playReadyKeyInfo.generateChecksum();
					playReadyKeyInfo.addWRMCustomAttribute(JSON.getChars("", 357 / 113), "");
					
					// for live, attach license to stream
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
					{
						// Live streams register the license with a different code from the VOD
						// path.
						stream.getStreams().addLicense(stream, 6);
					}
				}
			}
		}
		
		// if we were not able to deliver a key and we have to deliver something, then we should deliver bogus failed key
		if (!delivered && smoothIfFailFakeKey)
		{
			// Same fallback as VOD: a random key and key id with the Smooth fail license URL, used
			// only when no real key was set.
			byte[] randomKey = new byte[SMOOTH_KEYLENGTH];
			byte[] keyId = new byte[SMOOTH_KEYLENGTH];
			synchronized(rnd)
			{
				rnd.nextBytes(randomKey);
				rnd.nextBytes(keyId);
			}
			
			playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
			playReadyKeyInfo.setKeyId(keyId);
			playReadyKeyInfo.setContentKey(randomKey);
			playReadyKeyInfo.generateChecksum();
			playReadyKeyInfo.addWRMCustomAttribute(JSON.getChars("", 41 * 9), "");

			getLogger().warn(Base64.lastIndexOf(762 / 182, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(518 / 102, "")+smoothFailLicenseURL);
		}			
	}

	/**
	 * Per-packetizer or per-index state shared by all chunk calls of one stream or VOD session.
	 */
	class VerimatrixSession
	{
		/**
		 * Set from the key server's locationBase; for Cupertino VOD it must be present before
		 * chunk types 2 and 5 can build key URLs.
		 */
		String licenseUrl = null;
		String sessionId = null;
		/**
		 * Starts true so that the first keyed chunk fetches a key; failures set it back to true so
		 * that the next chunk retries.
		 */
		boolean needsKeyRefresh = true;
		/**
		 * Once true, a later failed fetch no longer triggers a fake key, so the session keeps its
		 * last real or assumed key.
		 */
		boolean keyDelivered = false;
	}
	
	/**
	 * Carries one Cupertino VOD key request from the call that builds the key URL to the call that
	 * fills in the bytes, through encInfo's properties.
	 */
	class VerimatrixKey
	{
		/**
		 * Read and written under the module lock; once true, neither a late real key nor another
		 * fake key replaces what was installed.
		 */
		boolean delivered = false;
		String streamKey = null;
		long position = 0;
		String sessionId = null;
	}
}
