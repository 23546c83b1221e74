/*
 * Builds a list of three fragments, the middle one empty, and checks the list's size and bytes, a
 * reader reading and skipping across fragment edges, and trim cutting the fragments down to a byte
 * count.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PacketFragmentListReaderTest
{
	private PacketFragmentList threeFragments()
	{
		PacketFragmentList list = new PacketFragmentList();
		// Offset 1 and length 3 take bytes 1, 2, 3 and leave the leading 9 out; the last fragment
		// likewise drops its trailing 9.
		list.addPacketFragment(new PacketFragment(new byte[] {9, 1, 2, 3}, 1, 3));
		list.addPacketFragment(new PacketFragment(new byte[0]));
		list.addPacketFragment(new PacketFragment(new byte[] {4, 5, 6, 7, 9}, 0, 4));
		return list;
	}

	// a packet held in fragments reads as one run of bytes
	@Test
	public void readsAcrossFragments()
	{
		PacketFragmentList list = threeFragments();
		assertEquals(7, list.size());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, list.toByteArray());

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		assertEquals(1, reader.getByte());
		byte[] b = new byte[3];
		// The three bytes come from two fragments: 2 and 3 from the first, then 4 after passing
		// the empty one.
		reader.get(b);
		assertArrayEquals(new byte[] {2, 3, 4}, b);
		// Seven bytes minus one getByte and three from get leave 3.
		assertEquals(3, reader.remaining());
		reader.skip(2);
		assertEquals(7, reader.getByte());
		assertEquals(0, reader.remaining());
	}

	@Test
	public void skipCrossesFragmentBoundary()
	{
		PacketFragmentList list = threeFragments();
		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		// Skipping 4 passes 1, 2, 3 and 4, so the count is 4 and the next byte is 5.
		reader.skip(4);
		assertEquals(4, reader.count());
		assertEquals(5, reader.getByte());
	}

	@Test
	public void trimShortensAndDropsFragments()
	{
		PacketFragmentList list = threeFragments();
		List<IPacketFragment> fragments = list.getFragments();
		// Trimming to 2 bytes keeps only the first fragment, cut to length 2, and drops the empty
		// and last ones.
		PacketFragmentListReader.trim(fragments, 2);
		assertEquals(1, fragments.size());
		assertEquals(2, fragments.get(0).getLen());
	}
}
