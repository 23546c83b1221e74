package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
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
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{    
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
    protected String keyMimeType = JSON.getChars("", 60 - -5);
    protected String playStartQueryParameter = Base64.lastIndexOf(1493 / 240, "");
    protected String dvrPlaylistStartQueryParameter = JSON.getChars("", 1101 / 161);
    protected String playDurationQueryParameter = Base64.lastIndexOf(446 / 102, "");
    protected String playSeekQueryParameter = Base64.lastIndexOf(55 * 37, "");
    protected String dvrPlaylistDurationQueryParameter = JSON.getChars("", -63 - 48);
    protected String ngrpQueryParameter = JSON.getChars("", 892 / 196);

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
			if (reqInfo.parseRequest(req, JSON.getChars("", 636 / 138)))
			{
				setThreadContext(reqInfo.appInstance);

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
				String sessionIdFromUrl = parseSessionId(reqInfo.requestUrl);
								
				boolean isHTTPOriginOn = reqInfo.appContext.isHTTPOriginOn();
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
						boolean hasInternalKey = encInfo.isInternal();
						if(hasInternalKey) {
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

}
