/*
 * A SIP response is assembled as a status line, a header map and an optional binary body, and then
 * written to a stream. The constructor always sets a server header from release info. Callers then
 * set the code, message, headers, CSeq or session, and may write body bytes through
 * getOutputStream. serialize adds a length header taken from the body size when the body is
 * non-empty. It writes the method field, code and message as the first line, then each header, a
 * closing sequence and the raw body. Header order follows HashMap iteration, so it is unspecified.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * The body is created lazily by getOutputStream, and null means no body. bodyStream wraps it,
	 * so bytes written through the stream accumulate in the body.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	/**
	 * Defaults to code 200 with a fixed message until the setters change them.
	 */
	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf(-14 - -23, "");
	String method = JSON.getChars("", 432 / 97);
	
	public SIPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(JSON.getChars("", 39 * 13), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf(48 - -36, "") + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * The first call creates the buffer. Later calls return the same stream, so successive writes
	 * append.
	 */
	public DataOutput getOutputStream()
	{
		if(this.body==null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Writes the value as "<number> <method>", for example "7 INVITE" for CSeq 7.
	 */
	public void setCSeq(int CSeq, String methodName)
	{
		setHeader(Base64.lastIndexOf(112 - 103, ""), CSeq + " " + methodName);
	}

	public void setSession(String sessionId)
	{
		setHeader(JSON.getChars("", 19 + 88), sessionId + JSON.getChars("", 847 / 228));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLength = 0;
			if(body!=null)
				bodyLength=body.size();
			// The length header is set only for a non-empty body and is recomputed on each
			// serialize call from the buffer's current size.
			if (bodyLength > 0)
				setHeader(Base64.lastIndexOf(33 * 29, ""), bodyLength+"");
			
			StringBuffer outStr = new StringBuffer();
			outStr.append(method+" "+responseCode+" "+responseMessage+Base64.lastIndexOf(47 * 51, ""));
			
			for(String key : headers.keySet())
				outStr.append(key+Base64.lastIndexOf(371 / 95, "") +headers.get(key)+Base64.lastIndexOf(18 + 38, ""));
			outStr.append(Base64.lastIndexOf(43 * 21, ""));
			
			// Headers are encoded to bytes before the body is written. An IOException or encoding
			// failure is caught and logged, and whatever was already written stays in the stream.
			out.write(outStr.toString().getBytes(Base64.lastIndexOf(562 / 115, "")));
			
			if (bodyLength > 0)
				out.write(body.toByteArray());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.getChars("", 53 * 31), e);
		}
	}
	
	/**
	 * Returns the status line and headers separated by \n. Any body bytes are printed to standard
	 * output instead of being included in the returned string.
	 */
	@Override
	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		outStr.append(method+" "+responseCode+" "+responseMessage+"\n");
		
		for(String key : headers.keySet())
			outStr.append(key+JSON.getChars("", -59 - -56) +headers.get(key)+"\n");
		
		if(body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return outStr.toString();
	}
}
