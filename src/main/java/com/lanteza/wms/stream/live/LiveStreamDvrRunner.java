package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Feeds a live stream to its DVR recorders (by recorder name). A recorder that timed out is
 * made again (through the application's stream map); each one is told when this stream starts
 * feeding it.
 */
public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	private Map<String, ILiveStreamDvrRecorder> dvrs = new HashMap<String, ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map dvrs)
	{
		// The map is copied, so later changes to the caller's map do not reach this runner. Its
		// values must be recorders, or iteration fails with a ClassCastException.
		this.dvrs = new HashMap<String, ILiveStreamDvrRecorder>(dvrs);
	}

	protected void processEvent(int type, AMFPacket packet, long timecode, boolean flag)
	{
		Iterator<Map.Entry<String, ILiveStreamDvrRecorder>> iter = dvrs.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, ILiveStreamDvrRecorder> entry = iter.next();
			ILiveStreamDvrRecorder dvr = entry.getValue();
			if (dvr == null || !dvr.isActive())
			{
				dvr = stream.getStreams().getDvrRecorder(stream.getName(), entry.getKey(), true);
				// The lookup result goes back into the map, so the next event sees it; a null
				// entry is looked up again on every event.
				entry.setValue(dvr);
				if (dvr != null)
					stream.putDvrRecorder(entry.getKey(), dvr);
			}
			if (dvr == null)
				continue;

			// startStream runs only when the recorder was last started by another stream or by
			// none.
			if (dvr.getAndSetStartStream(stream) != stream)
				dvr.startStream(stream);

			// Other event types only do the lookup and start above.
			if (type == EVENT_PACKET)
				dvr.handlePacket(stream, packet);
			else if (type == EVENT_RESETTIMECODES)
				dvr.resetStream(stream);
		}
	}
}
