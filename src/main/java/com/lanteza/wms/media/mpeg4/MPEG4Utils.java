/*
 * Finds 00 00 01 start codes with findStartCode and builds everything on them. decodeConfigBytes
 * reads the VOS profile byte and then the VOL header bit by bit into an MPEG4CodecConfigInfo.
 * extractCodecBytes copies the header run out of a packet's bytes. formatPacket reads the first
 * VOP's coding type into the RTP packet's frame type and replaces the packet's fragments with one
 * fragment that covers the whole packet.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video helpers: the configuration (VOS/VO/VOL headers before the first VOP) and VOP frame types.
 */
public class MPEG4Utils
{
	public static final int VOS_START = 0xB0;
	public static final int GOV_START = 0xB3;
	public static final int VOP_START = 0xB6;

	/**
	 * Indexed by aspect_ratio_info as {num, den}; entry 0 is never read, and code 15 is read
	 * inline instead, so only codes 1 to 5 use this table.
	 */
	private static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Returns the index of the first 00 byte of the first prefix whose code byte lies in [minCode,
	 * maxCode], or -1 if there is none; the bound i + 3 < end keeps the code byte inside end.
	 */
	private static int findStartCode(byte[] b, int offset, int end, int minCode, int maxCode)
	{
		for (int i = offset; i + 3 < end; i++)
		{
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1)
			{
				int code = b[i + 3] & 0xff;
				if (code >= minCode && code <= maxCode)
					return i;
			}
		}
		return -1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] b, int offset, int len)
	{
		int end = offset + len;
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int vos = findStartCode(b, offset, end, VOS_START, VOS_START);
		// The byte after the VOS code is read only if it lies before end; otherwise profile and
		// level keep their defaults.
		if (vos >= 0 && vos + 4 < end)
		{
			info.profile_and_level_indication = b[vos + 4] & 0xff;
			// The high nibble is the profile and the low nibble the level; for example, 0xF5 gives
			// profile 15 and level 5.
			info.profile = info.profile_and_level_indication >> 4;
			info.level = info.profile_and_level_indication & 0x0f;
		}
		int vol = findStartCode(b, offset, end, 0x20, 0x2F);
		// Without a VOL there is nothing to decode, so the caller gets null rather than a
		// half-filled info.
		if (vol < 0)
			return null;
		try
		{
			// Reading starts right after the 4-byte start code and is limited to the bytes left
			// before end.
			BitReader r = new BitReader(b, vol + 4, end - (vol + 4));
			r.skip(1); // random_accessible_vol
			info.vo_type = r.getInt(8);
			info.vo_ver_id = 1;
			if (r.getInt(1) == 1) // is_object_layer_identifier
			{
				info.vo_ver_id = r.getInt(4);
				r.skip(3); // priority
			}
			info.aspect_ratio_info = r.getInt(4);
			// Code 15 carries an explicit 8-bit numerator and denominator instead of a table
			// entry.
			if (info.aspect_ratio_info == 15)
			{
				info.aspect_ratio_info_num = r.getInt(8);
				info.aspect_ratio_info_den = r.getInt(8);
			}
			else if (info.aspect_ratio_info > 0 && info.aspect_ratio_info < PIXEL_ASPECT.length)
			{
				info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
				info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
			}
			info.vol_control_parameters = r.getInt(1);
			if (info.vol_control_parameters == 1)
			{
				r.skip(3); // chroma_format, low_delay
				if (r.getInt(1) == 1) // vbv_parameters
					r.skip(79);
			}
			info.shape = r.getInt(2);
			// With shape 3 and a vo_ver_id other than 1, four more bits are skipped before the
			// marker.
			if (info.shape == 3 && info.vo_ver_id != 1)
				r.skip(4);
			r.skip(1); // marker
			info.time_base_den = r.getInt(16);
			r.skip(1); // marker
			info.fixed_vop_rate = r.getInt(1);
			if (info.fixed_vop_rate == 1)
			{
				// The smallest bit count whose power of two reaches time_base_den; for example, a
				// den of 30000 stops at 15 bits (32768) and a den of 1 keeps 1 bit.
				int bits = 1;
				while ((1 << bits) < info.time_base_den)
					bits++;
				info.time_base_num = r.getInt(bits);
			}
			// Width and height are present only for shape 0; for other shapes, frame and display
			// size stay at their defaults.
			if (info.shape == 0)
			{
				r.skip(1);
				info.frameWidth = r.getInt(13);
				r.skip(1);
				info.frameHeight = r.getInt(13);
				r.skip(1);
				// Stores the inverse of the bit read: a 1 gives 0 and a 0 gives 1.
				info.progressive_frame = r.getInt(1) == 1 ? 0 : 1;
			}
			info.displayWidth = info.frameWidth;
			info.displayHeight = info.frameHeight;
			if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
				info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
			if (info.fixed_vop_rate == 1 && info.time_base_num > 0)
				info.frameRate = Math.round(((double)info.time_base_den * 100.0) / info.time_base_num) / 100.0;
		}
		catch (Exception e)
		{
			// A short or malformed VOL is logged, and the info keeps the fields read so far; it is
			// still returned, not null.
			WMSLoggerFactory.getLogger(MPEG4Utils.class).warn("MPEG4Utils.decodeConfigBytes: " + e.toString());
		}
		return info;
	}

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		return extractCodecBytes(rtpPacket.toArray());
	}

	/**
	 * The configuration: from the first VOS/VO/VOL start code up to the first GOV or VOP; null without a VOL.
	 */
	public static byte[] extractCodecBytes(byte[] b)
	{
		if (b == null)
			return null;
		// The first start code from 0x00 up to VOS_START begins the configuration; a 0xB5 code is
		// used only when none is found.
		int start = findStartCode(b, 0, b.length, 0x00, VOS_START);
		if (start < 0)
			start = findStartCode(b, 0, b.length, 0xB5, 0xB5);
		// A configuration must contain a VOL code somewhere after its start, or null is returned.
		if (start < 0 || findStartCode(b, start, b.length, 0x20, 0x2F) < 0)
			return null;
		int end = findStartCode(b, start, b.length, GOV_START, GOV_START);
		int vop = findStartCode(b, start, b.length, VOP_START, VOP_START);
		// The end is whichever comes first of GOV and VOP; for example, a GOV at 40 and a VOP at
		// 30 end the copy at 30.
		if (end < 0 || (vop >= 0 && vop < end))
			end = vop;
		// With neither GOV nor VOP, the copy runs to the end of the buffer.
		if (end < 0)
			end = b.length;
		byte[] config = new byte[end - start];
		System.arraycopy(b, start, config, 0, config.length);
		return config;
	}

	/**
	 * Sets the packet's frame type from its VOP (I: 1, P/S: 2, B: 3); false if the packet holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int length = rtpPacket.getSize();
		byte[] b = rtpPacket.toArray();
		if (b == null)
			return false;
		// The search is bounded by getSize, not by the array length, so bytes past the packet's
		// size are ignored.
		int vop = findStartCode(b, 0, length, VOP_START, VOP_START);
		if (vop < 0 || vop + 4 >= length)
			return false;
		// The coding type is the top two bits of the byte after the VOP code: 0 maps to 1, 2 maps
		// to 3, and 1 or 3 map to 2.
		int codingType = (b[vop + 4] >> 6) & 0x03;
		int frameType = codingType == 0 ? 1 : (codingType == 2 ? 3 : 2);
		rtpPacket.setFrameType(frameType);
		// Any earlier fragments are dropped, so the packet ends up as exactly one fragment of
		// length bytes.
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(b, 0, length));
		return true;
	}
}
