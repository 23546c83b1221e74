/*
 * Serves MPEG-DASH manifests and media chunks over HTTP requests that arrive as server request
 * messages, and manages the TCP connections that carry them. service either re-runs a request
 * parked as pending or checks the connection for idle time and stalled writes. serviceMsg wraps
 * new messages as HTTP objects and routes them by path suffix to onManifest or onMediaFile. Both
 * handlers resolve the application context, run a throttled origin license check, get or create an
 * HTTP streamer session, check that the stream is ready, validate the session, and then write a
 * body, send an error, or redirect. When a stream is not ready yet, the request is stored on the
 * TCP session so a later service pass retries it. The license check timestamp held by the base
 * class is shared by all requests.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * An HTTP streamer adapter that also acts as its own session factory, creating
 * HTTPStreamerSessionMPEGDash instances. The protected fields below hold defaults that init may
 * replace from properties. The request handlers read these fields on every request.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Passed to every WMSLoggerFactory.getLogger call so all log lines from the adapter share one
	 * logger.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> THIS_CLASS = HTTPStreamerAdapterMPEGDashStreamer.class;
	/**
	 * Decides whether the extra info and debug lines in the handlers are written. init can only
	 * raise it through the vhost keys or the logger level once the adapter property has been read.
	 */
	protected boolean debugLog = false;
	/**
	 * When true, onManifest may answer a manifest request with a redirect that carries the session
	 * id. Applies only when origin mode is off, and each application's properties can override it.
	 */
	protected boolean httpRedirectEnabled = false;
	/**
	 * HTTP status used for provider redirects unless the protocol check in onManifest forces 302.
	 */
	protected int httpRedirectDefaultStatusCode = 307;
	/**
	 * When true, onManifest keeps the configured redirect status and does not switch to 302.
	 */
	protected boolean httpRedirectDisableStatusCode302Override = false;
	/**
	 * Age limit in milliseconds for a pending request. In service, a request that is still pending
	 * after a retry and is older than this is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds before service closes a connection whose session is flagged
	 * close-on-idle and has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds before service closes a keep-alive connection. It is also the
	 * limit for how long a scheduled-write byte count may stay unchanged before the connection
	 * counts as stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default name of the query parameter that sets the play start. init may replace it, and both
	 * handlers read the parameter from the request query map.
	 */
	protected String playStartQueryParameter = JSON.getChars("", 57 * 37);
	/**
	 * Default name of the query parameter that sets the play duration. Parsed as a long in both
	 * handlers.
	 */
	protected String playDurationQueryParameter = Base64.lastIndexOf(1420 / 210, "");
	/**
	 * Default name of the query parameter that sets the play seek. Parsed as a long in both
	 * handlers.
	 */
	protected String playSeekQueryParameter = JSON.getChars("", 577 / 93);
	/**
	 * Default name of the query parameter whose value overrides the session's NGRP value in both
	 * handlers.
	 */
	protected String ngrpQueryParameter = Base64.lastIndexOf(63 * 45, "");
	/**
	 * Content-type value sent with every manifest response. init may replace it from the adapter
	 * properties.
	 */
	protected String playlistMimeType = JSON.getChars("", 101 - 9);
	/**
	 * Name of the query parameter holding caption language ids, read by parseTimedTextRequest.
	 * init does not reassign it.
	 */
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(31 * 55, "");
	
	/**
	 * Loads the settings from properties after the base initialisation. Each lookup passes the
	 * current field value as its default, so a missing key keeps the value set above. The order
	 * matters for debugLog: each later read can overwrite an earlier one, and the logger-level
	 * check comes last.
	 */
	public void init()
	{
		super.init();
		// Session protocol code 4 is set before any property is read, using the base class setter.
		setSessionProtocol(4);
	
		// Playlist MIME type and the three connection timers come from the adapter's own
		// properties.
		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(932 / 174, ""),playlistMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(76 + 86, ""),requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(46 - 34, ""),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(-40 - -2, ""),tcpKeepAliveTimeout);
		
		// Renames the query parameters that carry play start, duration, seek and NGRP values, so
		// clients may use other names.
		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(-10 - 23, ""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 1575 / 243),playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 75 - 9),playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 57 - 4),ngrpQueryParameter);

		// Adapter-wide redirect defaults. onManifest reads per-application overrides of these only
		// when origin mode is off.
		httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.lastIndexOf(39 * 9, ""),httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.lastIndexOf(25 * 33, ""), httpRedirectDefaultStatusCode);		
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.getChars("", 43 * 63),httpRedirectDisableStatusCode302Override);
		
		// The adapter property gives debugLog its first value.
		debugLog = getProperties().getPropertyBoolean(JSON.getChars("", 104 - 78),debugLog);
		
		// override original debuglog if the vhost debugLog is enabled
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.getChars("", 4 - -42),debugLog);
		// Two vhost keys are read in turn, each using the previous result as its default. For
		// example, adapter true with the first vhost key set to false gives false, unless the
		// second key is true.
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(21 - -41, ""),debugLog);
		
		// override debuglog using log4j settings
		if (WMSLoggerFactory.getLogger(THIS_CLASS).isDebugEnabled())
			debugLog = true;			
	}
	
	/**
	 * Resolves the target chunk duration in milliseconds from the application's HTTP streamer
	 * properties. The first key sets a fallback, which is itself 10000 when absent, and the second
	 * key wins when present. For example, neither key set gives 10000, only the first set to 6000
	 * gives 6000, and the second set to 4000 gives 4000 whatever the first says.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defChunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(-28 - 16, ""),10000);
		return props.getPropertyInt(JSON.getChars("", 44 + 11),defChunkDurationTarget); 	
	}

	/**
	 * Delegates the path match to the base adapter and, when debugLog is on, logs the path along
	 * with the match result.
	 */
	public boolean canHandle(String path)
	{
		// strip off query
		int qpos = path.indexOf("");
		if (qpos >= 0)
			path = path.substring(0,qpos);
		
		boolean result = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(THIS_CLASS).debug(JSON.getChars("", 123 + 49)+path+Base64.lastIndexOf(25 * 17, "")+result);
		
		return result;
	}
	
	/**
	 * Entry point for every request message on a connection. nowTS is taken once, so all timeouts
	 * in this pass are measured against the same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long nowTS = System.currentTimeMillis();

		// Type 3 messages bring no new request of their own. They are used to retry a parked
		// request or to run connection housekeeping.
		if (rtmpRequest.getType() == 3)
		{
			// The RtmpSessionInfo stored on the TCP session holds the pending request, the
			// close-on-idle flag, the write-stall tracking values and the attached HTTP sessions.
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", -58 - -15));

			// The request is cleared before it is re-run, so serviceMsg can park it again if the
			// stream is still not ready. isPendingRequest then shows whether that happened.
			RtmpRequestMessage pendingRequest = rtmpSession.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(nowTS, session, pendingRequest, rtmpResponse);
				
				// The age is measured from the request's creation time, not from the first retry.
				// For example, created at 1000 with requestTimeout 8000 and still pending at 9500,
				// the age is 8500, so the request is dropped and the response becomes 404.
				if (rtmpSession.isPendingRequest())
				{
					// remove timed out request
					if ((nowTS - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.lastIndexOf(113 + 14, "")+requestTimeout);
						rtmpSession.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// With nothing pending, the pass checks whether the connection has been idle too
				// long or has a write that is making no progress.
				long timeSinceLastIO = nowTS - session.getLastIoTime();
				long sessionBytesToWrite = session.getScheduledWriteBytes();
				
				boolean sessionClosed = false;
				// An empty write queue resets the stall tracker to -1, so the next non-empty queue
				// starts a fresh stall timer.
				if (sessionBytesToWrite <= 0)
				{
					rtmpSession.setLastBytesToWriteBytes(-1L);
					
					// The close-on-idle flag is set by serviceMsg from the request's connection
					// header. A connection flagged that way is closed after the shorter
					// tcpTimeToLive.
					if (rtmpSession.isCloseOnIdle())
					{
						if (timeSinceLastIO >= tcpTimeToLive)
						{
							session.close();
						}				
					}
					else
					{
						// Connections left open between requests get the longer
						// tcpKeepAliveTimeout before they are closed.
						if (timeSinceLastIO >= tcpKeepAliveTimeout)
						{
							sessionClosed = true;
							session.close();
						}
					}
				}
				else
				{
					// Bytes are still queued, so the pass tests for a stalled write. The count and
					// time are recorded whenever the queued byte count changes, and the connection
					// is closed only if the count stays the same for longer than
					// tcpKeepAliveTimeout. For example, 4096 bytes first seen at 0 and still 4096
					// at 5001 with a 5000 timeout closes the connection, while any change restarts
					// the timer.
					long lastBytesToWrite = rtmpSession.getLastBytesToWriteBytes();
					long lastBytesToWriteTS = rtmpSession.getLastBytesToWriteTimecode();

					if (lastBytesToWrite == -1 || lastBytesToWrite != sessionBytesToWrite)
					{
						rtmpSession.setLastBytesToWriteBytes(sessionBytesToWrite);
						rtmpSession.setLastBytesToWriteTimecode(nowTS);
					}
					else if ((nowTS - lastBytesToWriteTS) > tcpKeepAliveTimeout)
					{
						sessionClosed = true;
						session.close();
					}				
				}

				// Sessions on an open connection are stamped with nowTS on every housekeeping
				// pass.
				if (!sessionClosed)
				{
					// The attached set is cast through a raw Set to reach the streamer session
					// type. The cast is unchecked, so the elements must really be
					// IHTTPStreamerSession objects.
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSession.getHTTPSession())
					{
						httpSession.touch(nowTS);
					}
				}
			}
		}
		else
		{
			// Any other message type is a new request and is served directly.
			serviceMsg(nowTS, session, rtmpRequest, rtmpResponse);
		}
	}	

	/**
	 * Wraps the raw message in HTTP request and response views, records the connection header
	 * choice, and dispatches by path suffix. Any exception is logged and swallowed, so the caller
	 * never sees a failure from here.
	 */
	public void serviceMsg(long nowTS, IoSession session, RtmpRequestMessage mediaRequest, RtmpResponseMessage mediaResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(52 + 59, ""));
			String path = mediaRequest.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(THIS_CLASS).debug(Base64.lastIndexOf(93 + 5, "")+path);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(mediaRequest);			
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(mediaResponse);
			
			// If checkValidRequest rejects the request, nothing more is done here.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = mediaRequest.getVHost();
			
			// The connection header is compared case-insensitively. The result is stored on the
			// TCP session, where service reads it in its idle checks.
			String connection = httpRequest.getHeader(JSON.getChars("", 687 / 217));
			boolean isKeepAliveNo = connection != null && connection.equalsIgnoreCase(JSON.getChars("", 818 / 203));
			rtmpSession.setCloseOnIdle(isKeepAliveNo);
			
			// remove query string
			int qpos = path.indexOf("");
			if (qpos >= 0)
				path = path.substring(0,qpos);
			
			// process media files
			if (path.endsWith(Base64.lastIndexOf(50 - 26, "")) || path.endsWith(Base64.lastIndexOf(3 * 59, "")) || path.endsWith(Base64.lastIndexOf(55 * 15, "")))
			{
				onMediaFile(nowTS, session, vhost, httpRequest, httpResponse);
			}
			// process manifest files
			else if (path.endsWith(JSON.getChars("", 46 + 80)))
			{
				this.onManifest(nowTS, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(JSON.getChars("", 31 - 9),e);
		}
	}
	
	/**
	 * Ensures resolveStreamName always gets a session. The current session is returned when there
	 * is one. Otherwise a new HTTPStreamerSessionMPEGDash is built and filled from the request if
	 * one is given. This method does not store it anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession currentSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = currentSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}
	
	/**
	 * Builds a manifest response. The first argument is the current time passed in by serviceMsg,
	 * whatever its name says. The handled and pending flags decide the ending: pending parks the
	 * request for service to retry, and anything else left unhandled becomes a 404.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 486 / 106));
		IHTTPStreamerApplicationContext httpAppCtx = null;
		// The request context is handed to module callbacks through notifyStreamerRequest. Type 30
		// marks it as a manifest request, and onMediaFile uses 31.
		HTTPStreamerMPEGDashRequestContext httpRequestCtx = new HTTPStreamerMPEGDashRequestContext();

		httpRequestCtx.setRequestType(30);
		httpRequestCtx.setRequest(httpRequest);

		String sessionId = null;
		// Passed to determineDvrStreamVersion and then kept inside the DvrSessionInfo built for a
		// new DVR session.
		Map<String, String> dvrQueryParams = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		// The locals start at 0. When a session exists, they are later reset from it, and a
		// session's duration and seek default to -1 rather than 0.
		long playStart = 0;
		long playDuration = 0;
		long playSeek = 0;
		String ngrp = null;
		
		// Labelled try: every break process jumps to the tail after the catch with handled still
		// false, so the request ends as a 404 unless pending was set first.
		process:
		try
		{
			// The file path is read from a request header and URL-decoded before
			// MPEGDashStreamingURL splits it into application, instance, stream name and query.
			String filePath = httpRequest.getHeader(Base64.lastIndexOf(42 - 32, ""));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.lastIndexOf(23 + 112, "")+filePath);

				String protocol = httpRequest.getProtocol();
				MPEGDashStreamingURL streamingUrl = new MPEGDashStreamingURL(filePath, true);
				String app = streamingUrl.getAppName();
				String appInstance = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();

				String fileName = getFileName(filePath);

				Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);

				// The chunk id parsed from the file name gives the manifest profile and id used to
				// choose the manifest. It can also carry a session id and play start, duration and
				// seek values.
				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileName);
				int manifestProfile = mpegDashChunkId.getManifestProfile();
				int manifestId = mpegDashChunkId.getManifestId();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.lastIndexOf(98 + 93, "")+mpegDashChunkId.toManifestString());

				// Used only to label the warning when no application context is found.
				String reqId = "" + filePath + JSON.getChars("", 25 * 9) + app + "" + appInstance;
				
				httpAppCtx = getHTTPStreamerAppContext(vhost, app, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
					WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.lastIndexOf(832 / 143, "") + reqId + Base64.lastIndexOf(-11 - 25, ""));
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer appCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)httpAppCtx;
					String httpHostOverride = appCtx.getPlaylistHostDomain();
					String httpHost = httpRequest.getHeader(Base64.lastIndexOf(840 / 159, ""));

					// Playlist URLs get an absolute prefix. The configured playlist host wins over
					// the request's host header, both take the configured protocol, and the prefix
					// stays empty when neither is present.
					String httpHostPrefix = "";
					if (httpHostOverride != null)
						httpHostPrefix = appCtx.getPlaylistHostProtocol() + httpHostOverride;
					else if (httpHost != null)
						httpHostPrefix = appCtx.getPlaylistHostProtocol() + httpHost;

					IApplicationInstance appInstObj = httpAppCtx.getAppInstance();
					setThreadContext(appInstObj);

					String streamDomainStr = getStreamDomainStr(appInstObj, streamName);
					
					boolean isLiveStream = isLive(appInstObj);
					boolean isRepeater = isRepeater(appInstObj);
					boolean isDvr = isDvr(appInstObj, params);
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = parseTimedTextRequest(appInstObj, params);

					// The session id comes from the file name first, then from the query string.
					// If both are missing, it stays an empty string.
					sessionId = mpegDashChunkId.getSessionId();
					if (sessionId.length() <= 0)
					{
						String sidStr = parseSessionId(queryStr);
						if (sidStr != null)
							sessionId = sidStr;
					}
					
					// This parameter is dropped here so it does not reach the query string that is
					// rebuilt and embedded in the manifest.
					params.remove(JSON.getChars("", 5 * 31));
					
					// check license
					boolean isHTTPOriginOn = httpAppCtx.isHTTPOriginOn();
					// The license check is throttled through the shared base-class timestamp. It
					// runs when that timestamp is negative or more than 5000 ms old. For example,
					// last check at 10000 and now 14000 skips it, while now 15001 runs it. The
					// timestamp is updated before the check, so a failed check still holds off the
					// next one for 5000 ms.
					if (isHTTPOriginOn)
					{
						if (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)
						{
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try
							{
								// The check derives a string from shared stream info and requires
								// it to contain one of two expected substrings. Anything else,
								// including an exception inside the check, becomes a
								// LicensingException that leaves the labelled block and ends in
								// the outer catch.
								String sinfo = (String)MediaStreamBase.sinfo.get("");
								String decryptKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);
								if (decryptKey.indexOf(Base64.lastIndexOf(7 * 57, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
									decryptKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(37 - 8, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception anye)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// Returns the session, which may be null, together with whether it was created
					// just now. didCreate drives the first-time setup of stream names and DVR info
					// below.
					HTTPSessionGetResponse httpGetSessionResponse = getOrCreateSession(httpRequest, this, httpAppCtx, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpSession = httpGetSessionResponse.httpStreamerSession;
					boolean didCreate = httpGetSessionResponse.didCreate;

					// In origin mode redirects stay off with status 307. Otherwise each
					// application's properties can override the adapter defaults read in init.
					boolean isHTTPProviderRedirectOn = false;
					boolean httpRedirectDisableStatusCode302OverrideLocal = false;
					int statusCode = 307;
					if (!isHTTPOriginOn)
					{
						boolean defIsHTTPProviderRedirectOn = this.httpRedirectEnabled;
						boolean defisHTTPRedirectDisableStatusCode302OverrideLocal = this.httpRedirectDisableStatusCode302Override;
						int defStatusCode = this.httpRedirectDefaultStatusCode;
						isHTTPProviderRedirectOn = appCtx.getProperties().getPropertyBoolean(Base64.lastIndexOf(28 + 10, ""),defIsHTTPProviderRedirectOn);
						httpRedirectDisableStatusCode302OverrideLocal = appCtx.getProperties().getPropertyBoolean(Base64.lastIndexOf(78 - 2, ""),defisHTTPRedirectDisableStatusCode302OverrideLocal);
						statusCode = appCtx.getProperties().getPropertyInt(Base64.lastIndexOf(63 * 47, ""), defStatusCode);
					}

					// validate live playlist
					if (isDvr)
					{
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstObj, isRepeater, streamName);
						if (streamNameParts.resolvedName == null)
							break process;
						
						// For content type 2, the stream is read through an index that lists
						// several stream names. Every listed stream needs a loaded DVR store
						// before the manifest can be built.
						if (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerMPEGDashIndex httpIndex = null;
							
							if (httpSession != null)
								httpIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								httpIndex = HTTPStreamerSessionMPEGDash.createIndexLive(httpAppCtx, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							
							if (httpIndex != null)
							{
								// An index with no bitrates cannot make a manifest, so the request
								// ends as a 404, not as pending.
								if (httpIndex.getBitratesStrings().isEmpty())
									break process;
								
								boolean allPlaylistsAvailable = true;
								List<IDvrStreamStore> mbrDVRStoresList = new ArrayList<IDvrStreamStore>();
								// A stream with no manager or no loaded store marks the whole set
								// as unavailable but does not stop the loop. The request then
								// waits as pending rather than failing.
								for (String mbrChunkName : httpIndex.getStreamNames())
								{
									// MBR substream repeater name  check
									if (isRepeater)
										startDvrRepeat(httpAppCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, mbrChunkName));

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, mbrChunkName, true);
									if (dvrStreamManager == null)
									{
										allPlaylistsAvailable = false;
										continue;
									}

									String chunkDvrStreamVersion = null;

									// An existing session reuses the stream version and playlist
									// request recorded in its DvrSessionInfo. A new session, or
									// one without that info, gets the version from the DVR query
									// parameters.
									if (!didCreate)
									{
										DvrSessionInfo dvrSessionInfo = null;
										if (httpSession != null)
											dvrSessionInfo = httpSession.getDvrSessionInfo();

										if (dvrSessionInfo != null)
										{
											chunkDvrStreamVersion = dvrSessionInfo.getStreamVersionName(mbrChunkName, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}

									if (chunkDvrStreamVersion == null)
										chunkDvrStreamVersion = determineDvrStreamVersion(dvrQueryParams, dvrStreamManager, mbrChunkName);

									IDvrStreamStore chunkDvrStore = dvrStreamManager.getStreamStore(chunkDvrStreamVersion);

									if(chunkDvrStore == null || !chunkDvrStore.isLoaded())
										allPlaylistsAvailable = false;
									else
										mbrDVRStoresList.add(chunkDvrStore);
								}

								if(allPlaylistsAvailable)
								{
									// The playlist request is built from every store and the query
									// parameters only when the session did not supply one. A null
									// result means not ready yet.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, mbrDVRStoresList, params);
									
									if (dvrPlaylistRequest == null)
									{
										pending = true;
										break process;
									}
									else
									{
										// get or create alignment point based on the list
	    								if (dvrPlaylistAlignment == null)
	    									dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppCtx, httpIndex.getBitratesLongs(), mbrDVRStoresList);
										
										boolean streamAccessible = super.dvrPlayerAdapter.isPlaylistReady(mbrDVRStoresList, dvrPlaylistRequest);
										if (!streamAccessible)
										{
											pending = true;
											break process;
										}
									}
								}
								else
								{
									pending = true;
									break process;
								}
							}
							else
								break process;
						}
						else
						{
							// Single-stream DVR: for a repeater, the repeat is started first, so a
							// missing manager or unloaded store is treated as pending rather than
							// as an error.
							if (isRepeater)
								startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);

							String resolvedStreamName = streamNameParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, resolvedStreamName, true);
							if (dvrStreamManager == null)
							{
								pending = true;
								break process;
							}

							String dvrStreamVersion = null;
							if (!didCreate)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrQueryParams, dvrStreamManager, resolvedStreamName);

							IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStore == null || !dvrStore.isLoaded())
							{
								pending = true;
								break process;
							}
							
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, dvrStore, params);

							boolean streamAccessible = super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest);
							if (!streamAccessible)
							{
								pending = true;
								break process;
							}
						}
					}
					else
					{
						// Live repeater: repeats are started for each stream before the
						// packetizers are checked, so a packetizer missing now may exist on a
						// later retry. Missing or not-ready packetizers make the request pending.
						if (isRepeater && isLiveStream)
						{
							MediaStreamMap streamMap = appInstObj.getStreams();
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstObj, isRepeater, streamName);
							if (streamNameParts.resolvedName == null)
								break process;

							if (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								// Checked with a throwaway session. A stream whose file does not
								// exist ends as a 404.
								if (!doesFileExist(appCtx, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								{
									break process;
								}
								
								IHTTPStreamerMPEGDashIndex httpIndex = null;
								if (httpSession != null)
									httpIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									httpIndex = HTTPStreamerSessionMPEGDash.createIndexLive(httpAppCtx, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								
								if (httpIndex != null)
								{
									boolean allPlaylistsAvailable = true;
									for (String mbrChunkName : httpIndex.getStreamNames())
									{
										// MBR substream repeater name  check
										if (isRepeater)
											startLiveStreamRepeat(httpAppCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, mbrChunkName));

										// The packetizer is only looked up, never created, because
										// the last argument is false. The cast requires an
										// MPEG-DASH packetizer.
										ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(mbrChunkName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											allPlaylistsAvailable = false;
										}
										else if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
										{
											allPlaylistsAvailable = false;
										}
									}

									if (!allPlaylistsAvailable)
									{
										pending = true;
										break process;
									}
								}
								else
									break process;
							}
							else
							{
								// MBR substream repeater name check
								if (isRepeater)
									startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);

								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pending = true;
									break process;
								}

								if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
								{
									pending = true;
									break process;
								}
							}
						}
						else
						{
							// Plain live streams that are not read through an index need a
							// packetizer that already exists. A missing one is logged and ends as
							// a 404, and one that is not ready yet makes the request pending.
							if (isLiveStream)
							{
								MediaStreamMap streamMap = appInstObj.getStreams();
								HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstObj, isRepeater, streamName);
								if (streamNameParts.resolvedName == null)
									break process;

								if (appInstObj.getMediaReaderContentType(streamNameParts.streamExt) != 2)
								{
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											pending = true;
											break process;
										}
										else
										{
											WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.lastIndexOf(212 / 46, "")+filePath+Base64.lastIndexOf(51 * 17, "")+streamNameParts.resolvedName);
											break process;
										}
									}

									if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
									{
										pending = true;
										break process;
									}
								}
							}
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.getChars("", -44 - -26)+sessionId);

					// Names are resolved again, this time with the real session when there is one,
					// so any session state is taken into account.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstObj, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// No session could be found or created, so the request is logged and ends
						// as a 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", -9 - -7)+filePath+Base64.lastIndexOf(1380 / 206, "")+app+""+appInstance);
							break process;
						}

						// A new session stores the resolved extension and name. Sessions that
						// already exist keep theirs.
						if(didCreate)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}

						// add dvr stream info
						if (isDvr)
						{
							if (httpSession != null)
							{
								if (didCreate || httpSession.getDvrSessionInfo() == null)
								{
									String dvrMbrAlignmentId = null;
									if(dvrPlaylistAlignment != null)
										dvrMbrAlignmentId = dvrPlaylistAlignment.getId();
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId, dvrQueryParams, dvrPlaylistRequest, dvrMbrAlignmentId));
								}
							}
						}

						// make sure liveStream repeater is started before making any dvr calls
						if (httpSession != null)
							httpSession.addHTTPSessionToTCPSession(rtmpSession, httpAppCtx);
						
						// For DVR repeaters that are not read through an index, the stream manager
						// and store are checked again after the session is attached. Either
						// missing makes the request pending.
						if (isDvr && isRepeater && appInstObj.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							if (isRepeater)
								startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);

							String resolvedStreamName = streamNameParts.resolvedName;
							
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, resolvedStreamName, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									pending = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(THIS_CLASS).warn(String.format(JSON.getChars("", 6 + 47),JSON.getChars("", 44 + 98),filePath,resolvedStreamName));
									break process;
								}
							}

							// Uses the stream version recorded for the session, or works one out
							// when none is stored.
							String chunkDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedStreamName);
							
							IDvrStreamStore chunkDvrStore = dvrStreamManager.getStreamStore(chunkDvrStreamVersion);
							if (chunkDvrStore == null || !chunkDvrStore.isLoaded())
							{
								if (isRepeater)
								{
									pending = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(THIS_CLASS).warn(String.format(Base64.lastIndexOf(33 * 57, ""),JSON.getChars("", 99 - 21),filePath,resolvedStreamName,chunkDvrStreamVersion));
									break process;
								}
							}
						}
						else if (isLiveStream && isRepeater && appInstObj.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							MediaStreamMap streamMap = appInstObj.getStreams();
							if (isRepeater)
								startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
								{
									pending = true;
									break process;
								}
								else
								{
									WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 96 - 22)+filePath+Base64.lastIndexOf(335 / 50, "")+streamNameParts.resolvedName);
									break process;
								}
							}
						}

						boolean isValidated = false;
						boolean isConnected = false;
						if (httpSession != null)
						{
							// markSessionValid returns two flags. If the session is not validated,
							// a warning is logged and the answer is 403. If it is not active, the
							// answer is 403 with no warning.
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf(441 / 70, ""), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLiveStream);
							isValidated = sessionValid.isValidated;
							isConnected = sessionValid.isActive;
						}

						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 1260 / 196)+filePath+JSON.getChars("", 1355 / 197));
							setErrorResponse(httpResponse, 403, httpAppCtx);
							handled = true;
						}
						else if (!isConnected)
						{
							setErrorResponse(httpResponse, 403, httpAppCtx);
							handled = true;
						}
						else
						{
							// The create notification fires once per session because the flag is
							// cleared when read. The module request callback runs on every
							// manifest request.
							if (httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstObj);
							notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstObj, httpRequestCtx);

							// The NGRP value comes from the session and is replaced by the query
							// parameter when that is present.
							ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
							String ngrpStr = params.get(ngrpQueryParameter);
							if (ngrpStr != null)
								ngrp = ngrpStr;							
							
							// Play values apply in this order: the session first, then the chunk
							// id when positive, then the query parameter when it parses. For
							// example, session 0, file name 5000 and query 12000 give 12000, while
							// query abc is ignored and leaves 5000.
							playStart = httpSession == null ? 0 : httpSession.getPlayStart();
							playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();

							if (mpegDashChunkId.getPlayStart() > 0)
								playStart = mpegDashChunkId.getPlayStart();
							if (mpegDashChunkId.getPlayDuration() > 0)
								playDuration = mpegDashChunkId.getPlayDuration();	
							if (mpegDashChunkId.getPlaySeek() > 0)
								playSeek = mpegDashChunkId.getPlaySeek();	

							String ValueStr = params.get(playStartQueryParameter); 
							if (ValueStr != null)
							{
								try
								{
									// A parameter is removed only when it parses, so a value that
									// does not parse stays in the map and reaches the rebuilt
									// query string.
									playStart =Long.parseLong(ValueStr);
									params.remove(playStartQueryParameter);
								}
								catch (Exception e)
								{}
							}
							
							ValueStr = params.get(playDurationQueryParameter); 
							if (ValueStr != null)
							{
								try
								{
									playDuration =Long.parseLong(ValueStr);
									params.remove(playDurationQueryParameter);
								}
								catch (Exception e)
								{}
							}
							
							ValueStr = params.get(playSeekQueryParameter); 
							if (ValueStr != null)
							{
								try
								{
									playSeek =Long.parseLong(ValueStr);
									params.remove(playSeekQueryParameter);
								}
								catch (Exception e)
								{}
							}
							
							// remove token parameters
							removeTokenQueryParameters(appInstObj, params);

							// filter query string
							String htttpQueryStr = HTTPUtils.assembleQueryStr(httpAppCtx.filterQueryStr(params));

							// Checks run in this order: session accepted, session redirect, stream
							// domain, provider redirect. Only the first one that matches applies.
							if (!httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 649 / 144)+filePath+Base64.lastIndexOf(13 * 47, "")+httpSession.getSessionId()+"");
								setErrorResponse(httpResponse, 403, httpAppCtx);
								handled = true;
							}
							else if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.getChars("", 870 / 243)+filePath+JSON.getChars("", 902 / 210)+httpSession.getSessionId()+Base64.lastIndexOf(53 * 3, "")+httpSession.getRedirectSessionURL());
								doRedirect(httpSession, httpResponse);
								handled = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.lastIndexOf(13 + 114, "")+filePath+Base64.lastIndexOf(-83 + 102, "")+httpSession.getSessionId()+JSON.getChars("", 32 + 54)+streamDomainStr+Base64.lastIndexOf(29 - 52, "")+httpSession.validStreamDomainToString());
								setErrorResponse(httpResponse, 403, httpAppCtx);
								handled = true;
							}
							else if (isHTTPProviderRedirectOn && !fileName.contains(Base64.lastIndexOf(-64 - -60, "")))
							{
								int extOffset = fileName.lastIndexOf("");
								String redirectFileName = fileName.substring(0,extOffset)+JSON.getChars("", 55 * 57)+httpSession.getSessionId()+fileName.substring(extOffset,fileName.length());

								String redirectURL = httpHostPrefix+""+HTTPStreamerUtils.urlEncode(app)+""+HTTPStreamerUtils.urlEncode(appInstance)+""+HTTPStreamerUtils.urlEncode(streamName)+""+redirectFileName;						
								int finalStatusCode = statusCode;
								// The configured status is replaced by 302 when the override is
								// not disabled and the request protocol string contains the given
								// marker.
								if (!httpRedirectDisableStatusCode302OverrideLocal && protocol.contains(Base64.lastIndexOf(103 - 61, "")))
									finalStatusCode = 302;
								
								if (debugLog)
									WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.lastIndexOf(31 * 25, "")+filePath+Base64.lastIndexOf(5 * 25, "")+httpSession.getSessionId()+JSON.getChars("", -25 - -57)+redirectURL+JSON.getChars("", 125 - 35)+finalStatusCode);
								
								doRedirect(httpSession, httpResponse, redirectURL, null, finalStatusCode);
								handled = true;
							}
							else
							{
								boolean isValidPlaylist = true;
								String playlistData = "";
								// Manifest text is built here only for streams that are not DVR.
								// Live streams use the session's live index, and other streams use
								// a per-session index built with the play values, captions and
								// NGRP.
								if (!isDvr)
								{
									if (isLiveStream)
									{
										IHTTPStreamerMPEGDashIndex httpIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (httpIndex == null)
										{
											// A live index that is not available yet makes the
											// request pending rather than a 404.
											pending = true;
											break process;
										}
										// The profile and id taken from the file name choose the
										// manifest. When none matches, the text stays empty and
										// the code after it is skipped.
										MPEGDashProfileManifest profileManifest = httpIndex.getManifest(manifestProfile, manifestId);
										if (profileManifest != null)
											playlistData = profileManifest.getManifest();
									}
									else
									{
										if (!doesFileExist(appCtx, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
											break process;

										IHTTPStreamerMPEGDashIndex httpIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek,  timedTextRequest,  ngrp);
										if (httpIndex == null)
											break process;

										MPEGDashProfileManifest profileManifest = httpIndex.getManifest(manifestProfile, manifestId);
										if (profileManifest != null)
											playlistData = profileManifest.getManifest();
									}
								}

								// A series of replace calls swaps fixed markers in the manifest
								// text for request-specific values, or for nothing when a value is
								// absent. The values are the host prefix, the encoded names, the
								// file name, the session id, the query, the play values, NGRP and
								// the token.
								if (playlistData != null && playlistData.length() > 0)
								{
									if (isValidPlaylist)
									{
										if (isHTTPOriginOn)
											playlistData = playlistData.replace(JSON.getChars("", 21 - 45),"");
										else
											playlistData = playlistData.replace(Base64.lastIndexOf(855 / 181, ""),"");

										playlistData = playlistData.replace(Base64.lastIndexOf(22 - 51, ""),"");
										playlistData = playlistData.replace(Base64.lastIndexOf(17 - 19, ""),httpHostPrefix);
										playlistData = playlistData.replace(JSON.getChars("", 60 - 57),HTTPStreamerUtils.urlEncode(app));
										playlistData = playlistData.replace(Base64.lastIndexOf(37 * 43, ""),HTTPStreamerUtils.urlEncode(appInstance));
										playlistData = playlistData.replace(JSON.getChars("", 204 / 56),HTTPStreamerUtils.urlEncode(streamName));

										if (!isHTTPOriginOn)
										{
											// Outside origin mode, a file name without the marker
											// gets the session id and extra text added, so the
											// URLs written into the manifest carry the session.
											if (!fileName.contains(Base64.lastIndexOf(76 - 55, "")))
											{
												int extOffset = fileName.lastIndexOf("");
												fileName = fileName.substring(0,extOffset)+JSON.getChars("", 47 * 3)+httpSession.getSessionId()+Base64.lastIndexOf(-63 - 5, "")+JSON.getChars("", 77 + 10)+JSON.getChars("", 94 + 62)+fileName.substring(extOffset,fileName.length());
											}
										}

										//insert query to playlist
										if (htttpQueryStr == null)
											htttpQueryStr = "";

										String queryParams = null;
										// The filtered query is Base64-encoded with option 8 and
										// then adjusted. The result is added to the file name and
										// also written wherever the query marker appears.
										if (htttpQueryStr.length() > 0)
											queryParams = Base64.encodeBytes(htttpQueryStr.getBytes(Base64.lastIndexOf(17 * 39, "")), 8).replace("", "").replace("", "");

										if (queryParams != null)
										{
											int extOffset = fileName.lastIndexOf("");
											fileName = fileName.substring(0,extOffset)+JSON.getChars("", -52 - 31)+queryParams+fileName.substring(extOffset,fileName.length());
										}
										
										playlistData = playlistData.replace(Base64.lastIndexOf(-29 - 23, ""),fileName);

										if (isHTTPOriginOn)
											playlistData = playlistData.replace(Base64.lastIndexOf(1073 / 169, ""),"");
										else
											playlistData = playlistData.replace(JSON.getChars("", 86 + 82),JSON.getChars("", -63 - 24)+httpSession.getSessionId());

										playlistData = playlistData.replace(Base64.lastIndexOf(1 + 72, ""),"");
										playlistData = playlistData.replace(Base64.lastIndexOf(-63 - -21, ""),"");

										if (queryParams != null)
											playlistData = playlistData.replace(Base64.lastIndexOf(11 * 5, ""),Base64.lastIndexOf(506 / 122, "")+queryParams);
										else
											playlistData = playlistData.replace(JSON.getChars("", -41 - 56),"");

										// Play values are written only when positive, and
										// otherwise their markers are removed. For example,
										// playStart 5000 writes the prefix followed by 5000, while
										// 0 or -1 removes the marker.
										if (playStart >0)
											playlistData = playlistData.replace(Base64.lastIndexOf(1008 / 186, ""),Base64.lastIndexOf(27 * 59, "")+playStart );
										else
											playlistData = playlistData.replace(Base64.lastIndexOf(-22 - -23, ""),"");
										
										if (playDuration >0)
											playlistData = playlistData.replace(Base64.lastIndexOf(675 / 103, ""),JSON.getChars("", 437 / 141)+playDuration );
										else
											playlistData = playlistData.replace(JSON.getChars("", 119 + 46),"");

										if (playSeek >0)
											playlistData = playlistData.replace(Base64.lastIndexOf(111 + 107, ""),JSON.getChars("", 531 / 148)+playSeek );
										else
											playlistData = playlistData.replace(JSON.getChars("", 33 * 9),"");

										//insert ngrp to manifest
										if(ngrp != null )
											playlistData = playlistData.replace(JSON.getChars("", 60 - 13),Base64.lastIndexOf(216 / 44, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
										else
											playlistData = playlistData.replace(JSON.getChars("", 100 - 87),"");
										
										//insert session token to URL
										String tokenBase64 = ModuleCoreSecurity.getTokenBase64(appInstObj, httpRequest);
										if (tokenBase64 != null)
											playlistData = playlistData.replace(Base64.lastIndexOf(-56 - 51, ""),JSON.getChars("", 23 - -9)+tokenBase64);
										else
											playlistData = playlistData.replace(Base64.lastIndexOf(262 / 45, ""),"");
									}

									// The session's user headers are added first, then the fixed
									// manifest headers, with the cache control value taken from
									// the application context.
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);

									// setup response
									httpResponse.setHeader(Base64.lastIndexOf(879 / 235, ""), playlistMimeType);
									httpResponse.setHeader(Base64.lastIndexOf(853 / 205, ""), appCtx.getCacheControlPlaylist());
									httpResponse.setHeader(JSON.getChars("", 57 - 19), getHTTPDate());
									httpResponse.setHeader(Base64.lastIndexOf(373 / 67, ""), "");
									httpResponse.setHeader(Base64.lastIndexOf(59 - -18, ""), "");
									httpResponse.setHeader(JSON.getChars("", 299 / 97), "");
									httpResponse.setHeader(Base64.lastIndexOf(87 + 67, ""), "");
									httpResponse.setHeader(JSON.getChars("", 123 + 53), "");

									byte[] returnedData = playlistData.getBytes();
									HTTPStreamerResponse httpStreamerResponse = (HTTPStreamerResponse) httpResponse;
									// The body is written through setResponseBody together with
									// the request's byte range.
									setResponseBody(returnedData, ((HTTPStreamerRequest) httpRequest).getByteRange(), httpStreamerResponse);
									
									handled = true;
									
									// The session's output counter is credited with the body
									// length plus the response header size, as one message.
									if (returnedData != null && httpSession != null)
									{
										int bytesSent = returnedData.length + httpResponse.getHeaderSize();
										httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent, 1);
									}										
								}
								else
								{
									// An empty manifest makes a repeater request pending so it can
									// be retried. For other streams, the request falls through to
									// a 404.
									if (isRepeater)
										pending = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.lastIndexOf(808 / 148, ""), e);
		}

		// Runs after every path through the labelled block, including exceptions. Parking the
		// original request message lets service retry it on a later type 3 pass.
		if (!handled)
		{
			if (pending)
				rtmpSession.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				setErrorResponse(httpResponse, 404, httpAppCtx);
		}
	}

	/**
	 * Sets three fixed headers, then lets the session write its own stored redirect.
	 */
	private final void doRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse)
	{
		httpResponse.setHeader(Base64.lastIndexOf(25 * 23, ""), "");
		httpResponse.setHeader(Base64.lastIndexOf(73 + 24, ""), "");
		httpResponse.setHeader(JSON.getChars("", 45 + 1), "");
		httpSession.doSessionRedirect(httpResponse);
	}

	/**
	 * Sets the same three fixed headers as the other overload, then redirects to the given URL
	 * with the given content and status.
	 */
	private final void doRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String url, String content, int statusCode)
	{
		httpResponse.setHeader(JSON.getChars("", 598 / 153), "");
		httpResponse.setHeader(JSON.getChars("", 13 * 39), "");
		httpResponse.setHeader(Base64.lastIndexOf(57 * 61, ""), "");
		httpSession.doSessionRedirect(httpResponse, url, content, statusCode);
	}
	
	/**
	 * Used for every 4xx answer and for an incomplete chunk. It sets the code, the base class 4xx
	 * headers, the date and three fixed headers.
	 */
	private final void setErrorResponse(IHTTPResponse httpResponse, int errCode, IHTTPStreamerApplicationContext appCtx)
	{
		httpResponse.setResponseCode(errCode);
		setHTTPResponseHeader4xx(httpResponse, appCtx);
		httpResponse.setHeader(Base64.lastIndexOf(25 * 3, ""), getHTTPDate());
		httpResponse.setHeader(Base64.lastIndexOf(25 - 42, ""), "");
		httpResponse.setHeader(Base64.lastIndexOf(121 - 64, ""),"");
		httpResponse.setHeader(Base64.lastIndexOf(14 + 10, ""), "");
	}

	/**
	 * Both handlers call this to get the file name that MPEGDashChunkId parses.
	 */
	private final String getFileName(String filePath)
	{
		String fileName = filePath;
		int lastNamePos = filePath.lastIndexOf("");
		
		// strip off path
		if (lastNamePos >= 0)
			fileName = filePath.substring(lastNamePos+1);
		
		// strip off query
		int qpos = fileName.indexOf("");
		if (qpos >= 0)
			fileName = fileName.substring(0,qpos);
		
		return fileName;
	}
	
	/**
	 * Serves one media chunk. As in onManifest, the first argument is the current time from
	 * serviceMsg. The chunk is taken from the live or VOD index according to the session's client
	 * type. An unhandled request becomes a 404, or is parked when pending is set.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean handled = false;
		boolean pending = false;
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 640 / 95));
		IHTTPStreamerApplicationContext httpAppCtx = null;
		HTTPStreamerMPEGDashRequestContext httpRequestCtx = new HTTPStreamerMPEGDashRequestContext();
	
		// Type 31 marks this context as a media chunk request for module callbacks.
		httpRequestCtx.setRequestType(31);
		httpRequestCtx.setRequest(httpRequest);
		String sessionId = null;
		String ngrp = null;
		
		process:
		try
		{
			String filePath = httpRequest.getHeader(JSON.getChars("", 109 + 85));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.getChars("", 102 + 39)+filePath);
				}

				MPEGDashStreamingURL streamingUrl = new MPEGDashStreamingURL(filePath, true);
				String app = streamingUrl.getAppName();
				String appInstance = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				String queryStr = streamingUrl.getQueryStr();

				String fileName = getFileName(filePath);

				// get the query parameters from the chunk URL
				Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
				// The chunk URL's own query, taken from the file name, is merged with the request
				// query. putAll lets request values win on duplicate keys, so chunk a=1 and
				// request a=2 give a=2. The rebuilt string is used for the session id fallback and
				// for session validation.
				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileName);
				Map<String, String> chunkUrlParams = HTTPUtils.splitQueryStr(mpegDashChunkId.getQueryStr());
				chunkUrlParams.putAll(params);				
				queryStr = HTTPUtils.assembleQueryStr(chunkUrlParams);
				
				mpegDashChunkId.getChunkType();
				mpegDashChunkId.getChunkFormat();

				if (debugLog)
					WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.lastIndexOf(460 / 103, "")+mpegDashChunkId.toChunkString());

				httpAppCtx = getHTTPStreamerAppContext(vhost, app, appInstance, getAdapterName(), true);
				if (httpAppCtx == null)
					WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.lastIndexOf(39 * 29, "")+filePath+Base64.lastIndexOf(451 / 116, "")+app+""+appInstance+Base64.lastIndexOf(58 - 50, ""));
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer appCtx = (HTTPStreamerApplicationContextMPEGDashStreamer)httpAppCtx;
					IApplicationInstance appInstObj = httpAppCtx.getAppInstance();					
					setThreadContext(appInstObj);		

					String streamDomainStr = getStreamDomainStr(appInstObj, streamName);
					
					boolean isLiveStream = isLive(appInstObj);
					boolean isRepeater = isRepeater(appInstObj);
					// DVR detection, captions and play values read params, which holds only the
					// request query and not the merged chunk parameters.
					boolean isDvr = isDvr(appInstObj, params);
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					TimedTextRequest timedTextRequest = parseTimedTextRequest(appInstObj, params);
					
					// Unlike onManifest, the fallback result is assigned directly, so the session
					// id can be null here.
					sessionId = mpegDashChunkId.getSessionId();
					if (sessionId.length() <= 0)
						sessionId = parseSessionId(queryStr);
						
					params.remove(JSON.getChars("", 77 - 36));

					// check license
					boolean isHTTPOriginOn = httpAppCtx.isHTTPOriginOn();
					if (isHTTPOriginOn)
					{
						if (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)
						{
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try
							{
								String sinfo = (String)MediaStreamBase.sinfo.get("");
								String decryptKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);

								if (decryptKey.indexOf(JSON.getChars("", 474 / 120)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
									decryptKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(349 / 57, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception anye)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse httpGetSessionResponse = getOrCreateSession(httpRequest, this, httpAppCtx, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpSession = httpGetSessionResponse.httpStreamerSession;
					boolean didCreate = httpGetSessionResponse.didCreate;
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstObj, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						// save off fully resolved names
						if(didCreate)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}

						// setup dvr stream storage info prior to checking session valid
						if (isDvr)
						{
							if (httpSession != null)
							{
								// A minimal DvrSessionInfo is attached before validation, because
								// validating a DVR session may need it.
								if (didCreate || httpSession.getDvrSessionInfo() == null)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId));
							}
						}					
						
						boolean isValidated = false;
						boolean isConnected = false;
						int clientType = 0;
						
						if (httpSession != null)
						{
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstObj, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.getChars("", 59 * 5), httpSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLiveStream);
							isValidated = sessionValid.isValidated;
							isConnected = sessionValid.isActive;
							// The client type is read from the session. The session is also
							// attached to the TCP connection here, before any check can reject the
							// request.
							clientType = httpSession.getSessionType();
							httpSession.addHTTPSessionToTCPSession(rtmpSession, httpAppCtx);
						}

						// validate player, token, etc...
						if (!isValidated)
						{
							WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 17 * 43)+filePath+Base64.lastIndexOf(34 + 67, ""));
							setErrorResponse(httpResponse, 403, httpAppCtx);
							handled = true;
						}
						else if (!isConnected)
						{
							setErrorResponse(httpResponse, 403, httpAppCtx);
							handled = true;
						}
						else
						{
							if (httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession, appInstObj);
							notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstObj, httpRequestCtx);
												
							// The order of checks differs from onManifest: the stream domain is
							// checked first, then whether the session is accepted, then session
							// redirect.
							if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
							{
								WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 29 - 27)+filePath+JSON.getChars("", 27 * 35)+streamDomainStr+Base64.lastIndexOf(143 / 39, "")+httpSession.validStreamDomainToString());
								setErrorResponse(httpResponse, 403, httpAppCtx);
								handled = true;
							}
							else if (!httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 23 * 5)+filePath+JSON.getChars("", 59 + 41));
								setErrorResponse(httpResponse, 403, httpAppCtx);
								handled = true;
							}
							else if(httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(THIS_CLASS).info(JSON.getChars("", 73 - 31)+filePath+Base64.lastIndexOf(420 / 126, "")+httpSession.getSessionId()+Base64.lastIndexOf(20 + 70, "")+httpSession.getRedirectSessionURL());
								doRedirect(httpSession, httpResponse);
								handled = true;
							}							
							else
							{
								// A session without a type gets one from whether the stream is
								// live or DVR.
								if (clientType == 0)
									clientType = determineSessionType(isLiveStream, isDvr);

								ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
								String ngrpStr = params.get(ngrpQueryParameter);
								if (ngrpStr != null)
									ngrp = ngrpStr;

								// Play values come from the session and then the query. Chunk ids
								// are not consulted here, and parsed parameters are not removed.
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
								long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();
								String ValueStr=null;
								
								ValueStr = params.get(playStartQueryParameter); 
								if (ValueStr != null)
								{
									try
									{
										playStart =Long.parseLong(ValueStr);
									}
									catch (Exception e)
									{}
								}
								
								ValueStr = params.get(playDurationQueryParameter); 
								if (ValueStr != null)
								{
									try
									{
										playDuration =Long.parseLong(ValueStr);
									}
									catch (Exception e)
									{}
								}
								
								ValueStr = params.get(playSeekQueryParameter); 
								if (ValueStr != null)
								{
									try
									{
										playSeek =Long.parseLong(ValueStr);
									}
									catch (Exception e)
									{}
								}
								
								MPEGDashDashChunk chunk =null;
								String chunkContentType = null;
								// Client type 1 takes chunks from the live index, and type 2 from
								// the index built with the play values, captions and NGRP. Type 3
								// passes with no chunk and so ends as a 404. Any other type logs a
								// warning and ends as a 404.
								if (clientType == 1)
								{
									IHTTPStreamerMPEGDashIndex httpIndex = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if(httpIndex == null)
										break process;
										
									try
									{
										// A chunk lookup failure is logged and leaves chunk null,
										// so the request ends as a 404.
										chunk = httpIndex.getChunk(mpegDashChunkId);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", 63 * 53),e);
									}
									
									chunkContentType = mpegDashChunkId.getMimeType();
									// Only chunks that are not init chunks are logged to the
									// session.
									if(!mpegDashChunkId.isInit() && chunk != null)
										((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk( chunk);
								}
								else if (clientType == 2)
								{
									IHTTPStreamerMPEGDashIndex httpIndex = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpAppCtx, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart,  playDuration, playSeek, timedTextRequest, ngrp);
									if(httpIndex == null)
										break process;
										
									try
									{
										chunk = httpIndex.getChunk(mpegDashChunkId);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", -64 - 41),e);
									}

									chunkContentType = mpegDashChunkId.getMimeType();
									
									// log mdat VOD chunks only
									if(!mpegDashChunkId.isInit() && chunk != null)
										((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk( chunk);
								}
								else if (clientType != 3)
								{
									WMSLoggerFactory.getLogger(THIS_CLASS).warn(Base64.lastIndexOf(39 + 119, "")+clientType+Base64.lastIndexOf(63 - 34, ""));
									break process;
								}
								
								if (chunk != null)
								{
									// A chunk whose fill did not succeed is served only when the
									// application's incomplete-chunk response is 0. A positive
									// value is used as the HTTP status. For example, a setting of
									// 503 answers the request with 503.
									int responseOnIncomplete = chunk.isFillSuccessful() ? 0 : httpAppCtx.getResponseOnIncompleteChunk();
									if (responseOnIncomplete > 0)
									{
										WMSLoggerFactory.getLogger(THIS_CLASS).warn(JSON.getChars("", -11 - -30)+filePath+JSON.getChars("", 41 * 63)+responseOnIncomplete);
										setErrorResponse(httpResponse, responseOnIncomplete, httpAppCtx);
										handled = true;
									}
									else
									{
										// The play log line is written once per session because
										// checkAndSetPlayLogged sets its flag on first use.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(THIS_CLASS).info(null, httpSession.getStream(), Base64.lastIndexOf(58 - 14, ""), "", 200, httpSession.getStreamName());
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);

										httpResponse.setHeader(Base64.lastIndexOf(1007 / 173, ""), chunkContentType);
										httpResponse.setHeader(Base64.lastIndexOf(760 / 111, ""), appCtx.getCacheControlMediaChunk() );
										httpResponse.setHeader(JSON.getChars("", -39 - -11), getHTTPDate());
										httpResponse.setHeader(JSON.getChars("", 9 * 37), "");
										httpResponse.setHeader(Base64.lastIndexOf(17 + 61, ""), "");
										httpResponse.setHeader(Base64.lastIndexOf(883 / 179, ""), "");
										httpResponse.setHeader(JSON.getChars("", 21 * 33), "");

										HTTPStreamerResponse httpStreamerResponse = (HTTPStreamerResponse)httpResponse;
	
										// The chunk's fragments are written honouring the byte
										// range. The returned byte count feeds both the stream's
										// counter and the session's counter, and the session's
										// count also includes the header size.
										int bytesSent = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), httpStreamerResponse);
	
										if (debugLog)
											WMSLoggerFactory.getLogger(THIS_CLASS).info(Base64.lastIndexOf(303 / 57, "")+bytesSent);
										
										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream!= null)
												stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
										}
										handled = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.lastIndexOf(-13 - -15, ""), e);
		}

		if (!handled)
		{
			if (pending)
				rtmpSession.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				setErrorResponse(httpResponse, 404, httpAppCtx);
		}
	}
	
	/**
	 * Factory method called by the base class for new sessions, returning the MPEG-DASH session
	 * type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}

	/**
	 * Always returns a request object. It is empty when the caption parameter is absent or empty,
	 * or when parsing its lower-cased value throws.
	 */
	private final TimedTextRequest parseTimedTextRequest(IApplicationInstance appInst, Map<String, String> queryParams)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		String requestStr = queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(requestStr))
		{
			requestStr = requestStr.toLowerCase();
			try
			{
				List<String> requestedCaptionLanguageIDList = TimedTextRequest.parseTimedTextLanguageIDs(requestStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(requestStr);
				timedTextRequest.setLanguageIDs(requestedCaptionLanguageIDList);
			}
			catch (Exception e)
			{}
		}		
		
		return timedTextRequest;
	}

	/**
	 * Removes in place every key that the security module finds as a token parameter, so tokens do
	 * not reach the query string embedded in manifests.
	 */
	private final void removeTokenQueryParameters(IApplicationInstance appInst, Map<String, String> queryParams)
	{
		Map<String, String> tokenParams = ModuleCoreSecurity.extractTokenQueryParameters(appInst, queryParams);
		for (String key : tokenParams.keySet())
			queryParams.remove(key);		
	}
	
	/**
	 * Module callback exceptions are logged and swallowed, so the base class notification always
	 * runs afterwards.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, IApplicationInstance appInst, HTTPStreamerMPEGDashRequestContext httpRequestCtx)
	{
		appInst.getVHost();
		
		try
		{
			appInst.getModFunctions().onHTTPMPEGDashStreamerRequest(httpSession, httpRequestCtx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(THIS_CLASS).error(Base64.lastIndexOf(32 - 28, ""), e);
		}

		super.notifyStreamerRequest(httpSession, appInst, httpRequestCtx);
	}    
}
