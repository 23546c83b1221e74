/*
 * Serves HTTP streaming requests that arrive as RtmpRequestMessage objects on a MINA IoSession,
 * and sends each one by URL suffix to a playlist handler, a media-fragment handler or a
 * crossdomain-file handler. The playlist and fragment handlers share one sequence. They resolve
 * the application context, recheck the HTTP-origin license at most once per 5000 ms, get or create
 * a streaming session and validate it, then build the body from DVR stream stores, live
 * packetizers or a VOD index. When a stream is not ready yet, onPlaylist parks the raw request on
 * the connection's RtmpSessionInfo instead of answering. Later type-3 messages through service
 * replay that request until it succeeds or requestTimeout passes. The same type-3 messages also
 * close idle or stalled connections and touch every HTTP session bound to the connection. init
 * must run before serving, because it loads the properties, the timeouts and the DVR player
 * adapter that the handlers cast to DvrPlayerAdapterSanJose.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory in one. The base class calls createHTTPSessionInstance to get
 * HTTPStreamerSessionSanJose objects, and the handlers in this class cast sessions back to that
 * type. Instance fields such as the crossdomain cache and the configured timeouts are shared by
 * every request this adapter serves, and they are read and written without locking.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

    /**
     * Class passed to WMSLoggerFactory for every log call in this adapter, so the debug check in
     * init and the messages logged here go through the same logger.
     */
    private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

    /**
     * Turns on info-level tracing in canHandle, serviceMsg and onMediaFile. init recomputes it
     * from adapter properties, then from two vhost properties, and finally forces it on when the
     * logger has debug enabled.
     */
    protected boolean debugLog = false;
    /**
     * Gates the trace line at the start of getDvrChunk. init does not read it from properties, so
     * it keeps this value unless a subclass or caller changes it.
     */
    protected boolean dvrLog = false;

    /**
     * Minimum age in milliseconds that the cached crossdomain text must reach before onCrossdomain
     * reads the file again. A read at 6000 followed by a request at 11000 reuses the cache,
     * because 5000 is not greater than 5000. A request at 11001 reads the file again.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

    /**
     * Longest time in milliseconds that a parked request may keep being replayed by service,
     * measured from the message's create time. Once it is exceeded, the request is dropped and
     * answered with 404. init may replace it from properties.
     */
    protected int requestTimeout = 8000;
    protected int tcpTimeToLive = 500; // idle milliseconds before a connection marked close-on-idle is closed
    protected int tcpKeepAliveTimeout = 5000; // idle milliseconds before any other connection is closed

    /**
     * Default content types. init overrides each one with the matching adapter property when that
     * property is set, and keeps this default otherwise.
     */
    protected String playlistMimeType = Base64.lastIndexOf(135 / 34, "");
    protected String videoMimeType = Base64.lastIndexOf(1136 / 231, "");
    protected String audioAACMimeType = Base64.lastIndexOf(611 / 127, "");
    protected String audioMP3MimeType = JSON.getChars("", 113 - 39);
    protected String keyMimeType = JSON.getChars("", 829 / 129);

    /**
     * Location of the crossdomain file. It may hold variables that getCrossdomainFile expands once
     * against the vhost name and home path. init can replace it from properties before that
     * expansion.
     */
    protected String crossdomainPath = Base64.lastIndexOf(-12 - 34, "");
    /**
     * Set once the variables in crossdomainPath have been expanded, so the expansion runs at most
     * once for each adapter that has a vhost.
     */
    protected boolean crossdomainResolved = false;
    /**
     * Time of the last crossdomain read attempt while the file existed. It stays -1 until then.
     * onCrossdomain compares it with CROSSDOMAIN_READ_FREQUENCY.
     */
    protected long lastCrossdomainRead = -1;
    /**
     * Cached crossdomain contents, one newline after each line read. It stays null until a read
     * succeeds. A null or empty value makes onCrossdomain answer 404.
     */
    protected String crossdomainStr = null;

    /**
     * Names of the query parameters that onPlaylist reads to override the session's play start,
     * duration, seek and transcode group. The two caption names are read in buildTimedTextRequest.
     * init can rename each of them through properties.
     */
    protected String playStartQueryParameter = Base64.lastIndexOf(126 - 47, "");
    protected String playDurationQueryParameter = JSON.getChars("", 572 / 97);
    protected String playSeekQueryParameter = Base64.lastIndexOf(-27 - -3, "");
    protected String ngrpQueryParameter = JSON.getChars("", 105 + 125);
    protected String captionLanguageQueryParameter = JSON.getChars("", 61 * 51);
    protected String captionFilenameQueryParameter = Base64.lastIndexOf(42 - 5, "");

    /**
     * Must run before any request is served. It calls super.init first, because the properties and
     * vhost used below come from the base class, then overlays adapter and vhost settings onto the
     * field defaults.
     */
    @Override
    public void init() {
        super.init();
        setSessionProtocol(2);

        // The handlers cast this adapter to DvrPlayerAdapterSanJose to build DVR manifests,
        // bootstrap data and chunks. Replacing it with another type would make those casts fail at
        // request time.
        super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
        
        // Only this lookup reads super.properties directly. The later ones go through
        // getProperties(). Each lookup passes the current field value as its default, so a missing
        // property keeps that value.
        crossdomainPath = super.properties.getPropertyStr(JSON.getChars("", -10 - -1), crossdomainPath);

        playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(59 - 11, ""), playlistMimeType);
        videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(35 * 29, ""), videoMimeType);
        audioAACMimeType = getProperties().getPropertyStr(JSON.getChars("", 39 - -62), audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(JSON.getChars("", 52 - 60), audioMP3MimeType);
        keyMimeType = getProperties().getPropertyStr(JSON.getChars("", -6 - -29), keyMimeType);

        // Integer settings read the same way. requestTimeout bounds how long service replays a
        // parked request. tcpTimeToLive and tcpKeepAliveTimeout are the two idle limits that
        // service applies to connections.
        requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(92 - 60, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(61 - 6, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(1364 / 248, ""), tcpKeepAliveTimeout);

        // Parameter names used later when reading the parsed query map. Renaming them changes
        // which query keys the play window, transcode group and caption handling respond to.
        playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(32 - 31, ""), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 57 * 55), playDurationQueryParameter);
        playSeekQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(-28 - 57, ""), playSeekQueryParameter);
        ngrpQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(43 * 33, ""), ngrpQueryParameter);
        captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(17 * 31, ""), captionLanguageQueryParameter);
        captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(29 + 69, ""), captionFilenameQueryParameter);

        // Three lookups in a row, each defaulting to the previous result, so the last property
        // present wins. For example, if the adapter property is true and neither vhost property is
        // set, debugLog stays true. If the last vhost property is false, the result is false
        // whatever came before.
        debugLog = getProperties().getPropertyBoolean(JSON.getChars("", 35 * 19), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.getChars("", 7 * 13), debugLog);
        debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(-65 - 17, ""), debugLog);

        // Debug level on the logger forces tracing on, whatever the three properties said.
        if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
            debugLog = true;
    }

    /**
     * Accepts a URL when the base class does, or else when the trimmed URL contains a fixed
     * marker. The result is logged when tracing is on.
     */
    @Override
    public boolean canHandle(String url) {
        int queryPos = url.indexOf("");
        if (queryPos >= 0)
            url = url.substring(0, queryPos);
        // The base-class test runs first, and the marker test is only a fallback, so any URL the
        // base class already claims is accepted without it.
        boolean canHandle = super.canHandle(url);
        if (!canHandle)
            canHandle = url.indexOf(JSON.getChars("", 42 - 1)) >= 0;

        if (debugLog) {
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(506 / 87, "") + url + Base64.lastIndexOf(72 + 85, "") + canHandle);
        }

        return canHandle;
    }

    /**
     * Entry point for each message on a connection. Type-3 messages are not served as requests.
     * They replay a parked request if one exists, or otherwise run idle and stalled-write checks
     * on the connection. Any other message type goes straight to serviceMsg.
     */
    public void service(IoSession ioSession, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg) {
        long curTime = System.currentTimeMillis();

        if (requestMsg.getType() == 3) {
            // Per-connection state is stored as an IoSession attribute, and this code assumes it
            // is present. Here it carries the parked request, the close-on-idle flag, the
            // write-stall tracker and the set of HTTP sessions.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.getChars("", 47 - 61));
            // Taking the request also clears it, so serviceMsg starts clean. If the handler finds
            // the stream still not ready, it parks the request again, and isPendingRequest becomes
            // true once more.
            RtmpRequestMessage pendingRtmpRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRtmpRequestMessage != null) {
                serviceMsg(curTime, ioSession, pendingRtmpRequestMessage, responseMsg);
                if (rtmpSessionInfo.isPendingRequest()) {
                    // Age is measured from the message's original create time, so replays do not
                    // reset the clock. A request created at 1000, with requestTimeout 8000 and
                    // replayed at 9500, is 8500 ms old. That is more than 8000, so it is unparked
                    // and answered with 404.
                    if ((curTime - pendingRtmpRequestMessage.getCreateTime()) > requestTimeout) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 80 + 23) + requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        responseMsg.setResponseCode(404);
                    }
                }
            }
            else {
                // No parked request, so only connection upkeep runs. It looks at the time since
                // the last I/O and the number of bytes still queued for writing.
                long timeSinceLastIO = curTime - ioSession.getLastIoTime();
                long bytesToWrite = ioSession.getScheduledWriteBytes();
                boolean didClose = false;
                // With nothing queued, the stall tracker is reset to -1. The connection is closed
                // once idle long enough, using tcpTimeToLive when the last request asked for
                // close-on-idle and tcpKeepAliveTimeout otherwise.
                if (bytesToWrite <= 0) {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    if (rtmpSessionInfo.isCloseOnIdle()) {
                        if (timeSinceLastIO >= (long) tcpTimeToLive) {
                            ioSession.close();
                        }
                    }
                    else {
                        // With the default of 5000, a connection whose last I/O was 6000 ms ago is
                        // closed here, and its sessions are not touched below.
                        if (timeSinceLastIO >= (long) tcpKeepAliveTimeout) {
                            ioSession.close();
                            didClose = true;
                        }
                    }
                }
                else {
                    // With bytes still queued, the tracker records the queued count and when it
                    // was first seen. The connection is closed only when the same count has been
                    // seen for longer than tcpKeepAliveTimeout. For example, 4096 bytes seen at 0
                    // and still 4096 at 5001 closes the connection. If the count drops to 2048 at
                    // 3000, the tracker restarts from 3000.
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite) {
                        rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
                    }
                    else {
                        long timeSinceLastBytesToWrite = curTime - lastBytesToWriteTimecode;
                        if (timeSinceLastBytesToWrite > (long) tcpKeepAliveTimeout) {
                            ioSession.close();
                            didClose = true;
                        }
                    }
                }

                // Every HTTP session bound to this connection gets curTime as its last activity.
                // An open, healthy connection therefore keeps its streaming sessions alive between
                // requests.
                if (!didClose) {
                    @SuppressWarnings("rawtypes")
                    Set httpSessionStreams = rtmpSessionInfo.getHTTPSession();
                    
                    @SuppressWarnings("unchecked")
					Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionStreams.iterator();
                    while (httpSessionIter.hasNext()) {
                    	IHTTPStreamerSession httpStreamerSession = httpSessionIter.next();
                    	httpStreamerSession.touch(curTime);
                    }
                }
            }
        }
        else
            serviceMsg(curTime, ioSession, requestMsg, responseMsg);
    }

    /**
     * Handles one request. It trims the path, runs checkValidRequest, records the close-on-idle
     * choice for this connection, and dispatches by path shape. Exceptions are logged and not
     * rethrown, so the response stays in whatever state it reached.
     */
    public void serviceMsg(long curTime, IoSession ioSession, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg) {
        try {
            // Same connection attribute that service reads. The close-on-idle flag set below is
            // stored here and used by the idle checks in service.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.lastIndexOf(864 / 139, ""));

            String urlPath = requestMsg.getPath();
            // When the path ends with the checked suffix, one character is dropped before matching
            // and logging.
            if (urlPath.endsWith(JSON.getChars("", 50 + 105)))
                urlPath = urlPath.substring(0, urlPath.length() - 1);
            if (debugLog)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(911 / 183, "") + urlPath);
            // Wraps the raw messages in the HTTP request and response types that the handlers and
            // base-class helpers expect. The handlers later cast back to these classes to reach
            // the byte range and the underlying RTMP request.
            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMsg);
            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMsg);
            // When checkValidRequest rejects the request, no handler runs and this method does not
            // touch the response.
            if (checkValidRequest(httpRequest, httpResponse)) {
                IVHost vhost = requestMsg.getVHost();
                // The close-on-idle flag is recomputed on every request from one header, compared
                // without regard to case. It therefore follows the most recent request on the
                // connection, and a missing header clears it.
                String connHeader = httpRequest.getHeader(JSON.getChars("", 1057 / 228));
                boolean closeOnIdle = false;
                if (connHeader != null && connHeader.equalsIgnoreCase(JSON.getChars("", 563 / 173))) {
                    closeOnIdle = true;
                }
                rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
                int queryPos = urlPath.indexOf("");
                if (queryPos >= 0)
                    urlPath = urlPath.substring(0, queryPos);
                // Dispatch order matters. The two playlist suffixes are tested first, the fragment
                // marker next and the crossdomain suffix last, so a path that matches more than
                // one goes to the earliest. useF4M is true only for one of the two playlist
                // suffixes, and it selects manifest text over bootstrap data. A path matching none
                // gets no response from this method.
                if (urlPath.endsWith(JSON.getChars("", 102 - 60))
                        || urlPath.endsWith(JSON.getChars("", -82 + 87))) {
                    onPlaylist(curTime, ioSession, vhost, httpRequest, httpResponse, urlPath.endsWith(Base64.lastIndexOf(49 - -61, "")));
                }
                else if (urlPath.indexOf(Base64.lastIndexOf(-59 - 22, "")) >= 0) {
                    onMediaFile(curTime, ioSession, vhost, httpRequest, httpResponse);
                }
                else if (urlPath.endsWith(JSON.getChars("", 57 * 33))) {
                    onCrossdomain(curTime, ioSession, vhost, httpRequest, httpResponse);
                }
            }

        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(805 / 149, ""), e);
        }
    }

    /**
     * Returns the given session unchanged when it is not null. Otherwise it returns a new
     * HTTPStreamerSessionSanJose filled from the request, if there is one, so resolveStreamName
     * always receives a session. The new object is only returned here and is not registered
     * anywhere by this method.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpRequest) {
        IHTTPStreamerSession phantomSession = session;
        if (phantomSession == null) {
        	phantomSession = new HTTPStreamerSessionSanJose();
        	if(httpRequest!=null)
        		phantomSession.extractHTTPRequestInfo(httpRequest);
        }
        return phantomSession;
    }

    /**
     * Expands the variables in crossdomainPath against the vhost name and home path, once, then
     * marks the path resolved. Without a vhost the raw path is used and expansion is tried again
     * on the next call. Each call returns a new File for the current path.
     */
    public File getCrossdomainFile() {
        if (!crossdomainResolved && super.vhost != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(Base64.lastIndexOf(-29 - 15, ""), super.vhost.getName());
            map.put(Base64.lastIndexOf(53 * 43, ""), super.vhost.getHomePath());
            this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, map);
            this.crossdomainResolved = true;
        }
        return new File(this.crossdomainPath);
    }

    /**
     * Serves the crossdomain file from a cache that is refreshed at most every
     * CROSSDOMAIN_READ_FREQUENCY ms. A missing or empty result gets 404. Errors are logged, and no
     * other status is set for them.
     */
    public void onCrossdomain(long curTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResp) {
        try {
            // Reads the file when nothing is cached yet or the cache is older than the refresh
            // interval. While crossdomainStr is null, every request tries the file again.
            if (crossdomainStr == null || (curTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY) {
                File crossdomainFile = getCrossdomainFile();
                // If the file has disappeared since it was cached, neither the text nor the
                // timestamp is updated, so the old contents keep being served.
                if (crossdomainFile.exists()) {
                    BufferedReader in = null;
                    try {
                        StringBuffer sb = new StringBuffer();
                        in = new BufferedReader(new FileReader(crossdomainFile));
                        String line = null;
                        while ((line = in.readLine()) != null) {
                            // Each line gets a newline appended, so the cached text ends with a
                            // newline, and any carriage returns in the file's line endings are not
                            // kept.
                            sb.append(line + "\n");
                        }
                        crossdomainStr = sb.toString();
                    }
                    catch (Exception e) {
                    }
                    finally {
                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                    // The timestamp advances even when the read failed, so a failing file is not
                    // retried until the interval passes. A failed read leaves the previous cached
                    // text in place.
                    lastCrossdomainRead = curTime;
                }
            }
            // Both null and empty count as not found and lead to 404 instead of an empty body.
            boolean foundCrossDomainFile = true;
            if (crossdomainStr == null)
                foundCrossDomainFile = false;
            else if (crossdomainStr.length() == 0)
                foundCrossDomainFile = false;
            
            try {
                if (foundCrossDomainFile == false) {
                    httpResp.setResponseCode(404);
                }
                else {
                    // Sets three fixed response headers before the body.
                    httpResp.setHeader(Base64.lastIndexOf(24 - -44, ""), "");
                    httpResp.setHeader(Base64.lastIndexOf(1056 / 253, ""), "");
                    httpResp.setHeader(Base64.lastIndexOf(-47 - 45, ""), "");

                    // Passes the request's byte range, so a partial-content request receives only
                    // the requested slice of the cached text.
                    setResponseBody(crossdomainStr.getBytes(),((HTTPStreamerRequest)httpRequest).getByteRange(),(HTTPStreamerResponse)httpResp);
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 43 * 63), e);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(20 + 36, ""), e);
        }
    }

    /**
     * Builds a manifest (useF4M) or bootstrap data for one stream. It first checks readiness so
     * that not-ready streams are parked and not answered with 404. It then validates the session,
     * applies the accept, redirect and domain checks, and builds the body from DVR stores, live
     * packetizers or a VOD index. The first parameter is the request time that serviceMsg passes
     * in. It drives the license-check throttle and session validation.
     */
    public void onPlaylist(long httpOriginLicValidationTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResp, boolean useF4M) {
        boolean responseGenerated = false;
        boolean streamNotReady = false;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.getChars("", -1 - 33));
        String sessionId = null;
        // Filled by determineDvrStreamVersion with the store version chosen for each stream. For
        // new sessions it is saved into the DvrSessionInfo, so later requests in that session stay
        // on the same recordings.
        HashMap<String, String> streamVersions = new HashMap<String, String>();
        DvrPlaylistRequest dvrPlaylistRequest = null;
        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

        String reqPathStr = "";
        
        IHTTPStreamerApplicationContext streamerCtx = null;
        
        // Request context handed to module listeners through notifyStreamerRequest. Its type
        // starts at 10 and is switched to 11 below when bootstrap data is requested instead of a
        // manifest.
        HTTPStreamerSanJoseRequestContext httpReqContext = new HTTPStreamerSanJoseRequestContext();
        httpReqContext.setRequestType(10);
        httpReqContext.setRequest(httpRequest);

        // leaving this block without a response falls through to the pending-request or 404 handling below
        processing: {
        // Any exception inside, including the LicensingException thrown by the license check, is
        // logged at the bottom. responseGenerated stays false, so the request ends in 404 unless
        // streamNotReady was already set.
        try {
            // The full request URI comes from a request header. Without it there is nothing to
            // parse, and the request gets 404.
            String fullURI = httpRequest.getHeader(Base64.lastIndexOf(960 / 157, ""));
            if (fullURI == null) {
                break processing;
            }
            
            // Decoded before parsing, so percent-encoded characters in application or stream names
            // compare equal to the stored names.
            fullURI = HTTPStreamerUtils.urlDecode(fullURI);
            
            if (fullURI.endsWith(JSON.getChars("", 6 + 72)))
                fullURI = fullURI.substring(0, fullURI.length() - 1);

            // Mode 1 is the playlist form of the URL parser. onMediaFile uses mode 2 for fragment
            // URLs.
            SanJoseStreamingURL streamingUrl = new SanJoseStreamingURL(fullURI, 1);
            String appName = streamingUrl.getAppName();
            String appInstanceName = streamingUrl.getAppInstanceName();
            String streamName = streamingUrl.getStreamName();
            String bitrateStr = null;
            httpRequest.getHeader(Base64.lastIndexOf(93 - 56, ""));
            String queryStr = streamingUrl.getQueryStr();
            @SuppressWarnings("unchecked")
            Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
            String liveStreamName = null;
            
            // Built only for log messages, so warnings and errors can name the request and its
            // application.
            reqPathStr = "" + fullURI + JSON.getChars("", 15 * 31) + appName + "" + appInstanceName;
            // A missing application context is logged and leads to 404, because streamerCtx stays
            // null.
            streamerCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
            if (streamerCtx == null) {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-35 - 21, "") + reqPathStr + Base64.lastIndexOf(122 + 47, "") + appName + "" + appInstanceName);
            }
            else {
                IApplicationInstance appInstance = streamerCtx.getAppInstance();
                // Sets the thread context before any session or stream lookup, so the calls that
                // follow run against this application instance.
                setThreadContext(appInstance);
                
                // Query string with the context's filter applied. It is substituted into manifest
                // URLs further down, with the session's user query appended to it.
                String filteredQueryStr = HTTPUtils.assembleQueryStr(streamerCtx.filterQueryStr(queryStrMap));
                String streamDomainStr = getStreamDomainStr(appInstance, streamName);

                vhost.getHTTPStreamerContext();
                // Mode flags used below. isDvrEnabled depends on both the application and the
                // query, and it picks the DVR stream manager id along with the repeater flag.
                boolean isLive = isLive(appInstance);
                boolean transcodeOrRepeater = isRepeater(appInstance);
                boolean isDvrEnabled = isDvr(appInstance, queryStrMap);
                String dvrManagerId = determineDvrId(isDvrEnabled, transcodeOrRepeater);
                
                // Caption selection is taken from the query parameters and passed to the VOD
                // index, so a manifest lists only the requested captions.
                TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
                
                // Bootstrap requests carry a fragment-style id that holds the session id and the
                // bitrate. A bitrate of 0 or less leaves bitrateStr null for the index lookups
                // below. Manifest requests leave sessionId null, so a session is found or created
                // without an id.
                if (!useF4M) {
                    httpReqContext.setRequestType(11);
                    SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(fullURI, false);
                    if (fragmentId != null) {
                        sessionId = fragmentId.getSessionId();
                        
                        int bitRate = fragmentId.getBitrate();
                        if (bitRate > 0) {
                            bitrateStr = Integer.toString(bitRate);
                        }
                    }
                }
                
                // The license check is throttled per adapter. The shared timestamp is set before
                // checking, so at most one check runs in any 5000 ms window. For example, with a
                // check at 10000, requests at 14000 and 15000 skip it and one at 15001 runs it. A
                // failed match or any error during the check throws LicensingException, which the
                // outer catch logs before the request falls to 404.
                boolean httpOriginOn = streamerCtx.isHTTPOriginOn();
                if (httpOriginOn) {
                    if (super.lastHTTPOriginLicenseCheck < 0 || (httpOriginLicValidationTime - super.lastHTTPOriginLicenseCheck) > 5000L) {
                        super.lastHTTPOriginLicenseCheck = httpOriginLicValidationTime;
                        try {
                            String hkey = (String) MediaStreamBase.sinfo.get("");
                            String resLicKey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), hkey);
                            if (resLicKey.indexOf(Base64.lastIndexOf(-50 - 63, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                    && resLicKey.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(47 * 37, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                        catch (Exception licException) {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }
                }

                // Looks up the session by id or creates one. didCreate tells later steps whether
                // saved per-session DVR choices exist yet. The session may be null, and that case
                // is handled after the readiness phase.
                HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, streamerCtx, sessionId, streamDomainStr, httpOriginOn, isDvrEnabled, httpOriginLicValidationTime);
                IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
                boolean sessionCreated = sessionGetResponse.didCreate;
                
                IHTTPStreamerSanJoseIndex idx = null;

                // Readiness phase. Before any session validation, it confirms that the stores or
                // packetizers the body needs exist and are loaded. Setting streamNotReady and
                // leaving the block parks the request, so the client's request is held and
                // replayed rather than answered with 404.
                if (isDvrEnabled) {
                    // Resolves the name with a throwaway session, because the real session may not
                    // be usable yet. The name is resolved again with the real session after this
                    // phase.
                    HTTPStreamerStreamNameParts hdsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, transcodeOrRepeater, streamName);
                    if (hdsStreamNameParts == null || hdsStreamNameParts.resolvedName == null)
                        break processing;

                    int mediaReaderContentType = appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt);
                    // For content type 2, the resolved name leads to an index listing several
                    // streams and their bitrates. Readiness then covers every stream in it, not
                    // just one.
                    if (mediaReaderContentType == 2) {
                        if (!doesFileExist(streamerCtx, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
                            break processing;

                        if (httpSession != null)
                            idx = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);
                        else
                            idx = HTTPStreamerSessionSanJose.createIndexLive(streamerCtx, null, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);

                        // An index with no bitrates, or without stream names, gets 404 instead of
                        // being parked.
                        if (idx == null || idx.getBitrates().isEmpty())
                            break processing;

                        List<String> streamNames = idx.getStreamNames();
                        if (streamNames == null || streamNames.isEmpty())
                            break processing;

                        List dvrStreamStores = new ArrayList();
                        Iterator<String> streamsIter = streamNames.iterator();
                        // Walks every stream in the index and starts repeating first when it is a
                        // repeater. A missing manager marks not-ready, but the loop continues so
                        // every stream gets its repeat started in this pass.
                        while (streamsIter.hasNext()) {
                            String streamNameExt = streamsIter.next();
        
                            if (transcodeOrRepeater) {
                                String mcStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameExt);
                                startDvrRepeat(streamerCtx, mcStreamName);
                            }
                        
                            IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamNameExt, true);
                            if (streamMgr == null) {
                                streamNotReady = true;
                                continue;
                            }
                        
                            String storeName = null;
                            // An existing session reuses its saved store version and playlist
                            // request, so a client keeps seeing the same recording. New sessions,
                            // or streams without a saved version, pick one with
                            // determineDvrStreamVersion, which also records it in streamVersions.
                            if (!sessionCreated) {
                                DvrSessionInfo dvrSessionInfo = null;
                                if (httpSession != null)
                                    dvrSessionInfo = httpSession.getDvrSessionInfo();
                                if (dvrSessionInfo != null) {
                                    storeName = dvrSessionInfo.getStreamVersionName(streamNameExt, false);
                                    dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                }
                            }
                        
                            if (storeName == null) {
                                storeName = determineDvrStreamVersion(streamVersions, streamMgr, streamNameExt);
                            }
                        
                            IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(storeName);
                            if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false) {
                                streamNotReady = true;
                            }
                            else {
                                dvrStreamStores.add(dvrStreamStore);
                            }
                        }
                    
                        // Any stream missing a manager or a loaded store parks the whole request.
                        // A multi-bitrate manifest needs every rendition.
                        if (streamNotReady) {
                            break processing;
                        }

                        // One playlist request is built from all the loaded stores together,
                        // unless the session already had one.
                        if (dvrPlaylistRequest == null) {
                            dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(streamerCtx, dvrStreamStores, queryStrMap);
                        }
    
                        if (dvrPlaylistRequest == null) {
                            streamNotReady = true;
                            break processing;
                        }
                    
                        // Alignment across the bitrates' stores is looked up here and kept for the
                        // manifest. It is also the source of the alignment id saved in the new
                        // session's DVR info.
                        if (dvrPlaylistAlignment == null) {
                            dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(streamerCtx, idx.getBitrates(), dvrStreamStores);
                        }

                        // The stores may be loaded while the requested playlist window is not yet
                        // available. That also parks the request.
                        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest)) {
                            streamNotReady = true;
                            break processing;
                        }
                    }
                    else {
                        // Single-stream DVR readiness. Missing managers or unloaded stores are
                        // treated as not ready only for repeaters. Otherwise they end in 404 right
                        // away, because nothing upstream is expected to produce them.
                        if (transcodeOrRepeater) {
                            String mcStreamName = hdsStreamNameParts.repeaterName;
                            startDvrRepeat(streamerCtx, mcStreamName);
                        }
                    
                        String streamNameExt = hdsStreamNameParts.resolvedName;
                    
                        IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamNameExt, true);
                        if (streamMgr == null) {
                            if (transcodeOrRepeater) {
                                streamNotReady = true;
                            }
                            break processing;
                        }
                    
                        String storeName = null;
                        if (!sessionCreated) {
                            DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                            if (dvrSessionInfo != null) {
                                storeName = dvrSessionInfo.getStreamVersionName(streamNameExt, false);
                                dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                            }
                        }
                    
                        if (storeName == null) {
                            storeName = determineDvrStreamVersion(streamVersions, streamMgr, streamNameExt);
                        }
                    
                        IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(storeName);
                        if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false) {
                            if (transcodeOrRepeater) {
                                streamNotReady = true;
                            }
                            break processing;
                        }
                            
                        if (dvrPlaylistRequest == null) {
                            dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(streamerCtx, dvrStreamStore, queryStrMap);
                        }

                        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
                            streamNotReady = true;
                            break processing;
                        }
                    }
                }
                else {
                    // Live repeater readiness. It starts repeating each needed stream and requires
                    // its packetizer to exist and report a ready playlist. Anything missing parks
                    // the request.
                    if (transcodeOrRepeater && isLive) {
                        MediaStreamMap mediaStreamMap = appInstance.getStreams();

                        HTTPStreamerStreamNameParts hdsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, transcodeOrRepeater, streamName);                    
                        if (hdsStreamNameParts.resolvedName == null)
                            break processing;

                        if (appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt) == 2) {
                            if (httpSession != null)
                                idx = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);
                            else
                                idx = HTTPStreamerSessionSanJose.createIndexLive(streamerCtx, null, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);

                            if (idx == null) {
                                break processing;
                            }
                            
                            // Every stream in the index is checked before leaving the block, so
                            // all renditions have their repeats started on the first pass, even
                            // when one of them is not ready.
                            Iterator<String> streamsIter = idx.getStreamNames().iterator();
                            while (streamsIter.hasNext()) {
                                String iisStreamName = streamsIter.next();
                                
                                if (transcodeOrRepeater) {
                                    startLiveStreamRepeat(streamerCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, iisStreamName));
                                }
                                
                                ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(iisStreamName, super.liveStreamPacketizer, false);
                                if (streamPacketizer == null) {
                                    streamNotReady = true;
                                    continue;
                                }
                                
                                if (!((LiveStreamPacketizerSanJose)streamPacketizer).isPlaylistReady()) {
                                    streamNotReady = true;
                                }
                            }
                            
                            if (streamNotReady) {
                                break processing;
                            }
                        }
                        else {
                            if (transcodeOrRepeater) {
                                String mcStreamName = hdsStreamNameParts.repeaterName;
                                startLiveStreamRepeat(streamerCtx, mcStreamName);
                            }                        
                            
                            ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(hdsStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
                            if (streamPacketizer == null) {
                                streamNotReady = true;
                                break processing;
                            }
                            
                            if (!((LiveStreamPacketizerSanJose)streamPacketizer).isPlaylistReady()) {
                                streamNotReady = true;
                                break processing;
                            }
                        }
                    }
                    else {
                        // Plain live readiness for single streams. A missing packetizer parks the
                        // request only for repeaters and is otherwise 404. A packetizer whose
                        // playlist is not ready always parks it. Index content (type 2) skips this
                        // check.
                        if (isLive) {
                            MediaStreamMap mediaStreamMap = appInstance.getStreams();

                            HTTPStreamerStreamNameParts hdsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, transcodeOrRepeater, streamName);                    
                            if (hdsStreamNameParts.resolvedName == null)
                                break processing;
                            
                            if (appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt) != 2) {
                                liveStreamName = hdsStreamNameParts.resolvedName;
                                
                                ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(hdsStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                if (streamPacketizer == null) {
                                    if (transcodeOrRepeater)
                                        streamNotReady = true;
                                    break processing;
                                }
                                
                                if (!((LiveStreamPacketizerSanJose)streamPacketizer).isPlaylistReady()) {
                                    streamNotReady = true;
                                    break processing;
                                }
                            }
                        }
                    }
                }
                
                // Resolves the name again, now with the real session when there is one, so any
                // session-dependent resolution applies to the body that is built. A null resolved
                // name gives 404.
                HTTPStreamerStreamNameParts hdsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, transcodeOrRepeater, streamName);
                if (hdsStreamNameParts.resolvedName == null)
                    break processing;

                // With no session, nothing can be validated or served. The request is logged and
                // ends in 404.
                if (httpSession == null) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 16 - -41) + fullURI + Base64.lastIndexOf(34 - 21, "") + appName + "" + appInstanceName);
                }
                else {

                    // A new session records the resolved extension and name, which later fragment
                    // requests in the same session depend on.
                    if (sessionCreated) {
                        httpSession.setStreamExt(hdsStreamNameParts.streamExt);
                        httpSession.setStreamName(hdsStreamNameParts.resolvedName);
                    }
                    
                    // DVR info is created once per session. It captures the manager id, the
                    // versions chosen above, the playlist request and the alignment id, so
                    // fragment requests in the same session read the same recordings in the same
                    // alignment.
                    if (isDvrEnabled && httpSession != null) {
                        if (sessionCreated || httpSession.getDvrSessionInfo() == null) {
                            String alignmentId = null;
                            if (dvrPlaylistAlignment != null)
                                alignmentId = dvrPlaylistAlignment.getId();
                            
                            httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrManagerId, streamVersions, dvrPlaylistRequest, alignmentId));
                        }
                    }
                    
                    // Puts the session id into the parsed query map under a fixed key, alongside
                    // the client's own parameters.
                    queryStrMap.put(Base64.lastIndexOf(50 - -31, ""), httpSession.getSessionId());
                    // Binds the session to this connection. service then touches it on type-3
                    // messages and keeps it alive while the connection is open.
                    if (httpSession != null)
                        httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, streamerCtx);
                
                    boolean allStreamsActive = false;
                    boolean allStreamsValidated = false;
                    if (httpSession != null) {
                        // Validation gives two answers: whether the session passed the checks and
                        // whether its streams are active. Either one failing leads to 403 below.
                        HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, hdsStreamNameParts.resolvedName, hdsStreamNameParts.streamExt, queryStr, Base64.lastIndexOf(35 - 57, ""), httpSession, httpRequest.getRemoteAddr(), httpOriginLicValidationTime, isDvrEnabled, isLive);
                        allStreamsValidated = sessionValid.isValidated;
                        allStreamsActive = sessionValid.isActive;
                    }
                    
                    // The checks run in a fixed order: validation, then activity, then listener
                    // notifications, then acceptance, redirect and stream-domain checks. Only the
                    // first failure is reported, and each failure sets 403 with the 4xx headers.
                    if (!allStreamsValidated) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 295 / 51));
                        httpResp.setResponseCode(403);
                        setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                        responseGenerated = true;
                    }
                    else {
                        if (!allStreamsActive) {
                            httpResp.setResponseCode(403);
                            setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                            responseGenerated = true;
                        }
                        else {
                            // The flag is cleared as it is read, so the session-created
                            // notification fires at most once per session even across many
                            // playlist requests.
                            if (httpSession.getAndClearNotifyCreate())
                                notifySessionCreate(httpSession, appInstance);
                            
                            // Listeners are notified before acceptance is checked, so a listener
                            // can still reject or redirect the session for this same request.
                            notifyStreamerRequest((HTTPStreamerSessionSanJose) httpSession, appInstance, httpReqContext); 
                            
                            if (!httpSession.isAcceptSession()) {
                                httpResp.setResponseCode(403);
                                setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                                responseGenerated = true;
                            }
                            else {
                                // A redirecting session gets its redirect written into the
                                // response, and no body is built.
                                if (httpSession.isRedirectSession()) {
                                    WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 10 - 58) + fullURI + Base64.lastIndexOf(788 / 119, "") + httpSession.getSessionId() + JSON.getChars("", 24 + 76) + httpSession.getRedirectSessionURL());
                                    httpSession.doSessionRedirect(httpResp);
                                    responseGenerated = true;
                                }
                                else {
                                    // A stream-domain mismatch only matters while domain
                                    // protection is active on the context. Otherwise the request
                                    // goes ahead.
                                    if (!httpSession.isValidStreamDomainStr(streamDomainStr) && streamerCtx.isStreamDomainProtectionActive()) {
                                        httpResp.setResponseCode(403);
                                        setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                                        responseGenerated = true;
                                    }
                                    else {
                                        // The session's user query string is appended to the
                                        // filtered query, so it is carried into the manifest URLs.
                                        String userQueryStr = httpSession.getUserQueryStr();
                                        if (userQueryStr != null) {
                                            if (filteredQueryStr.length() > 0)
                                                filteredQueryStr += "";
                                            filteredQueryStr += userQueryStr;
                                        }
                                        
                                        // Play window and transcode group start from the session's
                                        // values, and query parameters override them. A value that
                                        // fails to parse is ignored. For example, a start
                                        // parameter of "30" sets playStart to 30, while "abc"
                                        // keeps the session's value.
                                        long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
                                        long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
                                        long playSeek = httpSession == null ? -1 : httpSession.getPlaySeek();
                                        String playNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
                                        
                                        String ngrp = queryStrMap.get(ngrpQueryParameter);
                                        if (ngrp != null)
                                            playNGRP = ngrp;

                                        String startStr = queryStrMap.get(playStartQueryParameter);
                                        if (startStr != null) {
                                            try {
                                                playStart = Long.parseLong(startStr);
                                            }
                                            catch (Exception e) {

                                            }
                                        }

                                        String durationStr = queryStrMap.get(playDurationQueryParameter);
                                        if (durationStr != null) {
                                            try {
                                                playDuration = Long.parseLong(durationStr);
                                            }
                                            catch (Exception e) {

                                            }
                                        }

                                        String seekStr = queryStrMap.get(playSeekQueryParameter);
                                        if (seekStr != null) {
                                            try {
                                                playSeek = Long.parseLong(seekStr);
                                            }
                                            catch (Exception e) {

                                            }
                                        }

                                        // A bootstrap version of -1 and a null chunk range mean
                                        // the two debug headers are left out. They are filled only
                                        // when fragment-error debugging is on for the context.
                                        int bootstrapVersion = -1;
                                        
                                        String playlist = null;
                                        byte[] abstData = null;
                                        long[] chunkRange = null;
                                        
                                        // Body construction, in the same mode split as the
                                        // readiness phase. DVR builds from stream stores, live
                                        // from packetizers and VOD from the session's index. Each
                                        // path either fills playlist or abstData or leaves the
                                        // block.
                                        if (isDvrEnabled) {
                                            int mediaReaderContentType = appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt);
                                            if (mediaReaderContentType == 2) {
                                                if (!doesFileExist(streamerCtx, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName, httpSession))
                                                    break processing;

                                                // Registers every stream of the index as a valid
                                                // domain for this session. For repeaters, it also
                                                // locks the upstream streams to this session using
                                                // the DVR packetizer and repeater.
                                                if (httpSession != null) {                                                        
                                                    idx = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);
                                                    if (idx == null)
                                                        break processing;

                                                    List<String> streamNames = idx.getStreamNames();
                                                    httpSession.addStreamDomainStrs(streamNames);
                                                    
                                                    if (transcodeOrRepeater) {
                                                        httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, streamerCtx.getStreamTypeStr());
                                                    }
                                                }
                                                
                                                // Multi-bitrate DVR manifest. It prefers the
                                                // session's saved playlist request and collects a
                                                // loaded store for each stream. Missing managers or
                                                // stores park the request for repeaters and are
                                                // logged for other streams. In both cases no
                                                // manifest is sent on this request.
                                                if (useF4M) {
                                                    DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                                    if (dvrSessionInfo != null) {
                                                        dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                                    }

                                                    List dvrStores = new ArrayList();
                                                    boolean storesReady = true;                                                        
                                                    Iterator<String> streamsIter = idx.getStreamNames().iterator();
                                                    while (streamsIter.hasNext()) {
                                                        String streamNameExt = streamsIter.next();
                                    
                                                        IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamNameExt, false);
                                                        if (streamMgr == null) {
                                                            storesReady = false;
                                                            if (transcodeOrRepeater) {
                                                                streamNotReady = true;
                                                            }
                                                            else {
                                                                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(832 / 162, ""), Base64.lastIndexOf(1139 / 221, ""), fullURI, streamNameExt));
                                                            }
                                                            continue;
                                                        }
                                    
                                                        String storeName = getOrDetermineDvrStreamVersion(streamMgr, httpSession, streamNameExt);
                                                        IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(storeName);
                                                        if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false) {
                                                            storesReady = false;
                                                            if (transcodeOrRepeater) {
                                                                streamNotReady = true;
                                                            }
                                                            else {
                                                                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 60 - -19), JSON.getChars("", 5 + 119), fullURI, streamNameExt, storeName));
                                                            }
                                                        }
                                                        else {
                                                            dvrStores.add(dvrStreamStore);
                                                        }
                                                    }
                                                    
                                                    if (!storesReady) {
                                                        break processing;
                                                    }

                                                    // When the session held no playlist request, one is
                                                    // built from the stores just collected. Readiness is
                                                    // then checked against that request.
                                                    if (dvrPlaylistRequest == null) {
                                                        dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(streamerCtx, dvrStores, queryStrMap);
                                                    }

                                                    if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest)) {
                                                        storesReady = false;
                                                        streamNotReady = true;
                                                    }
                                                    
                                                    if (!storesReady) {
                                                        break processing;
                                                    }

                                                    // The manifest combines all collected renditions
                                                    // with the alignment chosen in the readiness phase.
                                                    // Without that alignment, this method has only the
                                                    // value found earlier in this request. A null
                                                    // manifest gives 404.
                                                    playlist = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(streamerCtx, fullURI, appInstance, dvrSessionInfo, hdsStreamNameParts.resolvedName, idx, dvrPlaylistRequest, dvrPlaylistAlignment);
                                                    if (playlist == null)
                                                        break processing;
                                                }
                                                else {
                                                    // Bootstrap request for a multi-bitrate DVR stream.
                                                    // The bitrate from the request picks one rendition.
                                                    // When no stream matches the bitrate, abstData stays
                                                    // null, and the request is parked for repeaters or
                                                    // answered with 404 at the end.
                                                    String streamNameExt = idx.bitrateStrToStreamName(bitrateStr);
                                                    if (streamNameExt != null) {
                                    
                                                        IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamNameExt, false);
                                                        if (streamMgr == null) {
                                                            if (transcodeOrRepeater) {
                                                                streamNotReady = true;
                                                                break processing;
                                                            }
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(720 / 104, ""), Base64.lastIndexOf(47 * 51, ""), fullURI, streamNameExt));
                                                            break processing;
                                                        }
                                    
                                                        String storeName = getOrDetermineDvrStreamVersion(streamMgr, httpSession, streamNameExt);
                                                        IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(storeName);
                                                        if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false) {
                                                            if (transcodeOrRepeater) {
                                                                streamNotReady = true;
                                                                break processing;
                                                            }
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 80 + 25), Base64.lastIndexOf(803 / 175, ""), fullURI, streamNameExt, storeName));
                                                            break processing;
                                                        }
                                    
                                                        // Bootstrap data for the one store is built using
                                                        // the multi-bitrate alignment, so its fragment
                                                        // numbering matches the other renditions.
                                                        abstData = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(streamerCtx, dvrStreamStore, dvrPlaylistRequest, dvrPlaylistAlignment);
                                                    }
                                                }
                                            }
                                            else {
                                                // Single-stream DVR. A missing manager or unloaded
                                                // store parks repeaters and logs and 404s the
                                                // others. The playlist request is built if needed
                                                // and checked for readiness before either output
                                                // form is produced.
                                                String streamNameExt = hdsStreamNameParts.resolvedName;
                        
                                                IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamNameExt, false);
                                                if (streamMgr == null) {
                                                    if (transcodeOrRepeater) {
                                                        streamNotReady = true;
                                                        break processing;
                                                    }
                                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 84 + 40), Base64.lastIndexOf(13 * 49, ""), fullURI, streamNameExt));
                                                    break processing;
                                                }
                        
                                                String storeName = getOrDetermineDvrStreamVersion(streamMgr, httpSession, streamNameExt);
                                                IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(storeName);
                                                if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false) {
                                                    if (transcodeOrRepeater) {
                                                        streamNotReady = true;
                                                        break processing;
                                                    }
                                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", -37 - 14), JSON.getChars("", 27 * 31), fullURI, streamNameExt, storeName));
                                                    break processing;
                                                }
                                                
                                                if (dvrPlaylistRequest == null) {
                                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(streamerCtx, dvrStreamStore, queryStrMap);
                                                }

                                                if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
                                                    streamNotReady = true;
                                                    break processing;
                                                }
                                                
                                                if (useF4M) {
                                                    playlist = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(streamerCtx, dvrStreamStore, dvrPlaylistRequest);
                                                    if (playlist == null)
                                                        break processing;
                                                }
                                                else {
                                                    abstData = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(streamerCtx, dvrStreamStore, dvrPlaylistRequest);
                                                    if (abstData == null)
                                                        break processing;
                                                }
                                            }
                                        }
                                        else {
                                            // Live body. Index content gets per-rendition
                                            // packetizers, and a single stream gets its own
                                            // packetizer.
                                            if (isLive) {
                                                MediaStreamMap mediaStreamMap = appInstance.getStreams();

                                                int mediaReaderContentType = appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt);
                                                if (mediaReaderContentType == 2) {
                                                    // This live index lookup casts the session directly.
                                                    // The index then supplies the stream names
                                                    // registered as domains, and locked when repeating.
                                                    idx = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);
                                                    if (idx == null)
                                                        break processing;
                                                    
                                                    if (httpSession != null) {                                                        
                                                        List<String> streamNames = idx.getStreamNames();
                                                        httpSession.addStreamDomainStrs(streamNames);
                                                        
                                                        if (transcodeOrRepeater) {
                                                            httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, streamerCtx.getStreamTypeStr());
                                                        }
                                                    }
                                                    
                                                    // Multi-bitrate live manifest. It collects every
                                                    // packetizer whose playlist is ready, keyed by
                                                    // stream name. Any missing or unready packetizer
                                                    // prevents the manifest, parking the request for
                                                    // repeaters or when a playlist is not ready.
                                                    if (useF4M) {
                                                        boolean storesReady = true;      
                                                        List<String> streamNames = new ArrayList<String>();
                                                        Map streamPacketizerMap = new HashMap();
                                                        
                                                        Iterator<String> streamsIter = idx.getStreamNames().iterator();
                                                        while (streamsIter.hasNext()) {
                                                            String iisStreamName = streamsIter.next();
                                        
                                                            ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(iisStreamName, super.liveStreamPacketizer, false);
                                                            if (streamPacketizer == null) {
                                                                storesReady = false;
                                                                if (transcodeOrRepeater) {
                                                                    streamNotReady = true;
                                                                    continue;
                                                                }
                                                                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(17 - -56, "") + fullURI + Base64.lastIndexOf(47 - 6, "") + hdsStreamNameParts.resolvedName);
                                                                continue;
                                                            }
                                        
                                                            if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
                                                                storesReady = false;
                                                                streamNotReady = true;
                                                                continue;
                                                            }
                                                            
                                                            streamPacketizerMap.put(iisStreamName, (LiveStreamPacketizerSanJose) streamPacketizer);
                                                            streamNames.add(iisStreamName);
                                                        }
                                                        
                                                        if (!storesReady) {
                                                            break processing;
                                                        }

                                                        playlist = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(hdsStreamNameParts.resolvedName, idx, streamNames, streamPacketizerMap);
                                                    }
                                                    else {
                                                        // Live bootstrap for one rendition picked by
                                                        // bitrate. liveStreamName is set so that, after
                                                        // sending, the session remembers it has served this
                                                        // stream its first bootstrap.
                                                        String streamNameExt = idx.bitrateStrToStreamName(bitrateStr);
                                                        if (streamNameExt != null) {
                                                            liveStreamName = streamNameExt;
                                                            ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameExt, super.liveStreamPacketizer, false);
                                                            if (streamPacketizer == null) {
                                                                if (transcodeOrRepeater) {
                                                                    streamNotReady = true;
                                                                    break processing;
                                                                }
                                                                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(3 * 7, "") + fullURI + JSON.getChars("", 41 * 43) + hdsStreamNameParts.resolvedName);
                                                                break processing;
                                                            }

                                                            LiveStreamPacketizerSanJose streamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;
                                                            // The packetizer's lock is held while reading the
                                                            // bootstrap data and the debug chunk range, so both
                                                            // describe the same packetizer state.
                                                            Object abstLock = streamPacketizerSanJose.getLock();
                                                            // The first bootstrap request for a stream in a
                                                            // session gets the start data, and later ones get
                                                            // the full data. For example, a first request
                                                            // returns start data and marks the stream. The next
                                                            // request for it returns full data.
                                                            boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(liveStreamName);
                                                            synchronized (abstLock) {
                                                                abstData = isFirstABSTRequest ? streamPacketizerSanJose.getABSTStartData() : streamPacketizerSanJose.getABSTFullData();
                                                                if (((HTTPStreamerApplicationContextSanJoseStreamer)streamerCtx).isSanjoseDebugFragmentRequestErrors()) {
                                                                    chunkRange = streamPacketizerSanJose.getChunkRange();
                                                                    bootstrapVersion = streamPacketizerSanJose.getABSTBoostrapVersion();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                else {
                                                    // Single live stream. The packetizer must exist and
                                                    // have a ready playlist. The manifest is the
                                                    // packetizer's own text, and bootstrap data follows
                                                    // the same first-request rule as above.
                                                    liveStreamName = hdsStreamNameParts.resolvedName;
                                                    ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(hdsStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (streamPacketizer == null) {
                                                        if (transcodeOrRepeater) {
                                                            streamNotReady = true;
                                                            break processing;
                                                        }
                                                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 997 / 191) + fullURI + Base64.lastIndexOf(19 * 31, "") + hdsStreamNameParts.resolvedName);
                                                        break processing;
                                                    }

                                                    LiveStreamPacketizerSanJose streamPacketizerSanJose = (LiveStreamPacketizerSanJose) streamPacketizer;
                                                    if (!streamPacketizerSanJose.isPlaylistReady()) {
                                                        streamNotReady = true;
                                                        break processing;
                                                    }
                                                    
                                                    if (useF4M) {
                                                        playlist = streamPacketizerSanJose.getPlaylistStr();
                                                    }
                                                    else {
                                                        Object abstLock = streamPacketizerSanJose.getLock();
                                                        boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(liveStreamName);
                                                        synchronized (abstLock) {
                                                            abstData = isFirstABSTRequest ? streamPacketizerSanJose.getABSTStartData() : streamPacketizerSanJose.getABSTFullData();
                                                            if (((HTTPStreamerApplicationContextSanJoseStreamer)streamerCtx).isSanjoseDebugFragmentRequestErrors()) {
                                                                chunkRange = streamPacketizerSanJose.getChunkRange();
                                                                bootstrapVersion = streamPacketizerSanJose.getABSTBoostrapVersion();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            else {
                                                // VOD. The file must exist, and the session's index
                                                // is built with the play window, captions and
                                                // transcode group gathered above. A null index gives
                                                // 404.
                                                if (!doesFileExist(streamerCtx, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName, httpSession))
                                                    break processing;

                                                idx = ((HTTPStreamerSessionSanJose) httpSession).getIndex(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
                                                if (idx == null)
                                                    break processing;
                                                
                                                if (useF4M) {
                                                    playlist = idx.getPlaylistStr();
                                                }
                                                else {
                                                    abstData = idx.getABSTData(bitrateStr);
                                                }
                                            }
                                        }

                                        // Fills placeholders in the manifest text: the filtered
                                        // query string, an encoded copy of it, the session id and
                                        // the security token. Each placeholder is replaced
                                        // everywhere it appears.
                                        if (playlist != null) {
                                            String extraQueryStr = filteredQueryStr.replace("", Base64.lastIndexOf(45 * 3, ""));
                                            playlist = playlist.replace(Base64.lastIndexOf(65 + 14, ""), extraQueryStr.length() > 0 ? "" + extraQueryStr : "");

                                            if (filteredQueryStr.length() > 0) {
                                                // The filtered query bytes are encoded with
                                                // Base64.encodeBytes using option 8, and two
                                                // character replacements are then applied to the
                                                // result before it goes into the manifest.
                                                String sanDiegoStreamerQueryStr = Base64.encodeBytes(filteredQueryStr.getBytes(JSON.getChars("", 438 / 136)), 8);
                                                sanDiegoStreamerQueryStr = sanDiegoStreamerQueryStr.replace("", "");
                                                sanDiegoStreamerQueryStr = sanDiegoStreamerQueryStr.replace("", "");
                                                playlist = playlist.replace(JSON.getChars("", 27 + 120), JSON.getChars("", 4 - -61) + sanDiegoStreamerQueryStr);
                                            }
                                            else {
                                            	playlist = playlist.replace(JSON.getChars("", 47 - 44), "");
                                            }

                                            // With HTTP origin on, the session-id placeholder is
                                            // not filled with this session's id. Otherwise every
                                            // occurrence gets the id of the session that requested
                                            // the manifest.
                                            if (httpOriginOn)
                                                playlist = playlist.replace(Base64.lastIndexOf(19 * 27, ""), "");
                                            else
                                                playlist = playlist.replace(Base64.lastIndexOf(-38 + 80, ""), httpSession.getSessionId());
                                            
                                            // A token from the security module is written only
                                            // when one exists for this application and request.
                                            // Otherwise its placeholder is replaced with nothing.
                                            String tokenStr = ModuleCoreSecurity.getTokenBase64(appInstance, httpRequest);
                                            tokenStr = tokenStr != null ? Base64.lastIndexOf(95 - 65, "") + tokenStr : "";
                                            playlist = playlist.replace(JSON.getChars("", 498 / 73), tokenStr);
                                        }

                                        String httpContentType = "";

                                        // A manifest becomes the response bytes and uses one
                                        // content type. Bootstrap data keeps its bytes and uses
                                        // the other.
                                        if (playlist != null) {
                                            abstData = playlist.getBytes();
                                            httpContentType = JSON.getChars("", 81 - 15);
                                        }
                                        else
                                            httpContentType = Base64.lastIndexOf(42 + 74, "");
    
                                        // Null bytes mean no body was produced. Repeaters then
                                        // park the request, and other streams fall through to 404.
                                        if (abstData != null) {
                                            if (httpSession != null)
                                                httpSession.addUserHTTPHeaders(httpResp);
                                            httpResp.setHeader(JSON.getChars("", 17 - 37), httpContentType);
                                            // Cache control for manifests and bootstrap data comes
                                            // from the application context, separate from the
                                            // value used for media fragments.
                                            httpResp.setHeader(Base64.lastIndexOf(43 * 31, ""), ((HTTPStreamerApplicationContextSanJoseStreamer) streamerCtx).getCacheControlPlaylist());
                                            httpResp.setHeader(Base64.lastIndexOf(-22 - 50, ""), getHTTPDate());
                                            
                                            // Debug headers are added only when fragment-error
                                            // debugging filled them: the bootstrap version and the
                                            // packetizer's first and last chunk.
                                            if (bootstrapVersion >= 0) {
                                                httpResp.setHeader(JSON.getChars("", 947 / 179), bootstrapVersion + "");
                                            }
                                            
                                            if (chunkRange != null) {
                                                httpResp.setHeader(JSON.getChars("", 9 * 23), chunkRange[0] + "" + chunkRange[1]);
                                            }

                                            // Honors any byte range in the request, as the
                                            // crossdomain and fragment responses do.
                                            setResponseBody(abstData,((HTTPStreamerRequest)httpRequest).getByteRange(),(HTTPStreamerResponse)httpResp);
                                            
                                            responseGenerated = true;
                                            // The stream is marked as having had its first
                                            // bootstrap only after the body is set. A request that
                                            // failed earlier therefore still gets start data on
                                            // its retry.
                                            if (!useF4M && liveStreamName != null) {
                                                ((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(liveStreamName);
                                            }

                                            // Counts the body plus headers as one outgoing message
                                            // on the session's I/O counter.
                                            if (abstData != null && httpSession != null)
                                                httpSession.getIOPerformanceCounter().incrementMessagesOut(abstData.length + httpResp.getHeaderSize(), 1);
                                        }
                                        else if (transcodeOrRepeater)
                                            streamNotReady = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Logs with the request path built earlier. Because responseGenerated is still false,
            // the request then gets 404, or stays parked if streamNotReady was set first.
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", 33 * 39), Base64.lastIndexOf(398 / 102, ""), reqPathStr), e);
        }
        }

        // An unanswered request is either parked on the connection, so service replays it on later
        // type-3 messages until requestTimeout, or answered with 404 and the context's 4xx
        // headers.
        if (!responseGenerated) {
        	if (streamNotReady) {
        		rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
        	}
        	else {
        		httpResp.setResponseCode(404);
        		setHTTPResponseHeader4xx(httpResp, streamerCtx);              
            }
        }
    }

    /**
     * Serves one media fragment. It takes session, bitrate, fragment number and play window from
     * the fragment URL, validates the session with the same chain as onPlaylist, and picks the
     * chunk source by session type: DVR store, VOD index or live packetizer. This method does not
     * park requests, so an unserved fragment gets 404 or another error status.
     */
    public void onMediaFile(long httpOriginLicValidationTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResp) {
        boolean responseGenerated = false;
        boolean streamNotReady = false;
        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.lastIndexOf(-22 - 45, ""));
        HashMap<String, String> streamVersions = new HashMap<String, String>();

        IHTTPStreamerApplicationContext streamerCtx = null;
        
        HTTPStreamerSanJoseRequestContext httpReqContext = new HTTPStreamerSanJoseRequestContext();
        httpReqContext.setRequestType(11);
        httpReqContext.setRequest(httpRequest);

        // leaving this block without a response falls through to the 404 handling below
        processing: {
        try {
            // Same URI header as for playlists. Without it the fragment gets 404.
            String fullURI = httpRequest.getHeader(Base64.lastIndexOf(14 - -57, ""));
            if (fullURI == null) {
            	break processing;
            }
            
            fullURI = HTTPStreamerUtils.urlDecode(fullURI);
            
            if (debugLog)
                WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 42 - -50) + fullURI);
            
            // Mode 2 parses the URL in fragment form, the counterpart of mode 1 in onPlaylist.
            SanJoseStreamingURL streamingUrl = new SanJoseStreamingURL(fullURI, 2);
            String appName = streamingUrl.getAppName();
            String appInstanceName = streamingUrl.getAppInstanceName();
            String streamName = streamingUrl.getStreamName();
            
            String queryStr = streamingUrl.getQueryStr();
            @SuppressWarnings("unchecked")
            Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

            streamerCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
            if (streamerCtx == null) {
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(9 * 7, "") + fullURI + Base64.lastIndexOf(45 * 27, "") + appName + "" + appInstanceName);
            }
            else {
                IApplicationInstance appInstance = streamerCtx.getAppInstance();
                setThreadContext(appInstance);
                
                String streamDomainStr = getStreamDomainStr(appInstance, streamName);
                boolean isLive = isLive(appInstance);
                boolean transcodeOrRepeater = isRepeater(appInstance);
                
                // DVR mode is decided from the URL's last path segment, not from the query as in
                // onPlaylist. Fragment URLs therefore carry their own DVR marker.
                boolean isDvrEnabled = isDvrUrl(fullURI);
                String dvrManagerId = determineDvrId(isDvrEnabled, transcodeOrRepeater);
                
                TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryStrMap);
                
                // Everything about the fragment comes from the URL: session id, bitrate, fragment
                // number, extra query and play window. A bitrate of 0 or less leaves bitrateStr
                // empty.
                SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(fullURI, true);
                String sessionId = fragmentId.getSessionId();
                String bitrateStr = "";
                int bitRate = fragmentId.getBitrate();
                if (bitRate > 0)
                    bitrateStr = Integer.toString(bitRate);

                // The fragment's own query is appended to the URL query before validation, so
                // markSessionValid sees both.
                String fragmentQueryStr = fragmentId.getQueryStr();
                if (fragmentQueryStr.length() > 0) {
                    if (queryStr.length() > 0)
                        queryStr += "";
                    queryStr += fragmentQueryStr;
                }
                
                boolean httpOriginOn = streamerCtx.isHTTPOriginOn();
                // Same throttled license check as in onPlaylist, sharing the same timestamp, so
                // playlist and fragment requests together check at most once per 5000 ms.
                if (httpOriginOn) {
                    if (super.lastHTTPOriginLicenseCheck < 0 || (httpOriginLicValidationTime - super.lastHTTPOriginLicenseCheck) > 5000L) {
                        super.lastHTTPOriginLicenseCheck = httpOriginLicValidationTime;
                        try {
                            String hkey = (String) MediaStreamBase.sinfo.get("");
                            String resLicKey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), hkey);
                            if (resLicKey.indexOf(Base64.lastIndexOf(451 / 128, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                    && resLicKey.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.getChars("", 274 / 86)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                        catch (Exception licException) {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }
                }

                HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, streamerCtx, sessionId, streamDomainStr, httpOriginOn, isDvrEnabled, httpOriginLicValidationTime);
                IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
                boolean sessionCreated = sessionGetResponse.didCreate;
                
                // The stream name is resolved with the real session when there is one. A null
                // resolved name skips everything and ends in 404.
                HTTPStreamerStreamNameParts hdsStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, transcodeOrRepeater, streamName);                    
                if (hdsStreamNameParts.resolvedName != null) {
                    
                    if (sessionCreated) {
                        httpSession.setStreamExt(hdsStreamNameParts.streamExt);
                        httpSession.setStreamName(hdsStreamNameParts.resolvedName);
                    }
                    
                    if (isDvrEnabled && httpSession != null) {
                        if (sessionCreated || httpSession.getDvrSessionInfo() == null) {
                            // Fragment requests create DVR info without versions or a playlist
                            // request. Versions are then added one stream at a time as fragments
                            // are requested.
                            httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrManagerId));
                        }
                    }

                    boolean allStreamsActive = false;
                    boolean allStreamsValidated = false;
                    // Session type 0 means not yet known. It is worked out below from the live and
                    // DVR flags only when a fragment is actually served.
                    int sessionType = 0;
                    if (httpSession != null) {
                        HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, hdsStreamNameParts.resolvedName, hdsStreamNameParts.streamExt, queryStr, JSON.getChars("", 263 / 81), httpSession, httpRequest.getRemoteAddr(), httpOriginLicValidationTime, isDvrEnabled, isLive);
                        allStreamsValidated = sessionValid.isValidated;
                        allStreamsActive = sessionValid.isActive;
                        sessionType = httpSession.getSessionType(); 
                        
                        // Binds the session to this connection, as onPlaylist does, so service
                        // keeps it alive.
                        httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, streamerCtx);
                    }
                    
                    // Same order of rejection as onPlaylist: validation, activity, notifications,
                    // domain check, acceptance and redirect. Each failure sets 403 with the 4xx
                    // headers.
                    if (!allStreamsValidated) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(24 + 18, ""));
                        httpResp.setResponseCode(403);
                        setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                        responseGenerated = true;
                    }
                    else {
                        if (!allStreamsActive) {
                            httpResp.setResponseCode(403);
                            setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                            responseGenerated = true;
                        }
                        else {
                            if (httpSession.getAndClearNotifyCreate())
                                notifySessionCreate(httpSession, appInstance);
                           
                            notifyStreamerRequest((HTTPStreamerSessionSanJose) httpSession, appInstance, httpReqContext); 
                            
                            if (!httpSession.isValidStreamDomainStr(streamDomainStr) && streamerCtx.isStreamDomainProtectionActive()) {
                                httpResp.setResponseCode(403);
                                setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                                responseGenerated = true;
                            }
                            else {
                                if (!allStreamsActive) {
                                    httpResp.setResponseCode(403);
                                    setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                                    responseGenerated = true;
                                }
                                else {
                                    if (httpSession != null && !httpSession.isAcceptSession()) {
                                        httpResp.setResponseCode(403);
                                        setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                                        responseGenerated = true;
                                    }
                                    else {
                                        if (httpSession.isRedirectSession()) {
                                            WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(20 - 55, "") + fullURI + JSON.getChars("", 358 / 91) + httpSession.getSessionId() + JSON.getChars("", 1358 / 203) + httpSession.getRedirectSessionURL());
                                            httpSession.doSessionRedirect(httpResp);
                                            responseGenerated = true;
                                        }
                                        else {
                                            // For fragments, the play window and transcode group
                                            // come from the fragment URL, not from the session or
                                            // the query parameters.
                                            long playStart = fragmentId.getPlayStart();
                                            long playDuration = fragmentId.getPlayDuration();
                                            long playSeek = fragmentId.getPlaySeek();
                                            String playNGRP = fragmentId.getVODTranscodeNGRP();
                                        
                                            int lastSlash = fullURI.lastIndexOf("");
                                            if (lastSlash >= 0) {
                                                String filename = fullURI.substring(lastSlash + 1);
                                                int ext = filename.indexOf("");
                                                if (ext >= 0) {
                                                    filename.substring(0, ext);
                                                }
                                                
                                                if (sessionType == 0) {
                                                    sessionType = this.determineSessionType(isLive, isDvrEnabled);
                                                }
                                                
                                                LiveStreamPacketizerSanJoseChunk sendChunk = null;
                                                long[] chunkRange = null;
                                                
                                                // For a multi-bitrate DVR stream, the alignment id
                                                // is taken from the session's DVR info. If the
                                                // session has none, the id is derived from the
                                                // current stores and saved, so later fragments use
                                                // the same alignment.
                                                if (sessionType == 3) { // dvr
                                                    DvrSessionInfo dvrSessionInfo = null;
                                                    if (httpSession != null)
                                                        dvrSessionInfo = httpSession.getDvrSessionInfo();
                                                    
                                                    String dvrStreamName = "";
                                                    
                                                    int mediaReaderContentType = appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt);
                                                    if (mediaReaderContentType == 2) {
                                                        IHTTPStreamerSanJoseIndex idx = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);
                                                        if (idx == null)
                                                            break processing;

                                                        if (dvrSessionInfo != null) {
                                                            String dvrAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
                                                            DvrMbrAlignmentManager dvrMbrAlignmentMgr = DvrMbrAlignmentManager.getInstance();
                                                            if (dvrMbrAlignmentMgr != null) {
                                                                if (dvrAlignmentId == null) {
                                                                    List dvrStores = getDvrStores(appInstance, dvrManagerId, httpSession, idx.getStreamNames());
                                                                    dvrAlignmentId = dvrMbrAlignmentMgr.determineId(dvrStores);
                                                                    dvrSessionInfo.setPlaylistAlignmentId(dvrAlignmentId);
                                                                }
                                                                
                                                                // When the manager no longer holds an alignment
                                                                // under the saved id, a new one is built from the
                                                                // index bitrates and stores and its id replaces the
                                                                // saved one.
                                                                dvrPlaylistAlignment = dvrMbrAlignmentMgr.getDvrMbrPlaylistAlignment(dvrAlignmentId);
                                                                if (dvrPlaylistAlignment == null) {
                                                                    List dvrStores = getDvrStores(appInstance, dvrManagerId, httpSession, idx.getStreamNames());
                                                                    dvrPlaylistAlignment = dvrMbrAlignmentMgr.getDvrMbrPlaylistAlignment(streamerCtx, idx.getBitrates(), dvrStores);
                                                                    if (dvrPlaylistAlignment != null) {
                                                                        dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        
                                                        // The fragment's bitrate picks the rendition. With
                                                        // no match, dvrStreamName is null, no chunk is
                                                        // fetched and the request ends in 404.
                                                        dvrStreamName = idx.bitrateStrToStreamName(bitrateStr);
                                                    }
                                                    else {
                                                        dvrStreamName = hdsStreamNameParts.resolvedName;
                                                    }
                                                    
                                                    if (dvrStreamName != null) {
                                                        
                                                        IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, dvrStreamName, true);
                                                        if (streamMgr == null) {
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(69 + 100, ""), Base64.lastIndexOf(327 / 48, ""), fullURI, dvrStreamName));
                                                            break processing;
                                                        }
                                                                                                            
                                                        String dvrStreamVersion = null;
                                                        // The first fragment of a stream in a session picks
                                                        // the store version and saves it in the session's
                                                        // DVR info. Otherwise the stream name itself is
                                                        // passed as the store name.
                                                        if (dvrSessionInfo != null && !dvrSessionInfo.hasStreamVersion(dvrStreamName)) {
                                                            dvrStreamVersion = determineDvrStreamVersion(streamVersions, streamMgr, dvrStreamName);
                                                            dvrSessionInfo.putStreamVersionMapping(dvrStreamName, dvrStreamVersion);
                                                        }
                                                        else {
                                                            dvrStreamVersion = dvrStreamName;
                                                        }
                                                                                                            
                                                        IDvrStreamStore dvrStreamStore = streamMgr.getStreamStore(dvrStreamVersion);
                                                        if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false) {
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 5 * 45), Base64.lastIndexOf(121 - 92, ""), fullURI, dvrStreamName, dvrStreamVersion));
                                                            break processing;
                                                        }

                                                        // Fragment numbers in the URL start at 1 and store
                                                        // indexes at 0, so fragment 5 reads index 4.
                                                        // Alignment may redirect the read to another store.
                                                        sendChunk = getDvrChunk(streamerCtx, dvrStreamStore, fragmentId.getFragmentId() - 1, dvrPlaylistAlignment);
                                                    }
                                                    
                                                    // A missing DVR chunk is logged with the same
                                                    // zero-based index and the stream name. The request
                                                    // then ends in 404.
                                                    if (sendChunk == null)
                                                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(97 - 4, ""), Base64.lastIndexOf(66 - 18, ""), fragmentId.getFragmentId() - 1, fullURI, dvrStreamName));

                                                }
                                                else if (sessionType == 2) { // vod
                                                    // VOD chunks come from the session's index, built
                                                    // with the fragment's play window, and are looked up
                                                    // by bitrate and fragment number. A missing session
                                                    // or index gives 404.
                                                    IHTTPStreamerSanJoseIndex idx = httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
                                                    if (idx == null)
                                                        break processing;
                                                    
                                                    sendChunk = idx.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
                                                    ((HTTPStreamerSessionSanJose) httpSession).logVODChunk(sendChunk);
                                                }
                                                else // live
                                                {
                                                    // Live. The packetizer comes from the bitrate's
                                                    // rendition for index content, or from the resolved
                                                    // name otherwise. A missing packetizer is logged and
                                                    // ends in 404.
                                                    MediaStreamMap mediaStreamMap = appInstance.getStreams();

                                                    ILiveStreamPacketizer streamPacketizer = null;
                                                    
                                                    int mediaReaderContentType = appInstance.getMediaReaderContentType(hdsStreamNameParts.streamExt);
                                                    if (mediaReaderContentType == 2) {
                                                        IHTTPStreamerSanJoseIndex idx = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(streamerCtx, httpSession, streamName, hdsStreamNameParts.streamExt, hdsStreamNameParts.resolvedName);
                                                        String streamNameExt = idx.bitrateStrToStreamName(bitrateStr);
                                                        if (streamNameExt != null) {
                                                            streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameExt, super.liveStreamPacketizer, false);
                                                            if (streamPacketizer == null) {
                                                                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(302 / 84, "") + fullURI + Base64.lastIndexOf(10 - 31, "") + hdsStreamNameParts.resolvedName);
                                                                break processing;
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(hdsStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                        if (streamPacketizer == null) {
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(47 * 37, "") + fullURI + JSON.getChars("", -59 - 22) + hdsStreamNameParts.resolvedName);
                                                            break processing;
                                                        }
                                                    }

                                                    // With fragment-error debugging on, the packetizer's
                                                    // chunk range is read first. A missed fragment can
                                                    // then be logged against the range that was
                                                    // available, and a served fragment carries that
                                                    // range as a header.
                                                    if (streamPacketizer != null) {
                                                        if (((HTTPStreamerApplicationContextSanJoseStreamer)streamerCtx).isSanjoseDebugFragmentRequestErrors()) {
                                                            chunkRange = ((LiveStreamPacketizerSanJose)streamPacketizer).getChunkRange();
                                                        }
                                                        
                                                        // Live chunks are looked up by the fragment number
                                                        // as given, without the minus one used for DVR.
                                                        sendChunk = ((LiveStreamPacketizerSanJose)streamPacketizer).getChunkByIndex(fragmentId.getFragmentId());
                                                        if (sendChunk != null)
                                                            ((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(sendChunk);
                                                        else {
                                                            
                                                            if (((HTTPStreamerApplicationContextSanJoseStreamer)streamerCtx).isSanjoseDebugFragmentRequestErrors()) {
                                                                if (chunkRange != null) {
                                                                    WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.lastIndexOf(113 + 67, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(113 - 52, "") + fragmentId.getFragmentId() + Base64.lastIndexOf(87 - 85, "") + chunkRange[0] + "" + chunkRange[1]); 
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // An incomplete chunk gets the context's configured
                                                // status when that status is positive. With 0 or
                                                // less, the incomplete chunk is sent as it is.
                                                if (sendChunk != null) {
                                                    int errorCode = 0;
                                                    if (!sendChunk.isFillSuccessful() && (errorCode = streamerCtx.getResponseOnIncompleteChunk()) > 0) {
                                                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 57 - 23) + fullURI + Base64.lastIndexOf(112 + 1, "") + errorCode);
                                                        httpResp.setResponseCode(errorCode);
                                                        setHTTPResponseHeader4xx(httpResp, streamerCtx);              
                                                        responseGenerated = true;
                                                    }
                                                    else {
                                                        // The play is logged once per session. The first
                                                        // served fragment sets the flag, and later fragments
                                                        // skip the log line.
                                                        if(!httpSession.checkAndSetPlayLogged())
                                                        	WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.lastIndexOf(59 * 41, ""), "", 200, httpSession.getStreamName());
                                                        
                                                        String httpContentType = JSON.getChars("", 457 / 78);
                                                        
                                                        if (httpSession != null)
                                                            httpSession.addUserHTTPHeaders(httpResp);
                                                        httpResp.setHeader(JSON.getChars("", 7 - -56), httpContentType);
                                                        // Chunks marked cacheable get a fixed cache-control
                                                        // value. The others use the context's media-chunk
                                                        // setting.
                                                        httpResp.setHeader(JSON.getChars("", 61 * 27), sendChunk.isCacheable() ? Base64.lastIndexOf(447 / 85, "") : ((HTTPStreamerApplicationContextSanJoseStreamer) streamerCtx).getCacheControlMediaChunk());
                                                        httpResp.setHeader(Base64.lastIndexOf(14 + 32, ""), getHTTPDate());

                                                        if (chunkRange != null) {
                                                            httpResp.setHeader(JSON.getChars("", 21 * 61), chunkRange[0] + "" + chunkRange[1]);
                                                        }

                                                        // The chunk's blocks are written honoring any byte
                                                        // range, and the returned count is the body size
                                                        // used for the statistics below.
                                                        int responseCnt = setResponseBody(sendChunk.getBlockList(),((HTTPStreamerRequest)httpRequest).getByteRange(),(HTTPStreamerResponse)httpResp);
                                                        
                                                        if (debugLog)
                                                            WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(33 * 27, "") + responseCnt);
                                                        
                                                        if (httpSession != null) {    
                                                            IMediaStream stream = httpSession.getStream();
                                                            if (stream != null) {
                                                                // The count is added to the stream's media counter,
                                                                // as body only, and to the session counter, as body
                                                                // plus headers, once per fragment.
                                                                stream.getMediaIOPerformance().incrementMessagesOut(responseCnt, 1);
                                                            }
                                                            
                                                            httpSession.getIOPerformanceCounter().incrementMessagesOut(responseCnt + httpResp.getHeaderSize(), 1);
                                                        }
                                                        
                                                        responseGenerated = true;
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
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-19 - 41, ""), e);
        }
        }

        // Same final step as onPlaylist: a parked request when streamNotReady is set, otherwise
        // 404 with the context's 4xx headers.
        if (!responseGenerated) {
        	if (streamNotReady) {
        		rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
        	}
        	else {
        		httpResp.setResponseCode(404);
        		setHTTPResponseHeader4xx(httpResp, streamerCtx);              
            }
        }
    }

    /**
     * Fetches one DVR chunk by zero-based index and converts it to the packetizer chunk type used
     * for sending. When an alignment maps the index to another store or index, the mapped store
     * and index are read, and the alignment's delta is passed on as a duration offset.
     */
    private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext streamerCtx, IDvrStreamStore dvrStreamStore, long chunkId, IDvrMbrPlaylistAlignment playlistAlignment) {
        if (dvrLog)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -2 - 4), JSON.getChars("", 9 + 29), Long.valueOf(chunkId)));
        
        // Data chunks are included unless the DVR properties turn them off. The default is true.
        boolean getDataChunks = getDvrProperties(streamerCtx).getPropertyBoolean(JSON.getChars("", 55 * 13), true);
        
        IDvrStreamStore respDvrStreamStore = dvrStreamStore;
        // The index is narrowed to int for the store lookups. Alignment may replace it with the
        // mapped store's index below.
        int chunkIdx = (int)chunkId;
        long respDurationOffset = 0;
        
        DvrMbrAlignedEntry alignedEntry = null;
        if(playlistAlignment != null)
            alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkId);
        
        // Alignment can send a request to another store. For example, index 10 of the requested
        // store might map to index 12 of another, with that entry's delta as the offset.
        // Everything below then reads the mapped store.
        if(alignedEntry != null) {
            respDvrStreamStore = alignedEntry.actualStore;
            chunkIdx = (int)alignedEntry.actualStoreIndex;
            respDurationOffset = alignedEntry.delta;
        }
                
        DvrChunk videoChunk = null;
        DvrManifestEntry videoEntry = null;
        DvrChunk audioChunk = null;
        DvrManifestEntry audioEntry = null;
        DvrChunk dacChunk = null;
        DvrManifestEntry dacEntry = null;
        if(respDvrStreamStore != null) {
            // Video, audio and data entries are read with the type codes 9, 8 and 18, each only
            // when the store has that kind of track. A missing video or audio entry or chunk is
            // logged, and the null is still passed on to conversion.
            if(respDvrStreamStore.hasVideo()) {
                videoEntry = respDvrStreamStore.getRecordedEntryByIndex(9, chunkIdx);
                videoChunk = respDvrStreamStore.getDvrChunkByIndex(9, chunkIdx);
                
                if(videoEntry == null || videoChunk == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(197 / 52, "") + chunkIdx);
            }
        
            if(respDvrStreamStore.hasAudio()) {
                audioEntry = respDvrStreamStore.getRecordedEntryByIndex(8, chunkIdx);
                audioChunk = respDvrStreamStore.getDvrChunkByIndex(8, chunkIdx);
                
                if(audioEntry == null || audioChunk == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1261 / 254, "") + chunkIdx);
            }
        
            if(getDataChunks && respDvrStreamStore.hasData()) {
                dacEntry = respDvrStreamStore.getRecordedEntryByIndex(18, chunkIdx);
                dacChunk = respDvrStreamStore.getDvrChunkByIndex(18, chunkIdx);
            }
        }
        
        // Conversion goes through the adapter that init installed. The result is cast to the chunk
        // type that onMediaFile sends.
        return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(streamerCtx, respDvrStreamStore, chunkIdx, videoEntry, videoChunk, audioEntry, audioChunk, dacEntry, dacChunk, respDurationOffset);
    }
    
    /**
     * True only when the query marker is found and the last path segment before it starts with a
     * fixed prefix, compared in upper case. In every other case it returns false.
     */
    private final boolean isDvrUrl(String fullURI) {
        int queryIdx = fullURI.lastIndexOf("");
        if (queryIdx >= 0) {
            fullURI = fullURI.substring(0, queryIdx);
            // Splits the part before the marker on the path separator and looks only at the last
            // element. A trailing separator therefore changes which segment is tested.
            String parts[] = fullURI.split(JSON.getChars("", 69 + 85));
            if (parts.length >= 1) {
                return parts[parts.length - 1].toUpperCase().startsWith(JSON.getChars("", 50 - -32));
            }
        }
	
        return false;
    }

	/**
	 * Factory method called by the session machinery. It returns the session type that the
	 * handlers here cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
        return new HTTPStreamerSessionSanJose();
	}

	
    /**
     * Builds the caption selection from two query parameters. Language ids are lower-cased and
     * parsed. If parsing throws, none of the language fields are set. A missing or empty filename
     * parameter leaves the filename unset. With neither parameter, the request comes back with no
     * caption selection.
     */
    private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap) {
        TimedTextRequest timedTextRequest = new TimedTextRequest();
        
        String langIdStr = queryStrMap.get(this.captionLanguageQueryParameter);
        if(StringUtils.isNotEmpty(langIdStr)) {
            langIdStr = langIdStr.toLowerCase();
            
            try {
                // Parsing runs before any setter, so a parse failure leaves the request without a
                // partial language selection.
                List<String> langIDs = TimedTextRequest.parseTimedTextLanguageIDs(langIdStr);
                timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
                timedTextRequest.setLanguageRequestStr(langIdStr);
                timedTextRequest.setLanguageIDs(langIDs);
            }
            catch(Exception e) {
            }
        }
        
        String filenameStr = queryStrMap.get(this.captionFilenameQueryParameter);
        if(StringUtils.isNotEmpty(filenameStr)) {
            timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
            timedTextRequest.setFilename(filenameStr);
        }
        
        return timedTextRequest;
    }

    /**
     * Calls the application's module hook for this streamer type, then the base notification. A
     * hook that throws is logged, and the base notification still runs.
     */
    protected void notifyStreamerRequest(HTTPStreamerSessionSanJose httpSession, IApplicationInstance appInstance, HTTPStreamerSanJoseRequestContext result) {
        appInstance.getVHost();
        try {
            appInstance.getModFunctions().onHTTPSanJoseStreamerRequest(httpSession, result);
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(707 / 148, ""), e);
        }

        // Runs after the module hook, so it sees any changes the hook made to the session or the
        // request context.
        super.notifyStreamerRequest(httpSession, appInstance, result);
    }
}
