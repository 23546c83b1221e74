/*
 * Checks how the adapter base class answers HTTP byte ranges over a fixed 10-byte body. send()
 * parses a Range value, lets setResponseBody fill a fresh response and returns the written count
 * through a one-element array, and bodyOf() reads the body back. The last test merges two ranges
 * directly.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterBaseTest
{
	/**
	 * Minimal subclass with an empty service; the tests call only the inherited setResponseBody.
	 */
	static class Adapter extends HTTPStreamerAdapterBase
	{
		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
		}
	}

	private static final byte[] BODY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	/**
	 * Copies the remaining bytes; get advances the buffer position, so a second call would return
	 * none.
	 */
	private static byte[] bodyOf(RtmpResponseMessage resp)
	{
		ByteBuffer buf = resp.getBody();
		byte[] out = new byte[buf.remaining()];
		buf.get(out);
		return out;
	}

	private RtmpResponseMessage send(String range, int[] written) throws Exception
	{
		RtmpResponseMessage resp = new RtmpResponseMessage("_defaultVHost_");
		HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(resp);
		written[0] = new Adapter().setResponseBody(BODY, HTTPStreamerRequest.parseByteRange(range), httpResponse);
		return resp;
	}

	@Test
	public void openEndedRangeAnswersThePartFromItsStart() throws Exception
	{
		int[] written = new int[1];
		RtmpResponseMessage resp = send("bytes=6-", written);
		// "bytes=6-" over 10 bytes covers offsets 6 to 9, so 4 bytes are written with 206 Partial
		// Content.
		assertEquals(4, written[0]);
		assertEquals(206, resp.getResponseCode());
		assertArrayEquals(new byte[] {6, 7, 8, 9}, bodyOf(resp));
	}

	@Test
	public void suffixRangeAnswersTheLastBytes() throws Exception
	{
		int[] written = new int[1];
		RtmpResponseMessage resp = send("bytes=-3", written);
		assertEquals(206, resp.getResponseCode());
		assertArrayEquals(new byte[] {7, 8, 9}, bodyOf(resp));
	}

	@Test
	public void rangeBehindTheEndIsNotSatisfiable() throws Exception
	{
		int[] written = new int[1];
		RtmpResponseMessage resp = send("bytes=20-30", written);
		assertEquals(0, written[0]);
		// Offset 20 lies past the last offset 9, so the answer is 416 with nothing written.
		assertEquals(416, resp.getResponseCode());
	}

	@Test
	public void openEndedRangeTakesInALaterRange()
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(6);
		HTTPStreamerByteRange later = new HTTPStreamerByteRange();
		later.setRangeStart(8);
		later.setRangeLen(2);

		assertTrue(range.testForOverlapAndExtend(later));
		assertEquals(6, range.getRangeStart());
		// The merged range stays open-ended with length -1, since 6- already covers 8 to 9.
		assertEquals(-1, range.getRangeLen());
	}
}
