package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Gives a pulled RTP session (one without a connection of its own) its idle calls from the vhost idle workers,
 * at the session's idle frequency.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long elapsedSinceIdle = 0;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	@Override
	public void onIdle(long elapsedTime)
	{
		elapsedSinceIdle += elapsedTime;
		int idleFrequency = rtpSession.getIdleFrequency();
		// An idle frequency of 0 or less runs doIdle on every call. With 100 and calls 40 apart,
		// it runs on the third call, at 120.
		if (idleFrequency > 0 && elapsedSinceIdle < idleFrequency)
			return;
		elapsedSinceIdle = 0;
		rtpSession.doIdle();
	}
}
