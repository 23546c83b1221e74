package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	// a stream's send hands its callbacks a data message: type 18, or 15 when sent as AMF3
	@Test
	public void sendHandsCallbacksADataMessage()
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		IMediaStream stream = host.streams.getStreamClientless(1, "live");
		List<String> got = new ArrayList<String>();
		stream.registerCallback("onCue", (s, function, params) -> got.add(function.getType() + ":" + params.getString(1)));
		stream.send("onCue", "a");
		stream.sendAMF3("onCue", "b");
		assertEquals(List.of("18:a", "15:b"), got);
	}

	// looking up a stream that the map already holds does not tell its listeners of a new stream again
	@Test
	public void existingClientlessStreamIsCreatedOnce()
	{
		StreamTestHost host = new StreamTestHost("/tmp");
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		List<IMediaStream> created = new ArrayList<IMediaStream>();
		host.streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream) { created.add(stream); }
			public void onMediaStreamDestroy(IMediaStream stream) {}
		});
		IMediaStream stream = host.streams.getStreamClientless(1, "live");
		assertEquals(stream, host.streams.getStreamClientless(1, "live"));
		assertEquals(List.of(stream), created);
	}
}
