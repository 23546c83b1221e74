/*
 * Serves Smooth Streaming HTTP traffic that arrives on RTMP-server TCP sessions. service either
 * handles a request directly or, for a message of type 3, replays a parked request and enforces
 * idle and stalled-write timeouts. serviceMsg picks a handler by URI suffix: manifests,
 * audio/video fragments, data fragments, a client access policy file, or publish requests.
 * Manifest and fragment handlers share one pattern: resolve the application context, get or create
 * an HTTP session, validate it, then build the body from a VOD index, a live packetizer or a DVR
 * store. When live or DVR data is not yet available, the request is parked on RtmpSessionInfo and
 * retried later instead of getting 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Also serves as the IHTTPSessionFactory passed to getOrCreateSession, so new sessions come from
 * createHTTPSessionInstance and the handlers can cast them to HTTPStreamerSessionSmoothStreamer.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Per-fragment record kept in debugSessions while a fragment request is outstanding;
	 * onISMVData and onISMDData remove it once a body is written, so whatever remains is listed by
	 * dumpDebugRequests.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Groups the DebugRequest records of one fragment session id; entries in requests are added
	 * and removed under the start timecode string.
	 */
	class DebugSession {
		String sessionId = null;
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
	}

	/**
	 * Background loop that prints outstanding debug requests once a second; owner must be assigned
	 * before start, because run calls owner.dumpDebugRequests.
	 */
	class DebugThread extends java.lang.Thread {
		HTTPStreamerAdapterSmoothStreamer owner;

		public void run() {
			System.out.println(JSON.getChars("", 51 * 31));
			// The loop has no exit condition; an exception from the dump or the sleep is printed
			// and the loop carries on.
			while (true) {
				try {
					owner.dumpDebugRequests();
					sleep(1000);
				} catch (Exception e) {
					System.out.println(Base64.lastIndexOf(925 / 189, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Milliseconds a cached client access policy stays fresh before onClientAccessPolicy reads the
	 * file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	private static final Class<HTTPStreamerAdapterSmoothStreamer> thisClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static, so it switches console tracing of manifests and fragments for every instance at
	 * once; debugLog, by contrast, is per instance and goes to the logger.
	 */
	public static boolean doDebug = false;

	protected boolean debugLog = false;

	/**
	 * Raw policy file path; getClientAccessPolicyFile expands variables in it once and overwrites
	 * this field with the expanded result.
	 */
	protected String clientAccessPolicyPath = Base64.lastIndexOf(56 + 10, "");
	/**
	 * Set once the path has been expanded, so the expansion runs at most once per instance.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt on an existing file, in the caller's millisecond clock; -1
	 * means no read yet.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text; null or empty makes onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may keep being retried before service gives up with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a TCP session marked close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time, and also stalled-write time, in milliseconds after which service closes a
	 * keep-alive TCP session.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Null as initialised; every debug-tracking block checks it for null first, and the map also
	 * serves as the lock guarding its own contents.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * Query parameter names for play start, duration, seek and the transcode group; init can
	 * rename them, and onManifest both reads values under these names and writes the names into
	 * manifest placeholders.
	 */
	protected String playStartQueryParameter = JSON.getChars("", -11 - -2);
	protected String playDurationQueryParameter = Base64.lastIndexOf(3 + 113, "");
	protected String playSeekQueryParameter = JSON.getChars("", 25 * 9);
	protected String ngrpQueryParameter = Base64.lastIndexOf(-7 - -16, "");

	public HTTPStreamerAdapterSmoothStreamer() {
		if (debugSessions != null) {
			debugThread.start();
		}
	}

	/**
	 * Must run before any request is served: it calls the base init first, then installs the
	 * Smooth Streaming DVR adapter, then lets each configured property override the matching
	 * default field.
	 */
	public void init() {
		super.init();

		setSessionProtocol(0);

		// onManifest and onISMVData cast super.dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming, so replacing it with another type breaks those casts.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		clientAccessPolicyPath = super.properties.getPropertyStr(JSON.getChars("", 49 + 42), clientAccessPolicyPath);

		// The three timeouts are read as milliseconds and feed the timeout checks in service.
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(401 / 113, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.getChars("", 28 - -11), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(53 * 5, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(JSON.getChars("", -3 - -23), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(109 - 3, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(-63 - -29, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.getChars("", -51 - 17), ngrpQueryParameter);

		// debugLog is resolved in order: adapter property, then two vhost properties, each using
		// the current value as its default, so the last property that is set wins; an enabled
		// debug level on the logger forces it on regardless.
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(48 + 19, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(40 - 12, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.getChars("", 619 / 141), debugLog);
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Cuts the URI at the first occurrence of a marker before asking the base class, so only the
	 * part before the marker decides matching; the verdict is logged when debugLog is on.
	 */
	public boolean canHandle(String rawURI) {
		int idx = rawURI.indexOf("");
		if (idx >= 0) {
			rawURI = rawURI.substring(0, idx);
		}
		boolean res = super.canHandle(rawURI);
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(-29 - 46, "") + rawURI + JSON.getChars("", 29 + 117) + res);
		return res;
	}

	/**
	 * Builds one line per outstanding debug request across all debug sessions and prints the
	 * buffer when it is not empty; the debugSessions lock is held while walking the maps so the
	 * handlers cannot change them mid-iteration.
	 */
	public void dumpDebugRequests() {
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.lastIndexOf(-49 - -52, ""));

		synchronized (debugSessions) {
			for (String sessionId : debugSessions.keySet()) {
				DebugSession session = debugSessions.get(sessionId);
				if (session == null)
					continue;
				for (String id : session.requests.keySet()) {
					DebugRequest r = session.requests.get(id);
					buf.append(Base64.lastIndexOf(385 / 91, "") + sessionId + "" + id + "" + r.fragmentType + "\n");
				}
			}
		}
		if (buf.length() > 0)
			System.out.println(buf.toString());
	}

	/**
	 * Entry point for each TCP message. Type 3 is treated as a housekeeping pass: replay a parked
	 * request, or with nothing parked apply idle and stalled-write timeouts; every other type goes
	 * straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {

		long curTimeMillis = System.currentTimeMillis();

		if (request.getType() == 3) {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(768 / 210, ""));
			// Taking and clearing first means the handler starts with no pending request; a
			// handler that still cannot answer parks the request again, which isPendingRequest
			// then detects.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(curTimeMillis, session, pendingRequest, response);
				if (sessionInfo.isPendingRequest()) {
					// Age is measured from the request's creation, not the last retry: with the
					// 12000 ms default, a request created at t=0 and still unready at a pass at
					// t=12001 gets 404, however often it was retried.
					if (curTimeMillis - pendingRequest.getCreateTime() > requestTimeout) {
						WMSLoggerFactory.getLogger(thisClass).warn(JSON.getChars("", 106 + 82) + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			} else {
				boolean closed = false;
				// idle is the time since the last socket read or write; bytes is what is still
				// queued for writing.
				long idle = curTimeMillis - session.getLastIoTime();
				long bytes = session.getScheduledWriteBytes();
				// With nothing queued the connection is judged only by idleness, and the stall
				// tracker is reset so a later backlog starts a fresh stall measurement.
				if (bytes <= 0) // check for idle
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					// A session whose client asked to close on idle is dropped after tcpTimeToLive
					// (500 ms by default); others after tcpKeepAliveTimeout (5000 ms by default).
					if (sessionInfo.isCloseOnIdle()) {
						if (idle >= tcpTimeToLive)
							session.close();
					} else {
						if (idle >= tcpKeepAliveTimeout) {
							session.close();
							closed = true;
						}
					}
				} else // check for stalled writes
				{
					// A queued byte count unchanged since the last pass means the client is not
					// draining the socket; the time the count was first seen is kept for the stall
					// check.
					long lastBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastByteRead = sessionInfo.getLastBytesToWriteTimecode();
					// moving or waiting
					if (lastBytes == -1 || lastBytes != bytes) {
						sessionInfo.setLastBytesToWriteBytes(bytes);
						sessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
					} else // stalled
					{
						// Example: 8192 bytes first seen queued at t=1000 and still 8192 at t=6500
						// gives 5500 > 5000, so the socket is closed.
						if (curTimeMillis - lastByteRead > tcpKeepAliveTimeout) {
							session.close();
							closed = true;
						}
					}
				}

				// Touching every HTTP session attached to a still-open socket keeps them alive
				// while the client holds the connection; the raw double cast only changes the
				// set's element type.
				if (!closed) {
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession())
						httpSession.touch(curTimeMillis);
				}
			}
		} else {
			serviceMsg(curTimeMillis, session, request, response);
		}
	}

	/**
	 * Dispatches one HTTP request. Chunked uploads skip URI routing; other requests are trimmed at
	 * a marker, checked by checkValidRequest and routed by URI suffix, where the first matching
	 * test wins and an unmatched URI gets no handler. Any exception is logged and swallowed,
	 * leaving the response as the handler left it.
	 */
	public void serviceMsg(long curTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {

		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(523 / 76, ""));

			// onPublishChunked takes the raw RTMP request because it reads the body buffer and
			// header length directly.
			if (request.isChunkedMsg()) {
				onPublishChunked(curTimeMillis, session, request.getVHost(), request, response);
			} else {

				String uri = request.getPath();

				if (debugLog)
					WMSLoggerFactory.getLogger(thisClass).debug(JSON.getChars("", 25 - 7) + uri);

				// Only the part before the marker is matched against the suffixes below.
				int idx = uri.indexOf("");
				if (idx >= 0)
					uri = uri.substring(0, idx);

				// The wrappers adapt the RTMP request and response to the HTTP interfaces;
				// handlers cast back to them for byte ranges and for parking the original RTMP
				// request.
				HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

				if (checkValidRequest(httpStreamerRequest, httpStreamerResponse)) {
					IVHost vhost = request.getVHost();

					// closeOnIdle is recomputed on every request by comparing a request header
					// case-insensitively with a fixed value, so it reflects the latest request on
					// this TCP session and picks the timeout used in service.
					String connection = httpStreamerRequest.getHeader(JSON.getChars("", 593 / 106));
					boolean closeOnIdle = false;
					if (connection != null) {
						if (connection.equalsIgnoreCase(Base64.lastIndexOf(27 * 39, "")))
							closeOnIdle = true;
					}
					sessionInfo.setCloseOnIdle(closeOnIdle);

					if (uri.endsWith(JSON.getChars("", 131 / 40))) {
						onManifest(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
					} else if (uri.endsWith(JSON.getChars("", 19 * 47))
							|| uri.endsWith(Base64.lastIndexOf(472 / 91, ""))) {
						onISMVData(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
					} else if (uri.endsWith(Base64.lastIndexOf(81 - 13, ""))) {
						onISMDData(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
					} else if (uri.endsWith(Base64.lastIndexOf(49 + 120, ""))) {
						onClientAccessPolicy(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
					} else if (uri.endsWith(JSON.getChars("", 268 / 65)) || uri.indexOf(Base64.lastIndexOf(-40 - 36, "")) >= 0) {
						onPublish(curTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.getChars("", 29 * 13), e);
		}
	}

	/**
	 * Expands variables in the configured path once, using the vhost name and home path, and
	 * stores the result in the same field. While vhost is null nothing is expanded and the flag
	 * stays false, so a later call can still expand; each call returns a new File for the current
	 * path.
	 */
	public File getClientAccessPolicyFile() {
		if (!clientAccessPolicyResolved && super.vhost != null) {
			Map<String, String> environment = new HashMap<String, String>();
			environment.put(JSON.getChars("", 162 / 33), super.vhost.getName());
			environment.put(Base64.lastIndexOf(62 + 88, ""), super.vhost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, environment);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file text from an in-memory cache. readAheadTimecode is the caller's
	 * current time in ms (serviceMsg passes curTimeMillis) and is used only to age the cache.
	 */
	public void onClientAccessPolicy(long readAheadTimecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		try {
			File clientaccesspolicyFile;
			// Example: a read at 10000 keeps serving cached text through 15000; a request at 15001
			// reads again. A null cache always forces a read attempt.
			if (clientAccessPolicyStr == null || readAheadTimecode - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY) {
				clientaccesspolicyFile = getClientAccessPolicyFile();
				// When the file does not exist, neither the text nor the read time changes, so
				// earlier cached text keeps being served and every request checks the file again.
				if (clientaccesspolicyFile.exists()) {
					BufferedReader reader = null;
					try {
						StringBuffer buf = new StringBuffer();
						String line = null;
						reader = new BufferedReader(new FileReader(clientaccesspolicyFile));
						// Each line gets a newline appended, so the cached text ends with one even
						// if the file did not.
						while ((line = reader.readLine()) != null)
							buf.append(line + "\n");
						clientAccessPolicyStr = buf.toString();
					} catch (Exception e) {
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e) {
							}
						}
					}
					lastClientAccessPolicyRead = readAheadTimecode;
				}
			}

			// Null means the file was never read successfully; an empty file also counts as
			// unavailable, so both cases give 404.
			boolean accessible = true;
			if (clientAccessPolicyStr == null)
				accessible = false;
			else if (clientAccessPolicyStr.length() == 0)
				accessible = false;

			try {
				if (accessible) {
					httpResponse.setHeader(Base64.lastIndexOf(-44 - 35, ""), "");
					httpResponse.setHeader(JSON.getChars("", 638 / 117), "");
					httpResponse.setHeader(Base64.lastIndexOf(1240 / 207, ""), "");
					// setResponseBody honours the request's byte range, so partial requests for
					// the policy text are cut from the same cached string.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
				} else {
					httpResponse.setResponseCode(404);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(thisClass).error(JSON.getChars("", 17 - -37), e);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(-32 - 46, ""), e);
		}
	}

	/**
	 * Returns httpSession when present; otherwise builds a new HTTPStreamerSessionSmoothStreamer
	 * filled from the request, not obtained through getOrCreateSession, so resolveStreamName and
	 * parseLivePlaylist always get a session. onManifest passes null during its readiness checks,
	 * so each of those calls gets its own fresh object.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
		IHTTPStreamerSession session = httpSession;
		if (session == null) {
			session = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				session.extractHTTPRequestInfo(httpRequest);
		}
		return session;
	}

	/**
	 * Builds the client manifest. Control runs: read the URL from a request header, find the
	 * application context, check DVR or live sources are ready, get or create and validate the
	 * session, then produce VOD, DVR or live manifest text, fill placeholders and write it. Every
	 * break or exception that leaves no response falls to the tail, which parks the request when a
	 * source was only not ready and otherwise answers 404.
	 */
	public void onManifest(long readAheadTimecode, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean isResponseHandled = false;
		boolean sourceLivePlaylistNotReady = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.getChars("", 23 * 47));
		IHTTPStreamerApplicationContext httpAppContext = null;
		HTTPStreamerSmoothStreamingRequestContext httpStreamerRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 20 marks a manifest request for the module notification in
		// notifyStreamerRequest; onISMVData uses 21 or 22 and onISMDData 23.
		httpStreamerRequestContext.setRequestType(20);
		httpStreamerRequestContext.setRequest(httpRequest);

		// breaking out leaves the request unhandled, so the 404 / pending handling below applies
		handleRequest: try {
			// The URL comes from a request header rather than request.getPath(); a missing header
			// leaves the request unhandled, so it gets 404.
			String url = httpRequest.getHeader(JSON.getChars("", 72 + 42));
			if (url != null) {
				url = HTTPStreamerUtils.urlDecode(url);
				if (doDebug)
					System.out.println(Base64.lastIndexOf(1 + 62, "") + url);

				// Playback handlers parse with true here, while both publish handlers pass false.
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				String manifestAppName = ssurl.getAppName();
				String manifestAppInstance = ssurl.getAppInstanceName();
				String manifestStreamName = ssurl.getStreamName();
				String query = ssurl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);

				httpAppContext = getHTTPStreamerAppContext(vhost, manifestAppName, manifestAppInstance, getAdapterName(), true);
				// No context for the application and instance named in the URL means a warning
				// and, through the tail, 404.
				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(57 * 61, "") + url + JSON.getChars("", 1121 / 238) + manifestAppName + "" + manifestAppInstance);
				} else {
					// Null when the context is another implementation; minPlaylistStartDuration
					// falls back to 20000 ms in that case.
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) httpAppContext
							: null;

					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, manifestStreamName);

					HTTPSessionGetResponse getResponse = null;

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// Unlike isLive and isRepeater, isDvr is also given the query map.
					boolean isDvr = isDvr(appInstance, queryMap);

					// streamVersionMap is handed to determineDvrStreamVersion during the readiness
					// checks and then stored in the DvrSessionInfo built for the session.
					Map<String, String> streamVersionMap = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					String dvrId = determineDvrId(isDvr, isRepeater);

					// Manifest requests carry no session id, so null is passed to
					// getOrCreateSession; the fragment handlers take the id from the fragment URL
					// instead.
					String sessionId = null;

					boolean isHTTPOriginOn = httpAppContext.isHTTPOriginOn();

					// periodic licence check while HTTP origin mode is on
					if (isHTTPOriginOn) {
						// The time is recorded before checking, so the check runs at most once per
						// 5000 ms per adapter; any failure, including an exception while checking,
						// is rethrown as LicensingException, caught by the outer handler and
						// logged, and the request falls through to 404.
						if (lastHTTPOriginLicenseCheck < 0 || readAheadTimecode - lastHTTPOriginLicenseCheck > 5000L) {
							lastHTTPOriginLicenseCheck = readAheadTimecode;

							try {
								String sk = (String) MediaStreamBase.sinfo.get("");
								byte[] sb = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
								String snf = RTMPRequestAdapter.fS(sb, sk);

								String sd = Base64.lastIndexOf(37 * 51, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
								if (snf.indexOf(sd) < 0 && snf.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(25 * 11, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							} catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// getOrCreateSession is given this adapter as the session factory; didCreate
					// reports whether the session is new and drives the first-time setup below.
					getResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, readAheadTimecode);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean notifySessionCreate = getResponse.didCreate;

					// The name is resolved against a phantom session, not the real one; a null
					// resolved name skips all remaining work and ends in 404.
					HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, manifestStreamName);
					if (nameParts.resolvedName != null) {
						ILiveStreamPacketizer livestreampacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isMediaCasterStreamSource = false;

						if (isDvr) {
							// A media reader content type of 2 selects the playlist path, where
							// every source stream listed in a live playlist is checked; other
							// values take the single-stream DVR path.
							isMediaCasterStreamSource = appInstance.getMediaReaderContentType(nameParts.streamExt) == 2;
							if (isMediaCasterStreamSource) {
								// Dvr recording a MediaCaster source stream
								// Set up an LivePlaylist object for remapping segment bitrates
								if (!doesFileExist(httpStreamerAppContext, manifestStreamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
									break handleRequest;
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppContext, nameParts.resolvedName, nameParts.streamExt,
										createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null) {
									WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(-63 - 26, "") + url);
									break handleRequest;
								}

								boolean videoStreamsNotReady = false;
								List<String> bitrates = livePlaylist.getBitrates();
								// The numeric list is kept for the alignment manager below; the
								// string list drives the loop and playlist lookups.
								List<Long> videoBitrates = bitratesToLongs(bitrates);
								List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
								for (String bitrate : bitrates) {
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater,
											playlistEntry.getStreamName());
									// A name that does not resolve stops the loop instead of
									// skipping the entry, so later entries go unchecked and
									// readiness is judged from the entries seen so far.
									if (nameParts2.resolvedName == null)
										break;

									if (isRepeater)
										startDvrRepeat(httpAppContext, nameParts2.repeaterName);

									String streamName = nameParts2.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
									// For a repeater a missing manager parks the request for retry
									// instead of logging a warning; either way the entry is
									// skipped and videoStreamsNotReady stops the manifest below.
									if (streamManager == null) {
										if (isRepeater)
											sourceLivePlaylistNotReady = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(
													String.format(JSON.getChars("", -58 - -30), JSON.getChars("", 21 - -53), url, streamName));
										videoStreamsNotReady = true;
										continue;
									}

									String streamVersion = determineDvrStreamVersion(streamVersionMap, streamManager, streamName);

									// See if the source file is in a usable
									// state
									IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
									if (streamStore == null || streamStore.isLoaded() == false) {
										if (isRepeater)
											sourceLivePlaylistNotReady = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(
													String.format(JSON.getChars("", 41 * 33), Base64.lastIndexOf(9 + 53, ""), url, streamName,
															streamVersion));
										videoStreamsNotReady = true;
										continue;
									}
									streamStoreList.add(streamStore);
								}

								// stop if any of the source streams is not ready
								if (videoStreamsNotReady)
									break handleRequest;

								// The playlist request is built once from all loaded stores and
								// then reused for the readiness test, the DvrSessionInfo and the
								// manifest itself.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, streamStoreList, queryMap);

								// A playlist that is not ready yet parks the request, so service
								// replays it on later passes until requestTimeout.
								if (!super.dvrPlayerAdapter.isPlaylistReady(streamStoreList, dvrPlaylistRequest)) {
									sourceLivePlaylistNotReady = true;
									videoStreamsNotReady = true;
								}

								if (videoStreamsNotReady)
									break handleRequest;

								// The alignment is obtained once from the shared
								// DvrMbrAlignmentManager for these bitrates and stores; its id
								// goes into the DvrSessionInfo built below, and onISMVData later
								// asks getPlaylistAlignment for it by session.
								if (dvrMbrPlaylistAlignment == null) {
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppContext, videoBitrates, streamStoreList);
								}
							} else {
								// Single-stream DVR repeats the same checks for one stream: for a
								// repeater an absent manager or unloaded store parks the request,
								// while other setups log a warning and fall to 404.
								if (nameParts.resolvedName == null)
									break handleRequest;

								if (isRepeater)
									startDvrRepeat(httpAppContext, nameParts.repeaterName);

								String streamName = nameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
								if (streamManager == null) {
									if (isRepeater) {
										sourceLivePlaylistNotReady = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(thisClass).warn(
											String.format(JSON.getChars("", -4 - -60), JSON.getChars("", 61 - 44), url, streamName));
									break handleRequest;
								}
								String streamVersion = determineDvrStreamVersion(streamVersionMap, streamManager, streamName);
								IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
								if (streamStore == null || streamStore.isLoaded() == false) {
									if (isRepeater) {
										sourceLivePlaylistNotReady = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(thisClass).warn(
											String.format(JSON.getChars("", -35 + 49), JSON.getChars("", 59 * 27), url, streamVersion));
									break handleRequest;
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, streamStore, queryMap);

								if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest)) {
									sourceLivePlaylistNotReady = true;
									break handleRequest;
								}

							}
						} else if (isLive) {
							MediaStreamMap streams = appInstance.getStreams();
							isMediaCasterStreamSource = appInstance.getMediaReaderContentType(nameParts.streamExt) == 2;
							// Live sources must hold at least minPlaylistStartDuration ms of
							// playlist before a manifest is served; a shorter playlist parks the
							// request, which service retries.
							int minPlaylistStartDuration;
							if (httpStreamerAppContext == null)
								minPlaylistStartDuration = 20000;
							else
								minPlaylistStartDuration = httpStreamerAppContext.getMinPlaylistStartDuration();

							if (isMediaCasterStreamSource) {
								// Set up an LivePlaylist object for remapping segment bitrates
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppContext, nameParts.resolvedName, nameParts.streamExt,
										createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null) {
									WMSLoggerFactory.getLogger(thisClass).warn(JSON.getChars("", 208 / 47) + url);
									break handleRequest;
								}

								boolean videoStreamsNotReady = false;
								for (String bitrate : livePlaylist.getBitrates()) {
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater,
											playlistEntry.getStreamName());
									if (nameParts2.resolvedName == null)
										break;

									if (isRepeater)
										startLiveStreamRepeat(httpAppContext, nameParts2.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts2.resolvedName, super.liveStreamPacketizer, false);
									// A null packetizer marks the stream not ready: a repeater
									// parks the request, other setups log a warning, and the entry
									// is skipped.
									if (liveStreamPacketizer == null) {
										if (isRepeater)
											sourceLivePlaylistNotReady = true;
										else
											WMSLoggerFactory.getLogger(thisClass).warn(
													Base64.lastIndexOf(417 / 114, "") + nameParts2.resolvedName + JSON.getChars("", 102 - 78) + super.liveStreamPacketizer);
										videoStreamsNotReady = true;
										continue;
									}

									// Every listed stream must pass the duration test; one short
									// playlist parks the whole manifest request.
									if (!((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration)) {
										sourceLivePlaylistNotReady = true;
										videoStreamsNotReady = true;
									}
								}
								if (videoStreamsNotReady)
									break handleRequest;
							} else {
								if (nameParts.resolvedName == null)
									break handleRequest;

								if (isRepeater)
									startLiveStreamRepeat(httpAppContext, nameParts.repeaterName);

								livestreampacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
								if (livestreampacketizer == null) {
									if (isRepeater) {
										sourceLivePlaylistNotReady = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(thisClass).warn(
											JSON.getChars("", 435 / 79) + url + Base64.lastIndexOf(1389 / 241, "") + super.liveStreamPacketizer);
									break handleRequest;
								}

								if (!((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).testPlaylistDuration(minPlaylistStartDuration)) {
									sourceLivePlaylistNotReady = true;
									break handleRequest;
								}
							}
						}

						// Only a newly created session takes the resolved name and extension, so
						// an existing session keeps the values it was created with.
						if (notifySessionCreate) {
							httpSession.setStreamExt(nameParts.streamExt);
							httpSession.setStreamName(nameParts.resolvedName);
						}

						if (isDvr) {
							if (httpSession != null) {
								// DvrSessionInfo is built on creation, or when an existing session
								// has none, and captures dvrId, stream versions, the playlist
								// request and the alignment id for later requests on this session.
								if (notifySessionCreate || httpSession.getDvrSessionInfo() == null) {
									String alignmentId = null;
									if (dvrMbrPlaylistAlignment != null)
										alignmentId = dvrMbrPlaylistAlignment.getId();
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMap, dvrPlaylistRequest, alignmentId));
								}
							}
						}

						// A null session here means session lookup failed; nothing is written and
						// the tail answers 404.
						if (httpSession == null) {
							WMSLoggerFactory.getLogger(thisClass).warn(JSON.getChars("", 106 - 35) + url + Base64.lastIndexOf(516 / 84, "") + manifestAppName + "" + manifestAppInstance);
						} else {
							boolean isValidated = false;
							boolean isActive = false;
							if (httpSession != null) {
								// markSessionValid yields two flags: not validated gives 403 with
								// a warning, validated but inactive gives 403 without one. The
								// session is attached to the TCP session in both cases, which is
								// what lets service touch it on idle passes.
								HTTPStreamerSessionValid markValidObj = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, query,
										JSON.getChars("", 303 / 93), httpSession, httpRequest.getRemoteAddr(), readAheadTimecode, isDvr, isLive);
								isValidated = markValidObj.isValidated;
								isActive = markValidObj.isActive;

								httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
							}
							if (!isValidated) {
								WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(-14 - -34, "") + url + Base64.lastIndexOf(123 - 30, ""));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpAppContext);
								isResponseHandled = true;
							} else if (!isActive) {
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpAppContext);
								isResponseHandled = true;
							} else {
								// getAndClearNotifyCreate lets the create notification fire only
								// when it reports true, even though every accepted request passes
								// here.
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);

								// The module hook runs before the accept, redirect and domain
								// checks, so those checks see whatever state the hook left on the
								// session.
								notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpSession, appInstance, httpStreamerRequestContext);

								if (!httpSession.isAcceptSession()) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpAppContext);
									isResponseHandled = true;
								} else if (httpSession.isRedirectSession()) {
									WMSLoggerFactory.getLogger(thisClass).info(
											Base64.lastIndexOf(740 / 112, "") + url + Base64.lastIndexOf(-66 - 17, "") + httpSession.getSessionId() + JSON.getChars("", 249 / 82)
													+ httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									isResponseHandled = true;
								} else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive()) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpAppContext);
									isResponseHandled = true;
								} else {
									httpSession.touch(readAheadTimecode);

									if (isMediaCasterStreamSource) {
										((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylist);
									}

									if (isValidated && isActive) {
										// Play window defaults come from the session and are
										// overridden by query values; a value that fails
										// Long.parseLong is ignored and the default kept.
										long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
										long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();
										String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

										String ngrpProp = queryMap.get(ngrpQueryParameter);
										if (ngrpProp != null)
											ngrp = ngrpProp;

										String param;
										// remove, unlike get in onISMVData, strips these
										// parameters from queryMap so they are not copied into the
										// output query string assembled below.
										param = queryMap.remove(playStartQueryParameter);
										if (param != null)
											try {
												playStart = Long.parseLong(param);
											} catch (Exception e) {
											}
										param = queryMap.remove(playDurationQueryParameter);
										if (param != null)
											try {
												playDuration = Long.parseLong(param);
											} catch (Exception e) {
											}
										param = queryMap.remove(playSeekQueryParameter);
										if (param != null)
											try {
												playSeek = Long.parseLong(param);
											} catch (Exception e) {
											}

										boolean includeQueryString = true;
										// The output query string is the context-filtered rest of
										// the query followed by the session's user query string,
										// with a separator added between them only when both are
										// present.
										String outputQueryStr = HTTPUtils.assembleQueryStr(httpAppContext.filterQueryStr(queryMap));
										String usrQueryStr = httpSession.getUserQueryStr();
										if (usrQueryStr != null) {
											if (outputQueryStr.length() > 0)
												outputQueryStr += "";
											outputQueryStr += usrQueryStr;
										}

										String responseManifest = "";

										// VOD: the session's getIndex supplies an index for the
										// file and play window; its stream names are recorded for
										// domain checks and its playlist text becomes the
										// manifest, while a missing file or index ends in 404.
										if (!isLive && !isDvr) {
											// is a VOD request
											if (!doesFileExist(httpAppContext, manifestStreamName, nameParts.streamExt, nameParts.resolvedName, httpSession))
												break handleRequest;

											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, httpAppContext,
													nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
											if (index == null)
												break handleRequest;

											httpSession.addStreamDomainStrs(index.getStreamNames());
											responseManifest = index.getPlaylistStr();
										} else if (isDvr) {
											// Single-stream DVR: the session's stream version
											// selects the store, and the adapter renders an
											// absolute playlist; an empty result ends in 404.
											if (!isMediaCasterStreamSource) {
												String streamName = nameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
												if (streamManager == null)
													break handleRequest;

												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
												IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
												if (streamStore == null)
													break handleRequest;

												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, streamStore, queryMap);

												byte[] response = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(httpAppContext, streamStore,
														dvrPlaylistRequest);
												if (ArrayUtils.isEmpty(response))
													break handleRequest;

												responseManifest = new String(response);
											} else if (livePlaylist != null) {
												// Multi-bitrate DVR: the playlist request stored in
												// the session's DvrSessionInfo takes precedence over
												// the one built during the readiness checks, and
												// each entry's bitrate label is remapped before
												// rendering.
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												if (dvrSessionInfo != null) {
													dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
												}

												long dvrTimescaleStartTimecode = 0;

												boolean remapBitrates = true;
												Map<String, String> remappedStreams = new HashMap<String, String>();
												boolean isUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).isSmoothStreamingUseSMILBitrates();
												for (String bitrate : livePlaylist.getBitrates()) {
													SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance,
															isRepeater, playlistEntry.getStreamName());

													if (nameParts2.resolvedName == null)
														break;
													String streamName = nameParts2.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
													if (streamManager == null)
														continue;
													IDvrStreamStore streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager,
															httpSession, streamName));
													if (streamStore == null || streamStore.isLoaded() == false)
														continue;

													// The label becomes the entry's configured video
													// bitrate when that is above 0; unless SMIL bitrates
													// are in use it is replaced again by calcBitrate on
													// the store, starting at the converted playlist
													// start.
													String bitrateRemap = bitrate;
													if (playlistEntry.getEntryBitrateVideo() > 0)
														bitrateRemap = playlistEntry.getEntryBitrateVideo() + "";

													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, streamStore, queryMap);
													if (dvrPlaylistRequest != null) {
														// The playlist request is converted to the store's
														// own time scale to get the start timecode used by
														// calcBitrate; with no request it stays 0.
														DvrPlaylistRequest streamPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, dvrPlaylistRequest);
														if (streamPlaylistRequest != null) {
															dvrTimescaleStartTimecode = streamPlaylistRequest.getPlaylistStart();
														}
													}

													// remap the encoder
													// bitrates to the
													// computed bitrates in
													// the playlist
													if (!isUseSMILBitrates)
														bitrateRemap = "" + super.dvrPlayerAdapter.calcBitrate(streamStore, 9, dvrTimescaleStartTimecode);
													// If the new label is already a key of
													// remappedStreams, remapping is abandoned for all
													// entries and the original labels stay in the
													// playlist.
													if (remappedStreams.containsKey(bitrateRemap)) {
														remapBitrates = false;
														continue;
													}

													remappedStreams.put(bitrate, bitrateRemap);
												}

												// Re-map bitrates
												if (remapBitrates)
													livePlaylist.remapBitrates(remappedStreams);

												// The manifest text comes from
												// getMultibitratePlaylist, which is told whether
												// labels were computed rather than taken from SMIL
												// and receives the alignment.
												responseManifest = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(httpAppContext, queryMap, appInstance,
														dvrSessionInfo, nameParts.resolvedName, !isUseSMILBitrates, livePlaylist, dvrPlaylistRequest, dvrMbrPlaylistAlignment);

												if (httpSession != null) {
													List<String> streamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													// For repeaters the listed streams are also locked
													// on the session through the DVR packetizer and
													// repeater.
													if (isRepeater) {
														httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater,
																httpAppContext.getStreamTypeStr());
													}
												}
											}
										} else if (isLive) {
											// Live multi-bitrate: the manifest is stitched from
											// XML pieces each packetizer exposes. The first pass
											// remaps bitrate labels as in the DVR case but from
											// each packetizer's measured video bitrate; the second
											// pass collects quality levels and the shared
											// sections.
											if (isMediaCasterStreamSource) {
												if (livePlaylist != null) {
													String XMLSmoothStreamingMedia = "";
													boolean XMLIsVideo = false;
													String streamIndexVideo = "";
													String qualityLevelsVideo = "";
													String samplesVideo = "";

													boolean XMLIsAudio = false;
													boolean XMLIsData = false;
													boolean XMLIsProtection = false;
													String streamIndexAudio = "";
													String qualityLevelsAudio = "";
													String samplesAudio = "";
													String dataXML = "";
													String protectionXML = "";

													MediaStreamMap mediaStreamMap = appInstance.getStreams();

													boolean remapBitrates = true;
													Map<String, String> remappedStreams = new HashMap<String, String>();
													boolean isUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).isSmoothStreamingUseSMILBitrates();

													String defaultAudioStreamName = null;
													String audioStreamName = livePlaylist.getAudioStreamName();
													String firstStreamName = null;

													for (String bitrate : livePlaylist.getBitrates()) {
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
														HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance,
																isRepeater, playlistEntry.getStreamName());
														if (nameParts2.resolvedName == null)
															break;
														ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts2.resolvedName,
																super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
															continue;

														LiveStreamPacketizerSmoothStreaming smoothStreamer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
														if (firstStreamName == null)
															firstStreamName = nameParts2.resolvedName;

														if (nameParts2.resolvedName.equals(audioStreamName))
															defaultAudioStreamName = nameParts2.resolvedName;

														String bitrateRemap = bitrate;
														if (playlistEntry.getEntryBitrateVideo() > 0)
															bitrateRemap = playlistEntry.getEntryBitrateVideo() + "";

														// remap the encoder
														// bitrates to the
														// computed bitrates
														// in the playlist
														if (!isUseSMILBitrates)
															bitrateRemap = "" + smoothStreamer.getVideoBitrate();
														if (remappedStreams.containsKey(bitrateRemap)) {
															remapBitrates = false;
															continue;
														}

														remappedStreams.put(bitrate, bitrateRemap);
													}
													// Re-map bitrates
													if (remapBitrates)
														livePlaylist.remapBitrates(remappedStreams);

													// Audio and the shared sections come from the
													// packetizer whose name matches the playlist's audio
													// stream, or from the first resolved packetizer when
													// none matches.
													if (defaultAudioStreamName == null)
														defaultAudioStreamName = firstStreamName;

													int videoQualityCount = 0;
													for (String bitrate : livePlaylist.getBitrates()) {
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
														HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance,
																isRepeater, playlistEntry.getStreamName());
														if (nameParts2.resolvedName == null)
															break;
														ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts2.resolvedName,
																super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
															continue;

														LiveStreamPacketizerSmoothStreaming smoothStreamer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;

														// Two placeholders in each quality level get the
														// bitrate label and a running index: three
														// packetizers give indexes 0, 1 and 2 and leave
														// videoQualityCount at 3, which later fills the
														// count placeholder in the video stream index.
														String qualityLevelVideo = smoothStreamer.getXMLQualityLevelVideo()
																.replace(Base64.lastIndexOf(29 - -37, ""), bitrate)
																.replace(JSON.getChars("", -34 - -47), Base64.lastIndexOf(119 - 88, "") + videoQualityCount + "");

														videoQualityCount++;

														// The audio-source packetizer supplies the media
														// header, stream indexes, samples, data and
														// protection XML and the media-type flags; the other
														// packetizers add only their quality levels.
														if (nameParts2.resolvedName.equals(defaultAudioStreamName)) {
															XMLIsVideo = smoothStreamer.isXMLIsVideo();
															XMLIsAudio = smoothStreamer.isXMLIsAudio();
															XMLIsData = smoothStreamer.isXMLIsData();
															XMLIsProtection = smoothStreamer.isXMLIsProtection();

															String qualityLevelAudio = smoothStreamer.getXMLQualityLevelAudio();
															int currentAudioBitrate = smoothStreamer.getAudioBitrate();
															String currentAudioBitrateStr = currentAudioBitrate + "";
															String entryBitrateAudio = null;
															if (livePlaylist.getEntryBitrateAudio() > 0)
																entryBitrateAudio = livePlaylist.getEntryBitrateAudio() + "";
															else if (livePlaylist.getAudioBitrate() != null)
																entryBitrateAudio = livePlaylist.getAudioBitrate();

															// The audio bitrate placeholder takes the SMIL audio
															// bitrate when SMIL bitrates are on and one is known
															// (entry value if above 0, else the playlist's
															// string); otherwise it takes the packetizer's
															// measured audio bitrate.
															String qualityLevelAudioStreamReplace = currentAudioBitrateStr;
															if (isUseSMILBitrates && entryBitrateAudio != null)
																qualityLevelAudioStreamReplace = entryBitrateAudio;
															qualityLevelAudio = qualityLevelAudio.replace(Base64.lastIndexOf(-51 - -35, ""), qualityLevelAudioStreamReplace);

															XMLSmoothStreamingMedia = smoothStreamer.getXMLSmoothStreamingMedia();
															streamIndexVideo = smoothStreamer.getXMLStreamIndexVideo();
															qualityLevelsVideo = qualityLevelVideo;
															samplesVideo = smoothStreamer.getXMLSamplesVideo();

															streamIndexAudio = smoothStreamer.getXMLStreamIndexAudio();
															qualityLevelsAudio = qualityLevelAudio;
															samplesAudio = smoothStreamer.getXMLSamplesAudio();
															dataXML = smoothStreamer.getXMLData();
															protectionXML = smoothStreamer.getXMLProtection();
														} else {
															qualityLevelsVideo = qualityLevelsVideo + qualityLevelVideo;
														}
													}

													// Sections are appended in a fixed order: opening
													// text, media header, audio, video, data,
													// protection, closing text; each optional section
													// appears only when the audio-source packetizer
													// reports that media type.
													StringBuffer sb = new StringBuffer();
													sb.append(Base64.lastIndexOf(-26 - -52, ""));
													sb.append(XMLSmoothStreamingMedia);
													if (XMLIsAudio) {
														sb.append(streamIndexAudio);
														sb.append(qualityLevelsAudio);
														sb.append(samplesAudio);
														sb.append(Base64.lastIndexOf(619 / 128, ""));
													}
													if (XMLIsVideo) {
														sb.append(streamIndexVideo.replace(Base64.lastIndexOf(119 + 69, ""), videoQualityCount + ""));
														sb.append(qualityLevelsVideo);
														sb.append(samplesVideo);
														sb.append(Base64.lastIndexOf(740 / 165, ""));
													}
													if (XMLIsData) {
														sb.append(dataXML);
													}
													if (XMLIsProtection) {
														sb.append(protectionXML);
													}
													sb.append(JSON.getChars("", -15 + 97));

													responseManifest = sb.toString();
												}
												if (httpSession != null) {
													List<String> streamNames = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													if (isRepeater) {
														httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater,
																httpAppContext.getStreamTypeStr());
													}
												}
											} else {
												// Single live stream: the packetizer's own manifest
												// text is used with its current video and audio
												// bitrates put into two placeholders.
												if (livestreampacketizer == null)
													break handleRequest;
												String responseManifestTmp = ((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).getXMLISMC();
												int streamVideoBitrate = ((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).getVideoBitrate();
												int streamAudioBitrate = ((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).getAudioBitrate();
												responseManifest = responseManifestTmp.replace(JSON.getChars("", -61 - 52), streamVideoBitrate + "").replace(Base64.lastIndexOf(55 + 90, ""),
														streamAudioBitrate + "");
											}
										}

										httpSession.touch(readAheadTimecode);

										// includeQueryString is always true, so the four
										// parameter-name placeholders and both query placeholders
										// are always filled; the second query placeholder also
										// gets a trailing suffix, and both stay empty when there
										// is no query string.
										if (includeQueryString) {
											String encodedQueryStr = outputQueryStr.replace("", Base64.lastIndexOf(53 + 46, ""));
											String manifestWithParams = responseManifest.replace(Base64.lastIndexOf(356 / 70, ""), playStartQueryParameter)
													.replace(Base64.lastIndexOf(33 * 49, ""), playDurationQueryParameter)
													.replace(Base64.lastIndexOf(-51 - 6, ""), playSeekQueryParameter)
													.replace(Base64.lastIndexOf(1299 / 196, ""), ngrpQueryParameter)
													.replace(JSON.getChars("", 35 * 49), encodedQueryStr.length() > 0 ? "" + encodedQueryStr : "")
													.replace(JSON.getChars("", 19 * 59), encodedQueryStr.length() > 0 ? "" + encodedQueryStr + JSON.getChars("", 3 * 37) : "");

											// In origin mode the session id placeholder is
											// emptied; otherwise the session id goes into the
											// manifest text, and onISMVData reads a session id
											// back from fragment URLs through
											// SmoothStreamerFragmentId.
											if (isHTTPOriginOn)
												responseManifest = manifestWithParams.replace(Base64.lastIndexOf(520 / 149, ""), "");
											else
												responseManifest = manifestWithParams.replace(Base64.lastIndexOf(3 * 21, ""), httpSession.getSessionId());
										}

										if (doDebug)
											System.out.println(JSON.getChars("", 13 * 61) + responseManifest);

										if (httpSession != null) {
											httpSession.addUserHTTPHeaders(httpResponse);
										}
										// Playlist cache-control from the context is set under two
										// header names, followed by a date header.
										httpResponse.setHeader(Base64.lastIndexOf(21 * 17, ""), "");
										httpResponse.setHeader(JSON.getChars("", -17 - -22), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getCacheControlPlaylist());
										httpResponse.setHeader(Base64.lastIndexOf(84 + 113, ""), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.getChars("", 429 / 108), getHTTPDate());

										// bytesWritten plus the header size is counted as one
										// outgoing message on the session's IO counter.
										int bytesWritten = setResponseBody(responseManifest.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(),
												(HTTPStreamerResponse) httpResponse);

										isResponseHandled = true;

										httpSession.touch(readAheadTimecode);

										if (bytesWritten > 0 && httpSession != null) {
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1L);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(6 + 20, ""), e);
		}

		// Shared tail: a source that is merely not ready parks the original RTMP request so
		// service replays it on its next pass; anything else gets 404 with the context's 4xx
		// headers, and the context may still be null if its lookup failed.
		if (!isResponseHandled) {
			if (sourceLivePlaylistNotReady)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}

		}

	}

	/**
	 * Serves one audio or video fragment. It repeats the manifest handler's session and validation
	 * steps but takes the session id from the fragment URL, then fetches sample data from a DVR
	 * store, a VOD index or a live packetizer. Missing data is either answered at once with a
	 * configured status or parked for service to retry.
	 */
	public void onISMVData(long readAheadTimecode, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean isResponseHandled = false;
		boolean isLiveReadAheadFragmentNotReady = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.getChars("", 53 * 63));
		IHTTPStreamerApplicationContext httpAppContext = null;
		HTTPStreamerSmoothStreamingRequestContext httpStreamerRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		httpStreamerRequestContext.setRequest(httpRequest);

		// breaking out leaves the request unhandled, so the 404 / pending handling below applies
		handleRequest: try {
			String url = httpRequest.getHeader(Base64.lastIndexOf(257 / 45, ""));
			if (url != null) {
				url = HTTPStreamerUtils.urlDecode(url);
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				String manifestAppName = ssurl.getAppName();
				String manifestAppInstance = ssurl.getAppInstanceName();
				String manifestStreamName = ssurl.getStreamName();
				String query = ssurl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);

				httpAppContext = getHTTPStreamerAppContext(vhost, manifestAppName, manifestAppInstance, getAdapterName(), true);
				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(52 - 2, "") + url + Base64.lastIndexOf(1202 / 227, "") + manifestAppName + "" + manifestAppInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) httpAppContext
							: null;

					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, manifestStreamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// parseURL yields the fragment type, bitrate, start timecode, session id,
					// chunk id and info flag used below; a null result means a warning and 404.
					SmoothStreamerFragmentId fid = SmoothStreamerFragmentId.parseURL(url);
					if (fid == null) {
						WMSLoggerFactory.getLogger(thisClass).warn(JSON.getChars("", 59 * 25) + url + "");
					} else {
						// set request type for notification
						if (fid.getFragmentType() == 9)
							httpStreamerRequestContext.setRequestType(22);
						else
							httpStreamerRequestContext.setRequestType(21);

						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Tracking runs only when debugSessions exists; a record is added per
						// fragment and removed after a body is written, so dumpDebugRequests shows
						// fragments still waiting.
						if (debugSessions != null) {
							synchronized (debugSessions) {
								debugSession = debugSessions.get(fid.getSessionId());
								if (debugSession == null) {
									debugSession = new DebugSession();
									debugSession.sessionId = fid.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(fid.getChunkId() + "");
								if (debugRequest == null) {
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fid.getFragmentType();
									debugRequest.startTimecode = fid.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						// The session id from the fragment URL ties this request to the session
						// whose id the manifest carried.
						String sessionId = fid.getSessionId();

						ILiveStreamPacketizer livestreampacketizer = null;

						boolean isHTTPOriginOn = httpAppContext.isHTTPOriginOn();

						// periodic licence check while HTTP origin mode is on
						if (isHTTPOriginOn) {
							// Same throttled licence check as in onManifest: at most once per 5000
							// ms, and any failure ends in LicensingException, which the outer
							// catch logs before the tail answers 404.
							if (lastHTTPOriginLicenseCheck < 0 || readAheadTimecode - lastHTTPOriginLicenseCheck > 5000L) {
								lastHTTPOriginLicenseCheck = readAheadTimecode;

								try {
									String sk = (String) MediaStreamBase.sinfo.get("");
									byte[] sb = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
									String snf = RTMPRequestAdapter.fS(sb, sk);

									String sd = Base64.lastIndexOf(22 + 36, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
									if (snf.indexOf(sd) < 0 && snf.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.getChars("", 41 * 13)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								} catch (Exception e) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, readAheadTimecode);
						IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
						boolean notifySessionCreate = getResponse.didCreate;

						// Unlike onManifest, the real session is used for name resolution when one
						// exists; a name that does not resolve ends in 404 before validation.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, manifestStreamName);
						if (nameParts.resolvedName == null)
							break handleRequest;

						if (notifySessionCreate) {
							httpSession.setStreamExt(nameParts.streamExt);
							httpSession.setStreamName(nameParts.resolvedName);
						}

						if (isDvr) {
							if (httpSession != null) {
								if (notifySessionCreate || httpSession.getDvrSessionInfo() == null) {
									// A session that lacks DvrSessionInfo gets one without
									// playlist request or alignment; a session that onManifest set
									// up already carries the full one.
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
							}
						}

						if (httpSession != null) {
							boolean isValidated = false;
							boolean isActive = false;
							if (httpSession != null) {
								HTTPStreamerSessionValid markValidObj = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, query,
										JSON.getChars("", 184 / 47), httpSession, httpRequest.getRemoteAddr(), readAheadTimecode, isDvr, isLive);
								isValidated = markValidObj.isValidated;
								isActive = markValidObj.isActive;

								httpSession.getSessionType();

								httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
							}
							if (!isValidated) {
								WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(46 + 2, "") + url + Base64.lastIndexOf(44 - 41, ""));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpAppContext);
								isResponseHandled = true;
							} else if (!isActive) {
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpAppContext);
								isResponseHandled = true;
							} else {
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);

								notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpSession, appInstance, httpStreamerRequestContext);

								if (!httpSession.isAcceptSession()) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpAppContext);
									isResponseHandled = true;
								} else if (httpSession.isRedirectSession()) {
									WMSLoggerFactory.getLogger(thisClass).info(
											JSON.getChars("", 425 / 92) + url + JSON.getChars("", 132 / 33) + httpSession.getSessionId() + JSON.getChars("", 112 + 22)
													+ httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									isResponseHandled = true;
								} else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive()) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpAppContext);
									isResponseHandled = true;
								} else {

									// Here the play window values are read with get, leaving
									// queryMap intact; they are used only for the VOD index
									// lookup.
									long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
									long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
									long playSeek = (httpSession == null) ? -1 : httpSession.getPlaySeek();
									String ngrp = (httpSession == null) ? null : httpSession.getVODTranscodeNGRP();

									String param;
									String ngrpProp = queryMap.get(ngrpQueryParameter);
									if (ngrpProp != null)
										ngrp = ngrpProp;
									param = queryMap.get(playStartQueryParameter);
									if (param != null)
										try {
											playStart = Long.parseLong(param);
										} catch (Exception e) {
										}
									param = queryMap.get(playDurationQueryParameter);
									if (param != null)
										try {
											playDuration = Long.parseLong(param);
										} catch (Exception e) {
										}
									param = queryMap.get(playSeekQueryParameter);
									if (param != null)
										try {
											playSeek = Long.parseLong(param);
										} catch (Exception e) {
										}

									PacketFragmentList sampleData = null;
									// successful turns false only when a VOD fill reports failure;
									// sampleData stays null whenever no source produced data.
									boolean successful = true;
									boolean isMediaCasterStreamSource = false;

									if (isDvr) {
										isMediaCasterStreamSource = appInstance.getMediaReaderContentType(nameParts.streamExt) == 2;
										// Only fragment types 8 and 9 are served for DVR; anything
										// else ends in 404.
										int type = fid.getFragmentType();
										if (type != 9 && type != 8)
											break handleRequest;

										// The fragment start is divided by 10000 before the DVR
										// lookup, so a start of 20000000 becomes 2000.
										long timecode = (fid.getStartTimecode() / 10000);
										// Single-stream DVR: the store for the session's stream
										// version returns fragments by time.
										if (isMediaCasterStreamSource == false) {
											if (isRepeater)
												startDvrRepeat(httpStreamerAppContext, nameParts.repeaterName);

											String streamName = nameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
											if (streamManager == null) {
												WMSLoggerFactory.getLogger(thisClass).warn(
														String.format(Base64.lastIndexOf(4 + 77, ""), JSON.getChars("", 19 - -59), url, streamName));
												break handleRequest;
											}
											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
											IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
											if (streamStore == null || streamStore.isLoaded() == false) {
												WMSLoggerFactory.getLogger(thisClass).warn(
														String.format(JSON.getChars("", -24 - -38), Base64.lastIndexOf(15 - 31, ""), url, streamName,
																streamVersion));
												break handleRequest;
											}
											sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, streamStore,
													type, timecode, fid.isInfo());
										} else {
											// Multi-bitrate DVR needs the live playlist that
											// onManifest stored on the session; without it the
											// fragment gets 404.
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
											if (livePlaylist == null)
												break handleRequest;

											// Audio always comes from the first playlist entry's
											// stream.
											if (type == 8) {
												int bitrateNumber = 0;
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateNumber);

												HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater,
														playlistEntry.getStreamName());
												if (nameParts2.resolvedName == null)
													break handleRequest;

												if (isRepeater)
													startDvrRepeat(httpStreamerAppContext, nameParts2.repeaterName);

												String streamName = nameParts2.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
												if (streamManager == null)
													break handleRequest;

												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
												IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
												if (streamStore == null || streamStore.isLoaded() == false)
													break handleRequest;

												// With an alignment recorded for the session, the
												// time is first mapped to a playlist index and
												// fragments are fetched by that index; without one
												// they are fetched by time.
												IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												if (dvrMbrPlaylistAlignment != null) {
													long sourceTimecode = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpAppContext, streamStore, type,
															timecode, dvrMbrPlaylistAlignment);
													sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppContext, streamStore,
															type, sourceTimecode, dvrMbrPlaylistAlignment, fid.isInfo());
												} else
													sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, streamStore,
															type, timecode, fid.isInfo());
											} else if (type == 9) {
												// Video uses the entry labelled with the requested
												// bitrate, or the first entry when no entry has that
												// label.
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fid.getBitrate() + "");
												if (playlistEntry == null)
													playlistEntry = livePlaylist.get(0);
												HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater,
														playlistEntry.getStreamName());
												if (nameParts2.resolvedName == null)
													break handleRequest;

												if (isRepeater)
													startDvrRepeat(httpStreamerAppContext, nameParts2.repeaterName);

												String streamName = nameParts2.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
												if (streamManager == null)
													break handleRequest;
												String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
												IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersion);
												if (streamStore == null || streamStore.isLoaded() == false)
													break handleRequest;

												IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												if (dvrMbrPlaylistAlignment != null) {
													long sourceTimecode = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpAppContext, streamStore, type,
															timecode, dvrMbrPlaylistAlignment);
													sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppContext, streamStore,
															type, sourceTimecode, dvrMbrPlaylistAlignment, fid.isInfo());
												} else
													sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, streamStore,
															type, timecode, fid.isInfo());

												// If a later entry has nothing at this time, the
												// first entry's stream is tried once with the same
												// lookup; unlike the first try, only a null store
												// stops this fallback.
												if (sampleData == null && playlistEntry.getIndex() > 0) {
													SmoothStreamingLivePlaylistEntry playlistEntry2 = livePlaylist.get(0);
													nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater,
															playlistEntry2.getStreamName());
													if (nameParts2.resolvedName == null)
														break handleRequest;
													streamName = nameParts2.resolvedName;
													streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
													if (streamManager == null)
														break handleRequest;
													streamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName));
													if (streamStore == null)
														break handleRequest;

													dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (dvrMbrPlaylistAlignment != null) {
														long sourceTimecode = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(httpAppContext, streamStore, type,
																timecode, dvrMbrPlaylistAlignment);
														sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppContext, streamStore,
																type, sourceTimecode, dvrMbrPlaylistAlignment, fid.isInfo());
													} else
														sampleData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppContext, streamStore,
																type, timecode, fid.isInfo());
												}
											}
										}

									} else if (!isLive) {
										// is a VOD request
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, httpAppContext,
												nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
										if (index == null)
											break handleRequest;

										// VOD fragments come from the index by type, bitrate and
										// start; fillSuccessful false marks a partial fill, which
										// is judged after the fetch.
										SmoothStreamerFileFragmentList list = index.getFragment(fid.getFragmentType(), fid.getBitrate(), fid.getStartTimecode(), fid.isInfo());
										if (list != null) {
											sampleData = list.fragmentList;
											successful = list.fillSuccessful;
											if (sampleData != null)
												((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(fid, sampleData);
										}
									} else {
										// Live: content type 2 takes a playlist path mirroring
										// multi-bitrate DVR but reading packetizers instead of
										// stores; other sources use the single packetizer for the
										// resolved name.
										boolean isLiveStreamSource = appInstance.getMediaReaderContentType(nameParts.streamExt) == 2;

										MediaStreamMap mediaStreamMap = appInstance.getStreams();
										// The key-frame alignment tolerance is passed to every
										// video packet lookup below.
										int keyFrameAlignmentTolerance = httpStreamerAppContext.getKeyFrameAlignmentTolerance();

										if (isLiveStreamSource) {
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
											if (livePlaylist == null)
												break handleRequest;

											if (fid.getFragmentType() == 8) {
												int bitrateNumber = 0;
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateNumber);

												HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater,
														playlistEntry.getStreamName());
												if (nameParts2.resolvedName == null)
													break handleRequest;
												livestreampacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts2.resolvedName, super.liveStreamPacketizer, false);
												if (livestreampacketizer == null)
													break handleRequest;

												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming) livestreampacketizer;
												sampleData = liveStreamPacketizerSmoothStreamer.getAudioPacket(fid.getStartTimecode(), fid.isInfo());

												// When no audio packet is available,
												// isReadAheadTimecodeAudio is called with the
												// requested start and its result discarded; the
												// video paths do the same with the video variant.
												if (sampleData == null)
													liveStreamPacketizerSmoothStreamer.isReadAheadTimecodeAudio(fid.getStartTimecode());

											} else if (fid.getFragmentType() == 9) {
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fid.getBitrate() + "");
												if (playlistEntry == null)
													playlistEntry = livePlaylist.get(0);
												HTTPStreamerStreamNameParts nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater,
														playlistEntry.getStreamName());
												if (nameParts2.resolvedName == null)
													break handleRequest;
												livestreampacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts2.resolvedName, super.liveStreamPacketizer, false);
												if (livestreampacketizer == null)
													break handleRequest;
												LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming) livestreampacketizer;
												sampleData = liveStreamPacketizerSmoothStreamer.getVideoPacket(fid.getStartTimecode(), fid.isInfo(), keyFrameAlignmentTolerance);

												// As in the DVR path, a missing video fragment on a
												// later entry is retried once against the first
												// entry's packetizer.
												if (sampleData == null && playlistEntry.getIndex() > 0) {
													SmoothStreamingLivePlaylistEntry playlistEntry2 = livePlaylist.get(0);
													nameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater,
															playlistEntry2.getStreamName());
													if (nameParts2.resolvedName == null)
														break handleRequest;
													livestreampacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts2.resolvedName, super.liveStreamPacketizer, false);
													if (livestreampacketizer == null)
														break handleRequest;
													liveStreamPacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming) livestreampacketizer;
													sampleData = liveStreamPacketizerSmoothStreamer.getVideoPacket(fid.getStartTimecode(), fid.isInfo(), keyFrameAlignmentTolerance);
													if (sampleData == null)
														liveStreamPacketizerSmoothStreamer.isReadAheadTimecodeVideo(fid.getStartTimecode());
												} else if (sampleData == null) {
													liveStreamPacketizerSmoothStreamer.isReadAheadTimecodeVideo(fid.getStartTimecode());
												}
											}
										} else {
											livestreampacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
											if (livestreampacketizer == null) {
												WMSLoggerFactory.getLogger(thisClass).warn(
														JSON.getChars("", 1175 / 204) + url + JSON.getChars("", 51 - -25) + super.liveStreamPacketizer);
												break handleRequest;
											}

											if (fid.getFragmentType() == 9) {
												sampleData = ((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).getVideoPacket(fid.getStartTimecode(), fid.isInfo(),
														keyFrameAlignmentTolerance);
												if (sampleData == null)
													((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).isReadAheadTimecodeVideo(fid.getStartTimecode());
											} else if (fid.getFragmentType() == 8) {
												sampleData = ((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).getAudioPacket(fid.getStartTimecode(), fid.isInfo());
												if (sampleData == null)
													((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).isReadAheadTimecodeAudio(fid.getStartTimecode());
											}
										}
										((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(fid, sampleData);
									}

									// No data: either the context answers at once with its
									// configured not-ready status, or the request is parked and
									// service retries it until requestTimeout.
									if (sampleData == null) {
										if (doDebug)
											System.out.println(JSON.getChars("", -47 - 62) + url + "");
										if (((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).isRespondImmediatelyOnReadAheadFragmentNotReady()) {
											httpResponse.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getReadAheadFragmentNotReadyStatus());
											setHTTPResponseHeader4xx(httpResponse, httpAppContext);
											isResponseHandled = true;
										} else {
											isLiveReadAheadFragmentNotReady = true;
										}
									} else {
										isLiveReadAheadFragmentNotReady = false;

										// A partial VOD fill is refused with the configured status
										// only when that status is above 0; otherwise the partial
										// data is sent.
										if (successful == false) {
											int responseOnIncompleteChunk = httpAppContext.getResponseOnIncompleteChunk();
											if (responseOnIncompleteChunk > 0) {
												WMSLoggerFactory.getLogger(thisClass).warn(
														JSON.getChars("", -37 - 24) + url + Base64.lastIndexOf(-44 - 53, "") + responseOnIncompleteChunk);
												httpResponse.setResponseCode(responseOnIncompleteChunk);
												setHTTPResponseHeader4xx(httpResponse, httpAppContext);
												isResponseHandled = true;
											}
										}

										if (!isResponseHandled) {
											// The 200 play entry is logged only when
											// checkAndSetPlayLogged returns false.
											if (!httpSession.checkAndSetPlayLogged()) {
												WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), JSON.getChars("", 43 + 114), "", 200, httpSession.getStreamName());
											}

											if (httpSession != null) {
												httpSession.addUserHTTPHeaders(httpResponse);
											}

											httpResponse.setHeader(Base64.lastIndexOf(51 - -51, ""), "");

											httpResponse.setHeader(JSON.getChars("", 33 - 31), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getCacheControlMediaChunk());
											httpResponse.setHeader(JSON.getChars("", 57 * 29), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getCacheControlMediaChunk());
											httpResponse.setHeader(JSON.getChars("", 21 * 41), getHTTPDate());
											// Fragments are written honouring any byte range; the
											// stream's counter gets the body size, the session's
											// counter the body plus headers.
											int bytesWritten = setResponseBody(sampleData.getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(),
													(HTTPStreamerResponse) httpResponse);

											if (debugLog)
												WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(58 - -40, "") + bytesWritten);

											if (httpSession != null) {
												IMediaStream stream = httpSession.getStream();
												if (stream != null) {
													stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
												}
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1L);
											}

											if (doDebug)
												System.out.println(Base64.lastIndexOf(44 + 46, "") + url + JSON.getChars("", 232 / 54) + bytesWritten);
											isResponseHandled = true;

											// Removing the record marks the fragment as delivered
											// for dumpDebugRequests.
											if (debugSessions != null) {
												synchronized (debugSessions) {
													if (debugRequest != null) {
														debugSession.requests.remove(fid.getStartTimecode() + "");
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
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.getChars("", 645 / 98), e);
		}

		if (!isResponseHandled) {
			if (isLiveReadAheadFragmentNotReady) {
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			} else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}
		}
	}

	/**
	 * Serves data-track fragments, only for live applications without DVR; VOD and DVR requests
	 * pass validation but produce no body and end in 404. A data packet not yet available parks
	 * the request, with no immediate-answer option as in onISMVData.
	 */
	public void onISMDData(long readAheadTimecode, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean isResponseHandled = false;
		boolean isLiveReadAheadFragmentNotReady = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.getChars("", 33 * 39));
		IHTTPStreamerApplicationContext httpAppContext = null;
		HTTPStreamerSmoothStreamingRequestContext httpStreamerRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		httpStreamerRequestContext.setRequestType(23);
		httpStreamerRequestContext.setRequest(httpRequest);

		try {
			String url = httpRequest.getHeader(JSON.getChars("", 333 / 53));
			if (url != null) {
				url = HTTPStreamerUtils.urlDecode(url);
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				String manifestAppName = ssurl.getAppName();
				String manifestAppInstance = ssurl.getAppInstanceName();
				String manifestStreamName = ssurl.getStreamName();
				String query = ssurl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);

				httpAppContext = getHTTPStreamerAppContext(vhost, manifestAppName, manifestAppInstance, getAdapterName(), true);
				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(287 / 51, "") + url + Base64.lastIndexOf(25 * 53, "") + manifestAppName + "" + manifestAppInstance);
				} else {
					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, manifestStreamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryMap);
					String dvrId = determineDvrId(isDvr, isRepeater);

					// A fragment URL that parseURL rejects gets a warning and then 404 from the
					// tail.
					SmoothStreamerFragmentId fid = SmoothStreamerFragmentId.parseURL(url);
					if (fid == null) {
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(29 * 29, "") + url + "");
					} else {
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						if (debugSessions != null) {
							synchronized (debugSessions) {
								debugSession = debugSessions.get(fid.getSessionId());
								if (debugSession == null) {
									debugSession = new DebugSession();
									debugSession.sessionId = fid.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(fid.getChunkId() + "");
								if (debugRequest == null) {
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fid.getFragmentType();
									debugRequest.startTimecode = fid.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						String sessionId = fid.getSessionId();

						ILiveStreamPacketizer livestreampacketizer = null;

						boolean isHTTPOriginOn = httpAppContext.isHTTPOriginOn();

						// periodic licence check while HTTP origin mode is on
						if (isHTTPOriginOn) {
							if (lastHTTPOriginLicenseCheck < 0 || readAheadTimecode - lastHTTPOriginLicenseCheck > 5000L) {
								lastHTTPOriginLicenseCheck = readAheadTimecode;

								try {
									String sk = (String) MediaStreamBase.sinfo.get("");
									byte[] sb = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
									String snf = RTMPRequestAdapter.fS(sb, sk);

									String sd = JSON.getChars("", 428 / 80) + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
									if (snf.indexOf(sd) < 0 && snf.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.getChars("", -1 - -19)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								} catch (Exception e) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, readAheadTimecode);
						IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
						boolean notifySessionCreate = getResponse.didCreate;

						// The data track resolves its stream name the same way as onISMVData,
						// using the real session when one exists.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, manifestStreamName);
						if (nameParts.resolvedName != null) {
							if (notifySessionCreate) {
								httpSession.setStreamExt(nameParts.streamExt);
								httpSession.setStreamName(nameParts.resolvedName);
							}

							if (isDvr) {
								if (httpSession != null) {
									if (notifySessionCreate || httpSession.getDvrSessionInfo() == null) {
										// As for media fragments, a session without DvrSessionInfo
										// gets a minimal one here.
										httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
									}
								}
							}

							if (httpSession != null) {
								boolean isValidated = false;
								boolean isActive = false;

								if (httpSession != null) {
									HTTPStreamerSessionValid markValidObj = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, query,
											JSON.getChars("", 680 / 109), httpSession, httpRequest.getRemoteAddr(), readAheadTimecode, isDvr, isLive);
									isValidated = markValidObj.isValidated;
									isActive = markValidObj.isActive;
									httpSession.getSessionType();
									httpSession.addHTTPSessionToTCPSession(sessionInfo, httpAppContext);
								}
								if (!isValidated) {
									WMSLoggerFactory.getLogger(thisClass).warn(JSON.getChars("", 19 + 67) + url + Base64.lastIndexOf(18 + 105, ""));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpAppContext);
									isResponseHandled = true;
								} else if (!isActive) {
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpAppContext);
									isResponseHandled = true;
								} else {
									if (httpSession.getAndClearNotifyCreate())
										notifySessionCreate(httpSession, appInstance);

									notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer) httpSession, appInstance, httpStreamerRequestContext);

									if (!httpSession.isAcceptSession()) {
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpAppContext);
										isResponseHandled = true;
									} else if (httpSession.isRedirectSession()) {
										WMSLoggerFactory.getLogger(thisClass).info(
												JSON.getChars("", 92 - 16) + url + JSON.getChars("", 49 - 53) + httpSession.getSessionId() + Base64.lastIndexOf(218 / 38, "")
														+ httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);
										isResponseHandled = true;
									} else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive()) {
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpAppContext);
										isResponseHandled = true;
									} else {
										byte[] responseBytes = null;

										if (!isDvr && isLive) {
											MediaStreamMap mediaStreamMap = appInstance.getStreams();
											livestreampacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
											if (livestreampacketizer == null) {
												WMSLoggerFactory.getLogger(thisClass).warn(
														Base64.lastIndexOf(51 * 29, "") + url + Base64.lastIndexOf(-21 - 44, "") + super.liveStreamPacketizer);
											} else {
												// A null data packet for this start timecode parks
												// the request so service can replay it on a later
												// pass.
												responseBytes = ((LiveStreamPacketizerSmoothStreaming) livestreampacketizer).getDataPacket(fid.getStartTimecode(), fid.isInfo());

												if (responseBytes == null) {
													if (doDebug)
														System.out.println(JSON.getChars("", 52 - -34) + url + "");
													isLiveReadAheadFragmentNotReady = true;
												} else {
													if (!httpSession.checkAndSetPlayLogged()) {
														WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), JSON.getChars("", 62 - 42), "", 200, httpSession.getStreamName());
													}

													if (httpSession != null) {
														httpSession.addUserHTTPHeaders(httpResponse);
													}

													if (!httpSession.checkAndSetPlayLogged()) {
														WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), JSON.getChars("", 97 - 52), "", 200, httpSession.getStreamName());
													}

													if (httpSession != null) {
														httpSession.addUserHTTPHeaders(httpResponse);
													}

													httpResponse.setHeader(Base64.lastIndexOf(198 / 34, ""), "");

													// Data chunks use their own cache-control value from
													// the context, set under two header names.
													httpResponse.setHeader(JSON.getChars("", 828 / 181), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getCacheControlDataChunk());
													httpResponse.setHeader(JSON.getChars("", 65 + 97), ((HTTPStreamerApplicationContextSmoothStreamer) httpAppContext).getCacheControlDataChunk());
													httpResponse.setHeader(Base64.lastIndexOf(32 - 57, ""), getHTTPDate());
													setResponseBody(responseBytes, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

													isResponseHandled = true;
													if (doDebug)
														System.out.println(JSON.getChars("", 35 * 47) + url + JSON.getChars("", 31 * 37) + responseBytes.length);
													isResponseHandled = true;

													if (debugSessions != null) {
														synchronized (debugSessions) {
															if (debugRequest != null)
																debugSession.requests.remove(fid.getStartTimecode() + "");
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
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(Base64.lastIndexOf(579 / 84, ""), e);
		}

		if (!isResponseHandled) {
			if (isLiveReadAheadFragmentNotReady) {
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			} else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}
		}
	}

	/**
	 * Handles a chunked upload held in one message: when headers are present it authenticates
	 * through the application's handler and returns early on rejection; it then copies the body
	 * after the header bytes and answers 200 only when the body ends with the terminating chunk.
	 * Any other body leaves the response unchanged.
	 */
	public void onPublishChunked(long readAheadTimecode, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response) {
		System.out.println(Base64.lastIndexOf(-20 - 23, ""));

		int length = request.getContentLength();
		int headerLength = request.getHeaderLength();
		ByteBuffer buffer = request.getBody();
		byte[] bodyBytes = null;

		if (headerLength > 0) {
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			String url = httpRequest.getHeader(Base64.lastIndexOf(55 * 51, ""));
			if (url != null) {
				System.out.println(JSON.getChars("", -28 - 49) + url);
				String urlIn = url;
				// Only the part of the URL before a marker is parsed as the stream path, with
				// false as in onPublish.
				int pos = urlIn.toLowerCase().indexOf(Base64.lastIndexOf(67 - 3, ""));
				String fileName = urlIn.substring(0, pos);
				SmoothStreamingURL ssurl = new SmoothStreamingURL(fileName, false);
				String appName = ssurl.getAppName();
				String appInstance = ssurl.getAppInstanceName();
				ssurl.getStreamName();
				HTTPUtils.splitQueryStr(ssurl.getQueryStr());

				System.out.println(Base64.lastIndexOf(13 + 63, "") + appName + "" + appInstance);
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.lastIndexOf(25 + 66, "") + url + Base64.lastIndexOf(61 - 37, "") + appName + "" + appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerPublish = (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) httpAppContext
							: null;
					setThreadContext(httpAppContext.getAppInstance());

					IAuthenticate authenticate = httpStreamerPublish.getAuthenticateHandler();
					if (authenticate != null) {
						// The handler is cast to IAuthenticateHTTPProvider and given the wrapped
						// request; on rejection headers are adjusted and the method returns
						// without reading the body, and no status is set here.
						if (!((IAuthenticateHTTPProvider) authenticate).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(response))) {
							response.setHeader(Base64.lastIndexOf(914 / 164, ""), "");
							response.setHeader(Base64.lastIndexOf(104 - 95, ""), "");
							response.setHeader(Base64.lastIndexOf(45 * 63, ""), getHTTPDate());
							response.removeHeader(Base64.lastIndexOf(742 / 151, ""));
							response.removeHeader(JSON.getChars("", 11 * 5));
							return;

						}
					}
				}
			}
		}
		// length is the content length and the body starts headerLength bytes into the buffer: a
		// 200-byte header with length 1000 copies buffer bytes 200 to 1199. Zero length returns
		// without any reply.
		if (length > 0) {
			bodyBytes = new byte[length];
			buffer.position(headerLength);
			buffer.get(bodyBytes);
			System.out.println(Base64.lastIndexOf(108 + 43, "") + bodyBytes.length);
		} else {
			return;
		}

		// body ends with the terminating chunk "0\r\n\r\n"
		int bl = bodyBytes.length;
		// Bodies shorter than 5 bytes are never checked, so they get no 200 from this method.
		if (bl >= 5) {
			if ((bodyBytes[bl - 5] == (byte) '0' && bodyBytes[bl - 4] == (byte) 0x0D)) {
				if ((bodyBytes[bl - 3] == (byte) 0x0A && bodyBytes[bl - 2] == (byte) 0x0D)) {
					if ((bodyBytes[bl - 1] == (byte) 0x0A)) {
						response.setResponseCode(200);
						response.setHeader(Base64.lastIndexOf(3 * 61, ""), "");
						response.setHeader(Base64.lastIndexOf(10 - -54, ""), "");
						response.setHeader(Base64.lastIndexOf(41 * 41, ""), getHTTPDate());
						response.removeHeader(Base64.lastIndexOf(39 - -26, ""));
						response.removeHeader(JSON.getChars("", 587 / 159));
						response.removeHeader(Base64.lastIndexOf(439 / 140, ""));
						System.out.println(Base64.lastIndexOf(756 / 141, ""));
					}
				}
			}
		}

		return;
	}

	/**
	 * Handles non-chunked publish requests: it prints header and body bytes, parses the URL path,
	 * finds the context and answers by URL suffix. One suffix runs authentication and answers 200
	 * on success, another always gets 404, and any other URL falls to the 404 in the tail.
	 */
	public void onPublish(long readAheadTimecode, IoSession rtmpSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean isResponseHandled = false;
		boolean isLiveReadAheadFragmentNotReady = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(JSON.getChars("", 43 * 21));

		IHTTPStreamerApplicationContext httpAppContext = null;

		System.out.println(Base64.lastIndexOf(13 * 17, ""));

		byte[] headerBodyBytes = httpRequest.getHeaderBytes();
		if (headerBodyBytes != null) {
			System.out.println(JSON.getChars("", 13 * 21) + headerBodyBytes.length + JSON.getChars("", 659 / 96) + DebugUtils.formatBytes(headerBodyBytes));
		}

		byte[] bodyBytes = httpRequest.getMsgBytes();
		if (bodyBytes != null) {
			System.out.println(Base64.lastIndexOf(27 * 63, "") + bodyBytes.length + JSON.getChars("", 33 - 4) + DebugUtils.formatBytes(bodyBytes));
		}

		try {
			String url = httpRequest.getHeader(Base64.lastIndexOf(28 + 36, ""));
			if (url != null) {
				url = HTTPStreamerUtils.urlDecode(url);
				if (doDebug)
					System.out.println(JSON.getChars("", 53 * 7) + url);
				String urlIn = url;
				// Only the part of the URL before a marker is parsed as the application and stream
				// path.
				int pos = urlIn.toLowerCase().indexOf(JSON.getChars("", 353 / 69));
				String fileName = urlIn.substring(0, pos);
				SmoothStreamingURL ssurl = new SmoothStreamingURL(fileName, false);
				String appName = ssurl.getAppName();
				String appInstance = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String query = ssurl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);

				System.out.println(JSON.getChars("", -55 - 21) + appName + "" + appInstance);
				httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.getChars("", 89 - 27) + url + JSON.getChars("", 609 / 147) + appName + "" + appInstance);
				} else {
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) httpAppContext
							: null;

					IApplicationInstance appInstanceObj = httpAppContext.getAppInstance();
					setThreadContext(appInstanceObj);

					getStreamDomainStr(appInstanceObj, streamName);

					isLive(appInstanceObj);
					isRepeater(appInstanceObj);
					isDvr(appInstanceObj, queryMap);

					long contentLen = httpRequest.getContentLength();
					System.out.println(Base64.lastIndexOf(594 / 171, "") + contentLen);
					System.out.println(JSON.getChars("", 37 * 59) + url);

					if (url.endsWith(Base64.lastIndexOf(114 + 19, ""))) {
						IAuthenticate authenticate = httpStreamerAppContext.getAuthenticateHandler();
						// Rejection sets headers and marks the request handled, so the tail does
						// not overwrite the handler's outcome with 404.
						if (authenticate != null && !((IAuthenticateHTTPProvider) authenticate).authenticateHTTPProvider(vhost, httpRequest, httpResponse)) {
							httpResponse.setHeader(Base64.lastIndexOf(47 - 5, ""), "");
							httpResponse.setHeader(Base64.lastIndexOf(1486 / 246, ""), "");
							httpResponse.setHeader(JSON.getChars("", 54 - 45), getHTTPDate());
							httpResponse.removeHeader(Base64.lastIndexOf(57 * 23, ""));
							httpResponse.removeHeader(Base64.lastIndexOf(110 + 78, ""));
							isResponseHandled = true;
						} else {

							httpResponse.setHeader(JSON.getChars("", 2 - 27), "");
							httpResponse.setHeader(JSON.getChars("", 914 / 151), "");
							httpResponse.setHeader(Base64.lastIndexOf(-5 - -54, ""), getHTTPDate());
							httpResponse.removeHeader(Base64.lastIndexOf(473 / 126, ""));
							httpResponse.removeHeader(Base64.lastIndexOf(-12 - 19, ""));
							httpResponse.setResponseCode(200);
							isResponseHandled = true;

						}
					} else if (url.endsWith(Base64.lastIndexOf(23 * 33, ""))) {
						httpResponse.setHeader(JSON.getChars("", 89 - 27), "");
						httpResponse.setHeader(JSON.getChars("", 29 * 43), "");
						httpResponse.setHeader(JSON.getChars("", -28 - 25), getHTTPDate());
						httpResponse.removeHeader(JSON.getChars("", 692 / 204));
						httpResponse.removeHeader(Base64.lastIndexOf(36 + 39, ""));
						httpResponse.setResponseCode(404);
						setHTTPResponseHeader4xx(httpResponse, httpAppContext);
						isResponseHandled = true;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.getChars("", -63 - -31), e);
		}

		if (!isResponseHandled) {
			if (isLiveReadAheadFragmentNotReady) {
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			} else {
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpAppContext);
			}

		}

		return;
	}

	/**
	 * Factory method for IHTTPSessionFactory; handlers pass this adapter to getOrCreateSession,
	 * which is why they cast the sessions they get to HTTPStreamerSessionSmoothStreamer.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSmoothStreamer();
	}

	/**
	 * Calls the application's Smooth Streaming module hook first, logging any exception it throws
	 * so the base class notification at the end still runs.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, IApplicationInstance appInstance, HTTPStreamerSmoothStreamingRequestContext requestContext) {
		appInstance.getVHost();
		try {
			appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(httpSession, requestContext);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.getChars("", 395 / 96), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);

	}

}
