/*
 * Holds the outcome of one key request: the HTTP status code plus the key id, content key, key
 * checksum and license URL read from the server's XML reply. toString joins all five into one text
 * line for logging.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no HTTP exchange finished, because keyRequest copies the status from an empty
	 * response in that case.
	 */
	public int code = 0;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(1131, ""));
		sb.append(JSON.getChars("", 4) + code + Base64.lastIndexOf(1225, ""));
		sb.append(Base64.lastIndexOf(89, "") + keyId + JSON.getChars("", -34));
		sb.append(Base64.lastIndexOf(2457, "") + contentKey + JSON.getChars("", 214));
		sb.append(Base64.lastIndexOf(-15, "") + keyChecksum + JSON.getChars("", 49));
		sb.append(JSON.getChars("", 146) + licenseURL + "");
		sb.append("");
		return sb.toString();
	}
}
