/*
 * Builds ten finished 2-second fragments of one track and checks the manifest window, time lookups
 * and fragment bytes that SmoothStreamingFragments derives from them, then trims it. A second test
 * serializes a repeater holder and reads it back as an edge would. Durations go in through the
 * setters in milliseconds while timecodes stay in 100 ns units, so SECOND is 10,000,000.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Live: the packetizer's finished fragments of a track (2 s each here, timecodes in 100 ns) give the manifest
 * window and the fragment a request names; the repeater items of a live stream cross to an edge and back.
 */
public class SmoothStreamingFragmentsTest
{
	static final long SECOND = 10000000L;

	static SmoothStreamingFragments fragments()
	{
		// The fragments start at 0, 2, and so on up to 18 s, and each holds 150 bytes in two
		// pieces, so its bytes are easy to count.
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		// The targets are in ms: 6 s for the manifest window and 5 s for trimming, with a floor of
		// 2 fragments.
		fragments.setSmoothManifestTargetDuration(6000);
		fragments.setSmoothBufferTargetDuration(5000);
		fragments.setSmoothBufferMinFragmentCount(2);
		for (int i = 0; i < 10; i++)
		{
			SmoothStreamingFragment fragment = new SmoothStreamingFragment();
			fragment.setStartTimecode(i * 2 * SECOND);
			fragment.setStopTimecode((i + 1) * 2 * SECOND);
			fragment.setDuration(2 * SECOND);
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[100], 0, 100));	// moof and mdat header
			fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[50], 0, 50));
			fragments.addFragment(fragment.getStartTimecode(), fragment);
		}
		return fragments;
	}

	/**
	 * The first value of each time-info entry is turned into whole seconds so lists compare
	 * plainly.
	 */
	static List<Long> starts(List<long[]> timeInfo)
	{
		List<Long> starts = new ArrayList<Long>();
		for (long[] t : timeInfo)
			starts.add(t[0] / SECOND);
		return starts;
	}

	@Test
	public void manifestWindowAndFragmentRequests()
	{
		SmoothStreamingFragments fragments = fragments();

		// the newest fragments that span the manifest target (6 s) and are at least 2
		assertArrayEquals(new long[] {14 * SECOND, 20 * SECOND, 6 * SECOND}, fragments.getStartStopTimecodes(2));
		assertEquals(List.of(14L, 16L, 18L), starts(fragments.getTimeInfo(14 * SECOND, 20 * SECOND, 2)));
		// A count of 4 widens the window back to 12 s, so the last argument acts as a minimum
		// number of fragments.
		assertEquals(List.of(12L, 14L, 16L, 18L), starts(fragments.getTimeInfo(14 * SECOND, 20 * SECOND, 4)));

		PacketFragmentList fragment = fragments.getFragmentBytes(16 * SECOND, false);
		// The size is the sum of both pieces, 100 plus 50 bytes.
		assertEquals(150, fragment.size());
		assertSame(fragment, fragments.getFragmentBytes(16 * SECOND + SECOND / 20, false, 100));	// 50 ms off, 100 ms allowed
		// With zero tolerance the same 50 ms offset finds nothing.
		assertNull(fragments.getFragmentBytes(16 * SECOND + SECOND / 20, false, 0));
		assertEquals(92, fragments.getFragmentBytes(16 * SECOND, true).size());		// FragmentInfo: the moof box alone

		// kept: what ends within 5 s of the newest start
		fragments.trim(-1);
		assertEquals(4, fragments.size());
		// Four 2 s fragments, from 12 to 20 s, add up to 8 s.
		assertEquals(8 * SECOND, fragments.getDuration());
	}

	@Test
	public void repeaterItemCrossesToTheEdge()
	{
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(9);
		packet.setFrameType(1);
		packet.setTimecode(21 * SECOND);
		packet.getFragmentList().addPacketFragment(new PacketFragment("abc".getBytes()));
		packet.getFragmentList().addPacketFragment(new PacketFragment("de".getBytes()));
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setType(9);
		holder.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
		holder.setFragmentId(3);
		holder.setStartTime(20 * SECOND);
		holder.setMediaPacket(packet);

		SmoothStreamingRepeaterHolderSerialized wire = holder.serialize();
		// 20 s in 100 ns units is 200,000,000, and divided by 10,000 that gives 20,000 ms.
		assertEquals(20000, wire.getTimecode());	// ms
		// The header and data parts are joined into one array, the form that deserialize reads.
		byte[] bytes = new byte[wire.getHlen() + wire.getDlen()];
		System.arraycopy(wire.getHeader(), wire.getHoffset(), bytes, 0, wire.getHlen());
		System.arraycopy(wire.getData(), wire.getDoffset(), bytes, wire.getHlen(), wire.getDlen());

		SmoothStreamingRepeaterHolder edge = SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length);
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET, edge.getRepeaterType());
		assertEquals(3, edge.getFragmentId());
		assertEquals(20 * SECOND, edge.getStartTime());
		assertEquals(21 * SECOND, edge.getMediaPacket().getTimecode());
		assertEquals(1, edge.getMediaPacket().getFrameType());
		// The two fragment pieces arrive as one run of bytes.
		assertArrayEquals("abcde".getBytes(), edge.getMediaPacket().getFragmentList().toByteArray());
	}
}
