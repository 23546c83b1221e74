/*
 * The transcoder map is a copy taken in setLiveStreamTranscoders, and processEvent applies each
 * event to every transcoder in it. Metadata, close and shutdown are queued like packets, so they
 * reach the transcoders in order with the packets that came before them.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Feeds a live stream's packets and metadata to its transcoders (by transcoder name), and closes
 * them (end of publish) or shuts them down (taken off the stream, listeners told).
 */
public class LiveStreamTranscoderRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamTranscoders(Map transcoders)
	{
		this.transcoders = new HashMap<String, ILiveStreamTranscoder>(transcoders);
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isPassThrough)
	{
		// The isPassThrough flag travels in the event's flag field and comes back as the last
		// argument of handleOnMetadata.
		addEvent(new RunnerEvent(EVENT_ONMETADATA, packet, timecode, isPassThrough));
	}

	public void close()
	{
		addEvent(new RunnerEvent(EVENT_CLOSE, null, -1, false));
	}

	public void shutdown()
	{
		addEvent(new RunnerEvent(EVENT_SHUTDOWN, null, -1, false));
	}

	protected void processEvent(int type, AMFPacket packet, long timecode, boolean flag)
	{
		for (Map.Entry<String, ILiveStreamTranscoder> entry : transcoders.entrySet())
		{
			ILiveStreamTranscoder transcoder = entry.getValue();
			switch(type)
			{
			case EVENT_PACKET:
				transcoder.handlePacket(stream, packet);
				break;
			case EVENT_ONMETADATA:
				transcoder.handleOnMetadata(stream, packet, timecode, flag);
				break;
			case EVENT_RESETTIMECODES:
				transcoder.resetStream(stream);
				break;
			case EVENT_CLOSE:
				transcoder.close(stream);
				break;
			case EVENT_SHUTDOWN:
				transcoder.shutdown(stream);
				// On shutdown each transcoder is also taken off the stream by its key, and the
				// application instance, when there is one, is told it was destroyed.
				stream.removeLiveStreamTranscoder(entry.getKey());
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				if (appInstance != null)
					appInstance.notifyLiveStreamTranscoderDestroy(transcoder, stream);
				break;
			}
		}

		// Emptying the map after shutdown means any events still queued after it reach no
		// transcoder.
		if (type == EVENT_SHUTDOWN)
			transcoders.clear();
	}
}
