package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	// the wrapped depacketizer: keeps the sequence numbers in the order it is handed them
	static class Sequences extends RTPDePacketizerBase
	{
		final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
		public boolean canHandle(RTPTrack track) { return true; }
		public void startup(RTPTrack track) {}
		public void shutdown(RTPTrack track) {}
		public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int len)
		{
			seen.add(((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF));
		}
	}

	Sequences inner = new Sequences();
	RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
	RTPTrack track = new RTPTrack("trackID=1");

	void send(int seq)
	{
		byte[] packet = new byte[]{(byte)0x80, 96, (byte)(seq >> 8), (byte)seq, 0, 0, 0, 0, 0, 0, 0, 1};
		sorter.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	void await(int count) throws InterruptedException
	{
		for (int i = 0; i < 300 && inner.seen.size() < count; i++)
			Thread.sleep(10);
	}

	@After
	public void stop()
	{
		sorter.shutdown(track);
	}

	// packets that come out of order around the 16-bit sequence wrap are handed on in sequence order, 65535 before 0,
	// once they have waited the sorter's buffer time
	@Test
	public void outOfOrderPacketsAroundTheWrapAreSorted() throws Exception
	{
		new RTPStream(null, "1").addTrack(track);
		sorter.setDePacketizer(inner);
		sorter.setProperties(new WMSProperties());
		sorter.init(null, null);

		send(65533);
		await(1);
		send(0);
		send(65535);
		send(1);
		send(65534);
		await(5);
		assertEquals(List.of(65533, 65534, 65535, 0, 1), inner.seen);
	}

	// a duplicate of a packet still waiting in the buffer leaves no stale entry behind, so later packets are still sorted
	@Test
	public void duplicatePacketDoesNotDefeatTheSorting() throws Exception
	{
		new RTPStream(null, "1").addTrack(track);
		sorter.setDePacketizer(inner);
		sorter.setProperties(new WMSProperties());
		sorter.init(null, null);

		send(1);
		send(2);
		send(2);
		await(2);
		send(4);
		Thread.sleep(100);
		send(3);
		await(4);
		assertEquals(List.of(1, 2, 3, 4), inner.seen);
	}
}
