/*
 * Serves DVR chunk requests over HTTP for a repeater. A request arriving on a TCP session is
 * turned into a stream URL, then checked against an application context, an HTTP streamer session
 * and a DVR stream store. It is answered with the requested chunks serialized into one body.
 * service is the entry point: ordinary requests go to serviceMsg, which filters by path and hands
 * chunk paths to onDvrChunk, while idle ticks retry a parked request or close TCP sessions that
 * sat idle or stalled while writing. Timeouts, the chunk MIME type and debug logging come from
 * properties read in init, which must run before requests arrive; sessionIdMap is shared across
 * requests.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Serves as both the streamer adapter and its own HTTP session factory, which it hands to
 * getOrCreateSession in onDvrChunk.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
    /**
     * Maximum age in milliseconds of a parked request retried on idle ticks; once older, it is
     * dropped with a 404.
     */
    protected int requestTimeout = 8000;

    /**
     * Idle milliseconds after which a TCP session marked close-on-idle is closed, provided nothing
     * is queued to write.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle milliseconds after which a keep-alive TCP session with nothing queued is closed; also
     * the limit for a write backlog whose size stops changing.
     */
    protected int tcpKeepAliveTimeout = 5000;
    /**
     * Written as a response header value for every served chunk body; an adapter property can
     * replace it in init.
     */
    protected String chunkMimeType = Base64.lastIndexOf(11 * 35, "");
    
    /**
     * Maps an application instance context string to the id of the last HTTP session created for
     * it; that id is passed as the group id when sessions are looked up or created.
     */
    protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	/**
	 * When true, per-request info logging is written; init can switch it on from properties or
	 * from the logger's debug level.
	 */
	protected boolean debugLog = false;    
    
    public HTTPStreamerAdapterDvrChunkStreamer()
    {
    }
    
    @Override
    public void init()
    {
        // super.init runs first so that getProperties and vhost are ready for the reads below.
        super.init();
        setSessionProtocol(5); 	
        // Each read uses the current field value as its default, so an absent property keeps the
        // initializer value.
        chunkMimeType = getProperties().getPropertyStr(JSON.getChars("", 11 * 55),chunkMimeType);
        requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(3 - 39, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(JSON.getChars("", 122 + 82), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(109 - 6, ""), tcpKeepAliveTimeout);
        debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(55 * 15, ""), debugLog);
        // The two vhost reads come after the adapter read and take its result as their default, so
        // a vhost setting overrides the adapter one in either direction.
        debugLog = vhost.getProperties().getPropertyBoolean(JSON.getChars("", 23 * 41), debugLog);
        debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(418 / 134, ""),debugLog);
	    // Debug level on the class logger forces verbose logging on, whatever the properties say.
	    if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
	    	debugLog = true;
    }
    
    @Override
    public boolean canHandle(String adapterName)
    {
        int cp = adapterName.indexOf("");
        if (cp >= 0)
        	adapterName = adapterName.substring(0, cp);

        // The name is accepted if the base class accepts it; otherwise it is accepted when it
        // contains the looked-up marker.
        boolean canHandle = super.canHandle(adapterName);
        if (!canHandle)
        	canHandle = adapterName.indexOf(Base64.lastIndexOf(1229 / 188, "")) >= 0;
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 17 * 31)+adapterName+JSON.getChars("", 110 + 100)+canHandle);
    
        return canHandle;
    }
    
    @Override
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        // Captured once and used as the current time for every age and idle calculation in this
        // call, and passed down as the request time.
        long lastTime = System.currentTimeMillis();

        // Idle ticks carry no new request: they either retry a parked request or police the TCP
        // session's idle and write state.
        if (request.getType() == 3)	// idle;
        {
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(-41 - -46, ""));            
            // Taking the parked request clears it, so isPendingRequest below reflects only what
            // servicing it left behind.
            RtmpRequestMessage req = sessionInfo.getAndClearPendingRequest();            
		    if (req != null)
		    {
	            serviceMsg(lastTime, session, req, response);
	
	            if (sessionInfo.isPendingRequest())
	            {
	            	// protect from having too long of connections idle; 
	            	long requestAge = (lastTime - req.getCreateTime());
	        		// Example: with the default 8000, a request created at 1000 and checked at
	        		// 9500 has an age of 8500 and is dropped with a 404; checked at 8500, it stays
	        		// pending.
	        		if (requestAge > requestTimeout)
	        		{
	        			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(59 * 57, "")+requestTimeout);
	        			// Clearing again removes the request that the retry left pending, so it is
	        			// not retried once more.
	        			sessionInfo.getAndClearPendingRequest();
	        			response.setResponseCode(404);
	        		}
	            }
		    }
		    else
		    {
		    	boolean didClose = false;
		    	
		    	// Milliseconds since the last read or write on the TCP session.
		    	long idleTime = lastTime - session.getLastIoTime();
		    	
	    		long bytesToWrite = session.getScheduledWriteBytes();
	    		// With nothing queued to write, idleness alone decides whether to close.
	    		if (bytesToWrite <= 0)
	    		{
	    			// reset the bytes written and time written marker when there are no active writes
	    			sessionInfo.setLastBytesToWriteBytes(-1);
	    			
	    			// Set in serviceMsg from a request header; such sessions use the short
	    			// tcpTimeToLive instead of the keep-alive limit.
	    			if (sessionInfo.isCloseOnIdle())
	    			{
	    				if (idleTime >= tcpTimeToLive)
	    				{
	    	    			session.close();
	    				}
	    			}
	    			else
	    			{
	            		if (idleTime >= tcpKeepAliveTimeout)
	            		{
	            			// keep alive timed out
	    	    			session.close();
	    	    			didClose=true;
	            		}
	    			}
	    		}
	    		else
	    		{
	    			// check if data is being written
	    			long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
	    			long lastBytesToWriteTime = sessionInfo.getLastBytesToWriteTimecode();
	    			// A first or changed backlog size means bytes are moving, so the size and the
	    			// time are recorded as a fresh baseline.
	    			if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
	    			{
		    			// update values
		    			sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
		    			sessionInfo.setLastBytesToWriteTimecode(lastTime);
	    			}
	    			else 
	    			{
	    				// Example: 2000 bytes queued at 10000 and still exactly 2000 at 15001
	    				// gives an elapsed time of 5001, over the default 5000, so the stalled
	    				// session is closed.
	    				long elapsed = lastTime - lastBytesToWriteTime;
	                	if (elapsed > tcpKeepAliveTimeout)
	                	{
	            			session.close();
	    	    			didClose=true;
	                	}
	    			}
	    		}
	    		  
	    		// Touching the HTTP sessions attached to this TCP session keeps them alive; this
	    		// is skipped after a keep-alive or stalled-write close.
	    		if (!didClose)
	    		{
	    			for(IHTTPStreamerSession httpStreamerSession : sessionInfo.getHTTPSession())
				    {
						httpStreamerSession.touch(lastTime);
				    }
	    		}
		    }
        }
        else
        	serviceMsg(lastTime, session, request, response);
    }
    
    /**
     * Normalizes the request path, records on the TCP session whether to close on idle, and routes
     * chunk paths to onDvrChunk; other paths get no response code here.
     */
    public void serviceMsg(long lastTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {	
		try
		{
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(63 * 43, ""));

	        String urlPath = request.getPath();
		
			// Drops one trailing character when the path ends with the looked-up suffix, before
			// the path is logged and matched.
			if (urlPath.endsWith(Base64.lastIndexOf(676 / 162, "")))
				urlPath = urlPath.substring(0, urlPath.length()-1);
	        
			if(debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", 466 / 67)+urlPath);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			
			// A HEAD request marks the wrapped response as a head response.
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
			
			IVHost vhost = null;
	
			// check if this is a valid request
			if (checkValidRequest(httpRequest, httpResponse))
			{
	        	vhost = request.getVHost();
	        	
	        	String connectionHeader = httpRequest.getHeader(Base64.lastIndexOf(5 * 7, ""));
	        	// Defaults to false and becomes true only when the header is present and matches
	        	// the looked-up value, ignoring case; service reads it on idle ticks.
	        	boolean closeOnIdle = false;
	        	if (connectionHeader != null)
	        	{
	        		if (connectionHeader.equalsIgnoreCase(JSON.getChars("", 51 * 17)))
	        		{
	        			closeOnIdle = true;
	        		}
	        	}
	        	
	        	sessionInfo.setCloseOnIdle(closeOnIdle);
				
				
				int cp = urlPath.indexOf("");
				if (cp >= 0)
					urlPath = urlPath.substring(0, cp);
		        
		        // Paths not ending with the looked-up chunk suffix fall through with nothing set
		        // on the response.
		        if (urlPath.endsWith(Base64.lastIndexOf(5 * 35, "")))
		        {
		        	onDvrChunk(lastTime, session, vhost, httpRequest, httpResponse);
		        }
			}
		}
		catch(Exception e)
		{
			// Errors are only logged; the response keeps whatever was set before the failure.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(36 + 62, ""), e);
		}
    }
    
    /**
     * Playback the DVR data
     * @param lastHTTPOriginLicenseCheck
     * @param rtmpSession
     * @param vhost
     * @param request
     * @param response
     */
    public void onDvrChunk(long lastHTTPOriginLicenseCheck, IoSession rtmpSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
        // Marks that a response was set; if it stays false, the end of the method answers with a
        // 404.
        boolean httpRequestHandled = false;
	    boolean acceptSession = false;
	    // This TCP session info is later linked to the HTTP session so idle ticks can touch it.
	    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(JSON.getChars("", 26 + 37));	   
	    
	    int responseCode = 0;
	    IHTTPStreamerApplicationContext appContext = null;
    	
    	try
    	{
            // The chunk URL comes from a request header, not from the request path; without that
            // header nothing is handled and the request ends with a 404.
            String originalUrl = request.getHeader(Base64.lastIndexOf(13 * 41, ""));
            if (originalUrl != null)
            {
                originalUrl = HTTPStreamerUtils.urlDecode(originalUrl);
                if(debugLog)
                	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(10 - 3, ""),JSON.getChars("", 118 + 21),originalUrl));
    	    	
                // Splits the decoded URL into application, instance, stream name and query string.
                DvrStreamingURL streamingURL = new DvrStreamingURL(originalUrl, 2);
    	    	String appName = streamingURL.getAppName();
    	    	String appInstanceName = streamingURL.getAppInstanceName();
    	    	String streamName = streamingURL.getStreamName();
    	    	// The base name, with any version part parsed off, drives domain and name
    	    	// resolution, while the full streamName is used for the stream manager and store
    	    	// lookups.
    	    	String streamNameBase = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
    	    	String queryStr = streamingURL.getQueryStr();

		    	String adapterName = getAdapterName();
    	    	// A null context is only logged, so the request falls through to the final 404.
    	    	appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
            	if (appContext == null)
            	{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(327 / 67, ""),JSON.getChars("", 5 + 71),originalUrl,adapterName));
            	}
            	else
            	{
            		IApplicationInstance appInstance = appContext.getAppInstance();
            		
            		setThreadContext(appInstance);
            		
        	    	// Compared with the session's allowed domain before any chunk is served.
        	    	String streamDomain = getStreamDomainStr(appInstance, streamNameBase);
                	
        	    	boolean repeaterIsDVR = true;
        	    	boolean isRepeater = isRepeater(appInstance);
        	    	// Always called here with repeaterIsDVR true; the resulting id selects which
        	    	// DVR stream manager is looked up.
        	    	String clientSharedDVRId = determineDvrId(repeaterIsDVR, isRepeater);
        	    	
        	    	// Supplies the chunk types and the inclusive start and end indices requested.
        	    	DvrChunkFragmentId chunkFragment = DvrChunkFragmentId.parseURL(originalUrl);
        	    	
        	    	// Null until a session has been created for this instance.
        	    	String httpSessionGroupId = sessionIdMap.get(appInstance.getContextStr());
                	boolean isHTTPOriginOn = appContext.isHTTPOriginOn();

                	if (isHTTPOriginOn)
                	{
                        // Runs at most once every five seconds, because the check time is stored
                        // before checking; for example, after a check at 10000, a request at 14000
                        // skips it and one at 15001 checks again. A failed check throws
                        // LicensingException, which is caught at the end of the method, so the
                        // request ends with a 404.
                        if (this.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck > 1000 * 5)
                        {
                        	this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
                            try
                            {
                                String hostname = (String)MediaStreamBase.sinfo.get("");
                                String xS = RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()), hostname);
                                if (xS.indexOf(Base64.lastIndexOf(113 + 74, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                {
                                    if (xS.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(27 * 15, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            }
                            catch(Exception e)
                            {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                	}
                	
        	    	// Passing this adapter as the factory makes new sessions come from
        	    	// createHTTPSessionInstance; a null session fails validation below.
        	    	HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, this, appContext, httpSessionGroupId, streamDomain, isHTTPOriginOn, repeaterIsDVR, lastHTTPOriginLicenseCheck);
        	    	IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
                	
                	// Only a newly created session replaces the group id remembered for this
                	// instance.
                	if (sessionResponse.didCreate)
                	{
                		sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
                	}
                	
            		// Resolves the stream name and extension that session validation checks.
            		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance, isRepeater, streamNameBase);
            		boolean checkSessionValid = (httpStreamerSession != null);
            		boolean isValid = false;
            		boolean isPlayerConnected = false;
            		if (checkSessionValid)
            		{
        		    	// Validation yields two flags: isValidated must hold for anything but a
        		    	// 403, and isActive must hold before chunks are served.
        		    	HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf(443 / 66, ""), httpStreamerSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, repeaterIsDVR, false);
        		    	isValid = sessionValid.isValidated;
        		    	isPlayerConnected = sessionValid.isActive;
        		    	
            			// Attaching the HTTP session to the TCP session lets idle ticks in service
            			// touch it.
            			httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
            		}
	        		
        	    	// A missing or rejected session gets a 403.
        	    	if (!isValid)
                	{
        	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(47 * 41, ""));
            	    	response.setResponseCode(403);
            	    	setHTTPResponseHeader4xx(response, appContext);
                        httpRequestHandled = true;
        	    	}
        	    	else 
        	    	{
        	    	  	if (isPlayerConnected && httpStreamerSession != null)
        	    		{
    	    	    		// Reading the flag clears it, so the create notification is not sent
    	    	    		// again for the same session.
    	    	    		if (httpStreamerSession.getAndClearNotifyCreate())
    	    	    			notifySessionCreate(httpStreamerSession, appInstance);
    	    	    		
    	    	    		// A 403 is returned only when the domain is not valid for the session
    	    	    		// and protection is active for the context.
    	    	    		if (!httpStreamerSession.isValidStreamDomainStr(streamDomain) && appContext.isStreamDomainProtectionActive())
                    		{
                    	    	if(debugLog)
                    	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(57 * 57, ""),JSON.getChars("", 117 + 6),originalUrl,streamDomain));
                    	    	
                	    	    response.setResponseCode(403);
                	    	    setHTTPResponseHeader4xx(response, appContext);
                                httpRequestHandled = true;
                        	}
                    		else if (isPlayerConnected)
                        	{
                    			// A session that does not accept requests is refused with a 403.
                    			if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
                    			{
                    	    		if(debugLog)
                    	    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(33 + 1, ""),JSON.getChars("", 59 * 23),originalUrl));
                    	    		
                    	    		response.setResponseCode(403);
                    	    		setHTTPResponseHeader4xx(response, appContext);
                                    httpRequestHandled = true;
                    			}
                    			else if (httpStreamerSession.isRedirectSession())
        	            		{
        	        	    	   	WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(19 * 49, "")+originalUrl+JSON.getChars("", 61 * 27)+httpStreamerSession.getSessionId()+Base64.lastIndexOf(436 / 71, "")+httpStreamerSession.getRedirectSessionURL());
        	            			httpStreamerSession.doSessionRedirect(response);
                                    httpRequestHandled = true;
        	            		}
                    			else
                    			{
	        	    				// A null manager means there is no DVR source for this stream,
	        	    				// which gives a 403.
	        	    				IDvrStreamManager streamManager = findStreamManager(appInstance, clientSharedDVRId, streamName);
	        	    				if (streamManager == null)
	        	    				{
	       	    	    	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(21 * 35, ""),Base64.lastIndexOf(41 * 45, ""),originalUrl,streamName));
				                    	response.setResponseCode(403);
				                    	setHTTPResponseHeader4xx(response, appContext);
	                                    httpRequestHandled = true;
	                    			}
	        	    				else
	        	    				{
		        	    				// Every listed type is fetched for every index from the
		        	    				// start to the end index inclusive.
		        	    				ArrayList<Integer> chunkTypes = chunkFragment.getTypes();
		        	    				int startIndex = chunkFragment.getStartIndex();
		        	    				int endIndex = chunkFragment.getEndIndex();
	    	    				    				    				
		        	    		    	// check if chunk requested is available (ChunkIndex)
		        	    		    	if (!canRepeat(streamManager, streamName, chunkTypes, startIndex, endIndex))
		        	    		    	{
			        	    	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(30 - 48, ""),Base64.lastIndexOf(31 * 59, ""),originalUrl,streamName));
			        	    	    	    response.setResponseCode(403);
			        	    	    	    setHTTPResponseHeader4xx(response, appContext);
		                                    httpRequestHandled = true;
		        	    		    	}
		        	    		    	else
		        	    		    	{
	        	    		    			
		    	        	    	    	// Missing chunks are skipped, so the holder can be
		    	        	    	    	// partial; a null or empty holder gives a 403.
		    	        	    	    	DvrRawChunksHolder chunksHolder = collectChunks(streamManager, streamName, chunkTypes, startIndex, endIndex);
		    	        	    			
		    	        	    	    	if (chunksHolder == null || chunksHolder.getNumberChunks() <= 0)
		    			  	    			{
		        	    	    	    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1522 / 247, ""),JSON.getChars("", -4 - 57),originalUrl,streamName,startIndex,endIndex));
		        	    	    	    	    response.setResponseCode(403);
		        	    	    	    	    setHTTPResponseHeader4xx(response, appContext);
		                                    httpRequestHandled = true;
		        	    	    	    }
		        	    	    	    else
		        	    	    	    {
        	    	    	    			// Logs a play entry with status 200 whenever
        	    	    	    			// checkAndSetPlayLogged returns false.
        	    	    	    			if (!httpStreamerSession.checkAndSetPlayLogged())
		    	            				{
		    		    		    		  	WMSLoggerFactory.getLogger(loggerClass).info(
		    		    		    		  			null,
		    		    		    		  			httpStreamerSession.getStream(), 
		    		    	            			Base64.lastIndexOf(7 * 37, ""), "", 200, httpStreamerSession.getStreamName());
		    	            				}
		        	    	    	    	    
		        	    	    	    	    // set headers
		        	    	    	    	    response.setHeader(JSON.getChars("", 560 / 91), chunkMimeType);
		        	    	    	    	    // The cast assumes the chunk-streamer context type;
		        	    	    	    	    // any other type throws, which is caught below and
		        	    	    	    	    // ends in a 404.
		        	    	    	    	    response.setHeader(Base64.lastIndexOf(42 - 1, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
		        	    	    			    response.setHeader(Base64.lastIndexOf(31 * 35, ""), getHTTPDate());
	
	                	    	    	    	// An empty property is treated like an absent one,
	                	    	    	    	// so serialize receives either a name or null.
	                	    	    	    	String streamName2RepeatToTransform = streamManager.getProperties().getPropertyStr(Base64.lastIndexOf(7 + 100, ""), null);
	                	    	    	    	if (StringUtils.isEmpty(streamName2RepeatToTransform))
	                	    	    	    		streamName2RepeatToTransform = null;
	                	    	    	    	
	                	    	    	    	// May be null when the property is unset; it is
	                	    	    	    	// passed to serialize together with a key built from
	                	    	    	    	// the server GUID and the manager's context string.
	                	    	    	    	String keyPrefix = streamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.lastIndexOf(11 * 61, ""), null);
	                	    	    	    	
	        		    	    				// serialize chunks
	        		    	    	    	    byte[] responseBodyBytes = chunksHolder.serialize(streamName2RepeatToTransform,keyPrefix, (LiveRepeaterKey.getServerGUID()+""+streamManager.getContextStr()));
	        		    	    	    	    
		                                    // A null serialization result is logged as an error
		                                    // and answered with a 403.
		                                    if (responseBodyBytes == null)
				  	    	    			{
				        	    	    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-44 - -29, ""),Base64.lastIndexOf(3 * 35, ""),originalUrl,streamName,startIndex,endIndex));
				        	    	    	    	    response.setResponseCode(403);
				        	    	    	    	    setHTTPResponseHeader4xx(response, appContext);
				                                    httpRequestHandled = true;
				        	    	    	    	}
				                                else
				                                {
					        	    	    	    // determine set partial range, if requested;
		        		    	    	    	    int contentLength = setResponseBody(responseBodyBytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
		        		    	    	    	    
		        		    	    	    	    // contentLength is what setResponseBody reports
		        		    	    	    	    // after applying any requested byte range to the
		        		    	    	    	    // serialized body.
		        		    	    	    	    if (debugLog)
		        		    	    	    	    	WMSLoggerFactory.getLogger(loggerClass).info(JSON.getChars("", -43 - -42)+contentLength);
		        	    	    	    	    
	                                    	    if (httpStreamerSession != null)
	                                    	    {
			        	    	    	    		IMediaStream mediaStream = httpStreamerSession.getStream();
			    	                        	    if (mediaStream != null)
	                        	    					mediaStream.getMediaIOPerformance().incrementMessagesOut(contentLength, 1);
		        		    	    	    	    // The stream counter gets body bytes only, while the
		        		    	    	    	    // session counter also adds the response header
		        		    	    	    	    // size; each counts one message.
		        		    	    	    	    httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(contentLength+response.getHeaderSize(), 1);
	                                    	    }
	                    	    	    	    
			                                    httpRequestHandled = true;
				                                }
		        	    	    			}
		        	    		    	}
	        	    				}
                    			}
                        	}
        	    		}
        	    	  	else
        	    	  	{
        	    	  		response.setResponseCode(403);
        	    	  		setHTTPResponseHeader4xx(response, appContext);
        	    	  		httpRequestHandled = true;
        	    	  	}
            	    }
            	}
        	}
        
    	}
        catch(Exception e)
        {
        	// The exception is logged, and handling continues to the fallback below with no
        	// response set.
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(63 - -22, ""), e);
        }
        
    	// Reached by every path that set no response, including exceptions, a missing URL header
    	// and a missing context.
    	if (!httpRequestHandled)
    	{
    		if (acceptSession)
    		{
        		rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
    		}
    		else
    		{
	    	    response.setResponseCode(404);
	    	    // appContext can still be null here when the failure came before the context
	    	    // lookup.
	    	    setHTTPResponseHeader4xx(response, appContext);
    		}
    	}
    }

    @Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
    	// The vhost name followed directly by the instance context string; streamName is not used,
    	// so all streams of an instance share one domain.
    	return appInstance.getVHost().getName()+""+appInstance.getContextStr();
    }

	/**
	 * Checks only that a manager and a stream store exist and that an encrypted store has a shared
	 * repeater secret; the chunk types and index range appear only in the debug log.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkTypes, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(67 + 69, ""),Base64.lastIndexOf(5 * 21, ""),streamManager.getContextStr()+""+streamName, startIndex, endIndex));
		
		IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamName);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 117 - 93),JSON.getChars("", 11 * 5),streamManager.getContextStr()+""+streamName));
			return false;
		}
		
		// An encrypted store requires a non-empty shared secret for the repeater; without it the
		// request is refused.
		if (dvrStreamStore.hasEncryption())
		{
			// return an error; the repeater needs the encryption secret
			String clearSecret = streamManager.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(clearSecret))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.getChars("", -62 - 11),JSON.getChars("", 9 * 25), dvrStreamStore.getContextStr()));
				return false;
			}
		}		
		
		return true;
	}

	/**
	 * Fills a holder index by index from startIndex to endIndex inclusive, and for each index in
	 * the order of chunkTypes. Example: indices 3 to 4 with types [a, b] try (3,a), (3,b), (4,a),
	 * (4,b). A start above the end yields an empty holder; a null manager or store yields null.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkTypes, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 15 * 5),Base64.lastIndexOf(117 + 121, ""),streamManager.getContextStr()+""+streamName, startIndex, endIndex));

		IDvrStreamStore dvrStreamStore = null;
		
		dvrStreamStore = streamManager.getStreamStore(streamName);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", 43 * 7),Base64.lastIndexOf(580 / 120, ""),streamManager.getContextStr()+""+streamName));
			return null;
		}
		
		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		
		try
		{
			for(int index=startIndex; index<=endIndex; index++)
			{
				for(int chunkType : chunkTypes)
				{
					DvrChunk dvrChunk = dvrStreamStore.getDvrChunkByIndex(chunkType, index);
					// A missing chunk is logged as a warning and skipped instead of failing the
					// whole request.
					if (dvrChunk != null)
					{
				    	if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 304 / 48),JSON.getChars("", -36 - -25),chunkType,index));
					
						addChunkToHolder(chunksHolder, chunkType, index, dvrChunk);
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.getChars("", -22 - 56),JSON.getChars("", 1471 / 217),dvrStreamStore.getContextStr(),chunkType,index));
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops collection, but the chunks gathered so far are still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(24 - -8, ""),JSON.getChars("", 4 + 57),dvrStreamStore.getContextStr(),e.getMessage()),e);
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(34 - 10, "")+chunksHolder+JSON.getChars("", 497 / 105)+chunksHolder.getNumberChunks());
		
		return chunksHolder;
	}

	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String clientSharedDVRId, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 1564 / 232),JSON.getChars("", -55 - -17),appInstance.getContextStr()+""+streamName));

		// Looks up the manager using the DVR id from determineDvrId; the result may be null.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, clientSharedDVRId, streamName, true);
		return streamManager;
	}

	private final void addChunkToHolder(DvrRawChunksHolder chunksHolder, int chunkType, int chunkIndex, DvrChunk dvrChunk)
	{
		// Wraps each chunk in a block built from the constant 9, the chunk index and the chunk
		// itself.
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(9, chunkIndex, dvrChunk);
		chunksHolder.addChunk(chunkBlock);
	}

	/**
	 * Every session created through getOrCreateSession in onDvrChunk is a
	 * HTTPStreamerSessionDvrChunk.
	 */
	@Override public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
