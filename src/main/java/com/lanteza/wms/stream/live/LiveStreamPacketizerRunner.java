package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Feeds a live stream to its packetizers (by packetizer name). A packetizer is made from its
 * class name (through the application's stream map) at the first packet, and again after it
 * timed out; each one is told when this stream starts feeding it.
 */
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map packetizers)
	{
		// The map is copied, so later changes to the caller's map do not reach this runner.
		this.packetizers = new HashMap<String, ILiveStreamPacketizer>(packetizers);
	}

	protected void processEvent(int type, AMFPacket packet, long timecode, boolean flag)
	{
		Iterator<Map.Entry<String, ILiveStreamPacketizer>> iter = packetizers.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, ILiveStreamPacketizer> entry = iter.next();
			ILiveStreamPacketizer packetizer = entry.getValue();
			if (packetizer == null || !packetizer.isActive())
			{
				packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), entry.getKey(), true);
				// Written back so the next event reuses it; unlike a DVR recorder, the new
				// packetizer is not put on the stream.
				entry.setValue(packetizer);
			}
			if (packetizer == null)
				continue;

			// startStream runs only when this packetizer was last started by another stream or by
			// none.
			if (packetizer.getAndSetStartStream(stream) != stream)
				packetizer.startStream(stream);

			// Close, shutdown and metadata events only get the lookup and start above.
			if (type == EVENT_PACKET)
				packetizer.handlePacket(stream, packet);
			else if (type == EVENT_RESETTIMECODES)
				packetizer.resetStream(stream);
		}
	}
}
