/*
 * Serves segmented HTTP streaming requests over Mina sockets: service receives every message,
 * treats type 3 messages as keep-alive ticks that retry a parked request or close idle sockets,
 * and passes all other messages to serviceMsg, which picks one handler from the path. Each handler
 * builds a RequestInfo whose parseRequest must succeed first, because it supplies the application
 * context and instance that every later step reads. The handler then finds or creates the HTTP
 * session, validates it, and takes a DVR, live or file-index branch to produce a playlist, key,
 * media chunk, subtitle list or caption text. A handler that writes an answer sets its success
 * flag, one that sets its ready or pending flag parks the request in RtmpSessionInfo for the next
 * keep-alive, and anything else ends in 404. Parameter names and MIME types come from adapter
 * properties read in init, and useDvrPlaylist rewrites the two DVR parameter-name fields that all
 * requests share.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the request handler and, through createHTTPSessionInstance, as the factory for the
 * sessions it keeps. Inherited fields such as vhost, liveStreamPacketizer, liveStreamRepeater,
 * dvrPacketizer, dvrRepeater, dvrPlayerAdapter and lastHTTPOriginLicenseCheck come from
 * HTTPStreamerAdapterBase. One adapter instance serves all requests, so those fields, and the DVR
 * parameter-name fields rewritten by useDvrPlaylist, are shared between requests.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for most handlers. CLASS, declared further down, holds the same class and is used
	 * by onPlaylist and onMediaFile, so log output is the same whichever of the two a method uses.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.class;
		
	/**
	 * Per-request scratch state. Every handler creates a new instance, so nothing here carries
	 * over from one request to the next. Because it is an inner class, parseRequest reads the
	 * adapter's query-parameter names and vhost directly. Handlers read isValid to mean "a
	 * response has been written" and isReady to mean "park this request for a retry".
	 * onSubtitlelist uses isHandled and isPending for the same two roles.
	 */
	public class RequestInfo
	{
		boolean isValid = false;
		boolean isReady = false;
		boolean isHandled = false;
		boolean isPending = false;
		/**
		 * Set by each handler from a Mina session attribute before parsing. The fallback at the
		 * end of each handler stores a parked request here with setPendingRequest, and service
		 * takes it back out on the next keep-alive.
		 */
		RtmpSessionInfo sessionInfo = null;

		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;

		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String playlistName = null;
		String queryStr = null;
		/**
		 * Taken from the URL. When it is above zero, the chunk list, media, key and subtitle
		 * handlers pick one rendition of a multi-stream index through getStreamNameByBitrate. At
		 * zero or less the requested stream name is used unchanged.
		 */
		long bitrate = 0;
		
		public String languageStr = null;
		public String titleStr = null;
		
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDvr = false;
    	String wowzaSessionId = null;
    	
    	String ngrpStr = null;

    	/**
    	 * Filled by parseRequest from queryStr and then used without a null check by the handlers,
    	 * buildCaptionRequest and useDvrPlaylist. This is one reason parseRequest must succeed
    	 * before any of them runs.
    	 */
    	Map<String, String> queryParams = null;
    	
    	/**
    	 * Built from the URL's audio-only, video-only and key-frame-only flags, each of which the
    	 * query string can also raise. It selects which live playlist or chunk variant is served
    	 * and which rendition marker is put into playlist templates.
    	 */
    	public CupertinoStreamingRendition rendition = null;

    	HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
    	/**
    	 * The configured domain, if any. Otherwise the prefix comes from a request header.
    	 * parseRequest combines either one with the configured protocol to build the value put
    	 * into playlist templates.
    	 */
    	String playlistHostDomain = null;
    	String playlistHostPrefix = null;

    	IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}
		
		/**
		 * Fills every field from the request and returns true only when the URL header is present
		 * and an application context is found. When it returns false, the application context and
		 * instance may still be null, and the handlers then go straight to their 404 fallback.
		 * Values are taken from CupertinoStreamingURL first, and matching query parameters then
		 * override them.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String logPrefix)
		{
			boolean isValid = false;
			
			// The request URL is read from a request header, not from the message path. When the
			// header is missing nothing else is parsed and the method returns false.
			requestUrl = httpRequest.getHeader(Base64.lastIndexOf(110-60, ""));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 233/72)+logPrefix+Base64.lastIndexOf(788/237, "")+requestUrl);

				// CupertinoStreamingURL splits the decoded URL into application, instance, stream
				// name, bitrate, play window, language, title, session id and rendition flags.
				// These are copied into fields so the handlers never parse the URL again.
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();
				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();
				wowzaSessionId = streamingUrl.getWowzaSessionId();
				isDvr = streamingUrl.isDVR();
				// These flags can only be switched on by the query string below, never switched
				// off. For example, an audio-only marker in the URL still applies even if the
				// query string has no audio-only parameter.
				boolean isAudioOnly = streamingUrl.isAudioOnly();
				boolean isVideoOnly = streamingUrl.isVideoOnly();
				boolean isKeyFrameOnly = streamingUrl.isKeyFrameOnly();
				
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				if (queryParams.containsKey(audioOnlyQueryParameter))
					isAudioOnly = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					isVideoOnly = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					isKeyFrameOnly = true;
					
				// The three flags are combined once here. getRendition later yields 1, 2 or 3,
				// which the live handlers map to the audio, video or combined playlist and chunk
				// getters.
				rendition = new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly);
				
				ngrpStr = streamingUrl.getNGRPStr();
				
				if (queryParams.containsKey(Base64.lastIndexOf(1672/247, "")))
					isDvr = true;
				// Later assignments win. So the DVR playlist start parameter overrides the plain
				// play start parameter: with play start 10 and DVR start 20 in the same query,
				// playStartStr becomes 20. Both DVR names are read from fields that useDvrPlaylist
				// reassigns, so these checks use whatever names those fields hold when this
				// request is parsed.
				if (queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);
				if (queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
				
				// Duration follows the same order as the start value: the DVR duration parameter
				// is checked last, so it replaces the plain duration when both are present.
				if (queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);

				// A session id found in the query string replaces the one CupertinoStreamingURL
				// found in the URL.
				if (queryParams.containsKey(JSON.getChars("", 835/193)))
					wowzaSessionId = queryParams.get(Base64.lastIndexOf(685/98, ""));
				
				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);
				
				// The application context is looked up by application and instance name for this
				// adapter. If it is null, the failure is logged and the method returns early,
				// leaving appInstance and the host prefix unset.
				appContext = (com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(329/107, "")+logPrefix+JSON.getChars("", 3*51)+requestUrl+JSON.getChars("", 423/88)+appName+""+appInstanceName);
					return false;
				}
				
				playlistHostDomain = appContext.getPlaylistHostDomain();
				// The header value is only a fallback. A configured playlist host domain replaces
				// it. In both cases the configured protocol is put in front, and with neither one
				// the prefix is an empty string, so no template receives null.
				playlistHostPrefix = httpRequest.getHeader(JSON.getChars("", 113+108));

				if (playlistHostDomain != null)
					playlistHostPrefix = appContext.getPlaylistHostProtocol()+playlistHostDomain;
				else if (playlistHostPrefix != null)
					playlistHostPrefix = appContext.getPlaylistHostProtocol()+playlistHostPrefix;
				else
					playlistHostPrefix = "";

				// appInstance comes from the context, not from a separate lookup. The two
				// therefore always belong to the same application instance once parsing succeeds.
				appInstance = appContext.getAppInstance();
				
				isValid = true;
			}
			
			return isValid;
		}
	}

	/**
	 * When true, canHandle, serviceMsg and onMediaFile log extra detail. init turns it on from
	 * several property sources or when the logger's debug level is enabled.
	 */
	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	/**
	 * Maximum age in milliseconds of a parked request. It is measured from the original request's
	 * creation time. service drops the request and answers 404 once a retry is older than this.
	 */
	protected int requestTimeout =  8000;
	
	/**
	 * Idle time in milliseconds after which a connection marked close-on-idle is closed by the
	 * keep-alive check when nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time, and stalled-write time, in milliseconds after which the keep-alive check closes a
	 * connection that is not marked close-on-idle.
	 */
	protected int tcpKeepAliveTimeout =  5000;

	/**
	 * Defaults that init may replace from adapter properties. onMediaFile starts with
	 * videoMimeType and switches to one of the audio types by the chunk's stream mode. The
	 * playlist handlers use playlistMimeType.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(-29- -43, "");
	protected String videoMimeType = Base64.lastIndexOf(-15-7, "");
	protected String audioAACMimeType = JSON.getChars("", 1159/203);
	protected String audioMP3MimeType = Base64.lastIndexOf(13*33, "");
	protected String audioAC3MimeType = JSON.getChars("", 42- -5);
	
	/**
	 * Content type sent with the raw key bytes that onEncKey writes.
	 */
	protected String keyMimeType = JSON.getChars("", 60- -5);
		
	/**
	 * Names of the query parameters that parseRequest, filterQueryParameters and
	 * buildCaptionRequest look for. init can rename each of them through adapter properties, and
	 * the lookups must match the new names.
	 */
	protected String audioOnlyQueryParameter = JSON.getChars("", 9*33);
	protected String videoOnlyQueryParameter = Base64.lastIndexOf(-60-12, "");
	protected String keyFrameOnlyQueryParameter = Base64.lastIndexOf(-47- -41, "");
	protected String playStartQueryParameter = Base64.lastIndexOf(1493/240, "");
	/**
	 * Unlike its neighbours, this name and dvrPlaylistDurationQueryParameter are not read in init.
	 * useDvrPlaylist replaces both from the application's DVR properties, with an empty default,
	 * each time it decides a request is DVR.
	 */
	protected String dvrPlaylistStartQueryParameter = JSON.getChars("", 1101/161);

	protected String playDurationQueryParameter = Base64.lastIndexOf(446/102, "");
	protected String playSeekQueryParameter = Base64.lastIndexOf(55*37, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.getChars("", -63-48);

	protected String ngrpQueryParameter = JSON.getChars("", 892/196);
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(-65- -43, "");
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(57-48, "");

	@Override
	public void init()
	{
		// The base initialisation runs first. Every line after it reads properties through
		// getProperties or vhost, which come from the base class.
		super.init();
		
		setSessionProtocol(1);
		// The DVR branches later cast dvrPlayerAdapter to DvrPlayerAdapterCupertino. That cast
		// only works because init assigns this type here, so no DVR request may be served before
		// init has run.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each lookup passes the current field value as the default, so a missing property keeps
		// the initial value above.
		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(18+108, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(15*5, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.getChars("", 12+115), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(42+8, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(5*7, ""), audioAC3MimeType);

		keyMimeType = getProperties().getPropertyStr(JSON.getChars("", 23*9), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.getChars("", 4), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(33*3, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.getChars("", -46- -6), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 32), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(14- -47, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 20-38), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(-62- -55, ""), playStartQueryParameter);

		playSeekQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 27*29), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 41*11), playDurationQueryParameter);
		
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 43*29), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(31*13, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.getChars("", 18-12), captionFilenameQueryParameter);

		// debugLog is looked up three times in a row, each lookup using the result so far as its
		// default: adapter properties first, then two vhost properties. If the logger has debug
		// enabled, the flag is forced to true regardless of the properties.
		debugLog = getProperties().getPropertyBoolean(JSON.getChars("", 74+90), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.getChars("", 52+31), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(JSON.getChars("", 20-18), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
		
		debugDvr = getProperties().getPropertyBoolean(Base64.lastIndexOf(111, ""), debugDvr);
	}

	/*
	 * Tries the first string, then falls back to the base parser on the second.
	 */
	protected String parseSessionId(String str, String url)
	{
		String sid = null;
		
		// Handlers pass the full request URL as str and the query string as url. A session id
		// found in the URL therefore takes precedence, and the base parser only looks at the query
		// string when the URL gives nothing.
		sid = parseSessionId(str);
		if (sid == null)
			sid = super.parseSessionId(url);
		
		return sid;
	}
	
	/*
	 * Returns "" or null if sid is not found.
	 */
	@Override
	protected String parseSessionId(String str)
	{
		// Keeps only the text after the last separator, splits it into name/value pairs, and takes
		// the first trimmed pair that starts with the marker. The result drops that pair's leading
		// character and anything from the next delimiter onward. Null input, empty input, or no
		// matching pair gives null.
		String sid = null;
		
		if (str != null && str.length() > 0)
		{
			int idx = str.lastIndexOf("");
			// The test is idx > 0, not idx >= 0, so a separator at position 0 leaves the whole
			// string in place.
			if (idx > 0)
				str = str.substring(idx+1);

			String[] nvPairList = str.split("");

			for(String nvPair : nvPairList)
			{
				nvPair = nvPair.trim();
				if (nvPair.length() > 0 && nvPair.startsWith(""))
				{
					idx = nvPair.indexOf("");
					// Without a further delimiter in the pair, everything after the leading
					// character becomes the id.
					if (idx > 0)
						sid = nvPair.substring(1, idx);
					else
						sid = nvPair.substring(1);
					break;
				}
			}
		}
		
		return sid;
	}

	/**
	 * Works like parseSessionId, with two differences. It first cuts the URI at the last
	 * occurrence of a delimiter and keeps the part before it. It also neither trims pairs nor
	 * stops at a delimiter inside a pair. The subtitle handlers pass the result to the index or
	 * packetizer that renders caption text.
	 */
	private final String extractSessionToken(String uri)
	{
		String sid = null;
		
		if (uri != null && uri.length() > 0)
		{
			int idx = uri.lastIndexOf(JSON.getChars("", 13*7));
			if (idx > 0)
				uri = uri.substring(0, idx);

			idx = uri.lastIndexOf("");
			if (idx > 0)
				uri = uri.substring(idx+1);

			String[] nvPairList = uri.split("");

			// String.split never returns null, so only the length check has any effect. An empty
			// array gives a null token.
			if(nvPairList != null && nvPairList.length > 0)
			{
				for(String nvPair : nvPairList)
				{
					if (nvPair.startsWith(""))
					{
						sid = nvPair.substring(1);
						break;
					}
				}
			}
		}
		
		return sid;
	}

	/**
	 * public functions
	 */

	@Override
	public boolean canHandle(String path)
	{
		// Runs before the base check, so any suffix after the first marker does not affect whether
		// the adapter claims the path. serviceMsg strips the same part again before choosing a
		// handler.
		int chunkIndexStart = path.indexOf("");
		// strip off the trailing part of the path if present
		if (chunkIndexStart >= 0)
			path = path.substring(0, chunkIndexStart);

		// The base class decides from the stripped path. The test below can only turn an accepted
		// path into a rejected one, never the reverse.
		boolean handled = super.canHandle(path);

		// reject paths that contain the first marker but not the second one
		if (path.contains(JSON.getChars("", 96 + 75)) && ! path.contains(JSON.getChars("", 9 * 29)))
			handled = false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.getChars("", 618 / 157) + path + JSON.getChars("", 49 * 25) + handled);
		return handled;
	}

	// get chunk duration target in ms
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		int chunkDuration = httpProperties.getPropertyInt(
				Base64.lastIndexOf(16 - 59, ""),
				10000);
		return httpProperties.getPropertyInt(
				Base64.lastIndexOf(861 / 217, ""),
				chunkDuration);
	}

	/**
	 * service
	 */

	// entry point for incoming requests and keep-alive checks
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timecode = System.currentTimeMillis();
		if (request.getType() == 3) // keep alive
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.getChars("", 106 + 11));
			// The parked request is removed before it is replayed, so serviceMsg handles it like a
			// new request. A handler that still cannot answer parks it again through
			// setPendingRequest, which is why isPendingRequest is checked right after.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				serviceMsg(timecode, session, pendingRequest, response);

				// if there is still a pending request and it has expired, drop it and answer with 404
				if (sessionInfo.isPendingRequest() && (timecode - pendingRequest.getCreateTime() > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-47 - -6, "") + requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			// check to see if bytes were written to the socket since the last keep alive
			else
			{
				// check to see if the time since the last io is greater than the tcp time to live
				long idleTime = timecode - session.getLastIoTime();
				// Bytes the Mina session has scheduled but not yet written. Zero or less means the
				// socket has nothing left to send, so only idle time matters.
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean closed = false;

				if (bytesToWrite <= 0)
				{
					// Resetting the stall tracker to -1 means the next time data is queued, the
					// timing starts fresh.
					sessionInfo.setLastBytesToWriteBytes(-1);

					// A close-on-idle connection closes after tcpTimeToLive (500 ms by default);
					// others close after tcpKeepAliveTimeout (5000 ms by default). For example,
					// with the defaults, 700 ms of idle time closes a close-on-idle connection but
					// not a normal one.
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							// the sessions are still touched below in this case
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// Any change in the queued byte count restarts the clock. The socket is closed
					// only when the same count stays queued for more than tcpKeepAliveTimeout.
					// With 5000: 1200 bytes seen at t=0 and still 1200 at t=5001 closes the
					// socket, while 800 seen at t=3000 restarts the clock at 3000.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(timecode);
					}
					else
					{
						if (timecode - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
				}
				
				// touch sub-sessions (chunks) to reflect active usage
				//  (skipped when the socket was closed because of a keep-alive timeout)
				if (!closed)
				{
					// Every HTTP session attached to this socket through
					// addHTTPSessionToTCPSession has touch called with the keep-alive time. The
					// raw cast lets the returned set be iterated as IHTTPStreamerSession.
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
					{
						httpSession.touch(timecode);
					}
				}
			}
		}
		else
		{
			serviceMsg(timecode, session, request, response);
		}
	}

	// this is where we handle "actual" requests initiated from the client
	public void serviceMsg(long timecode, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.getChars("", 55 + 32));

			String path = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.lastIndexOf(144 / 39, "") + path);

			// Wrap our response/request with utility classes
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			// validate the request
			if (checkValidRequest(httpRequest, httpResponse))
			{
				IVHost vhost = request.getVHost();

				// decide from a request header whether the connection is closed when idle
				String closeHeader = httpRequest.getHeader(Base64.lastIndexOf(-43 - 38, ""));
				boolean closeOnIdle = false;
				if (closeHeader != null && closeHeader.equalsIgnoreCase(JSON.getChars("", 9 + 11)))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);

				// a request for a particular byte range is treated as an availability check
				boolean isAvailabilityCheck = false;
				// Only a byte range whose text form equals one particular value counts as an
				// availability probe. Any other range is an ordinary partial request that goes to
				// the handler matching the path, where setResponseBody applies it.
				HTTPStreamerByteRange range = httpRequest.getByteRange();
				if (range != null && range.toString().equals(Base64.lastIndexOf(9 * 37, "")))
					isAvailabilityCheck = true;

				// strip off the trailing part of the path if present
				int chunkIndexStart = path.indexOf("");
				if (chunkIndexStart >= 0)
					path = path.substring(0, chunkIndexStart);

				// The order of the tests matters: the probe is checked before the path type, and
				// the subtitle list before the plain suffix tests. The first match wins, so a path
				// that fits more than one test goes to the earlier handler.
				if (isAvailabilityCheck)
				{
					onCheckAvailability(timecode, session, vhost, httpRequest, httpResponse);
				}
				// the subtitle list is checked before the other path types
				else if (isSubtitlelistPath(path))
				{
					onSubtitlelist(timecode, session, vhost, httpRequest, httpResponse);					
				}
				else if (path.endsWith(JSON.getChars("", -51 - 5))|| path.endsWith(JSON.getChars("", 42 - -26)))
				{
					onPlaylist(timecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(Base64.lastIndexOf(527 / 120, "")))
				{
					onEncKey(timecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.getChars("", -3 - 47))
						|| path.endsWith(JSON.getChars("", -7 - -13))
						|| path.endsWith(Base64.lastIndexOf(1221 / 252, ""))
						|| path.endsWith(JSON.getChars("", 13 * 41))
						)
				{
					onMediaFile(timecode, session, vhost, httpRequest, httpResponse);
				}
				else if (path.endsWith(JSON.getChars("", -18 - -17)))
				{
					onSubtitleChunk(timecode, session, vhost, httpRequest, httpResponse);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 8 - 17), e);
		}
	}

	/**
	 * Determines if the path refers to a subtitle list file
	 */
	private final boolean isSubtitlelistPath(String path)
	{
		return path.endsWith(Base64.lastIndexOf(65 - 18, ""))
				&& path.contains(Base64.lastIndexOf(898 / 191, ""));
	}

	/**
	 *
	 * Check availability
	 *
	 */

	public void onCheckAvailability(long timecode, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// parse the request first; any failure is answered at the end
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(11 + 64, ""));
		checkAvailability:
		{
			try
			{
				if (!reqInfo.parseRequest(httpRequest, Base64.lastIndexOf(673 / 124, "")))
					break checkAvailability;

				setThreadContext(reqInfo.appInstance);

				// get the streaming type (live, dvr or vod)
				boolean isLiveStream = isLive(reqInfo.appInstance);
				boolean isRepeater = isRepeater(reqInfo.appInstance);
				// Uses the base isDvr check rather than useDvrPlaylist, so this probe never
				// rewrites the shared DVR parameter-name fields.
				boolean isDvr = isDvr(reqInfo.appInstance, reqInfo.queryParams);

				String dvrStreamType = determineDvrId(isDvr, isRepeater);

				// Only a null resolvedName fails the probe at this level. In that case isValid and
				// isReady both stay false and the fallback answers 404.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					String segmentData;
					int contentType = reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					// Content type 2 is tested before DVR and live. A stream of that type is
					// therefore answered from file existence alone, whatever the application's
					// live or DVR setup.
					if (contentType == 2)
					{
						if (!doesFileExist(reqInfo.appContext, reqInfo.streamName,
								streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;

						segmentData = Base64.lastIndexOf(51 * 7, "");
					}
					else if (isDvr)
					{
						if (isRepeater)
						{
							// Starting the repeat before the lookup lets a later retry find the
							// store. When the lookup below fails, the request is parked rather
							// than refused.
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}

						// get the dvr stream manager
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance,
								dvrStreamType, streamNameParts.resolvedName, isRepeater == false);
						// check to see if stream manager is available
						if (dvrStreamManager == null)
						{
							// For repeaters a missing manager, store or packetizer only means "not
							// yet". isReady parks the request, and service replays it on later
							// keep-alives until requestTimeout expires. Non-repeaters log a
							// warning and get 404.
							if (isRepeater)
							{
								// keep the request pending and retry it later
								reqInfo.isReady = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(
										String.format(JSON.getChars("", 53 + 42),
												Base64.lastIndexOf(533 / 85, ""),
												reqInfo.requestUrl, streamNameParts.resolvedName));
							}
							break checkAvailability;
						}

						// The version name is taken or determined through a phantom session, so
						// the probe does not fix a version on any real session.
						String versionName = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpRequest), streamNameParts.resolvedName);
						
						// check the stream store for the given version
						IDvrStreamStore dvrStreamReader = dvrStreamManager.getStreamStore(versionName);

						if (dvrStreamReader == null || !dvrStreamReader.isLoaded())
						{
							if (isRepeater)
							{
								// keep the request pending and retry it later
								reqInfo.isReady = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(
										String.format(Base64.lastIndexOf(15 * 43, ""),
												Base64.lastIndexOf(15 * 31, ""),
												reqInfo.requestUrl, versionName));
							}
							break checkAvailability;
						}

						segmentData = JSON.getChars("", 33 * 43);
					}
					else if (isLiveStream)
					{
						MediaStreamMap mediaStreams = reqInfo.appInstance.getStreams();

						if (isRepeater)
						{
							startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
						}

						// if stream packetizer exists we can proceed
						if (mediaStreams.getLiveStreamPacketizer(
								streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								// keep the request pending and retry it later
								reqInfo.isReady = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 37 * 49) + reqInfo.requestUrl
										+ JSON.getChars("", -56 - -55)
										+ streamNameParts.resolvedName);
							}
							break checkAvailability;
						}

						segmentData = JSON.getChars("", 25 - 39);
					}
					else
					{
						if (!doesFileExist(reqInfo.appContext, reqInfo.streamName,
								streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;

						segmentData = Base64.lastIndexOf(37 * 61, "");
					}

					// set response headers
					httpResponse.setHeader(JSON.getChars("", 834 / 138), playlistMimeType);
					httpResponse.setHeader(JSON.getChars("", 35 * 35), reqInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(JSON.getChars("", 61 - -27), getHTTPDate());

					// check to see if we have segment data to send
					if (segmentData != null)
						setResponseBody(segmentData.getBytes(), ((HTTPStreamerRequest) httpRequest).getByteRange(),
								(HTTPStreamerResponse) httpResponse);

					reqInfo.isValid = true;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-42 - 7, ""), e);
			}
		}

		// on failure either keep the request pending or answer with 404
		if (!reqInfo.isValid)
		{
			if (reqInfo.isReady)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
			}
		}
	}
	
	/**
	 *
	 * Support methods
	 *
	 */

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession tmpSession = httpSession;
		if (tmpSession == null)
		{
			tmpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
			{
				tmpSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return tmpSession;
	}

	/**
	 * Logger key for onPlaylist and onMediaFile. It is the same class as loggerClass.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer>	CLASS								= HTTPStreamerAdapterCupertinoStreamer.class;


	/**
	 * Builds a master playlist or a chunk list. After parsing, the license check and
	 * getOrCreateSession, the method resolves the stream, prepares DVR playlist state, checks
	 * repeater readiness, validates the session, and then produces the text from the transcoder
	 * destinations, a generated master listing, a DVR store, a live packetizer or a file index.
	 * Placeholders are replaced last, and the body may be gzip-compressed. Every failure leaves
	 * the labelled block and reaches the pending-or-404 tail.
	 */
	public void onPlaylist(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.getChars("", 14 + 112));

		// The context records the request, the relative-URL settings and the request type.
		// notifyStreamerRequest later hands it to application modules.
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequest(req);

		done:
		{
			try
			{
				if (info.parseRequest(req, Base64.lastIndexOf(60 + 87, "")) == true)
				{
					if (info.appContext != null)
					{
						requestContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
						requestContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
					}

					// request type: 2 for a chunk list, 1 for a playlist
					if (info.streamingUrl.isChunkList())
						requestContext.setRequestType(2);
					else
						requestContext.setRequestType(1);

					// set the media stream base thread storage context
					setThreadContext(info.appInstance);

					// The stream-domain string identifies the requested stream. Sessions created
					// with stream-domain protection may only serve streams whose domain strings
					// they hold, which addStreamDomainStrs extends.
					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

					// The URL is tried first and the query string second, so an id in the URL wins
					// when both carry one.
					String httpSessionId = parseSessionId(info.requestUrl, info.queryStr);

					boolean isHttpOriginOn = info.appContext.isHTTPOriginOn();

					// check http origin license
					if (isHttpOriginOn && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck) > 5000))
					{
						lastHTTPOriginLicenseCheck = currentTimeMillis;
						try
						{
							String key = (String) MediaStreamBase.sinfo.get("");
							String licenseStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);

							if (licenseStr.indexOf(JSON.getChars("", 104 + 61) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(58 - -30, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception ex)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					boolean isMasterPlaylist = (!info.streamingUrl.isChunkList());
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					// Besides deciding whether this is a DVR request, useDvrPlaylist replaces the
					// shared DVR start and duration parameter names. Calls made after this point
					// see the new names.
					boolean isDvr = useDvrPlaylist(info.appInstance, info.queryParams, info);
					String dvrAlias = determineDvrId(isDvr, isRepeater);

					// didCreate tells whether this request created the session. Only a new session
					// gets its stream name, extension and DVR info set below, so later requests
					// keep what the first one set.
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, info.appContext, httpSessionId, streamDomainStr, isHttpOriginOn, isDvr, currentTimeMillis);
					IHTTPStreamerSession session = sessionResponse.httpStreamerSession;
					boolean isNewSession = sessionResponse.didCreate;

					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment = null;

					// Caption language and file-name choices from the query string. They go into
					// every getIndex call so the index can serve the matching captions.
					TimedTextRequest ttreq = buildCaptionRequest(info);

					// resolve the requested stream name
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session, req), info.appInstance, isRepeater, info.streamName);

					if (streamNameParts.resolvedName != null)
					{
						if (session == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(35 * 55, "") + info.requestUrl + Base64.lastIndexOf(56 - -40, "") + info.appName + "" + info.appInstanceName);
						}
						else
						{
							// For DVR repeaters the repeat is started before the stores are looked
							// up. With content type 2 every stream name listed by the index is
							// repeated, and the loop stops at the first name that does not
							// resolve. Otherwise only the requested stream is repeated.
							if (isDvr && isRepeater)
							{
								HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
								if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, ttreq, null);
									if (index != null)
									{
										List<String> streamNames = index.getStreamNames();

										for (int i = 0; i < streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);

											HTTPStreamerStreamNameParts partNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);
											if (partNameParts.resolvedName == null)
												break;

											if (isRepeater)
												startDvrRepeat(info.appContext, partNameParts.repeaterName);
										}
									}
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break done;

									if (isRepeater)
										startDvrRepeat(info.appContext, streamNameParts.repeaterName);
								}
							}

							if (isDvr)
							{
								// get request and alignment from session
								if (!isNewSession)
								{
									if (session != null)
									{
										DvrSessionInfo dvrInfo = session.getDvrSessionInfo();
										if (dvrInfo != null)
										{
											dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
											playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(session);
										}
									}
								}
								// get request and alignment from dvr store manager
								else if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									if (doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, session))
									{
										HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
										IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, ttreq, null);
										List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
										List<Long> streamBitrates = new ArrayList<Long>();
										if (index != null)
										{
											List<Long> streamNamesRawBitrates = index.getStreamBitrates();
											List<String> streamNamesRawNames = index.getStreamNames();
											// streamStores and streamBitrates are only appended
											// together, and only when a store is loaded, so
											// position i in one always matches position i in the
											// other. A missing manager or an unloaded store skips
											// that rendition instead of failing the request,
											// though for repeaters it still marks the request as
											// ready to be parked.
											for (int i = 0; i < streamNamesRawNames.size(); i++)
											{
												String dvrName = streamNamesRawNames.get(i);
												long partBitrate = streamNamesRawBitrates.get(i);

												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
												if (dvrStreamManager == null)
												{
													if (isRepeater)
														info.isReady = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 4 + 29), JSON.getChars("", 788 / 127), info.requestUrl, dvrName));
													continue;
												}

												String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

												if (dvrStreamStore != null && dvrStreamStore.isLoaded())
												{
													streamStores.add(dvrStreamStore);
													streamBitrates.add(Long.valueOf(partBitrate));
												}
												else
												{
													if (isRepeater)
														info.isReady = true;
													else
														WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 698 / 127), Base64.lastIndexOf(57 + 36, ""), info.requestUrl, dvrName, dvrVersion));
												}
											}

											if (!streamStores.isEmpty())
											{
												// get request
												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStores, info.queryParams);

												// get alignment
												if (playlistAlignment == null)
												{
													playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, streamBitrates, streamStores);
												}
											}
										}
									}
								}
								else
								{
									IDvrStreamStore dvrStreamStore = null;
									String dvrName = streamNameParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
									if (dvrStreamManager == null)
									{
										if (isRepeater)
											info.isReady = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(30 + 78, ""), Base64.lastIndexOf(501 / 162, ""), info.requestUrl, dvrName));
										break done;
									}

									String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
									dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

									if (dvrStreamStore != null && dvrStreamStore.isLoaded())
									{
										// set request
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
									}
									else
									{
										if (isRepeater)
											info.isReady = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(-9 - 32, ""), Base64.lastIndexOf(89 + 21, ""), info.requestUrl, dvrName, dvrVersion));
										break done;
									}
								}

								// check if stream ready
								if (info.isReady)
								{
									break done;
								}
							}

							// set the stream name
							if (isNewSession)
							{
								session.setStreamExt(streamNameParts.streamExt);
								session.setStreamName(streamNameParts.resolvedName);
							}

							// set the request and alignment
							if (isDvr && (session != null && (isNewSession || session.getDvrSessionInfo() == null)))
							{
								String alignmentId = null;
								if (playlistAlignment != null)
									alignmentId = playlistAlignment.getId();

								session.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrAlias, null, dvrPlaylistRequest, alignmentId));
							}

							// The query string copied into playlist URLs is passed through the
							// application context's filter first and then through
							// filterQueryParameters. This removes play-window, rendition, grouping
							// and token parameters, which the templates add back separately.
							String queryStr = HTTPUtils.assembleQueryStr(filterQueryParameters(info.appInstance, info.appContext.filterQueryStr(info.queryParams)));

							// Add this session to the TCP session
							if (session != null)
								session.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

							// check if the steam exists on repeater
							if (isDvr && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								// start dvr repeat
								if (isRepeater)
									startDvrRepeat(info.appContext, streamNameParts.repeaterName);

								IDvrStreamStore dvrStreamStore = null;
								String dvrName = streamNameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, false);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										info.isReady = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 155 / 40), JSON.getChars("", 112 - 95), info.requestUrl, dvrName));
									break done;
								}

								String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
								dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
										info.isReady = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(19 * 39, ""), JSON.getChars("", -16 - -4), info.requestUrl, dvrName, dvrVersion));
									break done;
								}

							}
							// check if the live steam is active
							else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
							{
								MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
								// start live stream repeat
								if (isRepeater)
									startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

								if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
								{
									if (isRepeater)
										info.isReady = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(53 * 5, "") + info.requestUrl + Base64.lastIndexOf(9 * 33, "") + streamNameParts.resolvedName);
									break done;
								}
							}

							// Both flags start false, so a null session is always answered with
							// 403 and the first warning below.
							boolean isSessionActive = false;
							boolean isSessionValidated = false;

							if (session != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.getChars("", 53 * 29), session, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
								isSessionValidated = sessionValid.isValidated;
								isSessionActive = sessionValid.isActive;
							}

							// These 403 answers set isValid so the tail does not replace the
							// response with 404.
							if (isSessionValidated == false)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 491 / 131) + info.requestUrl + Base64.lastIndexOf(923 / 194, ""));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
								info.isValid = true;
							}
							else if (isSessionActive == false)
							{
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
								info.isValid = true;
							}
							else
							{
								// The create notification fires at most once per session, because
								// the session clears the flag when it is read. The per-request
								// notification follows on every request.
								if (session.getAndClearNotifyCreate())
									notifySessionCreate(session, info.appInstance);

								notifyStreamerRequest((HTTPStreamerSessionCupertino) session, info.appInstance, requestContext);

								// The play window starts from the session's values and is
								// overridden by whatever the URL or query supplied. A value that
								// is not a number is ignored: a start of "abc" keeps the session's
								// start, and a session-less default duration of -1 stays -1.
								long playStart = session == null ? 0 : session.getPlayStart();
								long playDuration = session == null ? -1 : session.getPlayDuration();
								long playSeek = session == null ? 0 : session.getPlaySeek();
								String ngrp = session == null ? null : session.getVODTranscodeNGRP();

								if (info.ngrpStr != null)
									ngrp = info.ngrpStr;
								if (info.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(info.playStartStr);
									}
									catch (Exception ex)
									{
									}
								}

								if (info.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(info.playDurationStr);
									}
									catch (Exception ex)
									{
									}
								}

								if (info.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(info.playSeekStr);
									}
									catch (Exception ex)
									{
									}
								}

								// Refusal, redirect and stream-domain protection are checked in
								// that order. The application's modules may have set the first two
								// during the notification above.
								if (session.isAcceptSession() == false)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 109 + 109) + info.requestUrl + JSON.getChars("", 550 / 109) + session.getSessionId() + "");
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
									info.isValid = true;
								}
								else if (session.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(73 - 44, "") + info.requestUrl + Base64.lastIndexOf(-31 - 20, "") + session.getSessionId() + Base64.lastIndexOf(29 * 15, "") + session.getRedirectSessionURL());
									session.doSessionRedirect(resp);
									info.isValid = true;
								}
								else if (!session.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(48 + 45, "") + info.requestUrl + JSON.getChars("", -54 - 12) + session.getSessionId() + JSON.getChars("", 357 / 54) + streamDomainStr + Base64.lastIndexOf(45 - -63, "") + session.validStreamDomainToString());
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
									info.isValid = true;
								}
								else
								{
									// Collects the body and the post-processing options.
									// useModifier turns on placeholder replacement. useGzip is
									// only turned on by the DVR chunk-list path, and gzipThreshold
									// 4000 is the default size it must exceed.
									String playlist = "";
									boolean useModifier = false;
									boolean isEmptyPlaylist = false;
									boolean useGzip = false;
									int gzipThreshold = 4000;
									IHTTPStreamerCupertinoIndex index = null;

									// For content type 2 the index is fetched with the full play
									// window. A missing file or index ends the request. A found
									// index extends the session's allowed stream domains and locks
									// the repeated streams, with the live or DVR packetizer and
									// repeater pair depending on the request type.
									if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, session))
											break done;

										HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
										index = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);

										if (index == null)
											break done;

										if (session != null)
										{
											session.addStreamDomainStrs(index.getStreamNamesRaw());

											if (isRepeater && !isDvr)
												session.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvr && isRepeater)
												session.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
									}

									// With no bitrate on a content type 2 stream, the index writes
									// the playlist itself, as a master or a chunk list according
									// to the rendition. The user query string from the session is
									// appended after the filtered one.
									if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										String configQueryStr = session.getUserQueryStr();
										if (configQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += configQueryStr;
										}

										if (index == null)
											break done;

										playlist = index.getPlaylistStr(info.rendition);

										useModifier = true;
									}
									else if (isMasterPlaylist)
									{
										String configQueryStr = session.getUserQueryStr();
										if (configQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += configQueryStr;
										}

										boolean autoCreate = info.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
										boolean calcBitrates = info.appContext.isCalculatePlaylistBitrates();
										boolean calcCodec = info.appContext.isCalculateCodecs();
										boolean calcResolution = info.appContext.isCalculateResolution();

										boolean isRelativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();

										boolean isSetPlaylistNameToStreamName = info.appContext.isSetPlaylistNameToStreamName();
										// A key-frame-only variant is offered only for file
										// playback, never for live or DVR.
										boolean addKeyFrameOnlyPlaylist = (isLive || isDvr) ? false : info.appContext.isCreateKeyFrameOnlyPlaylist();
										int extXVersion = info.appContext.getExtXVersion();
										int codecStringFormatId = info.appContext.getCodecStringFormatId();
										info.appContext.isFloatingPointDurations();
										int bitrate = info.appContext.getDefaultVideoBitrate();
										int calculatedAudioBitrateValue = info.appContext.getDefaultAudioBitrate();
										int calculatedVideoBitrateValue = info.appContext.getDefaultVideoBitrate();
										int calculatedKeyFrameBitrateValue = 0;
										int dvrAudioBitrate = calculatedAudioBitrateValue;
										int dvrBitrate = bitrate;
										// The configured chunk-list name is substituted into a
										// fixed template. That result is then substituted into
										// each variant's URL template.
										String chunklistName = Base64.lastIndexOf(55 + 37, "").replace("", info.appContext.getChunklistName());
										int maxCalulatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
										int maxCalulatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
										int calculatedBitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();
										int sourceProgramId = info.appContext.getPlaylistProgramId();
										String closedCaptionsValue = info.appContext.getClosedCaptionValue();

										String resolutionModifier = "";
										String codecModifier = "";
										String audioCodecModifier = "";
										String videoCodecModifier = "";
										String subtitlesModifier = "";
										String closedCaptionsModifier = "";

										// A configured closed-caption value is quoted unless it
										// equals one reserved word, ignoring case. The result is
										// attached to the main and audio variant lines.
										if (closedCaptionsValue != null)
										{
											String captionsValue = closedCaptionsValue;
											if (!captionsValue.toLowerCase(Locale.ENGLISH).equals(JSON.getChars("", 70 + 98)))
												captionsValue = "" + captionsValue + "";

											closedCaptionsModifier = JSON.getChars("", 85 + 3) + captionsValue;
										}

										ITimedTextProviderWebVTT webvttCaptionProvider = null;
										ITimedTextProviderCEA608 cea608CaptionProvider = null;
										List<String> captionLanguages = null;

										// check for transcoded playlist
										TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
										// A transcoder VOD session lists its destinations in their
										// stored order. The list is built only when getIndex
										// returns an index; otherwise playlist stays empty and the
										// request goes to the repeater-or-404 tail.
										if (transcoderVODSession != null)
										{
											if (((HTTPStreamerSessionCupertino) session).getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp) != null)
											{
												Object lock = transcoderVODSession.getLock();
												StringBuffer sb = new StringBuffer();
												sb.append(JSON.getChars("", 762 / 232));

												if (extXVersion > 0)
													sb.append(JSON.getChars("", -23 - 23).replace("", extXVersion + "") + "\n");

												// The transcoder session's lock object is held while
												// its order list and destination map are read, which
												// excludes any other code that synchronizes on the
												// same object.
												synchronized (lock)
												{
													List<String> order = session.getTranscoderVODIndexDestinationsOrder();
													Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> trancoderVODIndexDestinationsMap = session.getTranscoderVODIndexDestinationsMap();
													for (String key : order)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex transcoderVODDestinationIndex = trancoderVODIndexDestinationsMap.get(key);
														// A key in the order list that has no destination
														// entry is skipped rather than ending the listing.
														if (transcoderVODDestinationIndex == null)
															continue;

														String codecStr = transcoderVODDestinationIndex.codecStr;
														String resolutionStr = transcoderVODDestinationIndex.resolutionStr;

														// Empty codec or resolution strings add nothing.
														// Non-empty ones are wrapped in their attribute
														// text.
														if (codecStr.length() > 0)
															codecStr = JSON.getChars("", 55 * 41) + codecStr + "";
														if (resolutionStr.length() > 0)
															resolutionStr = JSON.getChars("", 92 - 57) + resolutionStr;

														String s = "";

														// A program id of 0 or more is written into the
														// variant line. A negative id leaves that attribute
														// out.
														if (sourceProgramId >= 0)
														{
															s = Base64.lastIndexOf(35 - 4, "") + sourceProgramId + "";
														}

														sb.append(Base64.lastIndexOf(31 * 19, "") + s + Base64.lastIndexOf(23 * 43, "") + key + codecStr + resolutionStr + "\n");

														// Absolute and relative URL templates differ only in
														// form. Both are filled with the chunk-list name,
														// the destination key and a rendition marker.
														String indexItem;
														if (!isRelativePlaylistPlaylists)
															indexItem = Base64.lastIndexOf(80 + 70, "");
														else
															indexItem = Base64.lastIndexOf(646 / 116, "");
														indexItem = indexItem.replace(Base64.lastIndexOf(16 + 44, ""), chunklistName + JSON.getChars("", 5 + 117)).replace(Base64.lastIndexOf(-19 - 28, ""), Base64.lastIndexOf(43 * 55, "") + key);

														// The audio-only flag wins over video-only, which
														// wins over key-frame-only, so each destination line
														// carries at most one rendition marker.
														String keyFrameOnlyModifier = "";
														if (transcoderVODDestinationIndex.addAudioOnlyParam)
															keyFrameOnlyModifier = JSON.getChars("", 57 * 21);
														else if (transcoderVODDestinationIndex.addVideoOnlyParam)
															keyFrameOnlyModifier = JSON.getChars("", 60 - 45);
														else if (transcoderVODDestinationIndex.addKeyFrameOnlyParam)
															keyFrameOnlyModifier = JSON.getChars("", 57 - 61);

														indexItem = indexItem.replace(JSON.getChars("", -12 - 55), keyFrameOnlyModifier).replace(Base64.lastIndexOf(-65 - 35, ""), "").replace(Base64.lastIndexOf(1 - 36, ""), "");

														sb.append(indexItem + "\n");
													}
												}

												playlist = sb.toString();

												// define the modifier
												useModifier = true;
											}
										}
										else
										{
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;

											boolean isAudioOnly = false;
											boolean isVideoOnly = false;
											boolean isAudioVideo = true;

											IHTTPStreamerCupertinoIndex index1 = null;

											// Stream details are gathered only when automatic
											// multi-bitrate creation or bitrate calculation is
											// enabled. Otherwise the context's defaults are used
											// for bitrates, and codec and resolution modifiers
											// stay empty.
											if (autoCreate || calcBitrates)
											{
												if (isDvr)
												{
													if (isRepeater)
														startDvrRepeat(info.appContext, streamNameParts.repeaterName);

													String dvrName = streamNameParts.resolvedName;

													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															info.isReady = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(6 + 110, ""), JSON.getChars("", 2 + 49), info.requestUrl, dvrName));
													}
													else
													{
														String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															IDvrManifest manifest = dvrStreamStore.getManifest();
															// The cached playlist request is converted to the
															// store's time scale before codec entries and
															// bitrates are looked up at its start.
															DvrPlaylistRequest conformPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

															// For DVR this flag means "offer an audio-only
															// alternative". It follows the auto-create setting
															// and is cleared when the store has no video.
															isAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																isAudioOnly = false;

															// sample types: 8 audio, 9 video
															String audioCodecInfoText = null;
															if (dvrStreamStore.hasAudio())
															{
																// The audio codec is read at the playlist start
																// time, while the video codec below is read at time
																// 0.
																DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(conformPlaylistRequest.getPlaylistStart());
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	audioCodecInfoText = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry) codecEntry).getAudioCodec());
																}

																// 8 selects audio samples and 9 video. dvrBitrate
																// becomes the audio rate here and gains the video
																// rate below: with 128000 audio and 2000000 video it
																// ends at 2128000, and dvrAudioBitrate stays 128000.
																dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, conformPlaylistRequest.getPlaylistStart());
																dvrBitrate = dvrAudioBitrate;
															}

															String videoCodecInfoText = null;
															String resolutionInfoText = null;
															if (dvrStreamStore.hasVideo())
															{
																DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo codecInfoVideo = ((DvrManifestCodecEntry) codecEntry).getVideoCodec();
																	videoCodecInfoText = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId, false);
																	resolutionInfoText = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
																}

																dvrBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, conformPlaylistRequest.getPlaylistStart());
															}

															// The combined codec attribute lists video before
															// audio when both are known, and just the one that
															// is known otherwise. Separate audio and video
															// modifiers are also kept for the alternative
															// variant lines.
															String codecInfoText;
															if (videoCodecInfoText != null && audioCodecInfoText != null)
																codecInfoText = videoCodecInfoText + "" + audioCodecInfoText;
															else if (videoCodecInfoText != null)
																codecInfoText = videoCodecInfoText;
															else if (audioCodecInfoText != null)
																codecInfoText = audioCodecInfoText;
															else
																codecInfoText = null;

															if (audioCodecInfoText != null)
																audioCodecModifier = Base64.lastIndexOf(23 * 41, "") + audioCodecInfoText + "";
															if (videoCodecInfoText != null)
																videoCodecModifier = Base64.lastIndexOf(1645 / 251, "") + videoCodecInfoText + "";

															String resolutionStr = resolutionInfoText;

															if (codecInfoText != null)
																codecModifier = JSON.getChars("", 529 / 158) + codecInfoText + "";
															if (resolutionStr != null)
																resolutionModifier = Base64.lastIndexOf(61 - -34, "") + resolutionStr;
														}
														else
														{
															// An unloaded store does not stop the listing for
															// non-repeaters: the warning is logged, the defaults
															// stay in place and the master playlist is still
															// built. For repeaters the ready flag ends the
															// request right after this block.
															if (isRepeater)
																info.isReady = true;
															else
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(99 + 42, ""), JSON.getChars("", 91 + 101), info.requestUrl, dvrName, dvrVersion));
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
													if (isRepeater)
														startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

													ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);

													if (streamPacketizer == null)
													{
														if (isRepeater)
															info.isReady = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 29 + 91) + info.requestUrl + Base64.lastIndexOf(45 * 11, "") + streamNameParts.resolvedName);
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) streamPacketizer;

														// The live caption provider is used only if it
														// supports the interface that matches the
														// packetizer's caption target, WebVTT or CEA-608.
														// Its expected languages drive the caption entries
														// written below.
														ILiveTimedTextProvider liveCaptionProvider = liveStreamPacketizerCupertino.getCaptionProvider();
														if (liveCaptionProvider != null)
														{
															if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
															{
																if (liveCaptionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
																{
																	webvttCaptionProvider = (ITimedTextProviderWebVTT) liveCaptionProvider;
																	captionLanguages = liveCaptionProvider.getExpectedLanguages();
																}
															}
															else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608())
															{
																if (liveCaptionProvider.supportsInterface(ITimedTextProviderCEA608.class))
																{
																	cea608CaptionProvider = (ITimedTextProviderCEA608) liveCaptionProvider;
																	captionLanguages = liveCaptionProvider.getExpectedLanguages();
																}
															}
														}

														// is audio only
														isAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();

														// is video only
														isVideoOnly = liveStreamPacketizerCupertino.isVideoOnlyRendition();

														// is audio video
														isAudioVideo = liveStreamPacketizerCupertino.isAudioVideoRendition();

														// build the codec string
														if (isAudioVideo)
														{
															// With both audio and video, one combined codec
															// string is used. Otherwise the attribute is
															// assembled from whichever of the separate audio and
															// video strings exist.
															String codecStr = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatId);
															if (codecStr != null)
																codecModifier = JSON.getChars("", 13 * 17) + codecStr + "";
														}
														else
														{
															String audioCodecStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
															String videoCodecStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);

															if (audioCodecStr != null && videoCodecStr != null)
															{
																codecModifier = Base64.lastIndexOf(121 + 38, "") + videoCodecStr + "" + audioCodecStr + "";
															}
															else if (audioCodecStr != null)
															{
																codecModifier = Base64.lastIndexOf(43 * 19, "") + audioCodecStr + "";
															}
															else if (videoCodecStr != null)
															{
																codecModifier = JSON.getChars("", 102 + 95) + videoCodecStr + "";
															}
														}

														// split codec modifier
														String audioCodecStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
														if (audioCodecStr != null)
															audioCodecModifier = Base64.lastIndexOf(-11 - 63, "") + audioCodecStr + "";

														String videoCodecStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);
														if (videoCodecStr != null)
															videoCodecModifier = Base64.lastIndexOf(479 / 96, "") + videoCodecStr + "";

														String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();
														if (resolutionStr != null)
															resolutionModifier = Base64.lastIndexOf(15 - 31, "") + resolutionStr;
													}
												}
												else
												{
													boolean isFile = doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, session);

													if (isFile)
													{
														HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
														index1 = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);

														if (index1 != null)
														{
															// WebVTT languages are used only from extended
															// version 3 on. A CEA-608 provider, when present,
															// replaces the language list.
															webvttCaptionProvider = index1.getWebVTTCaptionProvider();
															if (webvttCaptionProvider != null && extXVersion >= 3)
															{
																TimedTextRepresentation ttr = webvttCaptionProvider.getTimedTextRepresentation();
																if (ttr != null)
																	captionLanguages = ttr.getLanguageKeys();
															}

															cea608CaptionProvider = index1.getCEA608CaptionProvider();
															if (cea608CaptionProvider != null)
															{
																TimedTextRepresentation ttr = cea608CaptionProvider.getTimedTextRepresentation();
																if (ttr != null)
																	captionLanguages = ttr.getLanguageKeys();
															}

															isAudioOnly = index1.getAudioBitrate() > 0 && index1.getVideoBitrate() > 0;

															// build the codec string
															String codecStr = index1.getCodecsStr(codecStringFormatId);
															if (codecStr != null)
																codecModifier = JSON.getChars("", 57 * 19) + codecStr + "";

															// split codec modifier
															String audioCodecStr = index1.getCodecsAudioStr(codecStringFormatId);
															if (audioCodecStr != null)
																audioCodecModifier = Base64.lastIndexOf(470 / 127, "") + audioCodecStr + "";

															String videoCodecStr = index1.getCodecsVideoStr(codecStringFormatId);
															if (videoCodecStr != null)
																videoCodecModifier = JSON.getChars("", 97 + 33) + videoCodecStr + "";

															String resolutionStr = index1.getResolutionStr();
															if (resolutionStr != null)
																resolutionModifier = Base64.lastIndexOf(342 / 93, "") + resolutionStr;

															// A key-frame-only variant needs both a positive
															// video bitrate and a positive key-frame bitrate. If
															// either is missing, the variant is dropped.
															calculatedKeyFrameBitrateValue = index1.getKeyFrameOnlyBitrate();

															if (index1.getVideoBitrate() <= 0 || calculatedKeyFrameBitrateValue <= 0)
																addKeyFrameOnlyPlaylist = false;
														}
													}
													// For file playback a missing file ends the request.
													// A file whose index could not be built still
													// produces a master listing with default values.
													if (!isFile)
													{
														break done;
													}
												}
											}

											// check if stream ready
											if (info.isReady)
											{
												break done;
											}

											// The measured bitrate is scaled by the adjustment
											// factor as a percentage and capped when a positive
											// maximum is set. Example: 2000000 with factor 110
											// gives 2200000, and a maximum of 2000000 lowers it to
											// 2000000. A value of 0 keeps the default video
											// bitrate.
											if (useCalculatedVideoBitrate)
											{
												long calcVideoBitrate = 0;

												if (liveStreamPacketizerCupertino != null)
													calcVideoBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
												else if (isDvr)
													calcVideoBitrate = dvrBitrate;
												else if (index1 != null)
													calcVideoBitrate = index1.getAudioBitrate() + index1.getVideoBitrate() + index1.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

												if (calcVideoBitrate > 0)
													calcVideoBitrate = calcVideoBitrate * calculatedBitrateAdjustmentFactor / 100L;

												if (calcVideoBitrate > 0)
												{
													bitrate = (int) calcVideoBitrate;

													if (maxCalulatedVideoBitrate > 0 && bitrate > maxCalulatedVideoBitrate)
														bitrate = maxCalulatedVideoBitrate;
												}
											}

											// The audio rate is computed the same way. For file
											// playback the ID3 rate is included with the audio,
											// and a positive cap also applies.
											if (useCalculatedAudioBitrate)
											{
												long calcAudioBitrate = 0;

												if (liveStreamPacketizerCupertino != null)
													calcAudioBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
												else if (isDvr)
													calcAudioBitrate = dvrAudioBitrate;
												else if (index1 != null)
													calcAudioBitrate = index1.getAudioBitrate() + index1.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());

												if (calcAudioBitrate > 0)
													calcAudioBitrate = calcAudioBitrate * calculatedBitrateAdjustmentFactor / 100L;

												if (calcAudioBitrate > 0)
												{
													calculatedAudioBitrateValue = (int) calcAudioBitrate;

													if (maxCalulatedAudioBitrate > 0 && calculatedAudioBitrateValue > maxCalulatedAudioBitrate)
														calculatedAudioBitrateValue = maxCalulatedAudioBitrate;
												}
											}

											// The separate video-only rate can only come from a
											// live packetizer. DVR and file playback keep the
											// default video bitrate for video-only lines.
											if (useCalculatedVideoBitrate)
											{
												long calcVideoBitrate = 0;

												if (liveStreamPacketizerCupertino != null)
													calcVideoBitrate = liveStreamPacketizerCupertino.getCalculatedVideoBitrate();

												if (calcVideoBitrate > 0)
												{
													calculatedVideoBitrateValue = (int) calcVideoBitrate;

													if (maxCalulatedVideoBitrate > 0 && calculatedVideoBitrateValue > maxCalulatedVideoBitrate)
														calculatedVideoBitrateValue = maxCalulatedVideoBitrate;
												}
											}

											// Turning codec or resolution calculation off clears
											// the gathered strings, so no attribute reaches any
											// variant line.
											if (!calcCodec)
											{
												codecModifier = "";
												audioCodecModifier = "";
												videoCodecModifier = "";
											}

											if (!calcResolution)
												resolutionModifier = "";

											StringBuffer sb = new StringBuffer();
											sb.append(JSON.getChars("", 112 + 92));

											if (extXVersion > 0)
												sb.append(Base64.lastIndexOf(31 * 35, "").replace("", extXVersion + "") + "\n");

											// Only file playback announces a start offset, in
											// seconds: a playSeek of 12500 ms is written as 12.5.
											// Whether the offset is marked precise follows the
											// context setting.
											if (playSeek > 0 && !isDvr && !isLive)
											{
												String playSeekStr = playSeek / 1000.0 + "";
												sb.append(JSON.getChars("", 57 * 3) + playSeekStr + JSON.getChars("", 671 / 185) + (info.appContext.isPreciseStartValue() ? Base64.lastIndexOf(34 - 1, "") : JSON.getChars("", 73 + 53)) + "\n");
											}

											// create the subtitle group
											if (webvttCaptionProvider != null && captionLanguages != null && extXVersion >= 3)
											{
												boolean foundCaptionsForTimedRange = true;

												if (isLive)
												{
													LiveStreamPacketizerCupertino lspc = (LiveStreamPacketizerCupertino) info.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
													foundCaptionsForTimedRange = lspc.hasCaptionChunks();
												}

												if (foundCaptionsForTimedRange && captionLanguages.isEmpty() == false)
												{
													String groupId = info.appContext.getSubtitleGroupName();
													boolean first = true;
													boolean isDefault = false;
													for (String language : captionLanguages)
													{
														String playlistFilename = Base64.lastIndexOf(55 * 41, "").replace("", new StringBuilder().append(info.appContext.getSubtitleListName()).append("").append("").append(language).toString()) + Base64.lastIndexOf(612 / 105, "");
														String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
														sb.append(String.format(Base64.lastIndexOf(150 / 50, ""), groupId, languageName, isDefault ? JSON.getChars("", 76 + 40) : Base64.lastIndexOf(1032 / 247, ""), first ? JSON.getChars("", 50 - 47) : JSON.getChars("", 377 / 89), playlistFilename, language) + "\n");
													}

													subtitlesModifier = Base64.lastIndexOf(-48 - -17, "") + groupId + "";
												}
											}
											// create the closed caption group
											else if (cea608CaptionProvider != null)
											{
												String name = JSON.getChars("", 30 - 54);
												boolean first = true;
												if (!captionLanguages.isEmpty())
												{
													String language = captionLanguages.get(0);
													String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(language);
													String twoLetterLanguage = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(language);
													if (twoLetterLanguage != null)
														language = twoLetterLanguage;
													sb.append(String.format(JSON.getChars("", 111 + 32), name, languageName, first ? JSON.getChars("", 499 / 77) : JSON.getChars("", 90 + 37), language) + "\n");
												}
											}

											// build alternate group streaming rendition
											String videoPlaylistFilename;
											if (!isRelativePlaylistPlaylists)
												videoPlaylistFilename = JSON.getChars("", 82 - 70);
											else
												videoPlaylistFilename = Base64.lastIndexOf(5 * 47, "");
											videoPlaylistFilename = videoPlaylistFilename.replace(Base64.lastIndexOf(13 * 25, ""), chunklistName + Base64.lastIndexOf(57 - -40, "")).replace(JSON.getChars("", 161 / 51), "").replace(Base64.lastIndexOf(20 - 5, ""), "");

											String audioPlaylistFilename = "";
											if (isAudioOnly)
											{
												String audioPlaylistTemplate;
												if (!isRelativePlaylistPlaylists)
													audioPlaylistTemplate = JSON.getChars("", 256 / 77);
												else
													audioPlaylistTemplate = Base64.lastIndexOf(27 * 53, "");
												audioPlaylistFilename = audioPlaylistTemplate.replace(Base64.lastIndexOf(8 - 50, ""), chunklistName + Base64.lastIndexOf(-29 - 45, "")).replace(JSON.getChars("", 115 - 109), "").replace(Base64.lastIndexOf(290 / 58, ""), "").replace(Base64.lastIndexOf(51 * 63, ""), "");
											}

											String keyFrameOnlyPlaylistFilename = "";
											if (addKeyFrameOnlyPlaylist)
											{
												String keyFrameOnlyPlaylistTemplate;
												if (!isRelativePlaylistPlaylists)
													keyFrameOnlyPlaylistTemplate = Base64.lastIndexOf(220 / 32, "");
												else
													keyFrameOnlyPlaylistTemplate = JSON.getChars("", 59 * 55);
												keyFrameOnlyPlaylistFilename = keyFrameOnlyPlaylistTemplate.replace(JSON.getChars("", 86 - 14), chunklistName + JSON.getChars("", 21 * 17)).replace(Base64.lastIndexOf(728 / 142, ""), "").replace(Base64.lastIndexOf(-38 - 56, ""), "").replace(JSON.getChars("", -37 - -47), "");
											}

											String isAudioOnlyValue = "";
											String isAudioNotOnlyValue = "";

											if (isSetPlaylistNameToStreamName)
											{
												String playlistName = JSON.getChars("", 5 - 32) + info.streamName + "";
											}

											String streamInf = JSON.getChars("", 37 - -16) + bitrate;

											// The audio-only alternative is added only when
											// auto-create is on, an audio-only track exists, and
											// the request is not already for the audio-only
											// rendition.
											boolean addAudioOnly = autoCreate && isAudioOnly && !info.rendition.isAudioOnly();
											boolean addKeyFrameOnly = addKeyFrameOnlyPlaylist && calculatedKeyFrameBitrateValue > 0;

											if (!isAudioVideo)
											{
												// A stream that is both audio-only and video-only is
												// listed as a separate audio rendition plus a main
												// line whose bandwidth is the sum of both: 128000
												// audio and 2000000 video gives 2128000.
												if (isAudioOnly && isVideoOnly)
												{
													sb.append(new StringBuilder().append(Base64.lastIndexOf(36 - 1, "")).append(info.streamName).append(Base64.lastIndexOf(108 - 47, "")).append(JSON.getChars("", 293 / 73)).append("").append(Base64.lastIndexOf(25 * 39, "")).append(audioPlaylistFilename).append("").append("\n").toString());

													isAudioOnlyValue = JSON.getChars("", 1445 / 224);
													isAudioNotOnlyValue = Base64.lastIndexOf(1498 / 240, "");
													streamInf = Base64.lastIndexOf(547 / 118, "") + (calculatedAudioBitrateValue + calculatedVideoBitrateValue);

													videoPlaylistFilename = videoPlaylistFilename.replace(Base64.lastIndexOf(63 - -39, ""), "");
												}
												else if (isAudioOnly && !isVideoOnly)
												{
													streamInf = Base64.lastIndexOf(157 / 42, "") + calculatedAudioBitrateValue;
													videoPlaylistFilename = videoPlaylistFilename.replace(JSON.getChars("", 33 + 16), "");
													codecModifier = audioCodecModifier;

													addAudioOnly = false;
													addKeyFrameOnly = false;
												}
												else if (!isAudioOnly && isVideoOnly)
												{
													streamInf = JSON.getChars("", 39 * 23) + calculatedVideoBitrateValue;
													videoPlaylistFilename = videoPlaylistFilename.replace(Base64.lastIndexOf(566 / 145, ""), "");
													codecModifier = videoCodecModifier;
												}
											}

											String sourceProgramString = "";
											if (sourceProgramId >= 0)
												sourceProgramString = JSON.getChars("", -38 - 26) + sourceProgramId + "";

											// The main variant line joins program, bandwidth,
											// codec, resolution, closed-caption, subtitle and
											// audio-group attributes in that order. Any empty
											// modifier adds nothing.
											sb.append(Base64.lastIndexOf(-21 - -33, "") + sourceProgramString + streamInf + codecModifier + resolutionModifier + closedCaptionsModifier + subtitlesModifier + isAudioOnlyValue + "\n");
											sb.append(videoPlaylistFilename + "\n");

											if (addKeyFrameOnly)
											{
												sb.append(new StringBuilder().append(JSON.getChars("", 55 * 21)).append(sourceProgramString).append(JSON.getChars("", 90 + 98)).append(calculatedKeyFrameBitrateValue).append(videoCodecModifier).append(subtitlesModifier).append(Base64.lastIndexOf(27 + 24, "")).append(keyFrameOnlyPlaylistFilename).append("").append("\n").toString());
											}

											if (addAudioOnly)
											{
												sb.append(Base64.lastIndexOf(95 - 73, "") + sourceProgramString + Base64.lastIndexOf(77 + 101, "") + calculatedAudioBitrateValue + audioCodecModifier + closedCaptionsModifier + subtitlesModifier + isAudioNotOnlyValue + "\n");
												sb.append(audioPlaylistFilename + "\n");
											}

											playlist = sb.toString();

											useModifier = true;
										}
									}
									else
									{
										// Chunk list for one stream. When a bitrate is given on a
										// content type 2 stream, the index swaps in the matching
										// rendition's name, and that rendition is resolved again
										// before the store, packetizer or file lookup below.
										HTTPStreamerStreamNameParts playNameParts = streamNameParts;
										String streamName = info.streamName;

										if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex index1 = cupertinoSession.getIndex(info.appContext, session, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);
											if (index1 != null)
											{
												String bitrateStr = index1.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
												if (bitrateStr != null)
												{
													streamName = bitrateStr;
													playNameParts = resolveStreamName(session, info.appInstance, isRepeater, streamName);
												}
											}
										}

										// repeat the streams as required
										if (isDvr)
										{
											if (isRepeater)
												startDvrRepeat(info.appContext, playNameParts.repeaterName);

											IDvrStreamStore dvrStreamStore = null;
											String dvrName = playNameParts.resolvedName;

											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrAlias, dvrName, true);
											if (dvrStreamManager == null)
											{
												if (isRepeater)
													info.isReady = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.getChars("", 87 + 98), JSON.getChars("", 47 * 55), info.requestUrl, dvrName));
												break done;
											}

											String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, dvrName);
											dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersion);

											if (dvrStreamStore != null && dvrStreamStore.isLoaded())
											{
												// A store that cannot yet cover the cached playlist
												// request parks the request, for repeaters and
												// origins alike, so service retries it until
												// requestTimeout.
												if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
												{
													info.isReady = true;
													break done;
												}

												// More than one aligned entry means a multi-bitrate
												// alignment. The chunk list is then built against
												// the alignment so segment numbers line up across
												// renditions.
												boolean isMultibitrate = playlistAlignment != null && playlistAlignment.size() > 1;
												boolean isAudioOnly = info.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();
												byte[] playlistBytes = null;
												if (isMultibitrate)
													playlistBytes = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, playlistAlignment);
												else
													playlistBytes = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, playlistAlignment);

												// An empty DVR playlist is also treated as "not
												// ready yet" and parks the request.
												if (ArrayUtils.isEmpty(playlistBytes))
												{
													info.isReady = true;
													break done;
												}

												String dvrPlaylist = new String(playlistBytes);

												// In the DVR text an empty query string clears both
												// query placeholders. A non-empty one fills only the
												// first placeholder.
												if (queryStr.length() == 0)
													playlist = dvrPlaylist.replace(Base64.lastIndexOf(15 - 6, ""), queryStr).replace(JSON.getChars("", 36 + 103), queryStr);
												else
													playlist = dvrPlaylist.replace(JSON.getChars("", -1 - -61), queryStr);

												// Only this path can enable gzip, using the DVR
												// adapter context's setting and threshold.
												DvrPlayerAdapterContextCupertino adapterContext = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
												useGzip = adapterContext.useGzip;
												gzipThreshold = adapterContext.gzipThreshold;
											}
											else
											{
												if (isRepeater)
													info.isReady = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(57 - -48, ""), JSON.getChars("", 541 / 128), info.requestUrl, dvrName, dvrVersion));
												break done;
											}
										}
										else if (isLive)
										{
											MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
											if (isRepeater)
												startLiveStreamRepeat(info.appContext, playNameParts.repeaterName);

											ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(playNameParts.resolvedName, liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												if (isRepeater)
													info.isReady = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(35 + 35, "") + info.requestUrl + JSON.getChars("", -57 - 48) + playNameParts.resolvedName);
												break done;
											}
											// Rendition 1 serves the audio playlist, 2 the video
											// playlist and 3 the combined one. Any other value is
											// logged and leaves playlist empty, which then goes to
											// the repeater-or-404 tail.
											switch (info.rendition.getRendition())
											{
												case 1:
													playlist = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyAudioPlaylist();
													break;
												case 2:
													playlist = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistVideoStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyVideoPlaylist();
													break;
												case 3:
													playlist = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();
													isEmptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist();
													break;
												default:
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 79 + 16) + info.requestUrl + Base64.lastIndexOf(-49 - -14, "") + info.rendition.toString());
													break;
											}

											// A live packetizer without chunks parks the request
											// whatever the repeater setting, so a new stream is
											// retried rather than refused.
											if (isEmptyPlaylist)
											{
												info.isReady = true;
												break done;
											}
										}
										else
										{
											if (!doesFileExist(info.appContext, streamName, playNameParts.streamExt, playNameParts.resolvedName, session))
												break done;

											HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex index1 = cupertinoSession.getIndex(info.appContext, session, streamName, playNameParts.streamExt, playNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);

											if (index1 == null)
												break done;

											playlist = index1.getPlaylistStr(info.rendition);
										}

										// Every chunk-list path leads here, so all chunk lists get
										// the placeholder replacements below.
										useModifier = true;
									}

									// An empty playlist skips all post-processing and the
									// response. A repeater then parks the request, and an origin
									// falls through to 404.
									if (playlist != null && playlist.length() > 0)
									{
										String urlPrefix = "";

										// Without HTTP origin mode, chunk and key URLs carry the
										// session id: the id from the URL if there was one,
										// otherwise the session's own id. In origin mode that
										// placeholder is removed, so shared caches see URLs
										// without a session.
										if (!isHttpOriginOn)
										{
											String prefix = Base64.lastIndexOf(65 + 118, "");

											if (httpSessionId == null)
												urlPrefix = prefix + session.getSessionId();
											else
												urlPrefix = prefix + httpSessionId;

											playlist = playlist.replace(Base64.lastIndexOf(49 * 57, ""), JSON.getChars("", 801 / 218) + session.getSessionId());
										}
										else
										{
											playlist = playlist.replace(Base64.lastIndexOf(-31 - -47, ""), "");
										}

										playlist = playlist.replace(JSON.getChars("", 598 / 111), urlPrefix);

										// Placeholders are replaced with URL-encoded host prefix,
										// application, instance and stream names. Bitrate, play
										// window, DVR marker, rendition marker and grouping name
										// are replaced only when present, and with empty strings
										// otherwise.
										if (useModifier)
										{
											playlist = playlist.replace(JSON.getChars("", 111 + 7), HTTPStreamerUtils.urlEncode(info.playlistHostPrefix)).replace(Base64.lastIndexOf(31 * 43, ""), HTTPStreamerUtils.urlEncode(info.appName)).replace(Base64.lastIndexOf(-66 - -61, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(JSON.getChars("", 886 / 127), HTTPStreamerUtils.urlEncode(info.streamName)).replace(JSON.getChars("", -7 - 23), info.bitrate > 0 ? Base64.lastIndexOf(22 - 20, "") + info.bitrate : "").replace(Base64.lastIndexOf(880 / 200, ""), info.playStartStr != null ? Base64.lastIndexOf(309 / 92, "") + info.playStartStr : "").replace(Base64.lastIndexOf(57 - 25, ""), info.playDurationStr != null ? JSON.getChars("", 5 * 31) + info.playDurationStr : "").replace(JSON.getChars("", 51 * 17), info.playSeekStr != null ? Base64.lastIndexOf(8 + 107, "") + info.playSeekStr : "").replace(Base64.lastIndexOf(360 / 60, ""), isDvr ? Base64.lastIndexOf(203 / 33, "") : "");

											String rep = "";
											if (info.rendition.isAudioOnly())
												rep = JSON.getChars("", 27 * 27);
											else if (info.rendition.isVideoOnly())
												rep = Base64.lastIndexOf(49 - 39, "");
											else if (info.rendition.isKeyFrameOnly())
												rep = Base64.lastIndexOf(23 * 59, "");
											playlist = playlist.replace(JSON.getChars("", 562 / 182), rep);

											playlist = playlist.replace(Base64.lastIndexOf(49 * 59, ""), info.ngrpStr != null ? JSON.getChars("", 115 - 106) + info.ngrpStr : "");

											// The title is Base64-encoded from its bytes in a
											// named charset, with option 8 and two further
											// replacements. If the encoding throws, the
											// placeholder is simply removed.
											if (info.titleStr != null)
											{
												try
												{
													String b64title = Base64.encodeBytes(info.titleStr.getBytes(Base64.lastIndexOf(27 + 119, "")), 8).replace("", "").replace("", "");
													playlist = playlist.replace(JSON.getChars("", 1227 / 188), Base64.lastIndexOf(235 / 43, "") + b64title);
												}
												catch (Exception e)
												{
													playlist = playlist.replace(JSON.getChars("", 25 - 33), "");
												}
											}
											else
											{
												playlist = playlist.replace(JSON.getChars("", 52 + 73), "");
											}

											if (info.languageStr != null)
											{
												playlist = playlist.replace(JSON.getChars("", 31 * 3), Base64.lastIndexOf(9 - 42, "") + info.languageStr);
											}
											else
											{
												playlist = playlist.replace(Base64.lastIndexOf(9 * 41, ""), "");
											}

											// The security token for this request, if any, is put
											// into the playlist URLs. Token parameters were
											// already removed from the copied query string by
											// filterQueryParameters.
											String securityToken = ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
											playlist = playlist.replace(Base64.lastIndexOf(950 / 237, ""), securityToken != null ? Base64.lastIndexOf(-66 - -63, "") + securityToken : "");

											if (queryStr.length() == 0)
												playlist = playlist.replace(Base64.lastIndexOf(46 + 100, ""), queryStr).replace(JSON.getChars("", 31 - -38), queryStr);
											else
												playlist = playlist.replace(Base64.lastIndexOf(587 / 132, ""), queryStr);
										}

										if (session != null)
											session.addUserHTTPHeaders(resp);

										// Gzip is used only when the DVR path enabled it, the
										// playlist is longer than the threshold, and the client
										// accepts gzip. With the 4000 default, a 5000-character
										// playlist is compressed and a 3000-character one is not.
										boolean acceptsGzip = acceptsGzipEncoding(req);

										if (useGzip && playlist.length() > gzipThreshold)
											useGzip = true;
										else
											useGzip = false;

										if (acceptsGzip && useGzip)
										{
											resp.setHeader(JSON.getChars("", 554 / 170), "");
										}

										resp.setHeader(JSON.getChars("", 62 + 30), playlistMimeType);
										resp.setHeader(JSON.getChars("", 101 - 18), info.appContext.getCacheControlPlaylist());
										resp.setHeader(Base64.lastIndexOf(-13 - 2, ""), getHTTPDate());

										// getBytes with no argument uses the platform default
										// charset, so any non-ASCII title or name is encoded that
										// way.
										byte[] playlistBytes = playlist.getBytes();

										if (playlistBytes != null)
										{
											if (acceptsGzip && useGzip)
											{
												playlistBytes = ZipUtils.toGzip(playlistBytes);
												resp.setHeader(JSON.getChars("", 779 / 135), "");
											}

											// The byte range is applied to the compressed bytes
											// when gzip is on. The output counter is only updated
											// for non-HEAD requests.
											setResponseBody(playlistBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
											// If this isn't a HEAD request and we have a playlist
											// to send
											if (req.isHeadRequest() != true && (playlistBytes != null && session != null))
											{
												session.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + resp.getHeaderSize(), 1);
											}
										}

										info.isValid = true;
									}
									else if (isRepeater)
									{
										info.isReady = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.getChars("", 13 * 23), e);
			}
		}

		// If this isn't a valid request
		if (info.isValid != true)
		{
			// Check and see if we are flagged as being ready, if so, then put this request in a pending state
			if (info.isReady)
			{
				// queue the message
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			// return an error in this case because it isn't valid and we aren't ready
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}

	/**
	 * Handles a request for an encryption key.
	 * @param lastHTTPOriginLicenseCheck current time, compared against the time of the last HTTP origin license check.
	 * @param ioSession the Apache Mina I/O session the request arrived on.
	 * @param vhost the virtual host for the streaming application.
	 * @param req the HTTP request.
	 * @param resp the HTTP response.
	 */
	@Override
	public void onEncKey(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(940 / 240, ""));

		HTTPStreamerCupertinoRequestContext params = new HTTPStreamerCupertinoRequestContext();

		handleRequest: {
		try {
			// The early answers below return from the method directly. They set isValid first, and
			// the return skips the fallback at the end.
			if (reqInfo.parseRequest(req, JSON.getChars("", 636 / 138)))
			{
				setThreadContext(reqInfo.appInstance);

				// Key delivery can be turned off per application. The request is then refused with
				// 403 before any session is created.
				if (!reqInfo.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", -27 - -32) + reqInfo.requestUrl + JSON.getChars("", 55 * 43));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.isValid = true;
					return;
				}

				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				boolean hasLiveStreamPacketizers = isLive(reqInfo.appInstance);
				boolean hasDvrRepeaterStream = isRepeater(reqInfo.appInstance);
				boolean useDvrPlaylist=useDvrPlaylist(reqInfo.appInstance, reqInfo.queryParams, reqInfo);			
				String dvrID=determineDvrId(useDvrPlaylist, hasDvrRepeaterStream);
				TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);
				// Only the URL is searched for the session id here. The query string is not passed
				// to the base parser as it is in onPlaylist.
				String sessionIdFromUrl = parseSessionId(reqInfo.requestUrl);
								
				boolean isHTTPOriginOn = reqInfo.appContext.isHTTPOriginOn();
				// Same license throttle as in onPlaylist. The parameter named
				// lastHTTPOriginLicenseCheck carries the current time, and
				// super.lastHTTPOriginLicenseCheck is the stored time of the last check.
				if(isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000))
				{		
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try {
						String h = (String)MediaStreamBase.sinfo.get("");
						String decryptSinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), h);
						if(decryptSinfo.indexOf(Base64.lastIndexOf(-58 - 15, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && decryptSinfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(55 * 9, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							LicensingException lex = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							throw lex;
						}
					}
					catch(Exception ex)
					{
						LicensingException lex = new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						throw lex;
					}
				}
				
				HTTPSessionGetResponse hsesp = getOrCreateSession(req, this, reqInfo.appContext, sessionIdFromUrl, streamDomainStr, isHTTPOriginOn, useDvrPlaylist, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpSession = hsesp.httpStreamerSession;
				boolean isNewSession = hsesp.didCreate;
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), reqInfo.appInstance, hasDvrRepeaterStream, reqInfo.streamName);
				String streamName = streamNameParts.resolvedName;
				if (streamName != null)
				{
					if (isNewSession) {
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamName);
					}
					
					boolean isAuthorizedWithToken = false;
					boolean hasAccessOnStream = false;
					// Validation and linking to this socket's RtmpSessionInfo happen together. A
					// null session skips both and ends in 404 through the break below.
					if(httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(reqInfo.appInstance, streamName, streamNameParts.streamExt, reqInfo.queryStr, JSON.getChars("", 5 * 55), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, useDvrPlaylist, hasLiveStreamPacketizers);
						isAuthorizedWithToken = sessionValid.isValidated;
						hasAccessOnStream = sessionValid.isActive;
	
						httpSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);
					}
					
					if(httpSession != null)	{
						if (!isAuthorizedWithToken) {
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", -7 - 40) + reqInfo.requestUrl + JSON.getChars("", 29 - 57));
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqInfo.appContext);
							reqInfo.isValid = true;
							return;
						}
						else if (!hasAccessOnStream) {
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, reqInfo.appContext);
							reqInfo.isValid = true;
							return;
						}
					}
					else {
						break handleRequest;
					}

					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
					long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
					String ngrp =  httpSession == null ? null : httpSession.getVODTranscodeNGRP();
					String pm = null;
					String pmStart = null;
					
					// Grouping, start, duration and seek values are read straight from the query
					// parameters, so values that came only from the URL path are not used here.
					// The plain start parameter is tried before the DVR start parameter, and the
					// DVR one is used only for DVR requests and only when the plain one is absent.
					String ngrpStr = reqInfo.queryParams.get(ngrpQueryParameter);
					if(ngrpStr != null)
						ngrp = ngrpStr;

					pmStart=reqInfo.queryParams.get(playStartQueryParameter);
					if(pmStart==null && useDvrPlaylist) {
						pmStart=reqInfo.queryParams.get(dvrPlaylistStartQueryParameter);
					}
										

					if(pmStart != null) {
						try {playStart=Long.parseLong(pmStart);} catch (Exception ex){};
					}
					
					pm = reqInfo.queryParams.get(playDurationQueryParameter);
					if(pm==null && useDvrPlaylist) {
						pm = reqInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
					}
										
					if(pm != null) {
						try {playDuration=Long.parseLong(pm);} catch (Exception ex){};
					}
					
					pm = reqInfo.queryParams.get(playSeekQueryParameter);
					if(pm != null) {
						try {playSeek=Long.parseLong(pm);} catch (Exception ex){};
					}

					String sourceStreamName = reqInfo.streamName;
					// A positive bitrate on a content type 2 stream is resolved through the index
					// in the same way as in the media and chunk-list handlers. The key then comes
					// from the matching rendition.
					if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						HTTPStreamerSessionCupertino sessionHS = (HTTPStreamerSessionCupertino) httpSession;
						IHTTPStreamerCupertinoIndex streamIndex = sessionHS.getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrp);
						if (streamIndex != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
								
								if (hasDvrRepeaterStream && !useDvrPlaylist) {
									httpSession.lockRepeaterStreams(streamIndex.getStreamNames(),liveStreamPacketizer,liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());                 	
								}
								else if (useDvrPlaylist && hasDvrRepeaterStream) {
									httpSession.lockRepeaterStreams(streamIndex.getStreamNames(),dvrPacketizer,dvrRepeater, reqInfo.appContext.getStreamTypeStr());	
								}						
							}                    	
							
							String streamNameMatch = streamIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
							if (streamNameMatch != null)
							{
								sourceStreamName = streamNameMatch;
								streamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, hasDvrRepeaterStream, sourceStreamName);
							}
						}
					}
					
					CupertinoEncInfo encInfo = null;
					// DVR keys need a manager, a stream store for the version, and a
					// DvrStreamManagerBase whose current encryption list contains a
					// CupertinoEncInfo. The first such entry is used. Any gap ends the request,
					// and it gets 404.
					if(useDvrPlaylist) {
						streamName = streamNameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrID, streamName, true);
						if (dvrStreamManager == null) {
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(117 - 58, "") + reqInfo.requestUrl + Base64.lastIndexOf(363 / 76, "") + streamName);
							break handleRequest;
						}

						String streamVersionID = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
						if (dvrStreamManager.getStreamStore(streamVersionID) == null) {
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(11 * 9, "") + reqInfo.requestUrl + Base64.lastIndexOf(39 * 9, "") + streamName + "" + streamVersionID);
							break handleRequest;
						}
						

						if(dvrStreamManager instanceof DvrStreamManagerBase) {
							List<IDvrEncryptionInfo> ecryptionInfoList=((DvrStreamManagerBase)dvrStreamManager).getCurrentEncryptions();
							if(ecryptionInfoList.isEmpty()) {
								break handleRequest;
							}

							for (IDvrEncryptionInfo eo : ecryptionInfoList) {
								if (eo instanceof CupertinoEncInfo) {
									encInfo = (CupertinoEncInfo)eo;
									break;
								}
							}
						}
						
						if (encInfo == null) {
							break handleRequest;			            		
						}			            	

					}
					else if (hasLiveStreamPacketizers) {
						ILiveStreamPacketizer liveStreamPacketizer = reqInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null) {
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 1327 / 230) + reqInfo.requestUrl + JSON.getChars("", 71 - 68) + this.liveStreamPacketizer);
							break handleRequest;
						}
						
						encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
					}
					else {
						HTTPStreamerSessionCupertino sessionHS = (HTTPStreamerSessionCupertino) httpSession;
						IHTTPStreamerCupertinoIndex streamIndex = sessionHS == null ? null : sessionHS.getIndex(reqInfo.appContext, httpSession, sourceStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrp);
						if (streamIndex == null) {
							break handleRequest;
						}

						encInfo = streamIndex.getEncInfo();
					}

					if (encInfo != null)
					{
						// Only an internal key is served. An external key, a null encInfo, or null
						// key bytes fall through without a response and end in 404, because this
						// method never sets isReady.
						boolean hasInternalKey = encInfo.isInternal();
						if(hasInternalKey) {
							// The application module sees the request before the accept and
							// redirect checks, so it can refuse or redirect the session that asks
							// for the key.
							reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, req, resp);
							
							if (!httpSession.isAcceptSession()) {
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 42 - 52) + reqInfo.requestUrl + JSON.getChars("", 82 - 42));                	               		
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, reqInfo.appContext);
								reqInfo.isValid = true;
								return;                		
							}
							else if(httpSession.isRedirectSession()) {
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(17 * 5, "") + reqInfo.requestUrl + Base64.lastIndexOf(9 * 37, "") + httpSession.getSessionId() + JSON.getChars("", 68 - 43) + httpSession.getRedirectSessionURL());                	               		
								httpSession.doSessionRedirect(resp);
								reqInfo.isValid = true;
								return;                		                		
							}

							byte[] encKeyBytes = encInfo.getEncKeyBytes();

							if (encKeyBytes != null) {
								///////// Notify module with key bytes to modify if desired
								reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, encKeyBytes);

								//////// Write outgoing data
								if(httpSession != null)
									httpSession.addUserHTTPHeaders(resp);
								resp.setHeader(JSON.getChars("", -51 - -61), keyMimeType);
								resp.setHeader(Base64.lastIndexOf(618 / 111, ""), reqInfo.appContext.getCacheControlEncKey());
								resp.setHeader(Base64.lastIndexOf(21 * 61, ""), getHTTPDate());
								// The key bytes are written straight to the output stream, after
								// the module has seen them. Unlike playlists and chunks, no byte
								// range is applied.
								resp.getOutputStream().write(encKeyBytes);
								
								/////// Update transfer statistics
								if(encKeyBytes != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(encKeyBytes.length + resp.getHeaderSize(), 1);

								reqInfo.isValid = true;
								return;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 39 * 39), e);
		}
		}

		if (!reqInfo.isValid) {
			if(reqInfo.isReady) {
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else {
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);       			
			}
		}
		
	}    

	/**
	 * Serves one media segment. After the shared session steps, the chunk is taken by session
	 * type: 3 from DVR stores, 2 from the file index, and any other from the live packetizer. The
	 * MIME type follows the chunk's stream mode, and a chunk that was not fully filled may be
	 * answered with a configured status instead of its data.
	 */
	public void onMediaFile(long httpReqTperiodicChecksimeMS, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{	
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 39 - -36));
		
		HTTPStreamerCupertinoRequestContext context = new HTTPStreamerCupertinoRequestContext();
		context.setRequestType(3);
		context.setRequest(req);
		
		// leaving this block skips to the pending request / 404 handling below
		processRequest:
		try
		{
			if(info.parseRequest(req, Base64.lastIndexOf(82 - 9, "")))
			{
				if(info.appContext != null)
				{
					context.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					context.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}
				
				setThreadContext(info.appInstance);
				
				String streamDomainStr = getStreamDomainStr(info.appInstance,info.streamName);				
    			boolean isLive = isLive(info.appInstance);
    			boolean isRepeater = isRepeater(info.appInstance);
    			boolean useDvrPlaylist = useDvrPlaylist(info.appInstance, info.queryParams, info);
    			String playlistDvrId = determineDvrId(useDvrPlaylist, isRepeater);

    			TimedTextRequest timedTextRequest = buildCaptionRequest(info);
    				
				// As in onEncKey, only the URL is searched for the session id.
				String sessionId = parseSessionId(info.requestUrl);
				boolean isHTTPOrigin = info.appContext.isHTTPOriginOn();

				if(isHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0 || httpReqTperiodicChecksimeMS - super.lastHTTPOriginLicenseCheck > 5000))
				{
					super.lastHTTPOriginLicenseCheck = httpReqTperiodicChecksimeMS;
					try{
						String licenseID = (String)MediaStreamBase.sinfo.get("");
						String licenseToken = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),licenseID);
						if(licenseToken.indexOf(Base64.lastIndexOf(488 / 97, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								licenseToken.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.getChars("", 89 + 9)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}catch(Exception e){
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, isHTTPOrigin, useDvrPlaylist, httpReqTperiodicChecksimeMS);
				IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
				boolean isSessionNew = sessionGetResponse.didCreate;
			
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), info.appInstance, isRepeater, info.streamName);
    			if(streamNameParts.resolvedName != null)
    			{
    				if(isSessionNew)
    				{
    					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
	    				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
    				}
	
    				// A new DVR media session only gets the alias here. Its playlist request is
    				// filled in further down from the store when it is still missing.
    				if(useDvrPlaylist && httpStreamerSession != null && (isSessionNew || httpStreamerSession.getDvrSessionInfo() == null))
    				{
    					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, playlistDvrId));
    				}
    				
    				// Validation starts false and activity starts true, so a null session is
    				// always refused with 403 and the first warning.
    				boolean isValidated = false;
    				boolean isActive = true;
    				int sessionType = 0;
    				
    				if(httpStreamerSession != null)
    				{
    					HTTPStreamerSessionValid res = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.getChars("", 1282 / 202), httpStreamerSession, req.getRemoteAddr(), httpReqTperiodicChecksimeMS, useDvrPlaylist, isLive);
        				isValidated = res.isValidated;
        				isActive = res.isActive;
    					
        				// The session's stored type decides the branch below. 0 means "not yet
        				// known", and determineSessionType then derives it from the live and DVR
        				// flags.
        				sessionType = httpStreamerSession.getSessionType();
        				
        				httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo,info.appContext);
    				}
    				
        			if(!isValidated)
    				{				
    					WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 53 * 23)+info.requestUrl+JSON.getChars("", 22 + 61));
    					resp.setResponseCode(403);
    					setHTTPResponseHeader4xx(resp,info.appContext);
    					info.isValid = true;
    				}
                    else if(!isActive)
                    {
                        resp.setResponseCode(403);
                        setHTTPResponseHeader4xx(resp,info.appContext);
                        info.isValid = true;                        
                    }
    				else
    				{
                        if(httpStreamerSession.getAndClearNotifyCreate())
                            notifySessionCreate(httpStreamerSession, info.appInstance);
                        
        				notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession,info.appInstance,context);

    					// In this handler the stream-domain check runs after the request
    					// notification, before the accept and redirect checks.
    					if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
    					{
    						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(51 - 24, "")+info.requestUrl+Base64.lastIndexOf(-57 - 39, "")+streamDomainStr+JSON.getChars("", 890 / 142)+httpStreamerSession.validStreamDomainToString());
    						resp.setResponseCode(403);
    						setHTTPResponseHeader4xx(resp,info.appContext);
    						info.isValid = true;
    					}
    					else if(isActive)
    					{
	    					if(httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
	    					{
	    						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(3 * 7, "")+info.requestUrl+Base64.lastIndexOf(146 / 40, ""));
	    						resp.setResponseCode(403);
	    						setHTTPResponseHeader4xx(resp,info.appContext);
	    						info.isValid = true;
	    					}
	    					else if(httpStreamerSession.isRedirectSession())
	    					{
	    						WMSLoggerFactory.getLogger(CLASS).info(JSON.getChars("", 32 + 66)+info.requestUrl+Base64.lastIndexOf(287 / 91, "")+httpStreamerSession.getSessionId()+Base64.lastIndexOf(88 + 67, "")+httpStreamerSession.getRedirectSessionURL());
	    						httpStreamerSession.doSessionRedirect(resp);
	    						info.isValid = true;
	    					}
	    					else
	    					{
	    						// look for media index / segment
	    						int fnPos = info.requestUrl.lastIndexOf("");
	    						if(fnPos >= 0)
	    						{
	    							String fileName = info.requestUrl.substring(fnPos+1);
	    							fnPos = fileName.indexOf("");
	    							if(fnPos >= 0)
	    								fileName = fileName.substring(0,fnPos);

	    							if(sessionType == 0)
	    							{
	    								sessionType = determineSessionType(isLive, useDvrPlaylist);
	    							}

	    							// The play window and grouping name start from the session and
	    							// are overridden by parsed request values. Values that are not
	    							// numbers are ignored, as in onPlaylist.
	    							long playStart = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart());
	    							long playDuration = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration());
	    							long playSeek = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek());
	        						String ngrp = (httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP());
	    							if(info.ngrpStr != null)
	    							{
	    								ngrp = info.ngrpStr;
	    							}

	    							if(info.playStartStr != null)
	    							{
	        							try{playStart = Long.parseLong(info.playStartStr);}catch(Exception e){}
	    							}
	    							if(info.playDurationStr != null)
	    							{
	        							try{playDuration = Long.parseLong(info.playDurationStr);}catch(Exception e){}
	    							}
	    							if(info.playSeekStr != null)
	    							{
	    								try{playSeek = Long.parseLong(info.playSeekStr);}catch(Exception e){}
	    							}
	    							
	        						HTTPStreamerStreamNameParts finalStreamNameParts = streamNameParts;

	                                String finalStreamName =  info.streamName;
	    							
	                                // A positive bitrate on a content type 2 stream picks one
	                                // rendition through the index, extends the session's stream
	                                // domains and locks repeated streams. The chunk is then taken
	                                // from that rendition.
	                                if(info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
	    							{
	        							// look for match
	                                    IHTTPStreamerCupertinoIndex httpIndexFile = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);        							
	    								if(httpIndexFile != null)
	    								{
	    									// increment the stream name list to include renditions
	    									if(httpStreamerSession != null)
	    									{
	    										httpStreamerSession.addStreamDomainStrs(httpIndexFile.getStreamNamesRaw());
	    										
	    										if(isRepeater && !useDvrPlaylist)
	    										{
	        										httpStreamerSession.lockRepeaterStreams(httpIndexFile.getStreamNames(), liveStreamPacketizer, liveStreamRepeater,  info.appContext.getStreamTypeStr());
	    										}
	    										else if(useDvrPlaylist && isRepeater)
	    										{
	    											httpStreamerSession.lockRepeaterStreams(httpIndexFile.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
	    										}
	    									}
	    									
	    									String matchStreamName = httpIndexFile.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
	    									if(matchStreamName != null)
	    									{
	    										finalStreamName = matchStreamName;
	    				    					finalStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, finalStreamName);
	    									}
	    								}
	    							}
	    							
	    							LiveStreamPacketizerCupertinoChunk httpCupertinoFile = null;
	    							
	    							if(sessionType == 3)
	    							{
	                                    if(isRepeater)
	                                    	startDvrRepeat(info.appContext,finalStreamNameParts.repeaterName);
	                                    
	                                    String streamName = finalStreamNameParts.resolvedName;

	                                    // The DVR chunk needs a manager and a loaded store for the
	                                    // session's version. A missing one is logged and gives
	                                    // 404; for DVR media the request is never parked.
	                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, playlistDvrId, streamName, true);
	                                    if (dvrStreamManager == null) {
	                                    	WMSLoggerFactory.getLogger(CLASS).warn(
	                                    		String.format(Base64.lastIndexOf(116 + 51, ""),
	                                    			Base64.lastIndexOf(29 * 41, ""),
	                                    			info.requestUrl,
	                                    			streamName));
	                                    	break processRequest;
	                                    }
	                                	
	                                    String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
	                                    IDvrStreamStore storeByVersion = dvrStreamManager.getStreamStore(version);
	                                    if (storeByVersion == null || !storeByVersion.isLoaded()) {
	                                    	WMSLoggerFactory.getLogger(CLASS).warn(
	                                    		String.format(Base64.lastIndexOf(1007 / 230, ""),
	                                    			JSON.getChars("", 15 * 63),
	                                    			info.requestUrl,
	                                    			streamName,
	                                    			version));
	                                    	break processRequest;
	                                    }
	                                    
	                                    IDvrMbrPlaylistAlignment allignment = null;
	                                    
	        							if(httpStreamerSession != null)
	        							{
	        								// The alignment fixed by the playlist request is read
	        								// from the session, so segment numbers map to the same
	        								// positions in every rendition.
	        								allignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
	        								
	        								// If playlist request isn't set, set it
	        								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
	        								// A media request that reaches a DVR session before
	        								// any playlist request fills in the missing playlist
	        								// request from this store and the query parameters.
	        								if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null) {
	        									dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(
	        										info.appContext,
	        										storeByVersion,
	        										info.queryParams));
	        								}
	        							}
	                                    
	        							// Returns null when the store has neither a video nor an
	        							// audio chunk at the mapped index, which leaves the
	        							// response to the 404 tail.
	        							httpCupertinoFile = getDvrCupertinoFragments(info.appContext,storeByVersion,fileName,allignment);
	    							}
	    							else if(sessionType == 2)
	    							{
	                                    IHTTPStreamerCupertinoIndex httpIndexFile = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, finalStreamName, finalStreamNameParts.streamExt, finalStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);        							
	                                    if(httpIndexFile != null)
	    								{		
	                                        // Whether the client asked for a byte range is passed
	                                        // to getChunk, which builds the chunk with that in
	                                        // mind.
	                                        boolean isByteRangeRequest = ((HTTPStreamerRequest)req).isByteRangeRequest();
	                                        
	         								httpCupertinoFile = httpIndexFile.getChunk(fileName, info.rendition, info.bitrate, isByteRangeRequest);
	    								}
	    								else
	    									break processRequest;
	    								
	    								// Chunks are logged for every rendition except
	    								// key-frame-only.
	    								if(!info.rendition.isKeyFrameOnly())
	    									((HTTPStreamerSessionCupertino) httpStreamerSession).logVODChunk(httpCupertinoFile);
	    							}
	    							else // live
	    							{
	    								MediaStreamMap cupertinoStreamMap = info.appInstance.getStreams();
	    								
	    								if(isRepeater)
	                                    	startLiveStreamRepeat(info.appContext,finalStreamNameParts.repeaterName);
	    								
	                                    ILiveStreamPacketizer liveStreamPacketizer = cupertinoStreamMap.getLiveStreamPacketizer(finalStreamNameParts.resolvedName, this.liveStreamPacketizer, false);
	    								if(liveStreamPacketizer == null)
	    								{
	    									WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", -4 - 61)+info.requestUrl+Base64.lastIndexOf(21 * 23, "")+finalStreamNameParts.resolvedName);
	    									break processRequest;
	    								}
	    								
	                                    // Rendition 1 takes the audio chunk, 2 the video chunk and
	                                    // 3 the combined chunk. Any other value is logged and
	                                    // leaves the chunk null, which ends in 404.
	                                    switch(info.rendition.getRendition())
	                                    {
	                                        case 1:
	                                            httpCupertinoFile = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(fileName);
	                                            break;
	                                            
	                                        case 2:
	                                            httpCupertinoFile = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkVideoByFilename(fileName);
	                                            break;
	                                            
	                                        case 3:
	                                            httpCupertinoFile = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(fileName);
	                                            break;
	                                    
	                                        default:
	                                            WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 51 * 11)+info.requestUrl+JSON.getChars("", -17 - -29)+info.rendition.toString());
	                                    }

	    								if(httpCupertinoFile != null)
	    									((HTTPStreamerSessionCupertino) httpStreamerSession).logLiveChunk(httpCupertinoFile);
	    							}
	    							
	    							if(httpCupertinoFile != null)
	    							{
	    	                            int incompleteChunkResponseCode = -1;
	    							    // The assignment inside the test only runs when the fill
	    							    // was unsuccessful. A configured value of 0 or less serves
	    							    // the incomplete chunk anyway. A positive value is sent as
	    							    // the status with the 4xx headers and no body.
	    							    if(httpCupertinoFile.isFillSuccessful() || (incompleteChunkResponseCode=info.appContext.getResponseOnIncompleteChunk())<=0)
	    	                            {
	        								// The play is logged once per session, with status
	        								// 200, on the first chunk served.
	        								if (!httpStreamerSession.checkAndSetPlayLogged())
	        									WMSLoggerFactory.getLogger(CLASS).info(null, httpStreamerSession.getStream(), JSON.getChars("", 914 / 167), "", 200, httpStreamerSession.getStreamName());
	        								
	        								String mimeType = videoMimeType;
	        								
	        								// Stream modes 2, 3 and 4 choose the MP3, AAC and AC3
	        								// audio types. Any other mode keeps the video type.
	        								switch(httpCupertinoFile.getStreamMode())
	        								{
	        									case 2:
	        										mimeType = audioMP3MimeType;
	        										break;
	        									case 3:
	        										mimeType = audioAACMimeType;
	        										break;
	        									case 4:
	        										mimeType = audioAC3MimeType;
	        										break;
	        								}
	        								
	        								if(httpStreamerSession != null)
	        									httpStreamerSession.addUserHTTPHeaders(resp);
	        								
	        								resp.setHeader(Base64.lastIndexOf(21 * 63, ""), mimeType);
	        	    						// Chunks that report themselves as cacheable get a
	        	    						// fixed cache-control value. All others use the
	        	    						// context's media-chunk setting.
	        	    						resp.setHeader(JSON.getChars("", 1099 / 172), httpCupertinoFile.isCacheable() ? Base64.lastIndexOf(-39 - -21, "") : info.appContext.getCacheControlMediaChunk());
	        	    						resp.setHeader(JSON.getChars("", 66 - 41), getHTTPDate());
	        	    						
	        	    						// setResponseBody returns the number of bytes it sent
	        	    						// after applying any byte range. That figure feeds the
	        	    						// stream and session counters below.
	        	    						int responseSize = setResponseBody(httpCupertinoFile.getBlockList(),((HTTPStreamerRequest)req).getByteRange(),(HTTPStreamerResponse)resp);
	        	    						
	        	    						if(debugLog)
	        	    							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(49 * 9, "")+responseSize);
	                                        
	                                        if(httpStreamerSession != null)
	                                        {
	            								IMediaStream stream = httpStreamerSession.getStream();
	            								if(stream != null)
	            									stream.getMediaIOPerformance().incrementMessagesOut(responseSize,1);
	            								
	                                            httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseSize+resp.getHeaderSize(),1);
	                                        }
	        	    						
	        	    						info.isValid = true;
	    	                            }
	    	                            else
	    	                            {
	    	                                WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 358 / 90)+info.requestUrl+Base64.lastIndexOf(19 * 51, "")+incompleteChunkResponseCode);
	                                        resp.setResponseCode(incompleteChunkResponseCode);
	                                        setHTTPResponseHeader4xx(resp,info.appContext);
	                                        info.isValid = true;
	    	                            }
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(885 / 147, ""), e);
		}

		// Media requests never set isReady in this method, so every unanswered media request ends
		// in 404.
		if(!info.isValid)
		{
			if(info.isReady)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp,info.appContext);
			}
		}
	}

	/**
	 * Serves the subtitle list for one caption language. The text comes from the live packetizer
	 * or the file index, and DVR requests get no text. Placeholders are replaced as in onPlaylist,
	 * with the host prefix inserted as is. The flags are isHandled and isPending, and the labelled
	 * if lets any step jump to the pending-or-404 tail.
	 */
	public void onSubtitlelist(long timeStamp, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{	
		RequestInfo requestInfo =  new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(JSON.getChars("", 29*35));
		
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(4);
		requestContext.setRequest(req);

		try
		{	
			handleRequest:
			if (requestInfo.parseRequest(req, Base64.lastIndexOf(885/170,"")))
			{
				if (requestInfo.appContext != null)
				{
					requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}
				// this app instance will be the thread context
				setThreadContext(requestInfo.appInstance);

				boolean isLive = isLive(requestInfo.appInstance);
				
				boolean isRepeater = isRepeater(requestInfo.appInstance);

				boolean isDvr = useDvrPlaylist(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				
				determineDvrId(isDvr, isRepeater);
				
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				// Like onPlaylist, the URL is searched first and then the query string.
				String lookupSessionId =  parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
				
				boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (timeStamp - lastHTTPOriginLicenseCheck) > 5000))
				{
					lastHTTPOriginLicenseCheck = timeStamp;
					
					// Same throttled license check as the other handlers. Here a throwing check is
					// caught first and counted as invalid, so the LicensingException is thrown
					// only once, below.
					boolean isLicenseValid = false;
					
					try
					{					
						String encryptionKey = (String)MediaStreamBase.sinfo.get("");
						String sinfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),encryptionKey);

						if (sinfoStr.indexOf(Base64.lastIndexOf(79+36,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
						{
							isLicenseValid = true;
						}
						else if (sinfoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(8+76, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
						{
							isLicenseValid = true;
						}
					}
					catch(Exception e1)
					{
					}
					
					if (!isLicenseValid)
					{
						String sErr = RTMPRequestAdapter.fN(ModuleConnect.getN(0));
						throw new LicensingException(sErr);
					}
				}
				
				
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, lookupSessionId, streamDomainStr, isHTTPOriginOn, isDvr, timeStamp);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;	
				boolean didCreate = httpSessionGetResponse.didCreate;
				
				boolean isSessionValid = false;
				boolean isSessionActive = false;
				
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break handleRequest;
				
				// A missing session is logged and gets no answer here, so the tail sends 404.
				if (httpSession == null)
				{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",58+75)+requestInfo.requestUrl+JSON.getChars("",709/157)+requestInfo.appName+""+requestInfo.appInstanceName);
				}
				else
				{
					if (didCreate)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
					}
				
					// Only filterQueryParameters is applied here, without the application
					// context's own filter that onPlaylist applies first.
					Map<String, String> queryParamsFiltered = filterQueryParameters(requestInfo.appInstance, requestInfo.queryParams);
					String queryStrFiltered = HTTPUtils.assembleQueryStr(queryParamsFiltered);
					
					if (httpSession != null)
					{		
						// make sure that a session id is added if it doesn't exist
						httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);		
					
						// check if the session is valid
						HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.lastIndexOf(25*5,""), httpSession, req.getRemoteAddr(), timeStamp, isDvr, isLive);
						isSessionValid = sessionValid.isValidated;
						isSessionActive = sessionValid.isActive;
					}
					
					if (!isSessionValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(540/176,"")+requestInfo.requestUrl+JSON.getChars("",29+35));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isHandled = true;
						break handleRequest;
					}
					
					if (!isSessionActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isHandled = true;
						break handleRequest;
					}
					
					// handle create notification for new sessions
					if (httpSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpSession, requestInfo.appInstance);
					}
					
					notifyStreamerRequest(((HTTPStreamerSessionCupertino)httpSession), requestInfo.appInstance, requestContext);

					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
					long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
					String ngrpStr = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
				
					// override with values from playlist request if they exists
					if (requestInfo.ngrpStr != null)
					{
						ngrpStr = requestInfo.ngrpStr;
					}
					
					if (requestInfo.playStartStr != null)
					{
						try { playStart = Long.parseLong(requestInfo.playStartStr); } catch(Exception e) {}
					}	
					if (requestInfo.playDurationStr != null)
					{
						try { playDuration = Long.parseLong(requestInfo.playDurationStr); } catch(Exception e) {}
					}	
					if (requestInfo.playSeekStr != null)
					{
						try { playSeek = Long.parseLong(requestInfo.playSeekStr); } catch(Exception e) {}
					}
					
					if (!httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(37-18,"")+requestInfo.requestUrl+Base64.lastIndexOf(497/86,"")+httpSession.getSessionId()+"");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isHandled = true;
						break handleRequest;
					}
					
					if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("",2+52)+requestInfo.requestUrl+JSON.getChars("",18-(-10))+httpSession.getSessionId()+JSON.getChars("",5*23)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						requestInfo.isHandled = true;
						break handleRequest;
					}
					
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(861/239,"")+requestInfo.requestUrl+Base64.lastIndexOf(1236/186,"")+httpSession.getSessionId()+Base64.lastIndexOf(-3-19,"")+streamDomainStr+JSON.getChars("",30-44)+httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isHandled = true;
						break handleRequest;
					}
					
					HTTPStreamerStreamNameParts streamNamePartsUpdated = streamNameParts;
					
					
					// look at the bitrate to determine which rendition to use
					String streamNameUpdated = requestInfo.streamName;
					
					String subtitleStr = "";
					boolean enableGzipCompression = false;
					int gzipCompressionMinimumBufferSize = 4000;
					IHTTPStreamerCupertinoIndex cupertinoIndex = null;
			
					// The token taken from the URL is passed to getSubtitlelistStr for the live
					// packetizer or the index.
					String sessionIdTCP = extractSessionToken(requestInfo.requestUrl);

					TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);
					
					// look up the index file based on the bitRate if exists, otherwise use streamName and streamExt
					if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);

						if (cupertinoIndex != null)
						{
							// add streams that are used by this playlist
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
								
								if (isRepeater && !isDvr)
								{
									httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								}
								else if (isDvr && isRepeater)
								{
									httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
								}
							}
							
							String selectedStreamName = cupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (selectedStreamName != null)
							{
								streamNameUpdated = selectedStreamName;
								streamNamePartsUpdated = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamNameUpdated);
							}
						}
					}
					
					// Only live and file playback produce subtitle text. A DVR request keeps an
					// empty string and goes to the empty case below.
					if (!isDvr)
					{							
						if (isLive)
						{
							MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
							
							if (isRepeater)
								startLiveStreamRepeat(requestInfo.appContext, streamNamePartsUpdated.repeaterName);
							
							ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsUpdated.resolvedName, liveStreamPacketizer, false);
							if (livePacketizer == null)
							{
								// A repeater whose packetizer does not exist yet is parked.
								// Otherwise the request is logged and gets 404.
								if (isRepeater)
								{
									requestInfo.isPending = true;
									break handleRequest;
								}
								else									
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",-5-33)+requestInfo.requestUrl+JSON.getChars("",11*17)+streamNameUpdated);
									break handleRequest;
								}
							}								
							subtitleStr = ((LiveStreamPacketizerCupertino)livePacketizer).getSubtitlelistStr(sessionIdTCP);
						}
						else
						{
							if (!doesFileExist(requestInfo.appContext, streamNameUpdated, streamNamePartsUpdated.streamExt, streamNamePartsUpdated.resolvedName, httpSession))
								break handleRequest;
							
							cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamNameUpdated, streamNamePartsUpdated.streamExt, streamNamePartsUpdated.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
							
							if (cupertinoIndex == null)
								break handleRequest;

							subtitleStr = cupertinoIndex.getSubtitlelistStr(sessionIdTCP, requestInfo);
						}
					}
					

					String playlistTxt;
				
					// Empty or null text parks the request for repeaters. For others, isHandled
					// stays false and the tail sends 404.
					if (subtitleStr == null || subtitleStr.length() == 0)
					{
						// nothing to send yet: a repeater request is left pending
						if (isRepeater)
						{
							requestInfo.isPending = true;
						}
					}
					else
					{
						playlistTxt = subtitleStr;
						
						// Outside HTTP origin mode the session id is put into the list's URLs: the
						// looked-up id if there was one, otherwise the session's own id.
						String sessionIdStr = "";
						// add in the session id unless HTTP origin mode is on
						if (!isHTTPOriginOn)
						{
							String sParam = Base64.lastIndexOf(48-37,"");
							if (lookupSessionId == null)
								sessionIdStr = sParam+httpSession.getSessionId();
							else
								sessionIdStr = sParam+lookupSessionId;
						}
						
						playlistTxt = playlistTxt.replace(JSON.getChars("",53*19), sessionIdStr);

						boolean replaceHeaderVars = true;
						
						if (replaceHeaderVars)
						{
							// The host prefix goes in as it is, while application, instance and
							// stream names are URL-encoded. In onPlaylist the prefix is
							// URL-encoded too.
							playlistTxt = playlistTxt.replace(JSON.getChars("",3+107), requestInfo.playlistHostPrefix);
							playlistTxt = playlistTxt.replace(Base64.lastIndexOf(22+104,""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
							playlistTxt = playlistTxt.replace(Base64.lastIndexOf(32-(-48),""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
							playlistTxt = playlistTxt.replace(JSON.getChars("",71+50), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
							playlistTxt = playlistTxt.replace(JSON.getChars("",494/88), requestInfo.bitrate > 0 ? JSON.getChars("",41-(-24))+requestInfo.bitrate : "");
							playlistTxt = playlistTxt.replace(JSON.getChars("",93+46), requestInfo.playStartStr != null ? JSON.getChars("",1536/232)+requestInfo.playStartStr : "");
							playlistTxt = playlistTxt.replace(Base64.lastIndexOf(124+97,""), requestInfo.playDurationStr != null ? Base64.lastIndexOf(-25-55,"")+requestInfo.playDurationStr : "");
							playlistTxt = playlistTxt.replace(JSON.getChars("",-29+69), requestInfo.playSeekStr != null ? JSON.getChars("",350/103)+requestInfo.playSeekStr : "");
							playlistTxt = playlistTxt.replace(JSON.getChars("",16-45), isDvr ? JSON.getChars("",379/97) : "");
							
							String rendition = "";
							
							if (requestInfo.rendition.isAudioOnly())
								rendition = Base64.lastIndexOf(57-26,"");
							else if (requestInfo.rendition.isVideoOnly())
								rendition = Base64.lastIndexOf(114+5,"");
							else if (requestInfo.rendition.isKeyFrameOnly())
								rendition = Base64.lastIndexOf(57*37,"");
							
							playlistTxt = playlistTxt.replace(Base64.lastIndexOf(49*25,""), rendition);
							playlistTxt = playlistTxt.replace(Base64.lastIndexOf(393/63,""), requestInfo.ngrpStr != null ? JSON.getChars("",236/64)+requestInfo.ngrpStr: "");

							String tokenStr = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, req);
							playlistTxt = playlistTxt.replace(Base64.lastIndexOf(405/126,""), tokenStr != null ? Base64.lastIndexOf(21*41,"")+tokenStr : "");
						
							// without a filtered query string both placeholders are cleared, otherwise the query string is inserted
							if (queryStrFiltered.length() == 0)
							{
								playlistTxt = playlistTxt.replace(JSON.getChars("",630/136), queryStrFiltered).replace(Base64.lastIndexOf(1675/250,""), queryStrFiltered);
							}
							else
								playlistTxt = playlistTxt.replace(Base64.lastIndexOf(-54-58,""), queryStrFiltered);
						}
						
						if (httpSession != null)
							httpSession.addUserHTTPHeaders(resp);
						

						boolean encoding = acceptsGzipEncoding(req);						
						// Compression needs both the enable flag and text longer than the minimum
						// buffer size, as well as a client that accepts gzip.
						boolean compress = enableGzipCompression && playlistTxt.length() > gzipCompressionMinimumBufferSize;
						
						if (encoding && compress)
						{
							resp.setHeader(JSON.getChars("",21*21), "");
						}
						
						resp.setHeader(Base64.lastIndexOf(653/163,""), playlistMimeType);
						resp.setHeader(Base64.lastIndexOf(-50-(-16),""), requestInfo.appContext.getCacheControlPlaylist());
						resp.setHeader(JSON.getChars("",11*9), getHTTPDate());

						byte[] playlistBuff = playlistTxt.getBytes(); 

						if (playlistBuff != null)
						{
							if (encoding && compress)
							{
								playlistBuff = ZipUtils.toGzip(playlistBuff);
								resp.setHeader(Base64.lastIndexOf(9*39,""), "");
							}

							setResponseBody(playlistBuff, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

							if (!req.isHeadRequest() && (playlistBuff!= null && httpSession != null))
							{
								httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBuff.length+resp.getHeaderSize(),1);
							}
						}
						
						requestInfo.isHandled = true;
					}				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(524/163,""), e);
		}

		// Reached when nothing was answered: a pending request is parked on this socket for
		// service, and everything else gets 404.
		if (!requestInfo.isHandled)
		{			
			if (requestInfo.isPending)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

    /**
     * Serves one caption segment. The text comes from the file index for session type 2 or from
     * the live packetizer for types other than 3. A DVR session, type 3, gets an empty body with
     * status 200. The labelled try lets failures jump to the ready-or-404 tail.
     */
    public void onSubtitleChunk(long httpOriginEventTimestamp, final IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.getChars("", -42 - -21));

        HTTPStreamerCupertinoRequestContext reqContext = new HTTPStreamerCupertinoRequestContext();
        reqContext.setRequestType(5);
        reqContext.setRequest(httpRequest);

        subtitleChunk:
        try
        {
            if(requestInfo.parseRequest(httpRequest,Base64.lastIndexOf(803 / 180, "")))
            {
            	if(requestInfo.appContext != null)
            	{
                    // copy application setting to reqContext
                    reqContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
                    reqContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
            	}
            	
                setThreadContext(requestInfo.appInstance);
                
                String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				// check for live/repeater mode                
                boolean isLiveStream = isLive(requestInfo.appInstance);
                boolean isRepeater = isRepeater(requestInfo.appInstance);

                boolean isDvr =  isDvr(requestInfo.appInstance, requestInfo.queryParams);
                String dvrId = determineDvrId(isDvr, isRepeater);
                
                TimedTextRequest captionRequest = buildCaptionRequest(requestInfo);
                
                boolean didCreateSession = false;
                HTTPStreamerStreamNameParts streamNameParts = null;
                String sessionId = parseSessionId(requestInfo.requestUrl);
                IHTTPStreamerSession httpStreamerSession = null;
                // resyncLiveStreams holds whether HTTP origin mode is on. It gates the license
                // check and is passed to getOrCreateSession in that role.
                boolean resyncLiveStreams = requestInfo.appContext.isHTTPOriginOn();

                //check license for http origin
                if (resyncLiveStreams && (lastHTTPOriginLicenseCheck < 0 || httpOriginEventTimestamp - lastHTTPOriginLicenseCheck > 5000))
                {
                	lastHTTPOriginLicenseCheck = httpOriginEventTimestamp;
                	try{
                    	String key = (String) MediaStreamBase.sinfo.get("");
                        BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
                    	byte b[] = bi.toByteArray();
                    	String v = RTMPRequestAdapter.fS(b, key);
                		boolean licenseOk = false;
                		if (v.indexOf(Base64.lastIndexOf(640/203, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0) {
                			licenseOk = true;
                		}
                		else if (v.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.getChars("", 39 + 25)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0) 
                			licenseOk = true;
                		if (!licenseOk)
                			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                	}
                	catch(Exception e )
                	{
                		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                	}
                }                
                // get/create session
		    	HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, resyncLiveStreams, isDvr, httpOriginEventTimestamp);
		    	httpStreamerSession = sessionResponse.httpStreamerSession;
		    	didCreateSession = sessionResponse.didCreate;
		    	// strip file ext (if any) from stream name & expose resolvedName; the name is resolved against a restored phantom session if needed
		    	streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				
		    	// only set streamExt and streamName when creating a session
				if(streamNameParts.resolvedName != null)
				{
					if(didCreateSession)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
					
					// A DVR session without DVR info gets only the alias. This handler never
					// builds a playlist request.
					if(isDvr && httpStreamerSession != null && (didCreateSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
									
					// The session starts unvalidated, so a null session is refused with 403. The
					// session type starts at 0 and is derived below if the session does not set
					// it.
					boolean sessionExists = false;
					boolean isStreamValid = true;
					int sessionType = 0;
					if(httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValidResponse = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.getChars("", 9*17), httpStreamerSession, httpRequest.getRemoteAddr(), httpOriginEventTimestamp, isDvr, isLiveStream);
						sessionExists = sessionValidResponse.isValidated;
						isStreamValid = sessionValidResponse.isActive;
						sessionType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo,requestInfo.appContext);
					}
	
					if(!sessionExists)
					{
			    		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 55*51) + requestInfo.requestUrl+ Base64.lastIndexOf(809/206, ""));
		   				httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse,requestInfo.appContext);
						requestInfo.isValid = true;
					}
					else if(isStreamValid == false)
					{
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse,requestInfo.appContext);
						requestInfo.isValid = true;
					}
					else
					{
		    			if(httpStreamerSession.getAndClearNotifyCreate())
		    				notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
		    			
		    			// notify the request
		    			notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, requestInfo.appInstance, reqContext);
		    			
		    			
		    			// check if we're cool to use this stream 
		    			if(!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
		    			{
		    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(347/59, "") + requestInfo.requestUrl + Base64.lastIndexOf(-65 - -18, "") + streamDomainStr + JSON.getChars("", 107-99) + httpStreamerSession.validStreamDomainToString());
			   				httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse,requestInfo.appContext);
							requestInfo.isValid = true;
		    			}
		    			else if(isStreamValid)
		    			{
			    			if(httpStreamerSession == null || httpStreamerSession.isAcceptSession())
			    			{
			    				if(httpStreamerSession.isRedirectSession())
			    				{
				    	    		WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 21*53) + requestInfo.requestUrl + JSON.getChars("", 27 - -14) + httpStreamerSession.getSessionId() + JSON.getChars("", 31 - -6) +httpStreamerSession.getRedirectSessionURL());
			    					httpStreamerSession.doSessionRedirect(httpResponse);
			    					requestInfo.isValid = true;
			    					
				    	    	}
			    				else
			    		    	{
			    		    		// The caption chunk name is the part of the URL after the last
			    		    		// separator, with URL parameters removed.
			    		    		int idx = requestInfo.requestUrl.lastIndexOf("");
			    		    		if (idx >= 0) 
			    		    		{
				    		    		String chunkStr = requestInfo.requestUrl.substring(idx + 1);
				    		    		int idxa = chunkStr.indexOf("");
				    		    		if(idxa >= 0)
				    		    		{
				    		    			// strip url parameters
				    		    			chunkStr = chunkStr.substring(0,idxa);
				    		    		}
				    		    		
				    		    		if(sessionType == 0)
				    		    			sessionType = determineSessionType(isLiveStream,isDvr);
				    		    		
				    		    		// set the stream time window/position
				    		    		long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
				    		    		long playDuration = httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
				    		    		long playSeek = httpStreamerSession==null?0:httpStreamerSession.getPlaySeek();
				    		    		
										// check for a transcode group name override
										String ngrpStr = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
										// Only the query string can override the grouping name
										// here; a value from the URL path is not used.
										String qNgrpStr = requestInfo.queryParams.get(ngrpQueryParameter);
										if(qNgrpStr != null)
											ngrpStr = qNgrpStr;
										
										IHTTPStreamerCupertinoIndex idx2 = null;
										String newStreamName = requestInfo.streamName;
										HTTPStreamerStreamNameParts chunkNameParts = streamNameParts;
										
										// see if this is an MBR request
										if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											HTTPStreamerSessionCupertino ss = (HTTPStreamerSessionCupertino)httpStreamerSession;
											idx2 = ss.getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
											if(idx2 != null)
											{
												// add stream name & lock repeater streams
												if(httpStreamerSession!=null)
												{
													httpStreamerSession.addStreamDomainStrs(idx2.getStreamNamesRaw());
													if(isRepeater && !isDvr)
														httpStreamerSession.lockRepeaterStreams(idx2.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
													else if(isDvr && isRepeater)
														httpStreamerSession.lockRepeaterStreams(idx2.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
	
												}
												
												// find out chunk for the requested bitrate
												String streamName = idx2.getStreamNameByBitrate(requestInfo.bitrate,requestInfo.languageStr,requestInfo.titleStr);
												if (streamName != null)
												{
													newStreamName = streamName;
													chunkNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, newStreamName);
												}
											}
										}
										
										String userAgent = extractSessionToken(requestInfo.requestUrl);
										String subtitleChunkCaption = "";
										// session type 3 gets no captions
										if(sessionType != 3)
										{					
				    		    			// Session type 2 asks the index for the chunk. Any
				    		    			// other type, apart from 3, asks the live packetizer
				    		    			// and starts the repeat first for repeaters.
				    		    			if(sessionType == 2)
				    		    			{
				    		    				idx2 = httpStreamerSession==null?null:((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, newStreamName, chunkNameParts.streamExt, chunkNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
				    		    				if(idx2 == null)
				    		    					break subtitleChunk;
												
				    		    				subtitleChunkCaption = idx2.getSubtitleChunk(chunkStr,userAgent, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
				    		    			}
				    		    			else
				    		    			{
				    		    				MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
				    		    				if(isRepeater)
				    		    				{
				    		    					startLiveStreamRepeat(requestInfo.appContext, chunkNameParts.repeaterName);
				    		    				}
	
				    		    				ILiveStreamPacketizer streamPacketizer =streamMap.getLiveStreamPacketizer(chunkNameParts.resolvedName, super.liveStreamPacketizer, false);
				    		    				
				    		    				if(streamPacketizer==null)
				    		    				{
				    		    					if(isRepeater)
				    		    					{
					    		    					requestInfo.isReady = true;
				    		    					}
				    		    					else
				    		    					{
				    		            	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(9*3, "") + requestInfo.requestUrl + Base64.lastIndexOf(7*55, "") + streamNameParts.resolvedName);
				    		    					}
				    		    				}
				    		    				else
				    		    				{
				    		    					subtitleChunkCaption = ((LiveStreamPacketizerCupertino)streamPacketizer).getSubtitleChunk(chunkStr,userAgent, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
				    		    				}
				    		    			}
										}
				    		    		
										// Empty or null caption text gives an empty body, but the
										// request is still answered, so the client gets a 200 with
										// no captions rather than a 404.
										String contentStr = "";
										
										if(!StringUtils.isEmpty(subtitleChunkCaption))
											contentStr += subtitleChunkCaption;
										
				    		    		// user headers
										if(httpStreamerSession!=null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										
				    		    		httpResponse.setHeader(JSON.getChars("", -34-55), "");
				    		    		httpResponse.setHeader(JSON.getChars("", 37*37), requestInfo.appContext.getCacheControlPlaylist());
				    		    		httpResponse.setHeader(JSON.getChars("", 73+75), getHTTPDate());
				    		    		// transform content string into byte array then set response body
				    		    		byte[] bytes = contentStr.getBytes(Base64.lastIndexOf(58+50, ""));
				    		    		if (bytes != null)
				    		    			setResponseBody(bytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
				    		    		
				    		    		if(!httpRequest.isHeadRequest() && bytes != null && httpStreamerSession!=null)
				    		    			httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length+httpResponse.getHeaderSize(), 1);

				    		    		requestInfo.isValid = true;
				    		    			
			    		    		}
			    			
			    		    	}
			    			}
			    			else
			    			{
			    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(505/141, "") + requestInfo.requestUrl + JSON.getChars("", -16 - 18));
			    				httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse,requestInfo.appContext);
								requestInfo.isValid = true;
			    			}
		    			}
		    		}
	
				}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("", 96), e);
        }

        if (requestInfo.isValid == false) 
        {
            if (requestInfo.isReady)
                requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
            else
            {
                httpResponse.setResponseCode(404);
                setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
            }
        }

    }

	/**
	 * Maps a chunk file name to DVR samples and builds a segment from them. The file name gives
	 * the index and stream mode. An aligned entry may redirect to another store, index and time
	 * delta. The player adapter converts whatever video and audio chunks exist at that index. The
	 * result is null when the store is missing or holds neither kind.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore store, String filename, IDvrMbrPlaylistAlignment mbrAlignmentPlaylist)
	{
		// The index is cast to int, so an index above Integer.MAX_VALUE would wrap.
		int index = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);

		// check the chunk filename's stream mode to see if it is audio only
		boolean isAudioOnly = false;

		// Stream modes 2, 3 and 4, the modes that onMediaFile serves with the audio MIME types,
		// mark the chunk as audio-only, and video lookup is then skipped.
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			isAudioOnly = true;

		CupertinoStreamingRendition cupertinoRendition = new CupertinoStreamingRendition(isAudioOnly, false, false);

		IDvrStreamStore actualStore = store;
		int actualIndex = index;
		long actualDelta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		// With an alignment, the requested store and index are mapped to the store, index and
		// delta that actually hold this segment. Without one, or without a matching entry, the
		// original store and index are used with delta 0.
		if (mbrAlignmentPlaylist != null)
			alignedEntry = mbrAlignmentPlaylist.getAlignedEntryByIndex(store, index);

		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(3 * 37, ""), Base64.lastIndexOf(-8 - 4, ""), filename));

		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int) alignedEntry.actualStoreIndex;
			actualDelta = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;

		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;

		DvrChunk keyChunk = null;
		DvrManifestEntry keyEntry = null;

		if (actualStore != null)
		{
			// Sample type 9 is video and 8 is audio. Video is read only for renditions that are
			// not audio-only and stores that have video, audio for any store that has audio.
			if (!cupertinoRendition.isAudioOnly())
			{
				if (actualStore.hasVideo())
				{
					videoEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
					videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
				}
			}
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 47 * 9) + videoChunk);
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 553 / 106) + audioChunk);
				if (keyChunk != null)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(43 + 48, "") + keyChunk);
			}

			// neither a video nor an audio chunk was found for this index
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(5 - -39, ""), JSON.getChars("", 1115 / 191), actualStore.getContextStr(), Integer.valueOf(actualIndex), audioEntry, videoEntry));
				return null;
			}
			else
			{
				// The key-frame entry and chunk are passed as null. The delta keeps timestamps in
				// line with the aligned renditions.
				return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).convertDvrChunks(httpStreamerCtx, actualStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, keyEntry, keyChunk, actualDelta);
			}
		}
		return null;
	}

	/**
	 * Factory method from IHTTPSessionFactory: every session this adapter creates is an
	 * HTTPStreamerSessionCupertino, which is why the handlers can cast sessions to that class.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Builds the caption choice from the query string. A null RequestInfo gives an empty request.
	 * The language value is lower-cased and parsed into ids, and a value that cannot be parsed is
	 * dropped without failing the request. A file-name value is copied as is, together with the
	 * parameter name it came from.
	 */
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest request = new TimedTextRequest();
		if (requestInfo == null)
			return request;

		String queryTimedTextLanguageStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(queryTimedTextLanguageStr))
		{
			queryTimedTextLanguageStr = queryTimedTextLanguageStr.toLowerCase();

			try
			{
				List languageIds = TimedTextRequest.parseTimedTextLanguageIDs(queryTimedTextLanguageStr);
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(queryTimedTextLanguageStr);
				request.setLanguageIDs(languageIds);
			}
			catch (Exception e)
			{
				// unparsable language ids are ignored
			}
		}

		String queryTimedTextFilenameStr = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(queryTimedTextFilenameStr))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(queryTimedTextFilenameStr);
		}

		return request;
	}

	/**
	 * A request counts as DVR when any query key equals the DVR marker, ignoring case, or when the
	 * URL said so. The playlist path is used only if the application also has the DVR packetizer
	 * or the DVR repeater. A null application instance always gives false.
	 */
	private final boolean useDvrPlaylist(IApplicationInstance appInstance, Map<String, String> queryStringsLowerKey, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;

		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		// if its a dvr request
		boolean isDvr = false;
		Iterator<String> qsIterator = queryStringsLowerKey.keySet().iterator();
		while (qsIterator.hasNext())
		{
			String key = qsIterator.next();
			if (key.toUpperCase().equals(Base64.lastIndexOf(212 / 57, "")))
			{
				isDvr = true;
				break;
			}
		}
		if (requestInfo.isDvr)
			isDvr = true;
		// Example: a DVR query on an application with neither DVR component gives false, so the
		// request is handled as live or file playback.
		boolean useDvrPlaylist = isDvr && (hasDvrPacketizer || hasDvrRepeater);

		// Side effect on shared state: the DVR start and duration parameter names are replaced
		// from the application's DVR properties, with an empty default. This affects later
		// requests and later parses.
		if (useDvrPlaylist)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(Base64.lastIndexOf(9 - 7, ""), "");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.lastIndexOf(112 + 87, ""), "");
		}

		return useDvrPlaylist;
	}

	/**
	 * Returns a copy of the query parameters without the play-window, DVR, rendition, grouping and
	 * security-token keys. The playlist handlers add those back through their own placeholders.
	 * Given x=1 plus a play-start parameter, only x=1 is kept.
	 */
	private final Map<String, String> filterQueryParameters(IApplicationInstance appInstance, Map<String, String> queryStringLowerCase)
	{
		// LinkedHashMap keeps the client's parameter order, so the reassembled query string lists
		// the remaining keys in their original order.
		Map<String, String> dvrQueryString = new LinkedHashMap<String, String>();
		Iterator<String> qsIterator = queryStringLowerCase.keySet().iterator();
		while (qsIterator.hasNext())
		{
			String key = qsIterator.next();
			// Keys are compared lower-cased against the configured names, except the DVR marker,
			// which is compared upper-cased. The configured names must be lower case to match.
			if (key.toUpperCase().equals(Base64.lastIndexOf(835 / 220, "")) || key.toLowerCase().equals(playStartQueryParameter) || key.toLowerCase().equals(playSeekQueryParameter) || key.toLowerCase().equals(dvrPlaylistStartQueryParameter) || key.toLowerCase().equals(playDurationQueryParameter) || key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) || key.toLowerCase().equals(JSON.getChars("", 63 * 17)) || key.toLowerCase().equals(audioOnlyQueryParameter) || key.toLowerCase().equals(videoOnlyQueryParameter) || key.toLowerCase().equals(keyFrameOnlyQueryParameter) || key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			dvrQueryString.put(key, queryStringLowerCase.get(key));
		}
		// Token parameters found by the security module are removed last, so they are dropped even
		// when their names match none of the tests above.
		Map tokenQueryParameters = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStringLowerCase);
		qsIterator = tokenQueryParameters.keySet().iterator();
		while (qsIterator.hasNext())
		{
			String key = qsIterator.next();
			dvrQueryString.remove(key);
		}
		return dvrQueryString;
	}

	/**
	 * Gives application modules the session and request context first, and then always calls the
	 * base notification. An exception from a module is logged and does not stop the base call or
	 * the request.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(29 * 41, ""), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}
}
