/*
 * Converts Java millisecond times to 64-bit NTP timestamps and writes the fields of an RTCP sender
 * report into a copy of the SR_PACKET template. The 8-byte NTP field that createSenderReport
 * writes has the same width as the value toNtpTime returns.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils{

	/**
	 * msb0baseTime is the Java time at which the 32-bit NTP seconds count wraps; msb1baseTime is
	 * the NTP epoch expressed in Java time.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	
	public static final byte[] SR_PACKET = new byte[] {};

	public static long toNtpTime(long time) {

		// Build an NTP format binary time value.
		long msb, lsb;

		// Before 2036 the offset is taken from 1900 and the top bit of the seconds is set.
		boolean isMSB0 = time < msb0baseTime;
		if (!isMSB0)
			msb = time - msb0baseTime;
		else
			msb = time - msb1baseTime;

		// Splits the time into whole seconds and leftover milliseconds, then scales the
		// milliseconds to a 32-bit binary fraction: 500 ms gives 500 * 2^32 / 1000 = 0x80000000.
		// Multiplying before dividing keeps precision, and because lsb stays under 1000 the
		// product fits in a long.
		lsb = msb % 1000;
		msb /= 1000; // seconds
		
		lsb = lsb * (1L << 32);

		lsb /= 1000;
		// Times before the wrap keep bit 31 of the seconds set. For time 0 the seconds are
		// 2208988800 (0x83AA7E80), which gives 0x83AA7E8000000000.
		if (isMSB0)
			msb |= 0x80000000L;

		return msb << 32 | lsb;
	}
	
	public static byte[] createSenderReport(RTPTrack videoTrack, long ntpTimeStamp, long rtpTimeStamp, long packetCount, long octetCount)
	{
		byte [] packet = null;
		
		try
		{
			int index = 0;
			packet = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, packet, 0, packet.length);
			
			long ssrc = videoTrack.getSSRC();
			
			int ssrcsize = 4;
			// The first 4 bytes of the template stay as copied. SSRC, NTP time, RTP time, packet
			// count and octet count follow at offsets 4, 8, 16, 20 and 24.
			index += 4;
			BufferUtils.longToByteArray(ssrc, packet, index, ssrcsize);
			index += ssrcsize;
			
			int ntpsize = 8;
			BufferUtils.longToByteArray(ntpTimeStamp, packet, index, ntpsize);
			index += ntpsize;
			
			int rtpsize = 4;
			BufferUtils.longToByteArray(rtpTimeStamp, packet, index, rtpsize);
			index += rtpsize;
			
			int pktcntsize = 4;
			BufferUtils.longToByteArray(packetCount, packet, index, pktcntsize);	
			index += pktcntsize;
			
			int octcntsize = 4;
			BufferUtils.longToByteArray(octetCount, packet, index, octcntsize);	
		}
		catch(Exception ex)
		{
			// Errors are logged, and the packet reference is returned as it stands.
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(JSON.getChars("", 1 + 43), ex);
		}
		
		return packet;
	}
}
