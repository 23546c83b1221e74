package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestHost;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StreamTest
{
	static void await(List<?> list, int count) throws InterruptedException
	{
		// This polls for up to 300 × 10 ms = 3 s.
		for (int i = 0; i < 300 && list.size() < count; i++)
			Thread.sleep(10);
	}

	// A scheduled stream publishes under its name through a Publisher (its stream made by class name), plays its items in turn
	// (a live item whose source is missing ends at once) telling its listeners, and unpublishes when closed
	@Test
	public void scheduledStreamPublishesAndPlaysItsItems() throws Exception
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		// the Publisher's default stream type name is a hidden string here
		host.addStreamType("", MediaStreamLive.class, MediaStreamLivePlay.class);
		// Stream 50, named cam1, is the live source for the first item. No stream is named cam2,
		// so that item ends at once.
		host.streams.getStreamClientless(50, "").setName("cam1");

		Stream stream = Stream.createInstance(host.appInstance, "channel1");
		IMediaStream published = host.streams.getStream("channel1");
		assertTrue(published instanceof MediaStreamLive);
		assertSame(stream.getPublisher().getStream(), published);
		assertTrue(published.isPublisherStream());
		assertTrue(host.calls.contains("addPublisher"));

		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream s, PlaylistItem item) { events.add("start:" + item.getName()); }
			public void onPlaylistItemStop(Stream s, PlaylistItem item) { events.add("stop:" + item.getName()); }
		});
		stream.play("cam1", -2, -1, true);
		await(events, 1);
		// Index 1 places cam2 after cam1.
		stream.addToPlaylist(1, "cam2", -2, -1);
		stream.next();
		await(events, 5);
		// The fifth event shows the list wrapping back to cam1. Only the first five are compared
		// because more can follow.
		assertEquals(List.of("start:cam1", "stop:cam1", "start:cam2", "stop:cam2", "start:cam1"), events.subList(0, 5));

		stream.closeAndWait();
		// Unpublish finishes on another thread, so this polls for up to 3 s until the name is
		// gone.
		for (int i = 0; i < 300 && host.streams.getStream("channel1") != null; i++)
			Thread.sleep(10);
		assertNull(host.streams.getStream("channel1"));
	}
}
