/*
 * Tests two HTTP paths built on RTMP message objects: a request routed through a host port to the
 * server-version provider, and locale parsing from the language header. Each test wraps raw
 * request bytes in a message and sets the header and content lengths, so the request parser sees a
 * full header and an empty body.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPRequestAdapterTest
{
	@Test
	public void serverVersionProviderAnswersOnTheHostPort()
	{
		HTTPServerVersion provider = new HTTPServerVersion();
		// The "*" filter lets the provider match any path, so the path set on the request reaches
		// it.
		provider.setRequestFilters("*");
		provider.init();
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);

		byte[] http = "GET /ServerVersion HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(http));
		req.setHeaderLength(http.length);
		req.setContentLength(0);
		req.setHostPort(hostPort);
		req.setPath("ServerVersion");
		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");

		// service writes the status and body into resp; the body buffer is then read from its
		// position to its limit.
		HTTPRequestAdapter.service(req, resp);

		ByteBuffer body = resp.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		assertEquals(200, resp.getResponseCode());
		assertTrue(new String(bytes).contains(ReleaseInfo.getVersion()));
	}

	@Test
	public void localeIsTheFirstTagOfTheLanguageList()
	{
		byte[] http = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(http));
		req.setHeaderLength(http.length);
		req.setContentLength(0);
		HTTPRequest request = new HTTPRequest(req)
		{
			public String getHeader(String key)
			{
				// Every header name returns this value; getLocale takes the first tag, fr-CA, and
				// ignores the q-weighted rest.
				return "fr-CA,fr;q=0.9,en;q=0.8";	// the language header
			}
		};

		assertEquals(Locale.CANADA_FRENCH, request.getLocale());
	}
}
