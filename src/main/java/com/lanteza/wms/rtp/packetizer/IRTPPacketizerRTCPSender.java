package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends the RTCP sender reports of an outgoing track while its packetizer sends RTP.
 */
public interface IRTPPacketizerRTCPSender
{
	/**
	 * Ties the sender to one packetizer of a session; RTPPacketizerRTCPSender does nothing here.
	 */
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);

	/**
	 * Called before each media packet is packetized; returns the bytes written to ostr.
	 */
	public int sendRTCP(OutputStream ostr, IRTPPacketizer rtpPacketizer, IMediaStream srcStream, RTPTrack destTrack, AMFPacket packet, long modTimecode);
}
