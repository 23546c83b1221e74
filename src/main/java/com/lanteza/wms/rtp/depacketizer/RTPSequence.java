package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The RTP sequence number of the last packet, extended past the 16-bit wrap to an ever-growing long.
 */
public class RTPSequence
{
	private long value = -1;
	private long cycles = 0;
	private int lastSequence = -1;

	public synchronized void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;

		// The sequence number is bytes 2 and 3 of the RTP header, big-endian.
		int sequence = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		if (lastSequence >= 0)
		{
			int delta = sequence - lastSequence;
			// A drop of more than half the 16-bit range counts as a wrap: 65530 then 3 gives a
			// delta of -65527 and adds 65536.
			if (delta < -0x8000)
				cycles += 0x10000;	// wrapped forward
			else if (delta > 0x8000 && cycles > 0)
			{
				// late packet from before the last wrap
				value = cycles - 0x10000 + sequence;
				return;
			}
		}
		// Only in-order or wrapping packets reach this point; a late packet returns above without
		// moving lastSequence.
		lastSequence = sequence;
		value = cycles + sequence;
	}

	public synchronized long longValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(longValue());
	}
}
