package com.lanteza.wms.media.h265;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;

import org.junit.Test;

public class H265UtilsTest
{
	// the parameter sets an RTP H.265 stream carries (sprop-vps/sps/pps of a 1280x720 Main profile, level 4 stream) become an hvcC record
	// that reads back to the same parameter sets, profile, level and picture size
	@Test
	public void parameterSetsMakeAnHVCCThatReadsBack()
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.vps = BufferUtils.decodeHexString("40010C01FFFF016000000300900000030000030078959809");
		info.sps = BufferUtils.decodeHexString("420101016000000300900000030000030078A00280802D165959A4932BC05A70800001F480003A9804");
		info.ppss = new ArrayList<byte[]>();
		info.ppss.add(BufferUtils.decodeHexString("4401C172B46240"));

		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(info);
		H265CodecConfigParts parts = H265Utils.breakApartHVCC(hvcc, 0, hvcc.length);
		assertArrayEquals(info.vps, parts.vps);
		assertArrayEquals(info.sps, parts.sps);
		assertArrayEquals(info.ppss.get(0), parts.ppss.get(0));
		assertEquals(4, parts.nalUnitLen);
		assertArrayEquals(new byte[]{1, 0x60, 120}, parts.profileLevel);

		H265CodecConfigInfo decoded = H265Utils.decodeHVCC(hvcc);
		assertEquals(1280, decoded.sps_adjWidth);
		assertEquals(720, decoded.sps_adjHeight);
	}

	// without a VPS there is no hvcC
	@Test
	public void noVPSNoHVCC()
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = new byte[]{0x42, 0x01};
		info.ppss = new ArrayList<byte[]>();
		assertNull(H265Utils.codecConfigInfoToHVCC(info));
	}

	// VUI timing gives the picture rate itself: time scale 60000 over 1001 units a tick is 59.94 frames a second
	@Test
	public void vuiTimingGivesTheFrameRate()
	{
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		info.vuiProfile = new H265CodecConfigInfoVUIProfile();
		info.vuiProfile.vui_num_units_in_tick = 1001;
		info.vuiProfile.vui_time_scale = 60000;
		info.postParse();
		assertEquals(59.94, info.getFrameRate(), 0.001);
	}
}
