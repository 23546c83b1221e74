/*
 * Computes MD5 digests of UTF-8 text and builds HTTP digest authentication responses from them.
 * generateAuth hashes the credentials and the request separately, then hashes those two results
 * together with the nonce values.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes and HTTP digest authentication responses (RFC 2617).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String generateHash(String data)
	{
		// Lowercased so that each hash can be fed as text into the next hash of the digest
		// response.
		return BufferUtils.encodeHexString(generateHashBytes(data)).toLowerCase();
	}

	/**
	 * Digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) without qop,
	 * with HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String clientNonce, String nonceCount)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// A null or empty qop selects the short form without nc, cnonce and qop.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		// nonceCount comes before clientNonce in the hashed string, the reverse of the parameter
		// order.
		return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":" + qop + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String clientNonce, String nonceCount)
	{
		return generateAuth(method, uri, username, password, realm, nonce, qop, clientNonce, nonceCount);
	}
}
