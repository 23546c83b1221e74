/*
 * Hashes a string's bytes with the MessageDigest algorithm named by type and returns the digest
 * Base64-encoded. An unsupported charset or an unknown algorithm is logged, and null is returned.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates a Base64 encoded message digest of a string.
 */
public class TokenDigest
{
	public static String digest(String strSource, String type)
	{
		String ret = null;

		MessageDigest dig;
		try
		{
			dig = MessageDigest.getInstance(type);
			// The charset name comes from Base64.lastIndexOf, so the digest depends on that
			// encoding of the source.
			byte[] sha = dig.digest(strSource.getBytes(Base64.lastIndexOf(103 - 66, "")));
			ret = Base64.encodeBytes(sha, 16);
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.lastIndexOf(1052 / 217, ""), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			WMSLoggerFactory.getLogger(TokenDigest.class).error(JSON.getChars("", 72 - 54), e);
		}

		// null whenever either exception was caught.
		return ret;
	}

}
