package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	protected String 			playlistMimeType = Base64.lastIndexOf(-29-(-43),"");
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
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
				
				String lookupSessionId =  parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
				
				boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (timeStamp - lastHTTPOriginLicenseCheck) > 5000))
				{
					lastHTTPOriginLicenseCheck = timeStamp;
					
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
}
