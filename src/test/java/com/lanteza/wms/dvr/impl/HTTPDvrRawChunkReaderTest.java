/*
 * Tests the DVR raw chunk reader against a small HTTP origin on the loopback interface: each test
 * starts the origin, points a reader at it with init, and checks what the reader learns and
 * fetches. The origin records every request it reads in requests, so a test can check that a HEAD
 * came first and the chunk fetch second. It picks 200 or 404 by whether the path contains
 * "missing".
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPDvrRawChunkReaderTest
{
	/**
	 * Every 200 GET receives this body, and its length is also the Content-Length sent in answer
	 * to HEAD.
	 */
	static final byte[] CHUNK = "raw chunk block of the origin".getBytes(StandardCharsets.ISO_8859_1);

	ServerSocket origin;
	List<String> requests = new ArrayList<String>();

	// an origin on this machine: answers HEAD with the header only (connection kept open), any other request with the chunk
	@Before
	public void startOrigin() throws IOException
	{
		// Port 0 lets the system pick a free port, which base() reads back, and binding to
		// loopback keeps the origin off other interfaces.
		origin = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = origin.accept();
					new Thread(() -> serve(s)).start();
				}
			}
			catch (IOException e)
			{
			}
		});
		// The accept loop ends with an IOException when stopOrigin closes the socket, and as a
		// daemon thread it cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	void serve(Socket s)
	{
		try (Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Each read is handled as one whole request, and the loop keeps serving until the
			// client closes, so a HEAD and a later GET can share one connection.
			while ((len = in.read(buf)) > 0)
			{
				String req = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
				// Each connection runs on its own thread and appends to the shared list, so the
				// add is guarded.
				synchronized (requests)
				{
					requests.add(req);
				}
				boolean missing = req.contains("missing");
				String status = missing ? "404 Not Found" : "200 OK";
				String header = "HTTP/1.1 " + status + "\r\nContent-Length: " + (missing ? 0 : CHUNK.length) + "\r\nLast-Modified: Tue, 14 Jul 2020 10:00:00 GMT\r\n\r\n";
				out.write(header.getBytes(StandardCharsets.ISO_8859_1));
				if (!req.startsWith("HEAD") && !missing)
					out.write(CHUNK);
				out.flush();
			}
		}
		catch (IOException e)
		{
		}
	}

	@After
	public void stopOrigin() throws IOException
	{
		origin.close();
	}

	String base()
	{
		return "http://127.0.0.1:" + origin.getLocalPort();
	}

	// Edge: the repeater's chunk reader learns status and length by HEAD, then fetches the chunk from the origin
	@Test
	public void edgeFetchesChunkFromOrigin() throws IOException
	{
		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		long start = System.currentTimeMillis();
		reader.init(base(), "/live/_definst_/myStream/9/12");
		// HEAD stops after the header: no wait for a body that never comes
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertTrue(reader.exists());
		assertEquals(CHUNK.length, reader.length());
		assertTrue(reader.lastModified() > 0);

		reader.open();
		assertArrayEquals(CHUNK, reader.read());
		reader.close();
		// Requests are recorded in arrival order, so index 0 must be the HEAD and index 1 the
		// fetch.
		assertTrue(requests.get(0).startsWith("HEAD /live/_definst_/myStream/9/12 HTTP/1.1"));
		assertTrue(requests.get(1).contains("/live/_definst_/myStream/9/12"));
	}

	@Test
	public void missingChunkCannotBeOpened()
	{
		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		reader.init(base(), "/live/_definst_/missing/9/12");
		assertTrue(!reader.exists());
		try
		{
			// A 404 leaves exists() false, and open must then throw IOException; reaching fail
			// means it did not.
			reader.open();
			fail("a 404 chunk opened");
		}
		catch (IOException e)
		{
		}
	}
}
