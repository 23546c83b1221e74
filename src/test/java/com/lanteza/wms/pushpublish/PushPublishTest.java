/*
 * Tests the HTTP push-publish pusher end to end against a socket server on the loopback address.
 * The interfaces it needs are dynamic proxies that answer from a map of method names. The builder
 * proxy records each reset, create and send call in a synchronized list that the test thread
 * polls. The test moves the builder's last chunk id forward, waits for each expected send, then
 * checks the order of calls and that both posts reached the server.
 */
package com.lanteza.wms.pushpublish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PushPublishTest
{
	/**
	 * A method named in answers returns its mapped value, even a mapped null; otherwise
	 * WMSProperties getters get a fresh instance, boolean gets false, other non-void primitives
	 * get an Integer 0, and the rest get null.
	 */
	static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(PushPublishTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			if (answers.containsKey(m.getName()))
				return answers.get(m.getName());
			Class<?> r = m.getReturnType();
			if (r == WMSProperties.class)
				return new WMSProperties();
			return r == boolean.class ? (Object)false : r.isPrimitive() && r != void.class ? (Object)0 : null;
		});
	}

	/** An HTTP ingest on this machine: keeps what each connection sent and answers it with 200. */
	static class Ingest extends Thread
	{
		final ServerSocket server;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Ingest() throws Exception
		{
			// Port 0 lets the system pick a free port, which the test reads back through
			// server.getLocalPort().
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			// As a daemon, the endless accept loop never keeps the JVM alive after the tests.
			setDaemon(true);
			start();
		}

		public void run()
		{
			while (true)
			{
				try (Socket socket = server.accept())
				{
					// The client need not close its side after a request, so reading ends once 300
					// ms pass with no data; that timeout is swallowed and the reply still goes
					// out.
					socket.setSoTimeout(300);
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[4096];
					try
					{
						int n;
						// Each write is synchronized on received because text() reads it from the
						// test thread.
						while ((n = in.read(buffer)) > 0)
							synchronized (received) { received.write(buffer, 0, n); }
					}
					catch (SocketTimeoutException e)
					{
					}
					// The reply has an empty body and Connection: close, so the client expects
					// nothing more on this socket.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
				}
				catch (Exception e)
				{
					// Any other failure, including accept throwing once the test closes the server
					// socket, ends the thread.
					return;
				}
			}
		}

		String text() throws Exception
		{
			synchronized (received) { return received.toString("UTF-8"); }
		}
	}

	/**
	 * Polls every 10 ms for at most 400 rounds, about 4 s, and returns without failing if the call
	 * never appears; the final list assertion then shows what was missing.
	 */
	static void await(List<String> calls, String call) throws InterruptedException
	{
		for (int i = 0; i < 400 && !calls.contains(call); i++)
			Thread.sleep(10);
	}

	// Over HTTP: the pusher of the HTTP publishers polls the live stream's packetizer, makes an output item for each
	// new chunk id (from the last one it sent) and hands it, with a writer to the ingest, to the builder, which posts it
	// to the HTTP ingest on this machine. (Each HTTP publisher class ends in its constructor here: see the report.)
	@Test
	public void pusherPostsNewChunksToLocalIngest() throws Exception
	{
		Ingest ingest = new Ingest();
		ThreadPool threadPool = new ThreadPool(null, "test");
		threadPool.init(2);
		IVHost vhost = (IVHost)proxy(IVHost.class, Map.of("getHandlerThreadPool", (Object)threadPool));
		ILiveStreamPacketizer packetizer = (ILiveStreamPacketizer)proxy(ILiveStreamPacketizer.class, Map.of());
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, Map.of("getLiveStreamPacketizer", (Object)packetizer));
		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getContextStr", "live/_definst_");
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, appAnswers);
		// This is added after appInstance is built because MediaStreamMap needs it; the proxy
		// reads the map on each call, so the later put still applies.
		appAnswers.put("getStreams", new MediaStreamMap(appInstance)
		{
			public IMediaStream getStream(String name)
			{
				return "cam1".equals(name) ? stream : null;
			}
		});

		// Starts at -1; createOutputItem names each item after its value at the time of the call.
		AtomicInteger lastChunkId = new AtomicInteger(-1);
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		Object packetizerLock = new Object();
		Map<String, Object> builderAnswers = new HashMap<String, Object>();
		builderAnswers.put("getAppInstance", appInstance);
		builderAnswers.put("getSrcStreamName", "cam1");
		builderAnswers.put("getDstStreamName", "cam1");
		builderAnswers.put("getIngressDomain", "localhost");
		builderAnswers.put("getIngressPort", ingest.server.getLocalPort());
		builderAnswers.put("getMaxRetries", 1);
		builderAnswers.put("getConnectionTimeout", 2000);
		builderAnswers.put("getReadWriteTimeout", 1000);
		builderAnswers.put("getChunkDurationTarget", 6000);
		builderAnswers.put("getPacketizerLock", packetizerLock);
		IPushPublishHTTPOutputBuilder builder = (IPushPublishHTTPOutputBuilder)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPushPublishHTTPOutputBuilder.class}, (p, m, a) -> {
			switch (m.getName())
			{
			case "getLastChunkId":
				return lastChunkId.get();
			case "resetNewPacketizer":
				calls.add("reset");
				return null;
			case "createOutputItem":
				// a[1] is the chunk id the item starts from, logged so the assertions can check -1
				// and then 4.
				calls.add("create:" + a[1]);
				PushPublishHTTPOutputItem item = new PushPublishHTTPOutputItem(null);
				item.liveStreamPacketizer = (ILiveStreamPacketizer)a[0];
				item.playlistStrA = "segment-" + lastChunkId.get();
				return item;
			case "sendOutput":
				PushPublishHTTPOutputItem out = (PushPublishHTTPOutputItem)a[0];
				// The segment name is the POST body, so the ingest text shows which item was sent.
				byte[] data = out.playlistStrA.getBytes("UTF-8");
				((HTTPByteWriter)a[1]).write("POST", "/live/cam1/" + out.playlistStrA + ".ts", data, 0, data.length);
				calls.add("send:" + out.playlistStrA + ":" + a[2]);
				return null;
			}
			return builderAnswers.containsKey(m.getName()) ? builderAnswers.get(m.getName()) : m.getReturnType() == boolean.class ? (Object)false : null;
		});

		PushPublishHTTPPusher pusher = new PushPublishHTTPPusher(builder, "cam1");
		try
		{
			// Raising the id to 4 and then to 6 makes two new chunks, giving exactly two create
			// and send pairs.
			lastChunkId.set(4);
			await(calls, "send:segment-4:3000");
			lastChunkId.set(6);
			await(calls, "send:segment-6:3000");
		}
		finally
		{
			// In finally, so the pusher is disconnected even when an exception is thrown.
			pusher.disconnect();
		}

		// a new packetizer resets the pusher; the first item starts from nothing sent, the next from chunk 4;
		// the send timeout is 18000000 / the chunk duration target
		assertEquals(List.of("reset", "create:-1", "send:segment-4:3000", "create:4", "send:segment-6:3000"), calls);
		// The text holds every request received so far, across all connections.
		String sent = ingest.text();
		assertTrue(sent, sent.contains("/live/cam1/segment-4.ts") && sent.contains("/live/cam1/segment-6.ts"));
		// Closing the server socket makes the pending accept throw, which ends the Ingest thread.
		ingest.server.close();
	}
}
