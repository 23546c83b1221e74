/*
 * Checks that MD5DigestUtils.generateAuth builds the expected digest response from method, URI,
 * user, password, realm, nonce, qop, client nonce and nonce count.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5DigestUtilsTest
{
	// the worked example of RFC 2617 section 3.5
	@Test
	public void digestResponseMatchesRfc2617()
	{
		String response = MD5DigestUtils.generateAuth("GET", "/dir/index.html", "Mufasa", "Circle Of Life", "testrealm@host.com",
			"dcd98b7102dd2f0e8b11d0f600bfb0c093", "auth", "0a4f113b", "00000001");
		assertEquals("6629fae49393a05397450978507c4ef1", response);
	}
}
