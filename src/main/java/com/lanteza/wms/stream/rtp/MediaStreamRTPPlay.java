package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * The play side of a stream an RTSP client plays: its RTPPlayer sends the live or VOD packets
 * through the session's RTP tracks.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Keeps a player that is already set; otherwise an RTPPlayer is made before the parent's
		// init runs.
		if (player == null)
			player = new RTPPlayer();
		super.init(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	/**
	 * Passes on the audio sequence from the RTP-Info; it is used once, when the live play starts.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		getInternalPlayer().setTargetAudioSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		getInternalPlayer().setTargetVideoSeq(seq);
	}
}
