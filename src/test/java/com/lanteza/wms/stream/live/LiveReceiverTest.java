package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LiveReceiverTest
{
	public static class TestPacketizer extends LiveStreamPacketizerBase
	{
		/**
		 * The packetizer is called off the test thread, hence the synchronized list and the
		 * polling in await.
		 */
		static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public void internalHandlePacket(IMediaStream stream, AMFPacket packet) { events.add("packet:" + packet.getAbsTimecode()); }
		public void internalStartStream(IMediaStream stream) { events.add("start:" + stream.getName()); }
		public void internalResetStream(IMediaStream stream) { events.add("reset"); }
	}

	StreamTestHost host;
	IMediaStream stream;
	LiveReceiver receiver;

	@Before
	public void publishLiveStream()
	{
		TestPacketizer.events.clear();
		host = new StreamTestHost("/tmp");
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		// one letter: the list's separator is a hidden string here, so the list splits into letters
		host.packetizers.getLiveStreamPacketizerDefs().put("p", new LiveStreamPacketizerItem("p", TestPacketizer.class.getName()));
		host.answers.put("getLiveStreamPacketizerList", "p");
		stream = host.streams.getStreamClientless(1, "live");
		receiver = (LiveReceiver)((MediaStreamLive)stream).liveReceiver;
	}

	static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 2);
		// The same two body bytes go in whatever the packet type is; only the type and timecode
		// are checked.
		packet.addData(new byte[]{0x17, 0x01}, 0, 2);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static void await(List<String> events, int count) throws InterruptedException
	{
		// This waits at most 200 × 10 ms = 2 s and never fails itself. A shortfall shows up in the
		// assertEquals that follows.
		for (int i = 0; i < 200 && events.size() < count; i++)
			Thread.sleep(10);
	}

	// A stream of the "live" type (made by class name) hands its packets, from just behind the licence check, to the packetizer it names, made by class name
	@Test
	public void liveStreamFeedsPacketizerMadeByClassName() throws Exception
	{
		assertTrue(stream instanceof MediaStreamLive);
		stream.setName("cam1");
		receiver.newPacket(packet(9, 40));
		receiver.newPacket(packet(8, 60));
		// The reset is queued behind the two packets, so "reset" arrives last.
		receiver.resetTimecodePacketizer();

		await(TestPacketizer.events, 4);
		assertEquals(List.of("start:cam1", "packet:40", "packet:60", "reset"), TestPacketizer.events);
		assertTrue(host.streams.getLiveStreamPacketizer("cam1", "p", false) instanceof TestPacketizer);
	}

	// packets that come before the stream has a name are held, and handed on in order once it has one
	@Test
	public void packetsBeforeTheNameAreHeld() throws Exception
	{
		receiver.newPacket(packet(9, 10));
		// The 100 ms give a held packet time to leak through; none may arrive while the name is
		// empty.
		Thread.sleep(100);
		assertTrue(TestPacketizer.events.isEmpty());
		// No packetizer is made under the empty name either.
		assertNull(host.streams.getLiveStreamPacketizer("", "p", false));

		stream.setName("cam2");
		receiver.newPacket(packet(9, 20));
		// Three events are expected: the start, then the held packet 10 ahead of the new packet
		// 20.
		await(TestPacketizer.events, 3);
		assertEquals(List.of("start:cam2", "packet:10", "packet:20"), TestPacketizer.events);
	}
}
