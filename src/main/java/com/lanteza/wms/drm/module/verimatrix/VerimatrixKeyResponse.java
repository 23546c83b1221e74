package com.lanteza.wms.drm.module.verimatrix;

// the key server's answer: HTTP status, key bytes, key id and the URLs the player gets the key from
public class VerimatrixKeyResponse
{
	int code = 0;
	byte[] key = null;
	String keyId = null;
	String laurl = null;
	String lauurl = null;
	String locationBase = null;
	String location = null;

	/**
	 * Usable only with HTTP 200 and a key of exactly CUPERTINO_KEYLENGTH bytes; a missing or short
	 * key fails.
	 */
	public boolean isGoodKey()
	{
		return code == 200 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
