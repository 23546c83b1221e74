package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	
	protected String videoMimeType = Base64.lastIndexOf(-15 - 7, "");
	protected String audioAACMimeType = JSON.getChars("", 1159 / 203);
	protected String audioMP3MimeType = Base64.lastIndexOf(13 * 33, "");
	protected String audioAC3MimeType = JSON.getChars("", 42 - -5);
	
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
	
    				if(useDvrPlaylist && httpStreamerSession != null && (isSessionNew || httpStreamerSession.getDvrSessionInfo() == null))
    				{
    					httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, playlistDvrId));
    				}
    				
    				boolean isValidated = false;
    				boolean isActive = true;
    				int sessionType = 0;
    				
    				if(httpStreamerSession != null)
    				{
    					HTTPStreamerSessionValid res = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.getChars("", 1282 / 202), httpStreamerSession, req.getRemoteAddr(), httpReqTperiodicChecksimeMS, useDvrPlaylist, isLive);
        				isValidated = res.isValidated;
        				isActive = res.isActive;
    					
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
	        								allignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
	        								
	        								// If playlist request isn't set, set it
	        								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
	        								if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null) {
	        									dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(
	        										info.appContext,
	        										storeByVersion,
	        										info.queryParams));
	        								}
	        							}
	                                    
	        							httpCupertinoFile = getDvrCupertinoFragments(info.appContext,storeByVersion,fileName,allignment);
	    							}
	    							else if(sessionType == 2)
	    							{
	                                    IHTTPStreamerCupertinoIndex httpIndexFile = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, finalStreamName, finalStreamNameParts.streamExt, finalStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);        							
	                                    if(httpIndexFile != null)
	    								{		
	                                        boolean isByteRangeRequest = ((HTTPStreamerRequest)req).isByteRangeRequest();
	                                        
	         								httpCupertinoFile = httpIndexFile.getChunk(fileName, info.rendition, info.bitrate, isByteRangeRequest);
	    								}
	    								else
	    									break processRequest;
	    								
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
	    							    if(httpCupertinoFile.isFillSuccessful() || (incompleteChunkResponseCode=info.appContext.getResponseOnIncompleteChunk())<=0)
	    	                            {
	        								if (!httpStreamerSession.checkAndSetPlayLogged())
	        									WMSLoggerFactory.getLogger(CLASS).info(null, httpStreamerSession.getStream(), JSON.getChars("", 914 / 167), "", 200, httpStreamerSession.getStreamName());
	        								
	        								String mimeType = videoMimeType;
	        								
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
	        	    						resp.setHeader(JSON.getChars("", 1099 / 172), httpCupertinoFile.isCacheable() ? Base64.lastIndexOf(-39 - -21, "") : info.appContext.getCacheControlMediaChunk());
	        	    						resp.setHeader(JSON.getChars("", 66 - 41), getHTTPDate());
	        	    						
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
}
