/*
 * Holds one decoded request: method, path, protocol, declared length, headers, query parameters,
 * body and the session it came from. Header and query lookups ignore case by keeping a second map
 * from each lower-cased name to the name as stored. The decoder sets the fields, then calls
 * decodeMessage to fill the query parameters from the path.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {

	private String path = ""; //$NON-NLS-1$
	private String method = ""; //$NON-NLS-1$
	private String protocolStr;
	private int contentLength;
	private Map<String, String> headerMap;
	/**
	 * Maps name.toLowerCase() to the exact key used in headerMap; it must be updated alongside
	 * headerMap for getHeader to find entries.
	 */
	private Map<String, String> headerNamesLower;

	private Map<String, String> queryParams;
	private Map<String, String> queryNamesLower;

	private byte[] body;

	private IoSession ioSession;

	/**
	 * Starts with a default protocol string, zero length, empty maps, and a null body and session.
	 */
	public CommandInterfaceRequestMessage() {
		protocolStr = JSON.getChars("", 55 * 15);//$NON-NLS-1$
		contentLength = 0;
		headerMap = new HashMap<String, String>();
		headerNamesLower = new HashMap<String, String>();
		queryParams = new HashMap<String, String>();
		queryNamesLower = new HashMap<String, String>();
		body = null;
		ioSession = null;
	}

	/**
	 * Splits part of the path with HTTPUtils.splitQueryStr and adds every pair to queryParams and
	 * its lower-case index. Any exception is swallowed, so a bad path leaves the parameters as
	 * they were.
	 */
	public void decodeMessage() {
		try {
			if (path != null) {
				int pos = path.indexOf(""); //$NON-NLS-1$
				if (pos >= 0) {
					Map queryMap = HTTPUtils.splitQueryStr(path.substring(pos + 1));
					if (queryMap != null) {
						Set<String> keys = queryMap.keySet();
						for (String key : keys) {
							((Map) queryParams).put(key, queryMap.get(key));
							queryNamesLower.put(key.toLowerCase(), key);
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Names that differ only in case are both kept in headerMap, but the lower-case index points
	 * to the one set last.
	 */
	public void setHeader(String name, String value) {
		headerMap.put(name, value);
		headerNamesLower.put(name.toLowerCase(), name);
	}

	/**
	 * Returns null when no header matches the name in any case; otherwise it returns the value
	 * stored under the most recently set spelling.
	 */
	public String getHeader(String name) {
		String retv = null;
		String keyStr = headerNamesLower.get(name.toLowerCase());
		if (keyStr != null) {
			retv = headerMap.get(keyStr);
		}
		return retv;
	}

	public String getQueryParam(String name) {
		String retv = null;
		String keyStr = queryNamesLower.get(name.toLowerCase());
		if (keyStr != null) {
			retv = queryParams.get(keyStr);
		}
		return retv;
	}

	/**
	 * Returns a new set, so changing it does not alter the message.
	 */
	public Set<String> getQueryNames() {
		Set<String> retv = new HashSet<String>();
		retv.addAll(queryParams.keySet());
		return retv;
	}

	public Set<String> getHeaderNames() {
		Set<String> retv = new HashSet<String>();
		retv.addAll(headerMap.keySet());
		return retv;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map; entries added through it are not indexed for getHeader.
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
}
