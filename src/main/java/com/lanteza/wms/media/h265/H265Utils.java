/*
 * Converts H.265 decoder configuration between three forms: the HEVCDecoderConfigurationRecord
 * (hvcC) bytes, separate VPS/SPS/PPS NAL units, and the decoded fields of H265CodecConfigInfo.
 * breakApartHVCC splits an hvcC into NAL units, and decodeHVCC then bit-parses its VPS and SPS.
 * codecConfigInfoToHVCC works the other way, building an hvcC whose profile bytes are copied from
 * the SPS. The frame helpers walk length-prefixed NAL units to collect parameter sets or SEI
 * units. Every method is static and no state is kept.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * H.265 helpers: HEVCDecoderConfigurationRecord (hvcC), VPS/SPS reading, NAL units.
 */
public class H265Utils
{
	public static final int NALU_TYPE_VPS = 32;
	public static final int NALU_TYPE_SPS = 33;
	public static final int NALU_TYPE_PPS = 34;
	public static final int NALU_TYPE_SEI_PREFIX = 39;
	public static final int NALU_TYPE_SEI_SUFFIX = 40;

	public static int getNALUnitType(byte header)
	{
		// The first header byte holds a zero bit, the six type bits and the top bit of the layer
		// id, so shifting right by one drops the layer bit. Header bytes 0x40, 0x42 and 0x44 give
		// 32, 33 and 34.
		return (header >> 1) & 0x3f;
	}

	public static H265CodecConfigParts breakApartHVCC(byte[] hvcc, int offset, int len)
	{
		// 23 bytes is the fixed hvcC header that comes before the NAL arrays.
		if (hvcc == null || len < 23)
			return null;
		try
		{
			int end = offset + len;
			H265CodecConfigParts parts = new H265CodecConfigParts();
			// These are bytes 1, 2 and 12: the profile_space/tier/profile_idc byte, the first
			// compatibility-flag byte and general_level_idc.
			parts.profileLevel = new byte[3];
			parts.profileLevel[0] = hvcc[offset + 1];
			parts.profileLevel[1] = hvcc[offset + 2];
			parts.profileLevel[2] = hvcc[offset + 12];
			// The low two bits of byte 21 hold lengthSizeMinusOne, so a value of 3 means 4-byte
			// NAL length prefixes.
			parts.nalUnitLen = (hvcc[offset + 21] & 0x03) + 1;
			int numArrays = hvcc[offset + 22] & 0xff;
			int pos = offset + 23;
			// Each array is a type byte and a 16-bit count, followed by NAL units with 16-bit
			// lengths. The loop stops early when the next header would pass end.
			for (int i = 0; i < numArrays && pos + 3 <= end; i++)
			{
				int nalType = hvcc[pos] & 0x3f;
				int numNalus = BufferUtils.byteArrayToInt(hvcc, pos + 1, 2);
				pos += 3;
				for (int j = 0; j < numNalus && pos + 2 <= end; j++)
				{
					int nalLen = BufferUtils.byteArrayToInt(hvcc, pos, 2);
					pos += 2;
					byte[] nal = new byte[nalLen];
					System.arraycopy(hvcc, pos, nal, 0, nalLen);
					pos += nalLen;
					// Units of other types, such as SEI arrays, are read past but dropped.
					if (nalType == NALU_TYPE_VPS)
						parts.addVPS(nal);
					else if (nalType == NALU_TYPE_SPS)
						parts.addSPS(nal);
					else if (nalType == NALU_TYPE_PPS)
						parts.ppss.add(nal);
				}
			}
			return parts;
		}
		catch (Exception e)
		{
			// A NAL length that runs past the buffer makes arraycopy throw, and that case ends
			// here as null.
			WMSLoggerFactory.getLogger(H265Utils.class).error("H265Utils.breakApartHVCC: ", e);
		}
		return null;
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc)
	{
		return decodeHVCC(hvcc, 0, hvcc.length);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc, int offset)
	{
		return decodeHVCC(hvcc, offset, hvcc.length - offset);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc, int offset, int len)
	{
		H265CodecConfigParts parts = breakApartHVCC(hvcc, offset, len);
		if (parts == null)
			return null;
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		info.nalUnitLen = parts.nalUnitLen;
		// A failed VPS or SPS parse is only logged. info is still returned, holding the fields
		// read before the failure.
		try
		{
			if (parts.vps != null)
				decodeVPS(parts.vps, info);
			if (parts.sps != null)
				decodeSPS(parts.sps, info);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H265Utils.class).warn("H265Utils.decodeHVCC: " + e.toString());
		}
		info.postParse();
		return info;
	}

	private static BitReader rbspReader(byte[] nal)
	{
		// two byte NAL unit header left out
		byte[] rbsp = H264Utils.removeEmulationPrevention(nal, 2, nal.length - 2);
		return new BitReader(rbsp, 0, rbsp.length);
	}

	private static void decodeVPS(byte[] vps, H265CodecConfigInfo info)
	{
		// nuh_layer_id spans the low bit of byte 0 and the top five bits of byte 1, and
		// temporal_id_plus1 is the low three bits of byte 1. A header of 0x40 0x01 gives 0 and 1.
		info.vps_nuh_layer_id = ((vps[0] & 0x01) << 5) | ((vps[1] >> 3) & 0x1f);
		info.vps_nuh_temporal_id_plus1 = vps[1] & 0x07;
		BitReader br = rbspReader(vps);
		info.vps_video_parameter_set_id = br.getInt(4);
		info.vps_reserved_three_2bits = br.getInt(2);
		info.vps_max_layers_minus1 = br.getInt(6);
		info.vps_max_sub_layers_minus1 = br.getInt(3);
		info.vps_temporal_id_nesting_flag = br.getInt(1);
		info.vps_reserved_0xffff_16bits = br.getInt(16);
		info.vps_profile_tier_level = new H265CodecConfigInfoProfileTierLevel();
		info.vps_profile_tier_level.parse(br, info.vps_max_sub_layers_minus1);
		int subLayerOrderingInfo = br.getInt(1);
		// With sub_layer_ordering_info_present_flag 0, only the highest sub-layer carries its
		// three ue(v) values. For example, max_sub_layers_minus1 of 2 reads one triple instead of
		// three. None of the values are kept.
		for (int i = (subLayerOrderingInfo == 1 ? 0 : info.vps_max_sub_layers_minus1); i <= info.vps_max_sub_layers_minus1; i++)
		{
			br.readExpGolomb();
			br.readExpGolomb();
			br.readExpGolomb();
		}
		int maxLayerId = br.getInt(6);
		int numLayerSetsMinus1 = br.readExpGolomb();
		// Layer set 0 has no flags. Each later set has maxLayerId + 1 one-bit flags, all skipped.
		for (int i = 1; i <= numLayerSetsMinus1; i++)
			br.skip(maxLayerId + 1);
		if (br.getInt(1) == 1) // vps_timing_info_present_flag
		{
			// Each 32-bit field is read as two 16-bit halves. A value with its top bit set becomes
			// negative and then fails the check below.
			info.vps_num_units_in_tick = (br.getInt(16) << 16) | br.getInt(16);
			info.vps_time_scale = (br.getInt(16) << 16) | br.getInt(16);
			info.vps_poc_proportional_to_timing_flag = br.getInt(1);
			if (info.vps_poc_proportional_to_timing_flag == 1)
				info.vps_num_ticks_poc_diff_one_minus1 = br.readExpGolomb();
			info.vps_num_hrd_parameters = br.readExpGolomb();
			// Both values must be positive to avoid dividing by zero. For example, 60000 over 1001
			// gives round(5994.006) = 5994, divided by 100 gives 59.94.
			if (info.vps_num_units_in_tick > 0 && info.vps_time_scale > 0)
				info.frameRate = Math.round(((double)info.vps_time_scale * 100.0) / info.vps_num_units_in_tick) / 100.0;
		}
	}

	private static void decodeSPS(byte[] sps, H265CodecConfigInfo info)
	{
		// Only the SPS fields up to log2_max_pic_order_cnt_lsb_minus4 are read; everything after
		// them, including VUI, is left unread.
		info.sps_nuh_layer_id = ((sps[0] & 0x01) << 5) | ((sps[1] >> 3) & 0x1f);
		info.sps_nuh_temporal_id_plus1 = sps[1] & 0x07;
		BitReader br = rbspReader(sps);
		info.sps_video_parameter_set_id = br.getInt(4);
		info.sps_max_sub_layers_minus1 = br.getInt(3);
		info.sps_temporal_id_nesting_flag = br.getInt(1);
		info.sps_profile_tier_level = new H265CodecConfigInfoProfileTierLevel();
		info.sps_profile_tier_level.parse(br, info.sps_max_sub_layers_minus1);
		info.sps_seq_parameter_set_id = br.readExpGolomb();
		info.chroma_format_idc = br.readExpGolomb();
		if (info.chroma_format_idc == 3)
			info.separate_colour_plane_flag = br.getInt(1);
		info.pic_width_in_luma_samples = br.readExpGolomb();
		info.pic_height_in_luma_samples = br.readExpGolomb();
		if (br.getInt(1) == 1) // conformance_window_flag
		{
			info.conf_win_left_offset = br.readExpGolomb();
			info.conf_win_right_offset = br.readExpGolomb();
			info.conf_win_top_offset = br.readExpGolomb();
			info.conf_win_bottom_offset = br.readExpGolomb();
		}
		info.sps_bit_depth_luma_minus8 = br.readExpGolomb();
		info.sps_bit_depth_chroma_minus8 = br.readExpGolomb();
		info.sps_log2_max_pic_order_cnt_lsb_minus4 = br.readExpGolomb();

		// Separate colour planes count as monochrome. 4:2:0 (1) halves both chroma dimensions,
		// 4:2:2 (2) halves only the width, and other formats halve neither; the conformance window
		// offsets are scaled by these factors.
		int chromaArrayType = info.separate_colour_plane_flag == 1 ? 0 : info.chroma_format_idc;
		info.sps_subWidthC = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
		info.sps_subHeightC = (chromaArrayType == 1) ? 2 : 1;
		info.sps_cropLeft = info.sps_subWidthC * info.conf_win_left_offset;
		info.sps_cropRight = info.sps_subWidthC * info.conf_win_right_offset;
		info.sps_cropTop = info.sps_subHeightC * info.conf_win_top_offset;
		info.sps_cropBottom = info.sps_subHeightC * info.conf_win_bottom_offset;
		// For example, 1920x1088 in 4:2:0 with conf_win_bottom_offset 4 gives cropBottom 8 and an
		// adjusted size of 1920x1080.
		info.sps_adjWidth = info.pic_width_in_luma_samples - info.sps_cropLeft - info.sps_cropRight;
		info.sps_adjHeight = info.pic_height_in_luma_samples - info.sps_cropTop - info.sps_cropBottom;
	}

	/**
	 * HEVCDecoderConfigurationRecord (hvcC) from the VPS, SPS(s) and PPSs; profile, tier and level from the SPS.
	 */
	public static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo info)
	{
		if (info == null || info.vps == null || info.sps == null || info.ppss == null)
			return null;
		try
		{
			// Only the SPS is decoded, for chroma format, bit depths and sub-layer data; the VPS
			// is copied unchanged.
			H265CodecConfigInfo spsInfo = new H265CodecConfigInfo();
			decodeSPS(info.sps, spsInfo);
			byte[] rbsp = H264Utils.removeEmulationPrevention(info.sps, 2, info.sps.length - 2);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(1);
			// rbsp byte 0 holds the vps id, max sub-layers and nesting flag, so profile_tier_level
			// starts byte-aligned at byte 1. Its first 12 bytes match hvcC bytes 1 to 12, which
			// breakApartHVCC reads back.
			out.write(rbsp, 1, 12); // general profile_space, tier, profile_idc, compatibility and constraint flags, level_idc
			// In the fields below, reserved bits are written as ones and the values go in the low
			// bits.
			out.write(0xf0); // min_spatial_segmentation_idc 0
			out.write(0x00);
			out.write(0xfc); // parallelismType 0
			out.write(0xfc | (spsInfo.chroma_format_idc & 0x03));
			out.write(0xf8 | (spsInfo.sps_bit_depth_luma_minus8 & 0x07));
			out.write(0xf8 | (spsInfo.sps_bit_depth_chroma_minus8 & 0x07));
			out.write(0); // avgFrameRate 0
			out.write(0);
			// This byte holds constantFrameRate 0, numTemporalLayers, temporalIdNested and
			// lengthSizeMinusOne 3, so readers expect 4-byte NAL lengths.
			out.write((((spsInfo.sps_max_sub_layers_minus1 + 1) & 0x07) << 3) | ((spsInfo.sps_temporal_id_nesting_flag & 0x01) << 2) | 0x03);
			out.write(3);
			writeHVCCArray(out, NALU_TYPE_VPS, Collections.singletonList(info.vps));
			// When psps is set, it replaces the single SPS in the record, but the profile bytes
			// still come from info.sps.
			writeHVCCArray(out, NALU_TYPE_SPS, info.psps != null ? info.psps : Collections.singletonList(info.sps));
			writeHVCCArray(out, NALU_TYPE_PPS, info.ppss);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H265Utils.class).error("H265Utils.codecConfigInfoToHVCC: ", e);
		}
		return null;
	}

	private static void writeHVCCArray(ByteArrayOutputStream out, int nalType, List<byte[]> nals)
	{
		// 0x80 sets array_completeness and the type fills the low six bits. Counts and lengths are
		// written as 16 bits big-endian, so each must be below 65536.
		out.write(0x80 | nalType); // array_completeness
		out.write((nals.size() >> 8) & 0xff);
		out.write(nals.size() & 0xff);
		for (byte[] nal : nals)
		{
			out.write((nal.length >> 8) & 0xff);
			out.write(nal.length & 0xff);
			out.write(nal, 0, nal.length);
		}
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		// Each unit comes back as {offset, length} within buffer, as the code below uses it.
		return codecConfigFromUnits(buffer, H264Utils.getNALUnits(buffer, offset, len, nalUnitLen));
	}

	/**
	 * VPS, SPS and PPS of a frame of 4-byte length prefixed NAL units, as encoders hand them over.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		return extractCodecConfigFromFrame(buffer, offset, len, 4);
	}

	private static RTPPacketCodecConfigInfo codecConfigFromUnits(byte[] buffer, List<int[]> units)
	{
		RTPPacketCodecConfigInfo info = null;
		for (int[] unit : units)
		{
			int nalType = getNALUnitType(buffer[unit[0]]);
			if (nalType != NALU_TYPE_VPS && nalType != NALU_TYPE_SPS && nalType != NALU_TYPE_PPS)
				continue;
			byte[] bytes = new byte[unit[1]];
			System.arraycopy(buffer, unit[0], bytes, 0, unit[1]);
			if (info == null)
			{
				info = new RTPPacketCodecConfigInfo();
				info.ppss = new ArrayList<byte[]>();
			}
			// A later VPS or SPS replaces an earlier one, while every PPS is kept in order.
			if (nalType == NALU_TYPE_VPS)
				info.vps = bytes;
			else if (nalType == NALU_TYPE_SPS)
				info.sps = bytes;
			else
				info.ppss.add(bytes);
		}
		// A frame with no parameter sets returns null because info stays null. A frame missing any
		// of the three kinds also returns null. psps is never set here.
		if (info != null && (info.vps == null || info.sps == null || info.ppss.isEmpty()))
			return null;
		return info;
	}

	/**
	 * A copy of each prefix and suffix SEI unit, header included, is appended to the caller's
	 * list, which must not be null.
	 */
	public static void getSEINALUnits(byte[] buffer, int offset, int len, List<byte[]> seiUnits, int nalUnitLen)
	{
		for (int[] unit : H264Utils.getNALUnits(buffer, offset, len, nalUnitLen))
		{
			int nalType = getNALUnitType(buffer[unit[0]]);
			if (nalType == NALU_TYPE_SEI_PREFIX || nalType == NALU_TYPE_SEI_SUFFIX)
			{
				byte[] sei = new byte[unit[1]];
				System.arraycopy(buffer, unit[0], sei, 0, unit[1]);
				seiUnits.add(sei);
			}
		}
	}
}
