/*
 * Holds an outgoing response: protocol string, status code, headers, body and a stored encryption
 * key. CommandInterfaceRequestEncoder reads it to write the wire form. Header lookups ignore case
 * through a lower-case name index, as in the request message.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {

	private String protocolStr;
	private int responseCode;
	private Map<String, String> headerMap;
	private Map<String, String> headerNamesLower;

	private byte[] body;
	/**
	 * Only stored and returned here; no code here reads it.
	 */
	private byte[] encryptionKey;

	public CommandInterfaceResponseMessage() {
		protocolStr = JSON.getChars("", 780 / 203);//$NON-NLS-1$
		// Responses default to status 200 unless setResponseCode changes it.
		responseCode = 200;
		headerMap = new HashMap<String, String>();
		headerNamesLower = new HashMap<String, String>();
		body = null;
		encryptionKey = null;
	}

	/**
	 * The last spelling set for a name wins in lookups, though differently-cased entries stay in
	 * headerMap and are all written by the encoder.
	 */
	public void setHeader(String name, String value) {
		headerMap.put(name, value);
		headerNamesLower.put(name.toLowerCase(), name);
	}

	public String getHeader(String name) {
		String retv = null;
		String keyStr = headerNamesLower.get(name.toLowerCase());
		if (keyStr != null) {
			retv = headerMap.get(keyStr);
		}
		return retv;
	}

	public Set<String> getHeaderNames() {
		Set<String> retv = new HashSet<String>();
		retv.addAll(headerMap.keySet());
		return retv;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int response) {
		this.responseCode = response;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Encodes the string with a fixed named charset. If encoding throws, including for a null
	 * string, the previous body is kept.
	 */
	public void setBody(String bodyStr) {
		try {
			this.body = bodyStr.getBytes(JSON.getChars("", 41 * 3));
		} catch (Exception e) {
		}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

}
