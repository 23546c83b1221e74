package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) for the track every few seconds: NTP wall clock time,
 * the matching RTP timestamp, and the packet and octet counts of the packetizer.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Milliseconds of wall clock time between reports: 5000 means at most one report every 5
	 * seconds.
	 */
	protected long reportInterval = 5000;
	/**
	 * -1 until the first report, so the first call always sends one, whatever the interval or
	 * packet count.
	 */
	protected long lastReportTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	@Override
	public int sendRTCP(OutputStream ostr, IRTPPacketizer rtpPacketizer, IMediaStream srcStream, RTPTrack destTrack, AMFPacket packet, long modTimecode)
	{
		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < reportInterval)
			return 0;
		// After the first report, no more reports are sent while the packetizer has sent no RTP.
		// lastReportTime is left as it is, so one is sent on the first call after packets flow.
		if (rtpPacketizer.getPacketCount() == 0 && lastReportTime >= 0)
			return 0;
		lastReportTime = now;

		// RTP timestamp from the millisecond timecode, rounded down: 2000 ms at a timescale of
		// 90000 gives 180000.
		byte[] report = createSenderReport(destTrack.getSSRC(), now, (modTimecode * destTrack.getTimescale()) / 1000, rtpPacketizer.getPacketCount(), rtpPacketizer.getRTCPOctetCount());
		return destTrack.sendRCTPMessage(ostr, report, 0, report.length);
	}

	/**
	 * A sender report without report blocks (28 bytes).
	 */
	public static byte[] createSenderReport(long ssrc, long wallClockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		// 28 bytes = 4 header + 4 SSRC + 8 NTP time + 4 RTP timestamp + 4 packet count + 4 octet
		// count.
		byte[] data = new byte[28];
		data[0] = (byte)0x80;	// version 2, no padding, no report blocks
		data[1] = (byte)200;	// SR
		// 28 bytes are 7 words, so the field holds 6.
		BufferUtils.longToByteArray(6, data, 2, 2);	// length in 32-bit words minus one
		BufferUtils.longToByteArray(ssrc, data, 4, 4);
		BufferUtils.longToByteArray(RTCPUtils.toNtpTime(wallClockMillis), data, 8, 8);
		BufferUtils.longToByteArray(rtpTimestamp, data, 16, 4);
		BufferUtils.longToByteArray(packetCount, data, 20, 4);
		BufferUtils.longToByteArray(octetCount, data, 24, 4);
		return data;
	}
}
