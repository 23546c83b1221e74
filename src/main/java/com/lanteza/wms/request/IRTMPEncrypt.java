package com.lanteza.wms.request;


/**
 * Encrypts or decrypts RTMP bytes in place (RTMPE).
 */
public interface IRTMPEncrypt
{
	/**
	 * Transforms data from offset through offset+len-1 in place, so callers pass the buffer they
	 * read next.
	 */
	public void encrypt(byte[] data, int offset, int len);
}
