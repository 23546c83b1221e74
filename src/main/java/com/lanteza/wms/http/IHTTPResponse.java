/*
 * Contract for building an HTTP response: headers, response code, body output stream, a forced
 * content length, the header size and the protocol string.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public void setHeader(String key, String value);
	public void removeHeader(String key);
	public String getHeader(String key);
	public Map<String, String> getHeaders();
	public void setResponseCode(int responseCode);
	public int getResponseCode();
	public OutputStream getOutputStream();
	public int getHeaderSize();
	public String getProtocolStr();
	public void setForcedContentLength(long forcedContentLength);
	public long getForcedContentLength();
}
