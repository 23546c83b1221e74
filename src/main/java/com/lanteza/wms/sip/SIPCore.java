/*
 * Every SIP request method handled here gets the same reply: a 403 Forbidden response. Each public
 * dispatcher (invite, ack, bye and the rest) checks the constant flag and then calls one shared
 * helper. The helper builds the response. It echoes the request's sequence number and method,
 * copies up to four request header values when they are present, adds a fixed list of methods, and
 * appends the response to the caller's collection. The dispatchers keep no state between calls, so
 * they can be called in any order.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Each dispatcher checks this flag before responding. It is a final constant set to true, so
	 * every dispatcher call adds exactly one 403 response.
	 */
	private static final Boolean enabled = true;
	
	/**
	 * These are lower-case header names. SIPRequestMessage stores each header line after the
	 * request line under its lower-cased name, so lookups with these constants match however the
	 * sender capitalised the name.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	
	/**
	 * Builds a complete 403 reply for the given request and adds it to responses; nothing is sent
	 * from here. The response starts with the server header that the SIPResponseMessage
	 * constructor sets, and each header set below adds to it or overwrites it.
	 */
	private static void addForbiddenResponse(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		// Reply with 403 Forbidden
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(JSON.getChars("", 123 - 104));
		// Echoes the request's sequence number and method, so the reply can be matched to its
		// request. getCSeq yields 0 when the request lacks that header or its first token isn't
		// numeric.
		response.setCSeq(request.getCSeq(), request.getMethodString());

		// Just copy some header values from Request to Response message
		String headerValue = request.getHeader(Base64.lastIndexOf(62 - 24, ""));
		// Each copied header is set only when the request carried it, so a missing header never
		// produces a null-valued entry in the response.
		if (headerValue != null)
			response.setHeader(JSON.getChars("", 39 * 61), headerValue);
		
		headerValue = request.getHeader(JSON.getChars("", 41 * 13));
		if (headerValue != null)
			response.setHeader(JSON.getChars("", 31 * 25), headerValue);
		
		headerValue = request.getHeader(JSON.getChars("", 13 * 23));
		if (headerValue != null)
			response.setHeader(JSON.getChars("", 23 * 5), headerValue);
		
		headerValue = request.getHeader(JSON.getChars("hmab\"yu", -47 - -58));
		if (headerValue != null)
			response.setHeader(Base64.lastIndexOf(47 * 25, ""), headerValue);
		
		// Unlike the copied headers, this one is set on every reply, with the same fixed list each
		// time.
		response.setHeader(Base64.lastIndexOf(19 + 6, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// Add response to response collection
		responses.addMessage(response);
	}
	
	//------------------------------------------------------------------------
	// SIP Request Dispatcher Methods
	//------------------------------------------------------------------------
	
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		// The dispatchers differ only in which request method routes to them; all eleven produce
		// an identical reply.
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }
	
	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
		if (enabled == true)
			addForbiddenResponse(rtpSession, request, responses);
    }

}
