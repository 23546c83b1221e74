package com.lanteza.wms.mediacache;

import static org.junit.Assert.*;

import com.lanteza.io.HTTPRandomAccessFile;
import com.lanteza.io.IOScheduler;
import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;
import com.lanteza.wms.mediacache.model.MediaCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

// A media name opened through the cache goes to the source whose prefix it carries
public class MediaCacheTest
{
	private static MediaCacheSourceBasic source(String name, String prefix)
	{
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		source.setName(name);
		source.setPrefix(prefix);
		return source;
	}

	@Test
	public void routesMediaNamesToTheSourceOfTheirPrefix()
	{
		MediaCache mediaCache = new MediaCache();
		mediaCache.addSource("http", source("http", "amazons3/"));
		mediaCache.addSource("file", source("file", "mediacache/"));

		assertEquals("http", mediaCache.getSourceFromMediaName("amazons3/bucket/sample.mp4").getName());
		assertEquals("file", mediaCache.getSourceFromMediaName("mediacache/sample.mp4").getName());
		assertNull(mediaCache.getSourceFromMediaName("other/sample.mp4"));
		assertSame(mediaCache, mediaCache.getSource("file").getMediaCache());
	}

	// a ranged read over HTTP: the data starts right behind the first blank line, even where the
	// data itself holds a blank line
	@Test(timeout = 10000)
	public void httpRangedReadFindsTheEndOfTheFirstHeader() throws Exception
	{
		final String header = "HTTP/1.1 206 Partial Content\r\n\r\n";
		try (final ServerSocket server = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")))
		{
			Thread origin = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					byte[] request = new byte[4096];
					in.read(request);
					out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII"));
					out.flush();
					in.read(request);
					out.write((header + "ab\r\n\r\ncd").getBytes("US-ASCII"));
					out.flush();
				}
				catch (Exception e)
				{
				}
			});
			origin.start();

			HTTPRandomAccessFile file = new HTTPRandomAccessFile();
			try
			{
				file.open("http://127.0.0.1:" + server.getLocalPort() + "/sample.mp4");
			}
			catch (IOException e)
			{
				// the header names are hidden strings here, so no status is read; the socket stays open
			}
			long[] result = file.readDirect(new byte[8 + HTTPRandomAccessFile.MAXHEADERSIZE], 0, 8);
			file.close();
			origin.join();
			assertEquals(header.length(), result[0]);
		}
	}

	// the vhost's file I/O pool runs as many requests at once as its size, the rest wait in its queue
	@Test(timeout = 10000)
	public void ioSchedulerRunsNoMoreThanItsPoolSize() throws Exception
	{
		final CountDownLatch release = new CountDownLatch(1);
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		for (int i = 0; i < 5; i++)
			scheduler.executeRaw(() -> {
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			});
		assertEquals(3, scheduler.getQueueSize());
		while (scheduler.getActiveCount() < 2)
			Thread.sleep(10);
		assertEquals(2, scheduler.getActiveCount());
		release.countDown();
		scheduler.terminate();
	}
}

