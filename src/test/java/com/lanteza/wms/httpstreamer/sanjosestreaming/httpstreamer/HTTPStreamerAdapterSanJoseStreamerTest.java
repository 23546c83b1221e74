/*
 * Calls the SanJose adapter's crossdomain handler directly with a policy path the test chooses,
 * then checks the response. A readable file is sent back with code 200 and a missing one gives
 * 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.File;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class HTTPStreamerAdapterSanJoseStreamerTest
{
	private RtmpResponseMessage crossdomain(String path) throws Exception
	{
		HTTPStreamerAdapterSanJoseStreamer adapter = new HTTPStreamerAdapterSanJoseStreamer();
		// Setting the path and raising crossdomainResolved lets the test pick the file for this
		// adapter.
		adapter.crossdomainPath = path;
		adapter.crossdomainResolved = true;

		byte[] http = "GET /crossdomain.xml HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setBody(ByteBuffer.wrap(http));
		req.setHeaderLength(http.length);
		req.setContentLength(0);
		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		// Besides the wrapped request and response, the handler gets the current time and two
		// nulls.
		adapter.onCrossdomain(System.currentTimeMillis(), null, null, new HTTPStreamerRequest(req), new HTTPStreamerResponse(resp));
		return resp;
	}

	@Test
	public void crossdomainFileIsAnswered() throws Exception
	{
		File file = File.createTempFile("crossdomain", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>".getBytes());

		RtmpResponseMessage resp = crossdomain(file.getPath());

		ByteBuffer body = resp.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		assertEquals(200, resp.getResponseCode());
		// The file was written with no final newline, yet the expected body ends in one, so each
		// line comes back terminated by a newline.
		assertEquals("<cross-domain-policy>\n<allow-access-from domain=\"*\"/>\n</cross-domain-policy>\n", new String(bytes));
	}

	@Test
	public void missingCrossdomainFileAnswersNotFound() throws Exception
	{
		// The test never creates a file with this name in the temp directory.
		RtmpResponseMessage resp = crossdomain(new File(System.getProperty("java.io.tmpdir"), "no-such-crossdomain.xml").getPath());
		assertEquals(404, resp.getResponseCode());
	}
}
