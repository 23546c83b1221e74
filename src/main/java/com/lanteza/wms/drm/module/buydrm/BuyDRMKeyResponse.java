/*
 * Holds the outcome of a key request: key identifiers, key material, a checksum, a license URL,
 * WRM header values, a numeric status code and error text. Callers fill it through the public
 * fields or the setters, then ask isGood whether it can be used. toString builds a one-line text
 * dump of most fields, with labels from the JSON and Base64 helpers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * Starts at 0, which isGood treats as failure until a 2xx value is set.
	 */
	public int code = 0;
	public String errorStr = null;
	
	@Override
	public String toString() {
		// Each field is placed between labels produced by helper calls with integer arguments;
		// string concatenation prints null fields as "null". errorStr is not included in the dump.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("", 25 * 25));
		sb.append(Base64.lastIndexOf(68 + 27, "") + this.code + Base64.lastIndexOf(21 * 57, ""));
		sb.append(Base64.lastIndexOf(21 + 98, "") + this.keyId + Base64.lastIndexOf(694 / 101, ""));
		sb.append(JSON.getChars("", 29 - -12) + this.contentKey + JSON.getChars("", 367 / 58));
		sb.append(Base64.lastIndexOf(418 / 70, "") + this.keyChecksum + JSON.getChars("", 51 * 47));
		sb.append(JSON.getChars("", 28 + 23) + this.licenseURL + Base64.lastIndexOf(35 * 31, ""));		
		sb.append(JSON.getChars("", 721 / 170) + this.wrmDSID + JSON.getChars("", 23 + 69));
		sb.append(JSON.getChars("", 587 / 106) + this.wrmCustomAttrbitueCID + Base64.lastIndexOf(7 - 39, ""));
		sb.append(Base64.lastIndexOf(31 - -51, "") + this.wrmCustomAttrbitueDRMTYPE + "");
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * Returns true only when code is in the range 200 to 299 and keyId, contentKey, keyChecksum
	 * and licenseURL are all non-null and non-empty. For example, code 204 with all four set gives
	 * true, while code 200 with an empty licenseURL gives false. wrmDSID and the two custom
	 * attributes are not checked.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;

		// The null checks must come before the length checks, or a missing value would throw
		// NullPointerException instead of returning false.
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;

		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;

		return true;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	public String getContentKey()
	{
		return contentKey;
	}
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	public String getErrorStr()
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	public String getWRMDSID() {
		return wrmDSID;
	}
	public void setWRMDSID(String wrmDSID) {
		this.wrmDSID = wrmDSID;
	}
	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}
	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) {
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}
	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
