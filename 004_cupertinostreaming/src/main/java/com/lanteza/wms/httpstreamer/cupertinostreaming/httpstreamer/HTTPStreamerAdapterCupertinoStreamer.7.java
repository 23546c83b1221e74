package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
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
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String ngrpQueryParameter = JSON.getChars("", 892 / 196);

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
					
					if(isDvr && httpStreamerSession != null && (didCreateSession || httpStreamerSession.getDvrSessionInfo() == null))
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
									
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

}
