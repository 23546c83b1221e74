package com.lanteza.wms.util;

import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPUtilsTest
{
	// the FLV packet built from the stream's SPS and PPS is an AVC sequence header, not a NAL unit
	@Test
	public void h264CodecConfigPacketIsSequenceHeader()
	{
		List<byte[]> pps = new ArrayList<byte[]>();
		pps.add(new byte[] {0x68, (byte)0xce, 0x3c, (byte)0x80});
		byte[] packet = RTPUtils.formatH264CodecConfigPacket(new byte[] {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda}, pps, null);
		assertTrue(FLVUtils.isVideoCodecConfig(packet[0] & 0xff, packet[1] & 0xff));
	}
}
