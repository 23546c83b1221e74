package com.lanteza.wms.stream.live;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * A published live stream (the base class of the live stream types): its packets go through a
 * LiveReceiver, which keeps them for the live players and feeds the packetizers, DVR recorders
 * and transcoders.
 */
public class MediaStreamLive extends MediaStreamLiveAbstract
{
	public void init(MediaStreamMap streamMap, int streamId, WMSProperties props)
	{
		// liveReceiver is assigned before super.init runs, and the same receiver becomes the
		// metadata provider only after it.
		LiveReceiver receiver = new LiveReceiver();
		liveReceiver = receiver;

		super.init(streamMap, streamId, props);
		setMetaDataProvider(receiver);
	}
}
