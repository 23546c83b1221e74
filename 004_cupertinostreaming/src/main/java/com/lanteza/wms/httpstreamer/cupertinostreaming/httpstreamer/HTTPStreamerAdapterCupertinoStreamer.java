package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.class;
		
	public class RequestInfo
	{
		boolean isValid = false;
		boolean isReady = false;
		RtmpSessionInfo sessionInfo = null;

		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;

		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String playlistName = null;
		String queryStr = null;
		long bitrate = 0;
		
		public String languageStr = null;
		public String titleStr = null;
		
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDvr = false;
    	String wowzaSessionId = null;
    	
    	String ngrpStr = null;

    	Map<String, String> queryParams = null;
    	
    	public CupertinoStreamingRendition rendition = null;

    	HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
    	String playlistHostDomain = null;
    	String playlistHostPrefix = null;

    	IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}
		
		final boolean parseRequest(IHTTPRequest httpRequest, String logPrefix)
		{
			boolean isValid = false;
			
			requestUrl = httpRequest.getHeader(Base64.lastIndexOf(110-60, ""));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 233/72)+logPrefix+Base64.lastIndexOf(788/237, "")+requestUrl);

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
					
				rendition = new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly);
				
				ngrpStr = streamingUrl.getNGRPStr();
				
				if (queryParams.containsKey(Base64.lastIndexOf(1672/247, "")))
					isDvr = true;
				if (queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);
				if (queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
				
				if (queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);

				if (queryParams.containsKey(JSON.getChars("", 835/193)))
					wowzaSessionId = queryParams.get(Base64.lastIndexOf(685/98, ""));
				
				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);
				
				appContext = (com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(329/107, "")+logPrefix+JSON.getChars("", 3*51)+requestUrl+JSON.getChars("", 423/88)+appName+""+appInstanceName);
					return false;
				}
				
				playlistHostDomain = appContext.getPlaylistHostDomain();
				playlistHostPrefix = httpRequest.getHeader(JSON.getChars("", 113+108));

				if (playlistHostDomain != null)
					playlistHostPrefix = appContext.getPlaylistHostProtocol()+playlistHostDomain;
				else if (playlistHostPrefix != null)
					playlistHostPrefix = appContext.getPlaylistHostProtocol()+playlistHostPrefix;
				else
					playlistHostPrefix = "";

				appInstance = appContext.getAppInstance();
				
				isValid = true;
			}
			
			return isValid;
		}
	}

	protected boolean debugLog = false;
	protected boolean debugDvr = false;
	
	protected int requestTimeout =  8000;
	
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout =  5000;

	protected String playlistMimeType = Base64.lastIndexOf(-29- -43, "");
	protected String videoMimeType = Base64.lastIndexOf(-15-7, "");
	protected String audioAACMimeType = JSON.getChars("", 1159/203);
	protected String audioMP3MimeType = Base64.lastIndexOf(13*33, "");
	protected String audioAC3MimeType = JSON.getChars("", 42- -5);
	
	protected String keyMimeType = JSON.getChars("", 60- -5);
		
	protected String audioOnlyQueryParameter = JSON.getChars("", 9*33);
	protected String videoOnlyQueryParameter = Base64.lastIndexOf(-60-12, "");
	protected String keyFrameOnlyQueryParameter = Base64.lastIndexOf(-47- -41, "");
	protected String playStartQueryParameter = Base64.lastIndexOf(1493/240, "");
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
		super.init();
		
		setSessionProtocol(1);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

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
		String sid = null;
		
		if (str != null && str.length() > 0)
		{
			int idx = str.lastIndexOf("");
			if (idx > 0)
				str = str.substring(idx+1);

			String[] nvPairList = str.split("");

			for(String nvPair : nvPairList)
			{
				nvPair = nvPair.trim();
				if (nvPair.length() > 0 && nvPair.startsWith(""))
				{
					idx = nvPair.indexOf("");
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

}
