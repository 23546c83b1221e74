package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * Told of RTCP events of a track (source description items).
 */
public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);

	/**
	 * ssrc is the synchronization source these items belong to.
	 */
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdes);
}
