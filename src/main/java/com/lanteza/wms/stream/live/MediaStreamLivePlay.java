package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Plays a live stream of the stream map to a client through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Keeps a player that was already set. The player must exist before super.init, which
		// initializes it.
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
