package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Gives the current timecode of a track adjusted by RTCP time sync (-1 while it isn't known).
 */
public interface IRTPTimecodeProvider
{
	public long getAdjTimecode(RTPTrack rtpTrack);
}
