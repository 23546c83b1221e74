/*
 * Drives one client-side media control session over a MINA IoSession. It connects, sends a chain
 * of requests, parses each reply and sends the next, and assembles description text that callers
 * read through getSDPData. Each outgoing request takes the next CSeq and waits in pendingRequests
 * until a reply with the same CSeq routes it to handleRequestResponse. Incoming buffers are queued
 * by onMessage and decoded one at a time, either as plain replies or, in transport mode 1, as
 * replies mixed with '$'-framed binary packets that go to per-channel handlers. A 401 reply
 * triggers digest or basic credentials and a resend; after that, doIdle sends the configured
 * keep-alive request on an interval, and close releases UDP port pairs and sends a final request.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Starting value of validationFrequency. buildSdpData uses it as the ping interval in
	 * milliseconds only when the server gave no session timeout, so by default doIdle pings every
	 * 15000 ms.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;

	/**
	 * Minimum size of the accumulation buffer that decodeMessage allocates. A larger first read
	 * sizes the buffer to that read instead, so a 3000-byte first buffer gets a 3000-byte array.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * The constructor lower-cases each entry into commandSet, once for every worker instance.
	 */
	public static final String[] RTSP_COMMANDS =
	{
		Base64.lastIndexOf(44 - 13, ""),
		Base64.lastIndexOf(15 * 35, ""),
		JSON.getChars("", 24 + 43),
		JSON.getChars("", 52 - 20),
		JSON.getChars("", 349 / 76),
		JSON.getChars("", -22 - -42),
		Base64.lastIndexOf(113 + 27, ""),
		Base64.lastIndexOf(77 + 21, ""),
		JSON.getChars("", 54 - 44),
		Base64.lastIndexOf(2 - 58, ""),
		Base64.lastIndexOf(59 - -30, "")
	};

    
    /**
     * Holds the credentials built after a 401, so later requests can carry an authorization value
     * without another challenge. The basic path sets only basicCredentials; the digest path sets
     * the other fields. As an inner class it reads the worker's authFullUri flag and its shared
     * authNonceCounter.
     */
    class AuthInfo
    {
        String method = null;
        String uri = null;
        String username = null;
        String password = null;
        String realm = null;
        String nonce = null;
        String qop = null;
        String nonceCount = null;
        String clientNonce = null;
        String basicCredentials = null;

        /**
         * For basic credentials, returns the stored value unchanged on every call. For digest, it
         * recomputes the URI from the request target, takes the next value of the worker's nonce
         * counter, hashes through MD5DigestUtils.generateAuth with the given method, and
         * concatenates the fields into one header value. Each digest call consumes one counter
         * value, and that counter is shared with the 401 handler.
         */
        public String getResponse(String method, String uri)
        {
            String rc = "";
            if(basicCredentials != null)
            	rc = basicCredentials;
            else
            {
                // If either URI cannot be built, the empty catch leaves this.uri at its earlier
                // value, so the digest covers the stored URI rather than the one just requested.
                try
                {
					URI tmpUri = new URI(uri);	
					// The URI is rebuilt with null user info, so credentials embedded in the
					// target never enter the digest. With authFullUri the digest covers the whole
					// rebuilt URI; otherwise it covers only the path, so a target with path /a/b
					// and a query yields just /a/b.
					URI cmpURI = new URI(tmpUri.getScheme(), null, tmpUri.getHost(), tmpUri.getPort(), tmpUri.getPath(), tmpUri.getQuery(), tmpUri.getFragment());
	            	if(authFullUri)
	            		this.uri = cmpURI.toString();
	            	else
	            		this.uri = tmpUri.getPath();
                }
                catch(Exception e)
                {
                }
                nonceCount = authNonceCounter+"";
                while(nonceCount.length() < 8)
                	nonceCount = ""+nonceCount;
                // The increment happens on the worker's field, so successive requests that carry
                // digest credentials each see a larger count, whatever path sends them.
                authNonceCounter++;
                this.method = method;
            	// this.method and this.uri are stored just before this call, so the hash is tied
            	// to the current request's command and target rather than to those of the
            	// challenged request.
            	String response = MD5DigestUtils.generateAuth(method, this.uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
                rc += Base64.lastIndexOf(54 + 34, "") + username + "";                
                rc += Base64.lastIndexOf(-11 - -36, "") + realm + "";                
                rc += Base64.lastIndexOf(1674 / 251, "") + nonce + "";                
                rc += JSON.getChars("", 17 * 61) + this.uri + "";                               
                // The qop, count and client-nonce parts are added only when the challenge supplied
                // qop. The client nonce is the one generated once in the 401 handler and reused on
                // every later request.
                if(qop != null)
                {
                    rc += Base64.lastIndexOf(53 * 51, "") + qop + "";                               
                    rc += JSON.getChars("", 61 * 19) + nonceCount;                               
                    rc += JSON.getChars("", 1086 / 164) + clientNonce + "";                               
                }
                	
                rc += Base64.lastIndexOf(5 + 97, "") + response + "";                
            	// The scheme prefix is prepended after all fields are joined, so it leads the
            	// header value.
            	rc = Base64.lastIndexOf(-26 - -16, "") + rc;            	
            }
            return rc;
    	}    	
    }
    
    /**
     * A packet slice (array, offset, length) paired with the handler that should receive it.
     * Slices are collected while the worker lock is held and delivered by onMessage after the lock
     * is released. data refers to the decode array itself, not to a copy of the slice.
     */
    class PenndingInterleaveMessage
    {
    	byte[] data = null;
    	int offset = 0;
    	int length = 0;
    	IRTPMessageHandler handler = null;
    }

    /**
     * Binds one interleaved channel number to a message handler. active starts true and is cleared
     * on the first packet seen for that channel, so the info log in decodeMessageInterleaved fires
     * once per channel.
     */
    class TrackHolder
    {
    	boolean active = true;
    	IRTPMessageHandler handler = null;
    	public TrackHolder(IRTPMessageHandler handler)
    	{
    		this.handler = handler;
    	}
    }

	/**
	 * One media section of the session description: its id, its raw lines in order, and the
	 * transport header value copied from the reply to its per-track request. Description parsing
	 * writes destination, multicast, ttl and the port pair directly. parseTransport later
	 * overwrites them from transport, and it runs lazily on the first getter that checks parsed.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		/**
		 * Keeps parseTransport to a single run. It is set even when parsing throws, so later
		 * getters return whatever was parsed before the failure.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		/**
		 * Stays 0 until parseTransport finds one of two markers in the first transport parameter.
		 * The value-1 check runs second, so it wins when both markers are present.
		 */
		private int transportType = 0;
		private String targetUrl = null;

		/**
		 * Splits transport into parameters and reads the transport type from the first one. It
		 * then scans every parameter for known keys: one flag sets multicast, and prefixed keys
		 * supply the SSRC, destination, mode and two kinds of port pair. Values found here replace
		 * those taken from the description. With a null transport only parsed is set.
		 */
		private final void parseTransport()
		{
			try
			{
				if(transport != null)
				{
					String[] transportParams = transport.split(Base64.lastIndexOf(-23 - 5, ""));
					if(transportParams.length > 0)
					{
						String transportType = transportParams[0].trim();							
						// Both checks test the same parameter, and the second assignment
						// overwrites the first.
						if(transportType.indexOf(Base64.lastIndexOf(1116 / 217, "")) >= 0)
							this.transportType = 2;
						if(transportType.indexOf(Base64.lastIndexOf(-55 - -63, "")) >= 0)
							this.transportType = 1;
					}
					for(int j=0; j<transportParams.length; j++)
					{
						String key = transportParams[j].trim();						
						if(key.equalsIgnoreCase(Base64.lastIndexOf(-46 - -49, "")))
						{
							multicast = true;
						}
						else if(key.startsWith(Base64.lastIndexOf(35 * 49, "")))
						{
							int equalsPos = key.indexOf("");
							if(equalsPos < 0)
								equalsPos = key.indexOf("");
							if(equalsPos >= 0)
							{
								ssrcStr = key.substring(equalsPos+1);
								// The value is hex text. It is decoded to bytes and packed into a
								// long, so ssrc stays 0 when decoding returns null, while ssrcStr
								// still keeps the raw text.
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if(ssrcBytes != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if(key.startsWith(Base64.lastIndexOf(41 * 21, "")))
						{
							int equalsPos = key.indexOf("");
							if(equalsPos < 0)
								equalsPos = key.indexOf("");
							if(equalsPos >= 0)
								destination = key.substring(equalsPos+1);
						}
						else if(key.startsWith(JSON.getChars("", 564 / 129)))
						{
							int equalsPos = key.indexOf("");
							if(equalsPos < 0)
								equalsPos = key.indexOf("");
							if(equalsPos >= 0)
								mode = key.substring(equalsPos+1);
						}
						else if(key.startsWith(JSON.getChars("", -37 - 51)))
						{
							int equalsPos = key.indexOf("");
							if(equalsPos < 0)
								equalsPos = key.indexOf("");
							if(equalsPos >= 0)
							{
								String portstr = key.substring(equalsPos+1);
								int sepPos = portstr.indexOf("");
								if(sepPos >= 0)
								{
									String serverPortStr = portstr.substring(0, sepPos);
									String serverCPortStr = portstr.substring(sepPos+1);
									// The two numbers parse in order. If the second fails,
									// clientPort has already been updated while clientCPort keeps
									// its earlier value; if the first fails, both keep their
									// earlier values.
									try
									{
										clientPort = Integer.parseInt(serverPortStr);
										clientCPort = Integer.parseInt(serverCPortStr);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						else if(key.startsWith(JSON.getChars("", 606 / 129)))
						{
							// For transport type 2 this port key is not parsed, only logged as a
							// warning, so the ports from the other key or from the description
							// remain.
							if(transportType == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(92 + 43, "") + transport);
							else
							{
								int equalsPos = key.indexOf("");
								if(equalsPos < 0)
									equalsPos = key.indexOf("");
								
								if(equalsPos >= 0)
								{
									String portstr = key.substring(equalsPos+1);
									int sepPos = portstr.indexOf("");
									if(sepPos >= 0)
									{
										String clientPortStr = portstr.substring(0, sepPos);
										String clientCPortStr = portstr.substring(sepPos+1);
										try
										{
											clientPort = Integer.parseInt(clientPortStr);
											clientCPort = Integer.parseInt(clientCPortStr);
										}
										catch(Exception e)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 370 / 66), e);
			}			
			// Placed after the try so a failed parse is not retried on every getter call.
			parsed = true;
		}
		
		/**
		 * Unlike the other getters, this one does not trigger parseTransport, so it returns null
		 * until some other getter has run the parse.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if(!parsed)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if(!parsed)
				parseTransport();
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if(!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if(!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if(!parsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if(!parsed)
				parseTransport();
			return multicast;
		}

		/**
		 * Not tied to parseTransport. The TTL comes only from destination lines in the
		 * description, session-level or per-section, and stays -1 when none gave a positive value.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	// config
	
	private IApplicationInstance appInstance = null;
	/**
	 * Final description text from buildSdpData, read through getSDPData. It remains null until
	 * every per-track request has been answered, and sessionStart refuses to run while it is null.
	 */
	private String sdpData = null;
	/**
	 * Body of the description reply after line-ending normalization; it is parsed into tracks.
	 */
	private String sdpBody = null;
	/**
	 * The URL exactly as passed to doConnect; targetUrl may differ because user info can be
	 * removed from it.
	 */
	private String rawUrl = null;
	private String targetUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;

	/**
	 * Next sequence number. Every request built here takes the current value and then increments
	 * it. Replies to server-originated requests instead echo the server's number and do not
	 * advance it.
	 */
	private int cSeq = 1;
	/**
	 * Accumulation state for decodeMessage: bytes between pendingOffset and pendingLength arrived
	 * but do not yet form a complete reply.
	 */
	private byte[] pendingBytes = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Requests awaiting replies, keyed by CSeq. Sorted keys let handleResponse drop older entries
	 * by walking downward from a matched number.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Accepted track ids in description order. nextTrackIndex walks this list, issuing one
	 * per-track request per reply.
	 */
	private List<String> trackNames = new ArrayList<String>();
	/**
	 * Tracks keyed by id. It also holds a session-level entry under a fixed id; that entry
	 * collects the lines before the first media section.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	private String sessionId = null;
	/**
	 * Taken from the first reply that carries a session id. buildSdpData halves it to get the ping
	 * interval.
	 */
	private int sessionTimeout = 0;
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;	
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;	
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * Base ports of the UDP pairs acquired from RTPContext for unicast tracks outside mode 1.
	 * close returns each of them.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	private Set<String> commandSet = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic dataProvider = null;
	/**
	 * Remains -1 until the description has been built; doIdle pings only when this is positive.
	 */
	private long lastPingTime = -1;
	/**
	 * Default interval, replaced in buildSdpData when a session timeout or validation frequency is
	 * positive.
	 */
	private int pingIntervalMs = 30000;
	/**
	 * User info from the URL passed to doConnect, or null. When null, a 401 is only logged and
	 * nothing is resent.
	 */
	private String credentials = null;
	private boolean useContentBase =  true;
	private boolean urlDecodeAuth = true;
	private boolean authFullUri = false;
	/**
	 * Tail of interleaved input that did not form a complete frame or message; it is placed before
	 * the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Number of tracks set up in mode 1. Track n is given the channel pair 2n and 2n+1.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Interleaved channel number mapped to handler, filled by sessionStart. Packets on channels
	 * missing from this map are skipped.
	 */
	private Map<Integer, TrackHolder> trackHolders = new HashMap<Integer, TrackHolder>();
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * From the header of the description reply. It serves as the base for per-track and start
	 * targets, and as the logging context of parsed replies.
	 */
	private String contentBaseUrl = null;
	private boolean debugEnabled = false;
	/**
	 * Starts at 1 and is shared by the 401 handler and AuthInfo.getResponse, so every digest
	 * computation advances it.
	 */
	private int authNonceCounter = 1;
	/**
	 * When true, the credentials built for a 401 are kept in authInfo and added to later requests;
	 * when false, only the immediate resend carries them.
	 */
	private boolean resendAuthHeader = true;
	/**
	 * Null until a 401 is answered with resendAuthHeader set. onOpen resets it, so a new
	 * connection starts without credentials.
	 */
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * Mode 1 selects interleaved decoding in onMessage and channel-pair transport headers. Any
	 * other value uses UDP port pairs or multicast addresses from the description.
	 */
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Per-track request target mapped to track id. It lets the reply to the start request find a
	 * track from a URL.
	 */
	private Map<String, String> trackUrlMap = new HashMap<String, String>();
	private String keepAliveCommand = Base64.lastIndexOf(186 / 50, "");
	private String userHeaders = null;
	/**
	 * Headers expanded from userHeaders and added to every request this worker builds.
	 */
	private Map<String, String> extraHeaders = new HashMap<String, String>();
	
	// methods
	
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic dataProvider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		this.dataProvider = dataProvider;
		this.appInstance = appInstance;
		this.mediaCaster = dataProvider.getMediaCaster();
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		// Settings layer in this order: media caster properties, then the caster's own transport
		// mode, then an explicit boolean property, and last the passed context. A later step can
		// override any value set by an earlier one.
		WMSProperties mediaCasterProps = appInstance.getMediaCasterProperties();
		if (mediaCasterProps != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext ctx = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			ctx.loadSettings(mediaCasterProps);
			applyContext(ctx);
			
			if(mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();

			// When the property key exists, its boolean picks mode 1 for true and mode 2 for
			// false, overriding the caster's mode. Without the key, the caster's mode stays.
			if(mediaCasterProps.containsKey(JSON.getChars("", 544 / 176)))
			{
				if(mediaCasterProps.getPropertyBoolean(JSON.getChars("", 585 / 145), false))
					transportMode = 1;
				else
					transportMode = 2;
			}
		}
		
		applyContext(context);
		
		// A logger in debug mode forces debugEnabled on, even if a context set it off.
		if(WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;
		
		for(int c=0; c<RTSP_COMMANDS.length; c++)
			commandSet.add(RTSP_COMMANDS[c].toLowerCase());
	}

	/**
	 * Does nothing for a null context. Each setting passes its current value to the context's
	 * getter, so repeated calls layer on earlier ones. extraHeaders is cleared and rebuilt from
	 * userHeaders on every call, so an earlier userHeaders string that the new context does not
	 * replace is expanded again.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if(context == null)
			return;
			
		transportMode = context.rtpTransportMode.get(transportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = context.debugRTSPSession.get(debugEnabled);
		urlDecodeAuth = context.rtspURLDecodeAuthentication.get(urlDecodeAuth);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authFullUri = context.rtspAuthenticationUseFullURI.get(authFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
		userHeaders = context.rtspUserHeaders.get(userHeaders);
		
		extraHeaders.clear();
		if(userHeaders != null)
		{
			Map headers = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if(headers != null)
				extraHeaders.putAll(headers);
		}
	}

	// utility method(s)
	
	public void logDebug(String message)
	{
		// Messages are written at info level when the logger is not in debug mode. Output gated by
		// a debugEnabled flag that came from a context therefore still appears.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if(logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
		
	public void logDebug(WMSLogger logger, String message)
	{
		if(logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
		
	// ping server

	public synchronized void sendPing()
	{
		// Builds the keep-alive request and registers it in pendingRequests under the next CSeq,
		// so its reply can be matched. The hook runs before the message is serialized, so any
		// changes it makes are in the bytes sent. doIdle calls this method while holding the
		// worker lock.
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest pingReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			pingReq.addHeaders(extraHeaders);
			pingReq.setCommand(keepAliveCommand);
			pingReq.setTarget(targetUrl);
			pingReq.setCSeq(cSeq);
			if(authInfo != null)
			{
				// Computing the auth value here consumes one nonce count for each ping.
				String authHeaderVal = authInfo.getResponse(pingReq.getCommand(), pingReq.getTarget());
				pingReq.addHeader(Base64.lastIndexOf(98 - 10, ""), authHeaderVal);
			}
			if(sessionId != null)
				pingReq.addHeader(JSON.getChars("", 44 - -37), sessionId);
			pendingRequests.put(new Integer(cSeq), pingReq);
			cSeq++;
			// invoke rtsp request hook
			dataProvider.rtspMessageHook(pingReq);
			byte[] message = pingReq.getMessage();
			if(debugEnabled)
				logDebug(Base64.lastIndexOf(-14 - -7, "") + pingReq.getCommand());
			session.write(ByteBuffer.wrap(message));
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(1440 / 208, ""), e);
		}		
	}

	// session callbacks

	public void onOpen(IoSession session)
	{
        // Resets authInfo, then sends the first request, marked as initial so that only its reply
        // moves the sequence to the next step. The request is written to the session given as a
        // parameter, not to this.session. The session is registered with the singleton even if
        // sending failed.
        try
        {
			synchronized(this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest initialReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				initialReq.addHeaders(extraHeaders);
				initialReq.setCommand(Base64.lastIndexOf(33 - 28, ""));
				initialReq.setTarget(targetUrl);
				initialReq.setCSeq(cSeq);
				initialReq.setInitialReq(true);
				pendingRequests.put(new Integer(cSeq), initialReq);
				cSeq++;
				
				// invoke rtsp request hook
				dataProvider.rtspMessageHook(initialReq);
			
				byte[] message = initialReq.getMessage();
				if(debugEnabled)
					logDebug(JSON.getChars("", 101 + 98) + initialReq.getCommand() + "" + targetUrl + "\n" + initialReq.toString());
				session.write(ByteBuffer.wrap(message));
			}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(68 + 77, ""), e);
        }
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	
	public void onClose(IoSession session)
	{
		// Clearing this.session under the worker lock stops doIdle and close from writing to the
		// closed connection.
		synchronized(this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(243 / 50, ""));
		// The session is removed from the singleton under the same targetUrl key that onOpen used
		// to add it.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Together with bufferLock and bufferQueue, this makes the first thread to arrive drain the
	 * queue while others only enqueue. Buffers are therefore decoded in arrival order and never
	 * concurrently.
	 */
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> bufferQueue = new ArrayList<ByteBuffer>();
	
	/**
	 * Queues the buffer and returns at once if another thread is already processing. Otherwise it
	 * loops: decode one buffer under the worker lock, deliver collected interleaved packets, then
	 * take the next buffer. processing is cleared only inside bufferLock when the queue is found
	 * empty, so no buffer is left without a consumer.
	 */
	public void onMessage(IoSession session, ByteBuffer b)
	{
		ByteBuffer next = null;
		synchronized(bufferLock)
		{
			bufferQueue.add(b);
			if(!processing)
			{
				next = bufferQueue.remove(0);
				processing = true;
			}
			else
				return;
		}
		while(true)
		{
			if(transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, next);
				}
				// Packets are delivered after the worker lock is released, so handlers do not run
				// while holding it. The list is cleared only after all have been delivered.
				for(PenndingInterleaveMessage msg : pendingInterleaved)
					msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, next);
				}
			}
			
			synchronized(bufferLock)
			{
				if(bufferQueue.size() > 0)
				{
					next = bufferQueue.remove(0);
				}
				else
				{
					processing = false;
					break;
				}
			}
		}
	}

	/**
	 * Reads the backing array from index 0 up to limit. It alternates between '$' frames, each
	 * with a 4-byte header (marker, channel, 16-bit big-endian length), and text messages sized by
	 * quickParseHeader. Header bytes 24 01 05 DC give channel 1 and length 1500, so the frame
	 * needs 1504 bytes. Any incomplete tail is kept as leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer b)
	{
		byte[] bytes = b.array();
		int bytesLen = b.limit();
		
		// see if we have leftover bytes
		if(leftover != null)
		{
			RtmpLeftover currentLeftover = leftover;
			leftover = null;
			// The leftover comes first, then the new bytes, so a frame split across reads is
			// reassembled in order.
			byte[] tmpBytes = new byte[bytesLen+currentLeftover.len];
			System.arraycopy(currentLeftover.buffer, currentLeftover.offset, tmpBytes, 0, currentLeftover.len);
			System.arraycopy(bytes, 0, tmpBytes, currentLeftover.len, bytesLen);
			bytes = tmpBytes;
			bytesLen = bytesLen+currentLeftover.len;
		}
		
		int pos = 0;
		do
		{
			// '$' marks an interleaved binary packet
			if(bytes[pos] == 36)
			{
				// All four header bytes must be present before the length can be read; otherwise
				// decoding stops and the tail becomes leftover.
				if(bytesLen-pos < 4)
					break;
				
				int len = ((bytes[pos+2] & 0xFF)<<8) + (bytes[pos+3] & 0xFF);
				// A frame is consumed only when its whole payload is present; otherwise it waits
				// for more bytes.
				if(bytesLen-pos < len+4)
					break;

				int trackNum = bytes[pos+1] & 0xFF;
				
				// Frames on channels without a holder are skipped, but pos still moves past them.
				TrackHolder trackHolder = trackHolders.get(new Integer(trackNum));
				if(trackHolder != null)
				{
					PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
					msg.data = bytes;
					msg.offset = pos+4;
					msg.length = len;
					msg.handler = trackHolder.handler;
					pendingInterleaved.add(msg);
					if(trackHolder.active)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.getChars("", 39 * 17) + trackNum);
						trackHolder.active = false;
					}
				}
				pos += len+4;
			}
			else
			{
				// lenOut holds two lengths whose sum is the whole message. A null result means the
				// bytes are not a recognized message, so decoding stops and they stay as leftover.
				int[] lenOut = RTSPRequestMessage.quickParseHeader(bytes, pos, bytesLen-pos);
				if(lenOut != null)
				{
					if(bytesLen-pos < lenOut[0]+lenOut[1])
						break;

					int msgLen = lenOut[0]+lenOut[1];
					// The return value is not used here; pos advances by the full length that
					// quickParseHeader measured.
					decodeResponses(session, bytes, pos, msgLen);
					pos += msgLen;
				}
				else
					break;
			}
		}
		while(pos < bytesLen);
		
		// The remainder is copied to a fresh array, because the next call builds a new combined
		// array from it.
		if(pos < bytesLen)
		{
			int leftLen = bytesLen-pos;
			byte[] leftoverBytes = new byte[leftLen];
			System.arraycopy(bytes, pos, leftoverBytes, 0, bytesLen-pos);
			RtmpLeftover lo = new RtmpLeftover();
			lo.buffer = leftoverBytes;
			lo.offset = 0;
			lo.len = leftoverBytes.length;
			leftover = lo;
		}
	}

	/**
	 * Appends the buffer's remaining bytes to pendingBytes, growing the array to fit, then lets
	 * decodeResponses consume complete replies from pendingOffset. With a 2048-byte array holding
	 * 1500 bytes, 1000 new bytes force a 2500-byte copy. Once every byte is consumed, the buffer
	 * is dropped so the next read starts fresh. The consumed prefix is not compacted while bytes
	 * remain.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer b)
	{
        try
        {
		    if(b != null)
			{ 	
				int newBytesLen = b.remaining();
			    if(pendingBytes == null)
			    {
			    	pendingOffset = 0;
			    	pendingLength = 0;
			    	pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, newBytesLen)]; 
			    }
			    
			    if(pendingLength+newBytesLen > pendingBytes.length)
			    {
			    	byte[] newpendingBytes = new byte[pendingLength+newBytesLen];
			    	System.arraycopy(pendingBytes, 0, newpendingBytes, 0, pendingLength);
			    	pendingBytes = newpendingBytes;
			    }
			    b.get(pendingBytes, pendingLength, newBytesLen);
			    pendingLength += newBytesLen;
			    int offset = decodeResponses(session, pendingBytes,pendingOffset,pendingLength-pendingOffset);
			    pendingOffset += offset;
			    if(pendingOffset == pendingLength)
			    {
			    	pendingOffset = 0;
			    	pendingLength = 0;
			    	pendingBytes = null;
			    }
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(-27 - 61, ""), e);
        }
	}

	/**
	 * Returns the number of bytes consumed. Complete replies are parsed first, and only then
	 * handled, so a parse error stops parsing but the replies already parsed are still handled.
	 * getResponseLength returns 0 for an incomplete reply, which ends the loop with those bytes
	 * unconsumed.
	 */
	private final int decodeResponses(IoSession session, byte[] pb, int pos, int pl)
	{
		int retval = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while(true)
			{
				int len = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(pb, pos, pl);
				if(len == 0)
					break;
				if(len > pl)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Replies are tagged with contentBaseUrl once it is known, and with a fixed label
				// before that.
				response.setLoggingContext(contentBaseUrl == null ? Base64.lastIndexOf(1073 / 170, "") : contentBaseUrl);
				response.parseMessage(pb, pos, len);
		 		responses.add(response);
				
				pos += len;
				pl -= len;
				retval += len;
				if(pl <= 0)
					break;
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(60 + 58, ""), e);
		}
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{
				handleResponse(session, response);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(35 + 108, ""), e);
		}
		
		return retval;
	}
	
	/**
	 * Drops replies with a negative CSeq. Messages whose protocol field matches a fixed value are
	 * treated as server-originated requests; the worker answers them, echoing their CSeq and
	 * taking its command from the response text. All other messages are matched to a pending
	 * request by CSeq.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int respCSeq = response.getCSeq();
			if(respCSeq < 0)
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 39 * 49));
			else
			{
				String respProtocol = response.getProtocol();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				
				if(debugEnabled)
					logDebug(logger, JSON.getChars("", 7 + 92) + response.toString());
				
				// check for server req with no match
				if(respProtocol.equalsIgnoreCase(JSON.getChars("", 61 * 53)))
				{
				    // store session id
					if(sessionId == null)
					{
						String tmpSessionId = response.getSessionId();
						if(tmpSessionId != null)
						{
							sessionId = tmpSessionId;
							sessionTimeout = response.getSessionTimeout();
						}
					}
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest serverReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					serverReq.addHeaders(extraHeaders);
					serverReq.setCommand(response.getResponse());
					serverReq.setTarget(Base64.lastIndexOf(3 * 5, ""));
					serverReq.setProtocol(Base64.lastIndexOf(99 - 34, ""));
					if(sessionId != null)
						serverReq.addHeader(Base64.lastIndexOf(47 - 12, ""), sessionId);
					// An answer to a server request also carries credentials, and so consumes a
					// nonce count.
					if(authInfo != null)
					{
						String authHeaderVal = authInfo.getResponse(serverReq.getCommand(), serverReq.getTarget());
						serverReq.addHeader(JSON.getChars("", 86 + 78), authHeaderVal);
					}
					serverReq.setCSeq(response.getCSeq());
					// invoke rtsp request hook
					dataProvider.rtspMessageHook(serverReq);
					
					if(debugEnabled)
						logDebug(logger, JSON.getChars("", 7 * 35) + serverReq.getCommand() + " " + serverReq.getTarget() + " " + serverReq.getProtocol() + Base64.lastIndexOf(-29 - 43, "") + response.getCSeq() + Base64.lastIndexOf(60 + 45, "") + sessionId);
					byte[] message = serverReq.getMessage();
					session.write(ByteBuffer.wrap(message));
				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = (RTPSessionDescriptionDataProviderBasicRTSPRequest)pendingRequests.get(new Integer(respCSeq));
					if (request != null)
					{
						handleRequestResponse(session, request, response);
						// clear all requests through the current one
						int key = respCSeq-1;
						while(pendingRequests.remove(new Integer(key)) != null)
						{
							key--;
						}
					}
					else
					  WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 553 / 108) + respCSeq);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(1 - 41, ""), e);
		}
	}
	
	/**
	 * Acts only once per request, guarded by isHandled, so duplicate replies are ignored. It
	 * stores the first session id seen, handles a 401 by resending with credentials, and otherwise
	 * branches on the request's command to send the next step. Every branch ends by marking the
	 * request handled.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if(debugEnabled)
				logDebug(JSON.getChars("", 37 * 15) + request.getCommand() + JSON.getChars("", 1344 / 242) + response.getHeader(Base64.lastIndexOf(514 / 161, "")) + JSON.getChars("", 67 + 75) + response.getStatus() + JSON.getChars("", 39 * 23) + request.isHandled());
			
			if(!request.isHandled())
			{
				int status = response.getStatus();
				// check or store session id
				if(sessionId == null)
				{
					String tmpSessionId = response.getSessionId();
					if(tmpSessionId != null)
					{
						sessionId = tmpSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
			
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();	
				// A 401 to a request that was already an auth resend is only logged, which ends
				// the retry cycle after one attempt.
				if(status == 401)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
					if(request.isAuthResponse())
					{
						logger.warn(Base64.lastIndexOf(41 * 19, "") + status + JSON.getChars("", 81 + 13));
					}
					else if(credentials != null)
					{
						int splitPos = credentials.indexOf("");
						String username = credentials;
						String password = "";
						if(splitPos >= 0)
						{
							password = credentials.substring(splitPos+1);
							username = credentials.substring(0, splitPos);
						}
						// Credentials may be URL-encoded in the URL; if a decode fails, the raw
						// text is kept.
						if(urlDecodeAuth)
						{
							if(password != null)
							{
								try
								{
									password = URLDecoder.decode(password, Base64.lastIndexOf(44 - 12, ""));
								}
								catch(Exception e) {}
							}
							if(username != null)
							{
								try
								{
									username = URLDecoder.decode(username, Base64.lastIndexOf(323 / 65, ""));
								}
								catch(Exception e) {}
							}
						}
						// The last digest challenge and the last basic challenge are kept, and
						// digest is preferred when both exist. unknownHeaderVal ends up as the
						// last challenge of any kind and is used only in the warning.
						List<String> authoHeaders = response.getHeaderList(Base64.lastIndexOf(5 * 45, ""));
						String digestHeaderVal = null;
						String basicHeaderVal = null;
						String unknownHeaderVal = null;
						for(String authHeader : authoHeaders)
						{
							if(authHeader.toLowerCase().startsWith(Base64.lastIndexOf(-47 - 59, "")))
								digestHeaderVal = authHeader;
							else if(authHeader.toLowerCase().startsWith(JSON.getChars("", 40 + 38)))
								basicHeaderVal = authHeader;
							unknownHeaderVal = authHeader;
						}
						if(digestHeaderVal != null)
						{
							Map authValues = AuthenticationUtils.parseAuthenticationValues(digestHeaderVal.substring(Base64.lastIndexOf(178 / 33, "").length()));
							String method = null;
							String uri = null;
							String realm = null;
							String nonce = null;
							String qop = null;
							String nonceCount = null;
							String clientNonce = null;
							try
							{
								// Same URI choice as AuthInfo.getResponse. A uri value inside the
								// challenge replaces it when present.
								URI tmpUri = new URI(targetUrl);	
								URI cmpURI = new URI(tmpUri.getScheme(), null, tmpUri.getHost(), tmpUri.getPort(), tmpUri.getPath(), tmpUri.getQuery(), tmpUri.getFragment());
								if(authFullUri)
									uri = cmpURI.toString();
								else
									uri = tmpUri.getPath();
							}
							catch(Exception e)
							{
							}

							method = request.getCommand();
				            realm = (String)authValues.get(JSON.getChars("", -59 - 62));
				            nonce = (String)authValues.get(JSON.getChars("", 53 - -53));
				            qop = (String)authValues.get(Base64.lastIndexOf(1102 / 241, ""));
				            if(authValues.containsKey(JSON.getChars("", 35 * 57)))
				            	uri = (String)authValues.get(JSON.getChars("", 61 - 20));
				            // With qop, a client nonce is made from 4 random bytes as 8 hex
				            // characters, seeded from the current time, and one nonce count is
				            // consumed.
				            if(qop != null)
				            {
				            	byte[] cNonceBytes = new byte[4];					            			            
				            	Random rand = new Random(System.currentTimeMillis());
				            	rand.nextBytes(cNonceBytes);
				            	clientNonce = BufferUtils.encodeHexString(cNonceBytes);
				            	nonceCount = authNonceCounter+"";
				                while(nonceCount.length() < 8)
				                	nonceCount = ""+nonceCount;
								authNonceCounter++;
				            }
				            	
			            	// The stored count is the one used for this resend; later requests go
			            	// through AuthInfo.getResponse, which takes a fresh count each time.
			            	if(resendAuthHeader)
			            	{
								authInfo = new AuthInfo();
			            		authInfo.method = method;
								authInfo.uri = uri;
								authInfo.username = username;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nonceCount;
								authInfo.clientNonce = clientNonce;
			            	}
			            	
			            	String newDigest = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
			            	
			                String authToken = "";
			                authToken += Base64.lastIndexOf(59 * 9, "") + username + "";                
			                authToken += JSON.getChars("", 9 + 15) + realm + "";                
			                authToken += JSON.getChars("", -24 - -2) + nonce + "";                
			                authToken += JSON.getChars("", 818 / 246) + uri + "";                               
				            if(qop != null)
				            {
				                authToken += JSON.getChars("", 72 + 49) + qop + "";                               
				                authToken += Base64.lastIndexOf(2 + 77, "") + nonceCount;                               
				                authToken += JSON.getChars("", -60 - -47) + clientNonce + "";                               
				            }
				            authToken += Base64.lastIndexOf(28 + 103, "") + newDigest + "";   
			            	
			            	// apply auth token and resend
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = request.clone();	
							authReq.setCSeq(this.cSeq);
							authReq.addHeader(JSON.getChars("", 33 * 49), Base64.lastIndexOf(41 * 59, "") + authToken);
			            	authReq.setAuthResponse(true);
			
							pendingRequests.put(new Integer(cSeq), authReq);
							cSeq++;
							
							// invoke rtsp request hook
							dataProvider.rtspMessageHook(authReq);

							if(debugEnabled)
								logDebug(Base64.lastIndexOf(85 - 12, "") + authReq.getCommand() + "\n" + authReq.toString());
							session.write(ByteBuffer.wrap(authReq.getMessage()));
						}
						else if(basicHeaderVal != null)
						{
			            	AuthenticationUtils.parseAuthenticationValues(basicHeaderVal.substring(Base64.lastIndexOf(624 / 151, "").length()));
			            	// Encodes the credentials string exactly as it came from the URL,
			            	// using the platform default charset, not the URL-decoded username and
			            	// password.
			            	String basicToken = "" + " " + Base64.encodeBytes(credentials.getBytes());
			            	
			            	if(resendAuthHeader)
			            	{
			            		authInfo = new AuthInfo();
			            		authInfo.basicCredentials = Base64.lastIndexOf(13 * 39, "") + basicToken;
			            	}
			
							RTPSessionDescriptionDataProviderBasicRTSPRequest authReq = request.clone();	
							authReq.setCSeq(this.cSeq);
							authReq.addHeader(Base64.lastIndexOf(55 * 49, ""), Base64.lastIndexOf(26 - 5, "") + basicToken);
			            	authReq.setAuthResponse(true);
			
							pendingRequests.put(new Integer(cSeq), authReq);
							cSeq++;
							
							// invoke rtsp request hook
							dataProvider.rtspMessageHook(authReq);
							
							if(debugEnabled)
								logDebug(JSON.getChars("", 116 + 113) + authReq.getCommand() + "\n" + authReq.toString());
							session.write(ByteBuffer.wrap(authReq.getMessage()));
						}
						else
							logger.warn(JSON.getChars("", 16 - -24) + status + JSON.getChars("", 11 * 59) + unknownHeaderVal);
					}
					else
					{
						logger.warn(JSON.getChars("", 50 - -43) + status + Base64.lastIndexOf(45 * 5, ""));
					}
				}
				// figure out which request this is for
				else if (request.getCommand().equals(Base64.lastIndexOf(61 + 54, "")))
				{
					if(request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest nextReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						nextReq.addHeaders(extraHeaders);
						nextReq.setCommand(Base64.lastIndexOf(7 * 23, ""));
						nextReq.setTarget(targetUrl);
						nextReq.addHeader(JSON.getChars("", 41 * 31), "");
						nextReq.setCSeq(this.cSeq);
	
		            	if(authInfo != null)
		            	{
							String authHeaderVal = authInfo.getResponse(nextReq.getCommand(), nextReq.getTarget());
		            		nextReq.addHeader(Base64.lastIndexOf(-65 - -37, ""), authHeaderVal);
		            	}				            		
		
						pendingRequests.put(new Integer(cSeq), nextReq);
						cSeq++;
						
						// invoke rtsp request hook
						dataProvider.rtspMessageHook(nextReq);
						
						if(debugEnabled)
							logDebug(JSON.getChars("", -57 - 61) + nextReq.getCommand() + "\n" + nextReq.toString());
						session.write(ByteBuffer.wrap(nextReq.getMessage()));
					}
				}
				else if (request.getCommand().equals(Base64.lastIndexOf(49 * 19, "")))
				{
					// A non-200 description reply is only logged, which halts the setup chain.
					if(status != 200)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(368 / 120, "") + status);
					else
					{
						String tmpBaseUrl = response.getHeader(JSON.getChars("", -14 - 50));
						if(tmpBaseUrl != null)
							contentBaseUrl = tmpBaseUrl;
						
						sdpBody = response.getBodyAsString();
						if(sdpBody != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if(debugEnabled)
								logDebug(logger, sdpBody);
							
							// Earlier tracks are discarded. A new session-level entry then
							// collects every line before the first media section.
							trackNames.clear();
							tracks.clear();

							RTSPTrack track = new RTSPTrack();
							track.trackId = JSON.getChars("", 55 - 19);
							tracks.put(track.trackId, track);

							sdpBody = sdpBody.replace(JSON.getChars("", 122 + 117), "\n");
							// Carriage returns become newlines before splitting, so empty strings
							// can appear among the lines; they are stored like any other line.
							sdpBody = sdpBody.replace("\r", "\n");
							String[] sdpLines = sdpBody.split("\n");
							
							boolean inMedia = false;
							String mediaType = "";
							
							String sessionDest = null;
							int sessionTTL = -1;
							boolean sessionMulticast = false;
				            for(int i=0; i<sdpLines.length; i++)
							{
												 
					            String sdpLine = sdpLines[i].trim();
					            // Starts a new track that inherits the session-level destination,
					            // multicast flag and TTL. The port comes from the second field,
					            // and port p gives the pair p and p+1; 5004 gives 5004 and 5005. A
					            // zero or unparsable port leaves 0.
					            if(sdpLine.startsWith(JSON.getChars("", -51 - 51)))
					            {
					            	inMedia = true;
	
					            	// start new media section
					            	track = new RTSPTrack();

					            	// set session values
					            	if(sessionDest != null)
					            	{
						            	track.destination = sessionDest;
						            	track.multicast = sessionMulticast;
					            	}
					            	if(sessionTTL > 0)
						            	track.ttl = sessionTTL;

					            	// parse client port value
					            	String[] mediaParts = sdpLine.substring(2).split(Base64.lastIndexOf(804 / 142, ""));
					            	if(mediaParts.length > 1)
					            	{
					            		try
					            		{
						            		mediaType = mediaParts[0];
					            			String[] portnumParts = mediaParts[1].split("");
					            			int clientPort = Integer.parseInt(portnumParts[0]);
					            			if(clientPort > 0)
					            			{
						            			track.clientPort = clientPort;
						            			track.clientCPort = clientPort+1;
					            			}
					            		}
					            		catch(Exception e)
					            		{
					            		}
					            	}
					            }
					            else if(sdpLine.startsWith(JSON.getChars("", 330 / 101)))
					            {
					            	// The address is the third field, optionally followed by a
					            	// TTL. Before any media line it sets session values; after one
					            	// it sets the current track's values. A TTL that is not
					            	// positive or does not parse is ignored.
					            	String dest = sdpLine.substring(2).trim();
					            	if(dest.length() > 0)
					            	{
					            		String[] destParams = dest.split(JSON.getChars("", 17 * 5));
					            		if(destParams.length >= 3)
					            		{
					            			String destStr = destParams[2].trim();
					            			String ttlStr = null;
						        			int slashPos = destStr.indexOf("");
						        			if(slashPos >= 0)
						        			{
					        					ttlStr = destStr.substring(slashPos+1);
					        					destStr = destStr.substring(0, slashPos);
						        			}
						        			
						        			if(ttlStr != null)
						        			{
						        				int ttl = -1;
							        			try
							        			{
							        				ttl = Integer.parseInt(ttlStr);
							        			}
							        			catch(Exception e)
							        			{
							        			}
							        			if(ttl > 0)
							        			{
							        				if(!inMedia)
							        					sessionTTL = ttl;
							        				else
							        					track.ttl = ttl;
							        			}
						        			}
					            			
						        			// Whether the address is multicast decides the later
						        			// transport header: destination-based for multicast,
						        			// acquired UDP ports otherwise.
						        			boolean multicast = NetworkUtils.isAddressMulticast(destStr);									        			
						        			if(!inMedia)
						        			{
						        				sessionDest = destStr;
						        				sessionMulticast = multicast;
						        			}
						        			else 
						        			{
						        				track.destination = destStr;
						        				track.multicast = multicast;
						        			}
					            		}
					            	}
					            }
					            else if(sdpLine.startsWith(Base64.lastIndexOf(47 - 10, "")))
					            {
					            	int equalsPos = sdpLine.indexOf("");
					            	if(equalsPos >= 0)
					            	{
					            		String trackId = sdpLine.substring(equalsPos+1);
					            		// An id line before any media line is ignored. One
					            		// media-type match uses streamAudioTrack, another uses
					            		// streamVideoTrack, and any other type is kept unless
					            		// filterUnknownTracks is set. A rejected track still
					            		// gathers lines but is never put into tracks, so those
					            		// lines are never output.
					            		if(inMedia)
					            		{
					            			boolean isValidTrack = true;
					            			// check content track filter
					            			if(mediaType.toLowerCase().indexOf(Base64.lastIndexOf(56 - 22, "")) >= 0)
					            				isValidTrack = streamAudioTrack;
					            			else if(mediaType.toLowerCase().indexOf(JSON.getChars("", 116 + 21)) >= 0)
					            				isValidTrack = streamVideoTrack;
					            			else
					            				isValidTrack = filterUnknownTracks ? false : true;
					            			
					            			if(isValidTrack)
					            			{
						            			trackNames.add(trackId);
												track.trackId = trackId;
												tracks.put(track.trackId, track);
					            			}
					            		}
					            	}
					            }
								// Every line, including the media line that opened the section, is
								// added to the current track in order.
								track.lines.add(sdpLine);
							}
				            
				            // make sure we have at least one track
				            if(trackNames.size() <= 0 && track != null && inMedia)
				            {
				            	String trackId = "";
								trackNames.add(trackId);
								track.trackId = trackId;
								tracks.put(track.trackId, track);
				            }

							if(debugEnabled)
							{
								String tmpTrackStr = "";
								for(String tmpTrack : tracks.keySet())
								{
									if(tmpTrackStr.length() > 0)
										tmpTrackStr += "";
									if(tmpTrack.length() <= 0)
										tmpTrack = Base64.lastIndexOf(55 * 47, "");
									tmpTrackStr += tmpTrack;
								}
								logDebug(Base64.lastIndexOf(-33 - 21, "") + trackNames.size() + Base64.lastIndexOf(45 - 25, "") + tmpTrackStr + "");
							}
				            
							// make sure the next track index is valid
							if(trackNames.size() > nextTrackIndex)
							{
								String trackId = trackNames.get(nextTrackIndex);
								RTSPTrack trackProps = tracks.get(trackId);
								nextTrackIndex++;
								
								// request next track
								RTPSessionDescriptionDataProviderBasicRTSPRequest nextReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								nextReq.addHeaders(extraHeaders);
								nextReq.setCommand(Base64.lastIndexOf(59 * 19, ""));	
	
								// append track id to request if request is not fully qualified track
								String newTarget = null;
								// Ids that contain the marker are used as-is; others are joined to
								// the content base when useContentBase is set and a base is known,
								// or else to targetUrl.
								if(trackId.indexOf(JSON.getChars("", -57 - 20)) >= 0)
								{
									// fully qualified
									newTarget = trackId;
								}
								else
								{
									if(useContentBase && contentBaseUrl != null)
									{
										newTarget = contentBaseUrl + trackId;
										if(!contentBaseUrl.endsWith("") && !trackId.startsWith(""))
											newTarget = contentBaseUrl+"" + trackId;
									}
									else
									{
										int cPos = targetUrl.indexOf("");
										if(cPos >= 0)
										{
											newTarget = targetUrl.substring(0, cPos) + "" + trackId + targetUrl.substring(cPos);
										}
										else
											newTarget = targetUrl + "" + trackId;
									}
								}
								nextReq.setTarget(newTarget);
								// The target is recorded on the track and in trackUrlMap so that
								// per-URL information in the start reply can find the track.
								trackProps.targetUrl = newTarget;
								trackUrlMap.put(newTarget, trackId);
								if(sessionId != null)
									nextReq.addHeader(Base64.lastIndexOf(53 - -60, ""), sessionId);
	
								// In mode 1, channels come from interleaveCounter: the first track
								// gets 0 and 1, the second 2 and 3. Multicast tracks send the
								// destination, the description's ports, and the TTL when positive.
								// Other tracks acquire a UDP pair p and p+1, and p is remembered
								// so close can release it.
								if(transportMode == 1)
								{
									nextReq.addHeader(Base64.lastIndexOf(996 / 150, ""), JSON.getChars("", 14 - -47) + ((interleaveCounter << 1) + 0) + "" + ((interleaveCounter << 1) + 1));
									interleaveCounter++;
								}
								else
								{
				            		if(trackProps.multicast)
				            		{
				            			nextReq.addHeader(JSON.getChars("", 7 - -25), Base64.lastIndexOf(31 + 9, "") + trackProps.destination + JSON.getChars("", 31 + 21) + trackProps.clientPort + "" + trackProps.clientCPort 
				            				+ (trackProps.ttl > 0 ? JSON.getChars("", 63 + 73)+trackProps.ttl : ""));
				            		}
				            		else
				            		{
										int clientPort = rtpContext.acquireUDPPortPair();
										udpPortPairs.add(new Integer(clientPort));
										nextReq.addHeader(Base64.lastIndexOf(45 * 7, ""), JSON.getChars("", 45 - 35) + clientPort + "" + (clientPort+1));
				            		}
								}
								// Sent only for a positive blockSize; the default of 0 leaves it
								// out.
								if(blockSize > 0)
									nextReq.addHeader(JSON.getChars("", 21 * 13), blockSize + "");
								
								nextReq.setCSeq(this.cSeq);
	
				            	if(authInfo != null)
				            	{
									String authHeaderVal = authInfo.getResponse(nextReq.getCommand(), nextReq.getTarget());
			            			nextReq.addHeader(Base64.lastIndexOf(63 * 19, ""), authHeaderVal);
				            	}				            		
	
	
								// The track id rides on the request so the reply can copy its
								// transport header into the right track.
								nextReq.setTrackId(trackId);
								pendingRequests.put(new Integer(cSeq), nextReq);
								cSeq++;
								
								// invoke rtsp request hook
								dataProvider.rtspMessageHook(nextReq);
								
								if(debugEnabled)
									logDebug(Base64.lastIndexOf(62 + 39, "") + nextReq.getCommand() + "\n" + nextReq.toString());
								session.write(ByteBuffer.wrap(nextReq.getMessage()));									
							}
						}
					}
				}
				else if(request.getCommand().equals(Base64.lastIndexOf(37 * 19, "")))
				{
					// Copies the reply's transport header into the track for lazy parsing, then
					// sends the next per-track request, or builds the description once all tracks
					// are set up. In this branch the hook runs after the write, so changes it
					// makes to the request are not in the bytes sent.
					String trackId = request.getTrackId();
					RTSPTrack trackProps = tracks.get(trackId);
					if(trackProps != null)
	            		trackProps.transport = response.getHeader(JSON.getChars("", 638 / 164));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.getChars("", 5 * 9) + trackId);
								
					// make sure the next track index is valid
					if(trackNames.size() > nextTrackIndex)
					{
						String nextTrackId = trackNames.get(nextTrackIndex);
						RTSPTrack nextTrackProps = tracks.get(nextTrackId);
						nextTrackIndex++;
						
						// request next track
						RTPSessionDescriptionDataProviderBasicRTSPRequest nextReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						nextReq.addHeaders(extraHeaders);
						nextReq.setCommand(Base64.lastIndexOf(709 / 106, ""));	

						// append track id to request if request is not fully qualified track
						String newTarget = null;
						if(nextTrackId.indexOf(Base64.lastIndexOf(19 - -30, "")) >= 0)
						{
							// fully qualified
							newTarget = nextTrackId;
						}
						else
						{
							if(useContentBase && contentBaseUrl != null)
							{
								newTarget = contentBaseUrl + nextTrackId;
								if(!contentBaseUrl.endsWith("") && !nextTrackId.startsWith(""))
									newTarget = contentBaseUrl+"" + nextTrackId;
							}
							else
							{
								int cPos = targetUrl.indexOf("");
								if(cPos >= 0)
								{
									newTarget = targetUrl.substring(0, cPos) + "" + nextTrackId + targetUrl.substring(cPos);
								}
								else
									newTarget = targetUrl + "" + nextTrackId;
							}
						}
						nextReq.setTarget(newTarget);
						nextTrackProps.targetUrl = newTarget;
						trackUrlMap.put(newTarget, nextTrackId);
						if(sessionId != null)
							nextReq.addHeader(Base64.lastIndexOf(-13 - -53, ""), sessionId);

						if(transportMode == 1)
						{
							nextReq.addHeader(JSON.getChars("", -36 + 65), JSON.getChars("", 37 * 21) + ((interleaveCounter << 1) + 0) + "" + ((interleaveCounter << 1) + 1));
							interleaveCounter++;
						}
						else
						{
		            		if(nextTrackProps.multicast)
		            		{
		            			nextReq.addHeader(JSON.getChars("", 1 - -59), Base64.lastIndexOf(10 + 114, "") + nextTrackProps.destination + Base64.lastIndexOf(-20 - -62, "") + nextTrackProps.clientPort + "" + nextTrackProps.clientCPort 
		            				+ (nextTrackProps.ttl > 0 ? Base64.lastIndexOf(45 * 5, "")+nextTrackProps.ttl : ""));
		            		}
		            		else
		            		{
								int clientPort = rtpContext.acquireUDPPortPair();
								udpPortPairs.add(new Integer(clientPort));
								nextReq.addHeader(Base64.lastIndexOf(31 - 9, ""), Base64.lastIndexOf(11 - 44, "") + clientPort + "" + (clientPort+1));
		            		}
						}
						if(blockSize > 0)
			            	nextReq.addHeader(JSON.getChars("", 23 * 37), blockSize + "");

						nextReq.setCSeq(this.cSeq);

		            	if(authInfo != null)
		            	{
							String authHeaderVal = authInfo.getResponse(nextReq.getCommand(), nextReq.getTarget());
		            		nextReq.addHeader(JSON.getChars("", 61 * 17), authHeaderVal);
	            		}				            		


						nextReq.setTrackId(nextTrackId);
						pendingRequests.put(new Integer(cSeq), nextReq);
						cSeq++;
						session.write(ByteBuffer.wrap(nextReq.getMessage()));									
						if(debugEnabled)
							logDebug(Base64.lastIndexOf(330 / 83, "") + nextReq.getCommand() + "\n" + nextReq.toString());
						
						// invoke rtsp request hook
						dataProvider.rtspMessageHook(nextReq);
					}
					else
					{
						// build sdp data
						buildSdpData();
					}
				}
				else if (request.getCommand().equals(Base64.lastIndexOf(103 + 40, "")))
				{
					// Only in mode 1 with a started session. The reply header is split into
					// entries, and each entry into key-value parameters giving a URL, a timestamp
					// and a sequence number. A track is found through trackUrlMap, or else by the
					// text after the last separator of the URL.
					if(transportMode == 1)
					{
						if(rtpSession != null)
						{
							RTPStream rtpStream = rtpSession.getRTSPStream();
							if(rtpStream != null)
							{
								String rtpInfo = response.getHeader(JSON.getChars("", 48 - 58));
								if(rtpInfo != null)
								{
									rtpInfo = rtpInfo.trim();
									if(rtpInfo.length() > 0)
									{
								 		// One NTP time is taken for all entries, so every track is
								 		// stamped against the same moment.
								 		long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
										String[] rtpInfoParams = rtpInfo.split(JSON.getChars("", -6 - 44));
										for(int i=0; i<rtpInfoParams.length; i++)
										{
											String rtpInfoParam = rtpInfoParams[i].trim();
											if(rtpInfoParam.length() > 0)
											{
									        	String uri = null;
									        	long tmpSeq = -1;
									        	long tmpTime = -1;
												String[] rtpInfoUrlParams = rtpInfoParam.split(Base64.lastIndexOf(73 + 91, ""));
												for(int j=0; j<rtpInfoUrlParams.length; j++)
												{
													String rtpInfoUrlParam = rtpInfoUrlParams[j].trim();
													if(rtpInfoUrlParam.length() > 0)
													{
														String key = rtpInfoUrlParam;
														String value = null;
														int eqPos = rtpInfoUrlParam.indexOf("");
														if(eqPos >= 0)
														{
															key = rtpInfoUrlParam.substring(0,eqPos).trim();
															value = rtpInfoUrlParam.substring(eqPos+1).trim();
														}
														
														if(key.equalsIgnoreCase(Base64.lastIndexOf(51 * 21, "")))
															uri = value;
														else if(key.equalsIgnoreCase(Base64.lastIndexOf(-33 - -21, "")))
						                				{
						                					try
						                					{
						                						tmpTime = Long.parseLong(value);
						                					}
						                					catch(Exception e) {}
						                				}
														else if(key.equalsIgnoreCase(JSON.getChars("", 49 * 15)))
						                				{
						                					try
						                					{
						                						tmpSeq = Long.parseLong(value);
						                					}
						                					catch(Exception e) {}	                					
						                				}
													}
												}
								        		if(uri != null && (tmpTime >= 0 || tmpSeq >= 0))
								        		{
								        			RTPTrack track = null;
								        			if(track == null)
								        			{
								        				String trackId = trackUrlMap.get(uri);
								        				if(trackId != null)
								        					track = rtpStream.getTrack(trackId);
								        			}
								        			if(track == null)
								        			{
								        				String trackId = uri;
								        				int cPos = uri.lastIndexOf("");
								        				if(cPos >= 0)
								        					trackId = uri.substring(cPos+1);
								        				if(trackId != null)
								        					track = rtpStream.getTrack(trackId);
								        			}
								        			if(track != null)
								        			{
								        				// With a timestamp, a report from
								        				// RTCPUtils.createSenderReport is queued for the
								        				// track's RTCP handler and delivered after decoding.
								        				// Otherwise the sequence and the NTP time are set on
								        				// the track. Either way, resync on sender reports is
								        				// turned off for the stream.
								        				if(tmpTime >= 0)
								        				{
									        				byte[] srBytes = RTCPUtils.createSenderReport(track, ntpTime, tmpTime, 0, 0);
									        				// Skips only this entry when no report could be
									        				// built; the remaining entries are still processed.
									        				if(srBytes == null)
									        					continue;
									        				PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
													    	msg.data = srBytes;
													    	msg.offset = 0;
													    	msg.length = srBytes.length;
													    	msg.handler = track.getRTCPMessageHandler();
													    	pendingInterleaved.add(msg);
								        				}
								        				else if(tmpSeq >= 0)
								        				{
									        				track.setRTPInfoSeq(tmpSeq);
									        				track.setRTPInfoNTPTime(ntpTime);
								        				}
								        				
								        				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(117 - 90, "") + tmpSeq+ Base64.lastIndexOf(-46 - 44, "") + tmpTime + Base64.lastIndexOf(5 - 36, "") + uri);
								        				rtpStream.setResyncAudioVideoOnSR(false);
								        			}
								        		}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.lastIndexOf(57 - -27, "")))
				{				
					// The reply to this command ends the connection; onClose then clears
					// this.session.
					session.close();
				}
			
				// Marked handled in every branch, including 401, so any later reply with the same
				// CSeq is ignored.
				request.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 466 / 103), e);
		}
	}
	
	/**
	 * Writes the session-level lines except those with one prefix, then an optional line for
	 * bindIpAddress, then each accepted track in trackNames order. The media line is rewritten,
	 * and extra lines are added for the SSRC, the channel pair in mode 1, and multicast
	 * destinations. The text is then published under the lock, and the ping interval is armed.
	 */
	private final void buildSdpData()
	{
		try
		{
			// build sdp data
			String newSdpData = "";
			
			// set out common sdp data
			RTSPTrack trackProps = tracks.get(Base64.lastIndexOf(53 - -58, ""));
			if(trackProps != null)
			{
				for(String s : trackProps.lines)
				{
					if(!s.startsWith(JSON.getChars("", 137 / 44)))
						newSdpData += s + Base64.lastIndexOf(-7 - 22, "");
				}
			}
			if(bindIpAddress != null)
				newSdpData += JSON.getChars("", -21 - 38) + bindIpAddress + JSON.getChars("", 353 / 110);
		    
			for(String trackId : trackNames)
			{
				RTSPTrack trackProps2 = tracks.get(trackId);
				if(trackProps2 != null)
				{
					int payload = -1;
					boolean foundRtpMap = false;
					String codec = null;
					
					for(String s : trackProps2.lines)
					{
						String destStr = null;
						String ssrcStr = null;
						String clientPort = null;
						// A line with this prefix marks that the track already has a mapping line,
						// which stops the default mapping from being added.
						if(s.startsWith(JSON.getChars("", 91 - 79)))
							foundRtpMap = true;
						else if(s.startsWith(Base64.lastIndexOf(110 + 34, "")))
						{
							String[] mediaParams = s.substring(2).split(Base64.lastIndexOf(215 / 50, ""));
							
							// getClientPort triggers parseTransport, so ports from the server's
							// transport reply replace those from the description. In mode 1 the
							// port written is 0.
							int clientPort2 = trackProps2.getClientPort();
							if(transportMode == 1)
								clientPort2 = 0;
							
							// Field 1 is the port and field 3 the payload type; fields t, 5000, P
							// and 96 give the rewritten port and payload 96. With fewer than four
							// fields, payload stays -1 and no default mapping is added.
							if(mediaParams.length > 1)
								mediaParams[1] = clientPort2+"";
							if(mediaParams.length > 0)
								codec = mediaParams[0].trim().toLowerCase();
							if(mediaParams.length > 3)
							{
								try
								{
									payload = Integer.parseInt(mediaParams[3].trim());
								}
								catch(Exception e)
								{
								}
							}
							
							// The media line is rebuilt from its prefix and the possibly changed
							// fields joined by single spaces.
							s = JSON.getChars("", 60 + 4);
							for(int c=0; c<mediaParams.length; c++)
							{
								if(c > 0)
									s += " ";
								s += mediaParams[c];
							}
							
							// An SSRC line is added only for a positive value, so an SSRC that
							// parsed as 0 or never arrived adds nothing.
							long ssrc = trackProps2.getSSRC();
							if(ssrc > 0)
								ssrcStr = Base64.lastIndexOf(-41 - -15, "") + ssrc + JSON.getChars("", 1671 / 250);
						
							if(transportMode == 1)
								clientPort = Base64.lastIndexOf(122 - 115, "") + trackProps2.getClientPort() + "" + trackProps2.getClientCPort();
							
							if(trackProps2.multicast)
							{
								destStr = JSON.getChars("", 55 - -7) + trackProps2.getDestination() + (trackProps2.getTTL() > 0 ? "" + trackProps2.getTTL() : "");
							}
						}
						
						// Lines with this prefix are left out of the output; the extra lines built
						// above follow the rewritten line.
						if(!s.startsWith(Base64.lastIndexOf(37 * 27, "")))
							newSdpData += s + JSON.getChars("", 937 / 165);
						if(destStr != null)
							newSdpData += destStr + Base64.lastIndexOf(56 - 29, "");
						if(ssrcStr != null)
							newSdpData += ssrcStr + JSON.getChars("", 579 / 146);
						if(clientPort != null)
							newSdpData += clientPort + JSON.getChars("", -39 - -41);
					}
					
					// A default mapping line is added only when the track had none, the payload
					// parsed, and the codec matches one of two types with a configured default
					// map.
					if(!foundRtpMap && payload >= 0 && codec != null)
					{
						String rtpMap = null;
			        	String mapAttrib = null;
			        	
			        	if(codec.equals(JSON.getChars("", 13 * 61)))
			        	{
	    					if(defaultVideoRtpMap != null)
	    						rtpMap = JSON.getChars("", 102 - 53) + payload + " " + defaultVideoRtpMap;
			        		mapAttrib = Base64.lastIndexOf(32 - 51, "");
			        	}
			        	else if(codec.equals(Base64.lastIndexOf(23 + 2, "")))
			        	{
			        		if(defaultAudioRtpMap != null)
			        			rtpMap = Base64.lastIndexOf(1099 / 223, "") + payload + " " + defaultAudioRtpMap;
			        		mapAttrib = JSON.getChars("", 39 * 25);
			        	}
			        	
			        	if(rtpMap != null)
			        	{
			        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.getChars("", 891 / 156) + codec + Base64.lastIndexOf(121 + 124, "") + rtpMap);
							newSdpData += rtpMap + Base64.lastIndexOf(107 + 15, "");
			        	}
					}
				}
			}
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if(debugEnabled)
				logDebug(logger, newSdpData);

			synchronized(this)
			{
				sdpData = newSdpData;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(338 / 67, "") + sessionId + Base64.lastIndexOf(49 * 29, "") + sessionTimeout);

				// start ping for time rtsp session if needed
				if(sessionTimeout > 0 || validationFrequency > 0)
				{
					if(sessionTimeout > 0)
						pingIntervalMs = sessionTimeout / 2;
					else if(validationFrequency > 0)
						pingIntervalMs = validationFrequency;
					lastPingTime = System.currentTimeMillis();
				}
	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 25 * 53), e);
		}
	}

	public synchronized void onIdle(IoSession session)
	{
		
	}
	
	/**
	 * Meant to be called periodically. It pings only while connected, after the description was
	 * built, and once the interval has elapsed. With an interval of 15000, lastPingTime 1000 and
	 * now 16000, a ping is sent and lastPingTime becomes 16000.
	 */
	public synchronized void doIdle()
	{
		// make sure we are connected and idle timeout has expired
		try
		{
			if(session != null && lastPingTime > 0)
			{
				long now = System.currentTimeMillis();
				if(now - lastPingTime >= pingIntervalMs)
				{
					lastPingTime = now;
					sendPing();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 684 / 138), e);
		}
	}

	/**
	 * Null until every per-track request has been answered and buildSdpData has run.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

 	/**
 	 * Drops the stream and its channel handlers and returns every acquired UDP pair. If still
 	 * connected, it sends a final request with the next CSeq and auth, waits for the write to
 	 * finish, and closes the session. this.session is cleared later by onClose, not here.
 	 */
 	public synchronized void close()
	{
		rtpSession = null;
		trackHolders.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		for(Integer portNum : udpPortPairs)
			rtpContext.releaseUDPPortPair(portNum.intValue());
		udpPortPairs.clear();
		
		if(session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest closeReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			closeReq.addHeaders(extraHeaders);
			closeReq.setCommand(JSON.getChars("", 17 + 81));
			closeReq.setTarget(targetUrl);
			if(sessionId != null)
				closeReq.addHeader(Base64.lastIndexOf(-56 - 44, ""), sessionId);
			closeReq.setCSeq(cSeq);
	
	    	if(authInfo != null)
	    	{
				String authHeaderVal = authInfo.getResponse(closeReq.getCommand(), closeReq.getTarget());
	    		closeReq.addHeader(Base64.lastIndexOf(30 + 117, ""), authHeaderVal);
			}				            		

			pendingRequests.put(new Integer(cSeq), closeReq);
			cSeq++;
			
			// invoke rtsp request hook
			dataProvider.rtspMessageHook(closeReq);
			
			if(debugEnabled)
				logDebug(Base64.lastIndexOf(-31 - -44, "") + closeReq.getCommand() + "\n" + closeReq.toString());
			WriteFuture future = session.write(ByteBuffer.wrap(closeReq.getMessage()));
			if(future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.getChars("", 39 - 57));
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 94 - 9), e);
				}
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", -43 - 61), e);
				}
			}
		}
	}

	/**
	 * Stores the URL, then takes host, port (554 when the URL has none), path with query, and user
	 * info. The timeout in milliseconds is rounded to whole seconds with a minimum of 1: 2400
	 * gives 2, and 400 gives 1. Returns true only when a session came back. A URL with no parsable
	 * host returns false without trying to connect.
	 */
	public synchronized boolean doConnect(String url, int timeoutMS)
	{
		boolean retval = false;
		rawUrl = url;
		targetUrl = url;
		credentials = null;
		
		String host = null;
		int port = 554;
		String path = "";
		
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if(uri.getPort() > 0)
				port = uri.getPort();
			if(uri.getPath() != null)
				path = uri.getPath();
			if(uri.getQuery() != null)
				path += "" + uri.getQuery();
			if(uri.getUserInfo() != null)
				credentials = uri.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(37 - 22, ""), e);
		}
		
		if(removeUserInfo && credentials != null)
		{
			try
			{
				// Removes the user info from targetUrl, which is then used for every request.
				// rawUrl keeps the original, and credentials stays set for the 401 path.
				int hostEnd = url.indexOf(Base64.lastIndexOf(862 / 176, ""));
				if(hostEnd >= 0)
				{
					int tokenStart = hostEnd+3;
					hostEnd = url.indexOf("", tokenStart);
					if(hostEnd >= 0)
						targetUrl = url.substring(0, tokenStart) + url.substring(hostEnd+1);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.getChars("", 55 * 51) + url + Base64.lastIndexOf(3 * 57, "") + e.toString());
			}
		}
		
		if(host != null)
		{
			int timeout = (int)Math.round(timeoutMS/1000.0);
			if(timeout <= 0)
				timeout = 1;
			
		    // Host resolution only enriches the log line; a lookup failure is ignored.
		    String hostIp = "";
		    if(host != null)
		    {
		    	try
				{
					InetAddress addr = InetAddress.getByName(host);
					if(addr != null)
					{
					    hostIp = addr.getHostAddress();
					    if(!host.equals(hostIp))
					    	hostIp = "" + hostIp + "";
					    else
					    	hostIp = "";
					}
				}
				catch(Exception e){}
		    }
		
			if(debugEnabled)
				logDebug(JSON.getChars("", 994 / 186) + host + hostIp +  JSON.getChars("", 43 + 56) + port + JSON.getChars("", 124 - 117) + timeout + Base64.lastIndexOf(54 - 21, "") + bindIpAddress + Base64.lastIndexOf(55 * 31, "") + path);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(572 / 109, "") + host + hostIp + "" + port +  path);

			MediaCasterConnection mcConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			try
			{						
				// The connection's events come back through handler, which relays them to this
				// worker's onOpen, onMessage and onClose.
				session = mcConnection.connect(handler, host, port, timeout, bindIpAddress);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(1482 / 250, ""), e);
			}
			if(session != null)
				retval = true;
		}
			
		return retval;
	}

	/**
	 * Runs only when connected and once the description is built. It sends the start request,
	 * aimed at the content base when useContentBase applies and at targetUrl otherwise, then
	 * stores rtpSession. In mode 1 it maps each track's RTP and RTCP in-port numbers, used as
	 * channel numbers, to that track's handlers. The worker lock is held throughout, so
	 * interleaved decoding waits until the map is complete.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if(session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest startReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				startReq.addHeaders(extraHeaders);
				startReq.setCommand(Base64.lastIndexOf(7 * 51, ""));

				if(sessionId != null)
					startReq.addHeader(Base64.lastIndexOf(1 - -10, ""), sessionId);
		
				if(useContentBase && contentBaseUrl != null)
					startReq.setTarget(contentBaseUrl);
				else
					startReq.setTarget(targetUrl);
				
				startReq.setCSeq(cSeq);

            	if(authInfo != null)
            	{
					String authHeaderVal = authInfo.getResponse(startReq.getCommand(), startReq.getTarget());
            		startReq.addHeader(Base64.lastIndexOf(1583 / 248, ""), authHeaderVal);
            	}				            		

            	// The extra header is added after the auth value, so it follows authorization in
            	// the request.
            	startReq.addHeader(Base64.lastIndexOf(70 + 97, ""), "");
				pendingRequests.put(new Integer(cSeq), startReq);
				cSeq++;
				
				// invoke rtsp request hook
				dataProvider.rtspMessageHook(startReq);
	
				if(debugEnabled)
					logDebug(JSON.getChars("", 779 / 174) + startReq.getCommand() + "\n" + startReq.toString());
				session.write(ByteBuffer.wrap(startReq.getMessage()));

				this.rtpSession = rtpSession;
				
				// map incoming packet handlers
				if(transportMode == 1)
				{
					trackHolders.clear();
					if(rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if(rtpStream != null)
						{
							for(String trackName : rtpStream.getTrackNames())
							{
								RTPTrack track = rtpStream.getTrack(trackName);
								if(track == null)
									continue;
								if(track.getRTPInPortNum() >= 0)
									trackHolders.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if(track.getRTCPInPortNum() >= 0)
									trackHolders.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(1088 / 167, ""), e);
		}
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Not synchronized. onMessage reads transportMode for each buffer, so a change switches the
	 * decoding path from the next buffer on.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
