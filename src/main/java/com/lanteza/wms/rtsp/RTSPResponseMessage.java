/*
 * Builds an RTSP response from a header map seeded with a server identification header taken from
 * ReleaseInfo, a status code that defaults to 200 with a message and a leading token, and an
 * optional binary body written through the DataOutput returned by getOutputStream. serialize
 * writes the status line, each header, a terminator and then the body, adding a length header when
 * the body is non-empty. Body writes must therefore be finished before serialize is called.
 */
package com.lanteza.wms.rtsp;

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

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.getChars("", 19 * 31);
	/**
	 * First token of the status line that serialize and toString write, ahead of the code and
	 * message.
	 */
	String method = JSON.getChars("", 906 / 182);
	
	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(JSON.getChars("", 15 * 13), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.getChars("", 62 + 15) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the body buffer on the first call and returns the same stream after that; a response
	 * that never calls this serializes with no body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String val)
	{
		headers.put(key, val);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(JSON.getChars("", 13 + 38), cseq+"");
	}
	
	public void setSession(String sessionId)
	{
		// The stored value is the id with a fixed suffix appended.
		setHeader(Base64.lastIndexOf(31 * 39, ""), sessionId+JSON.getChars("", 5 - -12));
	}
	
	/**
	 * Headers come out in HashMap iteration order, not insertion order. Any exception is logged
	 * rather than thrown, so the caller gets no signal of a partial write.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			
			// Set only when the body holds bytes, so an empty or never-created body adds no length
			// header. Example: 42 bytes written gives the value "42".
			if (bodyLength > 0)
				setHeader(JSON.getChars("", 57 * 23), bodyLength+"");
				
			StringBuffer outb = new StringBuffer();
			outb.append(method + " " + responseCode + " " + responseMessage + JSON.getChars("", -47 - -21));
			for(String key : headers.keySet())
				outb.append(key + Base64.lastIndexOf(51 * 19, "") + headers.get(key) + JSON.getChars("", 55 - 52));
			outb.append(JSON.getChars("", 100 - 44));
			out.write(outb.toString().getBytes(Base64.lastIndexOf(84 + 120, "")));
			if (bodyLength > 0)
				out.write(body.toByteArray());
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.lastIndexOf(61 * 25, ""), e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer outb = new StringBuffer();
		outb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String key : headers.keySet())
			outb.append(key + Base64.lastIndexOf(383 / 119, "") + headers.get(key) + "\n");
		// The body bytes go to standard output as a side effect and are not part of the returned
		// string.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return outb.toString();
	}
}
