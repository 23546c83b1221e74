package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MPEG2TransportTest
{
	static byte[] roundTrip(byte[] in)
	{
		Descriptor d = Descriptor.decodeDescriptor(ByteBuffer.wrap(in));
		ByteBuffer out = ByteBuffer.allocate(d.binarySize());
		d.toBin(out);
		return out.array();
	}

	static AdaptationField adaptationField(int... af)
	{
		byte[] ts = new byte[MPEG2MPTS.TS_PACKETLEN];
		ts[0] = 0x47;
		ts[3] = 0x20; // adaptation field only
		for (int i = 0; i < af.length; i++)
			ts[4 + i] = (byte)af[i];
		return new MPEG2MPTS().new MPEG2MPTSBuffer(ts, 0, ts.length).readPacket().adaptationFieldRead();
	}

	// AC-3 descriptors (component type + bsid; enhanced: bsid + substream1) are written with their fields
	@Test
	public void ac3DescriptorsWriteTheirFields()
	{
		byte[] ac3 = {106, 3, (byte)0xC0, 0x42, 8};
		assertArrayEquals(ac3, roundTrip(ac3));
		byte[] eac3 = {122, 3, 0x44, 16, 0x55};
		assertArrayEquals(eac3, roundTrip(eac3));
	}

	// no splicing point flag: the byte after the flags is the private data length
	@Test
	public void adaptationFieldPrivateDataWithoutSplicingPoint()
	{
		AdaptationField af = adaptationField(4, 0x02, 2, 0xAA, 0xBB);
		assertEquals(2, af.privateDataLength);
		assertArrayEquals(new byte[]{(byte)0xAA, (byte)0xBB}, af.privateData);
	}

	// splice countdown is signed; piecewise rate is 22 bits; DTS_next_AU 0x123456789
	@Test
	public void adaptationFieldSpliceFields()
	{
		AdaptationField af = adaptationField(12, 0x05, 0xFF, 9, 0x60, 0xFF, 0xFF, 0xFF, 0x29, 0x8D, 0x15, 0xCF, 0x13);
		assertEquals(-1, af.splicCountdown);
		assertEquals(0x3FFFFF, af.piecewiseRate);
		assertEquals(2, af.spliceType);
		assertEquals(0x123456789L, af.dtsNextAU);
	}

	// dumping a section that is still being written keeps its data and does not throw
	@Test
	public void dumpSectionWhileWriting() throws Exception
	{
		MPEG2Section section = new MPEG2Section();
		section.write(new byte[]{2, (byte)0xB0, 5, 1, 2, 3, 4, 5});
		section.dumpSection("");
		assertEquals(8, section.bytesWritten());
		assertEquals(2, section.read());
	}

	// a one-byte MPEG-1-only video descriptor is followed by a stream identifier descriptor
	@Test
	public void oneByteVideoDescriptorReadsOnlyItsByte()
	{
		ByteBuffer bb = ByteBuffer.wrap(new byte[]{2, 1, 0x04, 0x52, 1, 7});
		assertEquals(true, ((VideoStreamDescriptor)Descriptor.decodeDescriptor(bb)).mpeg1Only);
		assertEquals(0x52, Descriptor.decodeDescriptor(bb).tag);
	}

	// an MPEG-2 video descriptor (25 fps, profile/level 0x48, 4:2:0) is written back whole
	@Test
	public void videoDescriptorWritesTheLengthItAnnounces()
	{
		byte[] video = {2, 3, 0x18, 0x48, 0x40};
		assertArrayEquals(video, roundTrip(video));
	}
}
