/*
 * Base for audio depacketizers that adds sendPacket, which converts a packet's RTP timecode to
 * milliseconds using the RTCP handler's sync state and writes it to the track. Any failure is
 * logged rather than thrown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext,dePacketizerItem);
	}
		
	protected void sendPacket(RTPTrack rtpTrack,RTPPacket packet,boolean justFirst)
    {
	    try
        {
	    	int timescale = rtpTrack.getTimescale();
	    	// convertTimeSyncTimecode uses whatever anchor the RTCP handler holds, so callers
	    	// should have seen isTimeSyncReady return true first.
	    	long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
	    	
			if (debugLog)
				 packet.setDebugLog(true);
            packet.write(rtpTrack, adjTimecode, justFirst);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(27*15,""), e);
        }
    }
	
}
