/*
 * Contract for depacketizers of RTP tracks. It covers setup with the RTP context and the
 * configured item, properties, canHandle to test a track, startup and shutdown per track, and a
 * receiver-report handler. Each RTP or RTCP packet arrives as the slice of buffer from offset of
 * length len, with its sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Turns the RTP (and RTCP) packets of a track back into the stream's media packets.
 */
public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public boolean canHandle(RTPTrack rtpTrack);

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
