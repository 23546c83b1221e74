/*
 * Adapts a response message to IHTTPResponse by passing every call through to it. The constructor
 * calls initHeaders, so the message's headers are in HTTP form before any header is set.
 * getRTMPResponse gives access to the underlying message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;

	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		initHeaders();
	}

	/**
	 * This method is called from the constructor, so a subclass override runs before that
	 * subclass's own fields are initialized.
	 */
	protected void initHeaders()
	{
		resp.initHeadersHTTP();
	}

	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}

	public void setHeader(String key, String value)
	{
		resp.setHeader(key, value);
	}

	public void removeHeader(String key)
	{
		resp.removeHeader(key);
	}

	public String getHeader(String key)
	{
		// A message without a header map gives null for any key instead of throwing.
		Map<String, String> headers = resp.getHeaders();
		return headers == null ? null : headers.get(key);
	}

	public Map<String, String> getHeaders()
	{
		return resp.getHeaders();
	}

	public void setResponseCode(int responseCode)
	{
		resp.setResponseCode(responseCode);
	}

	public int getResponseCode()
	{
		return resp.getResponseCode();
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public String getProtocolStr()
	{
		return resp.getProtocolStr();
	}

	/**
	 * The forced content length is stored on the message and read back through
	 * getForcedContentLength.
	 */
	public void setForcedContentLength(long forcedContentLength)
	{
		resp.setForcedContentLength(forcedContentLength);
	}

	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}
}
