package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/*
 * Receives the data packets (AMF0/AMF3 data, types 18 and 15) of a live stream that the packetizer sees.
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	/**
	 * Called with each such data packet as the packetizer sees it.
	 */
	public void onFillChunkDataPacket(AMFPacket packet);
}
