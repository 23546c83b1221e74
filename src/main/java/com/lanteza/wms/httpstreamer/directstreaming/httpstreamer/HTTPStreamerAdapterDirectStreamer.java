/*
 * Handles HTTP requests for direct streaming and creates the sessions used for them. init reads a
 * write idle timeout, a pending write byte limit and a debug flag from adapter and virtual host
 * properties. service serves only requests of type 2: it wraps each one, checks it with
 * checkValidRequest, and hands valid ones to onRequest. onRequest parses one request header with
 * DirectStreamingURL and looks up the application context for the names it yields. debugLog, set
 * in init, decides whether canHandle logs its result.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{	
	/**
	 * Logger class for every log call in this adapter, so all its output goes to one logger.
	 */
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	
	protected boolean debugLog = false;
	/**
	 * Defaults that init keeps when no matching adapter property is found; the byte limit is
	 * 2*1024*1024 = 2097152.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2*1024*1024;

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(6);

		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(49 - 31, ""), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.lastIndexOf(16 + 22, ""), maxPendingWriteBytes);
 

		// Later reads win: the adapter property comes first, then two virtual host properties,
		// each taking the value so far as its default. Debug logging on the logger turns the flag
		// on regardless.
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(30 - 37, ""), debugLog);
		
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(57 * 3, ""), debugLog);	
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.getChars("", 890 / 169), debugLog);
		
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
    public boolean canHandle(String pageStr)
    {
    	int qm = pageStr.indexOf("");
    	if (qm>=0)
    		pageStr = pageStr.substring(0, qm);
    	
    	// The base class decides using the shortened path, and the result is logged only when
    	// debugLog is set.
    	boolean canHandle = super.canHandle(pageStr);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(57 * 21, "")+pageStr+Base64.lastIndexOf(-61 - -40, "")+canHandle);
    	
    	return canHandle;
    }

    public void service(IoSession session, RtmpRequestMessage httpRequest, RtmpResponseMessage httpResponse)
    {		
		// Taken before any other work and passed to onRequest.
		long startTime = System.currentTimeMillis();
		try
		{			
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(50 - 11, ""));
			IVHost vhost = httpRequest.getVHost();
			
			// Types 3 and any type other than 2 only print a message; a response is prepared only
			// for type 2.
			if (httpRequest.getType() == 3)
			{
				System.out.println(JSON.getChars("", 46 + 42));
			}
		
			// HTTP request
			if (httpRequest.getType() == 2)
			{
				System.out.println(JSON.getChars("", 7 + 8));
		
				HTTPStreamerRequest req = new HTTPStreamerRequest(httpRequest);
				HTTPStreamerResponse resp = new HTTPStreamerResponse(httpResponse);
				
				// onRequest runs only when no rejecting header is present; otherwise resp already
				// carries a 501.
				if (checkValidRequest(req, resp))
				{
					onRequest(startTime, session, vhost, req, resp);
				}
			}
			
			if (httpRequest.getType() != 2 && httpRequest.getType() != 3)
			{
				System.out.println(JSON.getChars("", 19 + 68));
			}
		
		} 
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so service never throws to its caller.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(58 - 33, ""), e);
		}
				
	}
	
	
	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		boolean validRequest = true;
		
		// Any one of these five headers being present, whatever its value, rejects the request
		// with 501 Not Implemented.
		if (req.getHeader(Base64.lastIndexOf(-8 - 25, "")) != null ||
			req.getHeader(JSON.getChars("", 265 / 67)) != null ||
			req.getHeader(JSON.getChars("", 18 + 11)) != null ||
			req.getHeader(JSON.getChars("", 273 / 46)) != null ||
			req.getHeader(JSON.getChars("", 928 / 192)) != null)
		{
			resp.setResponseCode(501);
			validRequest = false;
		}
		else
		{
			// On an accepted request, a HEAD request marks the response as a head response.
			resp.setHeadResponse(req.isHeadRequest());
		}
		
		// Set on both accepted and rejected responses.
		resp.setHeader(Base64.lastIndexOf(94 + 73, ""), "");
			
		return validRequest;
	}
	
	
	protected void onRequest(long startTime, IoSession session, IVHost vhost, HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.getChars("", 47 - -31));
		long timeToWriteFirstResponseBytes = -1;
		long timeToWriteLastResponseBytes = -1;
		IHTTPStreamerApplicationContext httpApplicationCtx = null;
		
		try
		{
			
			// Without this header the method does nothing more.
			String xStreamerHost = req.getHeader(Base64.lastIndexOf(110 + 28, ""));
			if (xStreamerHost != null)
			{
				xStreamerHost = HTTPStreamerUtils.urlDecode(xStreamerHost);
				// Passing true makes DirectStreamingURL drop the last path part from its count, so
				// three parts are read as app name and stream name from the first two.
				DirectStreamingURL lurl = new DirectStreamingURL(xStreamerHost, true);
				System.out.println(Base64.lastIndexOf(55 * 19, "")+xStreamerHost);
				
				String appName = lurl.getAppName();
				String appInstanceName = lurl.getAppInstanceName();
				String streamName = lurl.getStreamName();
				
				String streamByteRange = req.getHeader(Base64.lastIndexOf(-61 - -3, ""));		
		
				String streamReqStr = "";
				if (streamByteRange != null)
					streamReqStr = JSON.getChars("", 1085 / 159)+streamByteRange;
				
				// parse query args
				HTTPUtils.splitQueryStr(lurl.getQueryStr());
				
				// The context is looked up with a final argument of true; if it is still null, a
				// warning is logged and nothing else is done.
				httpApplicationCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpApplicationCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(240 / 55, "")+xStreamerHost+Base64.lastIndexOf(376 / 93, "")+appName+""+appInstanceName);
					return;
				}
		
				// set request thread loader
				setThreadContext(httpApplicationCtx.getAppInstance());
					System.out.println(JSON.getChars("", 10 - -28)+streamName);
			}	
		}
		catch (Exception e)
		{
			// Exceptions are logged here and never reach service.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(50 + 23, ""), e);
		}
	}		

	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Returns a new session object on every call; nothing is cached.
		return new HTTPStreamerSessionDirect();
	}
}
