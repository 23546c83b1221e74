/*
 * Drives the SanJose VOD index over a stub reader that reports three fragments at fixed cuts, then
 * checks the bootstrap bytes, the playlist and single fragments. setUp sets the index's fields
 * directly, adds one index item that wraps the stub, and calls indexFile, so each test starts from
 * an indexed file. getABSTData and getChunk then read what indexing stored, and the tail check
 * shows that getChunk's fragment holds the frame fillChunk wrote.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;

public class HTTPStreamerSanJoseIndexTest
{
	// a VOD file of three fragments (0-4000, 4000-8000, 8000-9500 ms), one video frame each, indexed and filled as MediaReaderH264SanJose does
	static class Reader implements IMediaReaderSanJose
	{
		static final long[] CUTS = {0, 4000, 8000, 9500};

		public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
		{
			// There is one index item for each gap between neighbouring cuts, so four cuts give
			// items with the 1-based indexes 1 to 3.
			for (int i = 0; i + 1 < CUTS.length; i++)
			{
				HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
				item.setIndex(i + 1);
				item.setStartTimecode(CUTS[i]);
				item.setStopTimecode(CUTS[i + 1]);
				indexItem.addIndexItem(item);
			}
		}

		public void fillChunk(HTTPStreamerSanJoseIndexItem indexFileItem, IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
		{
			// The last byte carries the fragment's index, so a test can tell which fragment's
			// frame came back; fragment 2 ends in 2.
			byte[] frame = {0x17, 1, 0, 0, 0, (byte)chunkIndexItem.getIndex()};
			// Header, frame and footer, in that order, make one tag: the header gets the item's
			// start time and the footer the frame length.
			chunk.addRTMPHeader(9, frame.length, chunkIndexItem.getStartTimecode());
			chunk.addBlock(frame, 0, frame.length);
			chunk.addRTMPFooter(frame.length);
			chunk.setStartTimecode(chunkIndexItem.getStartTimecode());
			chunk.setDuration(chunkIndexItem.getStopTimecode() - chunkIndexItem.getStartTimecode());
		}

		public void close()
		{
		}
	}

	private HTTPStreamerSanJoseIndex index;

	@Before
	public void setUp()
	{
		index = new HTTPStreamerSanJoseIndex();
		index.init = false;
		index.streamName = "sample.mp4";
		// Only getContextStr is answered, and other application calls return null.
		index.appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getContextStr") ? "vod/_definst_" : null);
		index.httpStreamerSession = new HTTPStreamerSessionSanJose();
		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
		item.mediaReader = new Reader();
		index.order.add(item);
		index.indexFile(index.httpStreamerSession);
	}

	@Test
	public void bootstrapListsEveryFragmentAndTheManifestCarriesIt()
	{
		byte[] abst = index.getABSTData((String)null);

		// The first four bytes hold the size of the whole box, so they must equal the array
		// length.
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// The fragment table sits at the very end at 16 bytes an entry, a 4-byte index, an 8-byte
		// start and a 4-byte duration, so three entries begin 48 bytes before the end.
		int entries = abst.length - 3 * 16;
		for (int i = 0; i < 3; i++)
		{
			int pos = entries + i * 16;
			assertEquals(i + 1, BufferUtils.byteArrayToInt(abst, pos, 4));
			assertEquals(Reader.CUTS[i], BufferUtils.byteArrayToLong(abst, pos + 4, 8));
			assertEquals(Reader.CUTS[i + 1] - Reader.CUTS[i], BufferUtils.byteArrayToInt(abst, pos + 12, 4));
		}
		// The 4 bytes just before the table hold the entry count, 3 here.
		assertEquals(3, BufferUtils.byteArrayToInt(abst, entries - 4, 4));

		// The manifest must carry the bootstrap in its Base64 form.
		assertTrue(index.getPlaylistStr().contains(Base64.encodeBytes(abst, 8)));
	}

	@Test
	public void fragmentHoldsTheFramesOfItsTimeRange()
	{
		// Fragment 2 spans 4000 to 8000 ms.
		LiveStreamPacketizerSanJoseChunk chunk = index.getChunk(0, 2);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] tags = out.toByteArray();
		// The expected tail is one whole tag whose middle six bytes are the frame fillChunk wrote
		// for index 2, and comparing only the tail leaves room for any bytes placed before it.
		byte[] frameTag = {9, 0, 0, 6, 0, 0x0f, (byte)0xa0, 0, 0, 0, 0, 0x17, 1, 0, 0, 0, 2, 0, 0, 0, 17};
		byte[] tail = new byte[frameTag.length];
		System.arraycopy(tags, tags.length - tail.length, tail, 0, tail.length);
		assertEquals(java.util.Arrays.toString(frameTag), java.util.Arrays.toString(tail));
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(4000, chunk.getDuration());
	}

	@Test
	public void fragmentBeyondTheFileIsNotFound()
	{
		// Only indexes 1 to 3 exist, so asking for 4 gives null.
		assertNull(index.getChunk(0, 4));
	}
}
