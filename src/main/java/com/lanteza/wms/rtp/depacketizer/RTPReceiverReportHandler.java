/*
 * Accumulates reception statistics from incoming RTP packets and turns them into one RTCP report
 * block. handleRTPPacket runs once per packet: it records the SSRC, extends the sequence number
 * through its RTPSequence, keeps the first and highest extended numbers and a count, and updates a
 * jitter estimate when the track's clock rate is known. fillInRTCP turns these into cumulative
 * loss, a per-interval loss fraction and jitter, then moves the interval baseline forward, so each
 * call reports only the loss since the previous call. Both methods are synchronized on the
 * handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of an RTP source (RFC 3550 A.1, A.3, A.8) and writes them as the
 * report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	private RTPSequence sequence = new RTPSequence();
	private long ssrc = -1;
	private long baseSequence = -1;
	private long maxSequence = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// A packet shorter than the 12-byte fixed RTP header has no SSRC or timestamp field, so it
		// is not counted.
		if (len < 12)
			return;

		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		long seq = sequence.longValue();
		if (baseSequence < 0)
			baseSequence = seq;
		if (seq > maxSequence)
			maxSequence = seq;
		received++;

		// interarrival jitter in timestamp units
		int clockRate = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (clockRate > 0)
		{
			long arrival = System.currentTimeMillis() * clockRate / 1000;
			long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			long transit = arrival - timestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// Smoothing with gain 1/16: with jitter at 0 and d of 160, jitter becomes 10.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	/**
	 * Writes the 24-byte report block at offset; false (nothing written) before the first packet.
	 */
	public synchronized boolean fillInRTCP(byte[] data, int offset, long sourceSSRC)
	{
		if (received == 0 || data.length < offset + 24)
			return false;

		long expected = maxSequence - baseSequence + 1;
		long lost = Math.max(0, expected - received);
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// The fraction is in 1/256ths: 10 lost out of 100 expected gives (10<<8)/100 = 25.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		// A negative sourceSSRC falls back to the SSRC of the last packet seen.
		BufferUtils.longToByteArray(sourceSSRC >= 0 ? sourceSSRC : ssrc, data, offset, 4);
		data[offset + 4] = (byte)fraction;
		BufferUtils.longToByteArray(Math.min(lost, 0x7FFFFF), data, offset + 5, 3);
		BufferUtils.longToByteArray(maxSequence & 0xFFFFFFFFL, data, offset + 8, 4);
		BufferUtils.longToByteArray((long)jitter, data, offset + 12, 4);
		BufferUtils.longToByteArray(0, data, offset + 16, 4);	// no sender report time kept
		BufferUtils.longToByteArray(0, data, offset + 20, 4);
		return true;
	}
}
