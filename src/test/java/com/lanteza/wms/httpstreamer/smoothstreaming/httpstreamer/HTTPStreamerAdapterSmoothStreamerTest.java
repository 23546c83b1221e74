/*
 * Sends chunked POST bodies to the Smooth Streaming adapter and checks when it answers, then
 * splits sample request paths with SmoothStreamingURL. post builds a fresh adapter and a session
 * proxy that returns null for every call, so each post stands alone.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * HTTP POST ingest: the adapter takes a chunked POST body and answers once the terminating chunk arrives; and the
 * request paths it splits into application, instance, stream name and query.
 */
public class HTTPStreamerAdapterSmoothStreamerTest
{
	static RtmpResponseMessage post(String body)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		// The body is marked as chunked transfer encoding, and the content length is the raw body
		// size including its chunk headers.
		request.setChunkedMsg(true);
		request.setBody(ByteBuffer.wrap(body.getBytes()));
		request.setContentLength(body.length());
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[] {IoSession.class}, (p, m, a) -> null);
		new HTTPStreamerAdapterSmoothStreamer().service(session, request, response);
		return response;
	}

	@Test
	public void chunkedPostIsAnsweredAtItsLastChunk()
	{
		RtmpResponseMessage response = post("c\r\nmoof-fragment\r\n0\r\n\r\n");
		assertTrue(response.isResponseValid());
		assertEquals(200, response.getResponseCode());

		// Without the terminating zero-size chunk the body is incomplete, so no valid response is
		// produced yet.
		assertFalse(post("c\r\nmoof-fragment\r\n").isResponseValid());
	}

	@Test
	public void requestPathsSplitIntoTheirParts()
	{
		// The leading slash is skipped, the part after '?' becomes the query, and the quality
		// level and fragment parts stay out of the stream name.
		SmoothStreamingURL fragment = new SmoothStreamingURL("/vod/_definst_/mp4:clip.mp4/QualityLevels(1920)/Fragments(video=0)?token=x", true);
		assertEquals("vod", fragment.getAppName());
		assertEquals("_definst_", fragment.getAppInstanceName());
		assertEquals("mp4:clip.mp4", fragment.getStreamName());
		assertEquals("token=x", fragment.getQueryStr());

		SmoothStreamingURL manifest = new SmoothStreamingURL("live/cam.isml/Manifest", true);
		assertEquals("live", manifest.getAppName());
		// Only an application comes before the stream name, so the instance stays null.
		assertNull(manifest.getAppInstanceName());
		assertEquals("cam.isml", manifest.getStreamName());

		// a publish path keeps every part
		assertEquals("cam.isml/Manifest", new SmoothStreamingURL("live/a/cam.isml/Manifest", false).getStreamName());
	}
}
