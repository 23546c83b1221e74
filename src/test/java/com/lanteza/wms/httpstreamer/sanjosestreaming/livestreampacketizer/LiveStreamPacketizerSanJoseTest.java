/*
 * Feeds the SanJose live packetizer whole fragments built from small video packets, then reads
 * back a fragment, the bootstrap and the ids of the fragments it keeps. Each fragment is opened
 * with startChunkTS, given its packets through addToChunkTS and closed with endChunkTS, in that
 * order.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	// one live fragment as the packetizer builds it: start, FLV tags of its packets, end
	private static void fragment(LiveStreamPacketizerSanJose packetizer, int index, long start, long stop)
	{
		packetizer.startChunkTS(index, false, 1, 10, 7, start, "", null, null);
		// There is one packet per second from start up to but not including stop, so 0 to 4000
		// gives packets at 0, 1000, 2000 and 3000.
		for (long tc = start; tc < stop; tc += 1000)
		{
			byte[] frame = {0x27, 1, 0, 0, 0, 5};
			AMFPacket packet = new AMFPacket(9, 0, frame.length);
			packet.addData(frame, 0, frame.length);
			SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, 7, false, tc);
			byte[] tag = SanJoseUtilities.holderToRTMPBlock(holder);
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(9, 7, tag, 0, tag.length, tc);
			tsHolder.setDataLen(holder.getDataLen());
			packetizer.addToChunkTS(tsHolder);
		}
		packetizer.endChunkTS(stop);
	}

	@Test
	public void liveStreamIsCutIntoFragmentsListedInTheBootstrap()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setTitleStr("myStream");
		fragment(packetizer, 1, 0, 4000);
		fragment(packetizer, 2, 4000, 8000);

		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(2);
		assertEquals(4, chunk.getVideoCount());
		assertEquals(4000, chunk.getDuration());
		// Each packet becomes an 11-byte header, its 6 frame bytes and a 4-byte trailer, so four
		// packets of 21 bytes make 84.
		assertEquals(4 * (11 + 6 + 4), chunk.getSize());
		LiveStreamingSanJoseBlock first = chunk.getBlockList().get(0);
		assertEquals(9, first.getBuffer()[first.getOffset()]);
		// The three bytes at offset 4 of the first tag hold its timecode, 4000 for fragment 2.
		assertEquals(4000, BufferUtils.byteArrayToInt(first.getBuffer(), first.getOffset() + 4, 3));

		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// Two 16-byte entries close the bootstrap, with the count of 2 just before them, and the
		// second entry reads index 2, start 4000 and duration 4000.
		int entries = abst.length - 2 * 16;
		assertEquals(2, BufferUtils.byteArrayToInt(abst, entries - 4, 4));
		assertEquals(2, BufferUtils.byteArrayToInt(abst, entries + 16, 4));
		assertEquals(4000, BufferUtils.byteArrayToLong(abst, entries + 20, 8));
		assertEquals(4000, BufferUtils.byteArrayToInt(abst, entries + 28, 4));
	}

	@Test
	public void oldestFragmentsArePurgedBeyondTheMaximum()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setTitleStr("myStream");
		// The test adds two more fragments than the maximum, at 2000 ms each, so the two oldest,
		// ids 1 and 2, are purged.
		for (int i = 1; i <= LiveStreamPacketizerSanJose.DEFAULT_MAXCHUNKCOUNT + 2; i++)
			fragment(packetizer, i, (i - 1) * 2000L, i * 2000L);

		assertNull(packetizer.getChunkByIndex(2));
		assertEquals(3, packetizer.getFirstChunkId());
		assertEquals(LiveStreamPacketizerSanJose.DEFAULT_MAXCHUNKCOUNT + 2, packetizer.getLastChunkId());
	}
}
