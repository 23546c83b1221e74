package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// a PES packet of two frames, a P-frame then a sequence header and an I-frame, becomes two frames:
	// the P-frame whole, and the I-frame with the sequence header in front of it
	@Test
	public void sequenceHeaderMidPacketGoesWithTheFrameAfterIt()
	{
		byte[] b = {
			0, 0, 1, 0, 0x55, 0x10, 0x55, 0x55, 0x55, 0x55,                 // P picture
			0, 0, 1, (byte)0xB3, 0x55, 0x55, 0x55, 0x13, 0x55, 0x55, 0x55, 0x55, // sequence header, 25 fps
			0, 0, 1, 0, 0x55, 0x08, 0x55, 0x55, 0x55, 0x55};                 // I picture
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(b));

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);
		assertEquals(2, frames.size());
		assertEquals(2, frames.get(0).getFrameType());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(10, frames.get(0).getSize());
		assertEquals(1, frames.get(1).getFrameType());
		assertEquals(10, frames.get(1).getFirstFragment().getOffset());
		assertEquals(22, frames.get(1).getSize());
	}
}
