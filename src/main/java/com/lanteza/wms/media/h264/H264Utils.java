/*
 * Static helpers for H.264 in length-prefixed (avcC) and Annex B form. breakApartAVCC and
 * decodeAVCC split a config record and hand its SPS to decodeSPS, which fills an
 * H264CodecConfigInfo. getNALUnits underlies most frame-level helpers, which find frame types, SEI
 * and parameter sets, change prefix sizes, or insert start codes. The emulation prevention pair
 * converts between escaped NAL payload and raw RBSP. Nothing is shared between calls except the
 * read-only tables.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: AVCDecoderConfigurationRecord (avcC) and SPS parsing, NAL unit walking.
 */
public class H264Utils
{
	public static final int NALU_TYPE_SLICE = 1;
	public static final int NALU_TYPE_IDR = 5;
	public static final int NALU_TYPE_SEI = 6;
	public static final int NALU_TYPE_SPS = 7;
	public static final int NALU_TYPE_PPS = 8;
	public static final int NALU_TYPE_AUD = 9;

	/**
	 * FLV video frame types, as returned by extractFrameType.
	 */
	public static final int FRAMETYPE_KEY = 1;
	public static final int FRAMETYPE_INTER = 2;
	public static final int FRAMETYPE_DISPOSABLE = 3;

	/**
	 * Known profile_idc and level_idc values, checked by isValidProfile and isValidLevel.
	 */
	private static final int[] VALID_PROFILES = {44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 134, 135, 138, 139, 144, 244};
	private static final int[] VALID_LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
	// Table A-1: level, MaxMBPS, MaxFS, MaxBR (kbit/s, baseline/main)
	private static final int[][] LEVEL_LIMITS = {
		{10, 1485, 99, 64}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
		{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000},
		{30, 40500, 1620, 10000}, {31, 108000, 3600, 14000}, {32, 216000, 5120, 20000},
		{40, 245760, 8192, 20000}, {41, 245760, 8192, 50000}, {42, 522240, 8704, 50000},
		{50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000}};
	/**
	 * Sample aspect ratios indexed by aspect_ratio_idc. Entry 0 is unspecified, and 255 means an
	 * explicit ratio follows in the SPS.
	 */
	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
			case 44: return "CAVLC 4:4:4";
			case 83: return "Scalable Baseline";
			case 86: return "Scalable High";
			case 118: return "Multiview High";
			case 128: return "Stereo High";
		}
		return String.valueOf(profileIDC);
	}

	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		// level_idc holds ten times the level, so 31 becomes "3.1". The value 9 is the special
		// level 1b.
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	public static boolean isValidProfile(int profile)
	{
		for (int p : VALID_PROFILES)
			if (p == profile)
				return true;
		return false;
	}

	public static boolean isValidLevel(int level)
	{
		for (int l : VALID_LEVELS)
			if (l == level)
				return true;
		return false;
	}

	public static String nalUnitTypeToStr(int nalUnitType)
	{
		switch (nalUnitType)
		{
			case 1: return "slice";
			case 2: return "slice-A";
			case 3: return "slice-B";
			case 4: return "slice-C";
			case 5: return "IDR";
			case 6: return "SEI";
			case 7: return "SPS";
			case 8: return "PPS";
			case 9: return "AUD";
			case 10: return "end-of-seq";
			case 11: return "end-of-stream";
			case 12: return "filler";
			case 24: return "STAP-A";
			case 25: return "STAP-B";
			case 26: return "MTAP16";
			case 27: return "MTAP24";
			case 28: return "FU-A";
			case 29: return "FU-B";
		}
		return "type-" + nalUnitType;
	}

	/**
	 * Drops the emulation prevention bytes (00 00 03 -> 00 00).
	 */
	public static byte[] removeEmulationPrevention(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		// zeros counts consecutive zero bytes. After 00 00 the next 03 is dropped and the count
		// reset, so 00 00 03 01 becomes 00 00 01, and 00 00 03 00 00 03 loses both escapes.
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Inserts emulation prevention bytes (00 00 0x with x <= 3 -> 00 00 03 0x).
	 */
	public static byte[] addEmulationPrevention(byte[] rbsp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 8);
		int zeros = 0;
		for (byte value : rbsp)
		{
			int b = value & 0xff;
			// An escape goes in before any byte up to 3 that follows two zeros. Example: 00 00 00
			// 00 becomes 00 00 03 00 00, because the count restarts after the inserted 03.
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		// Fewer than 7 bytes cannot hold the fixed header plus the SPS count and a length. Any
		// read past the array is caught below and gives null.
		if (avcc == null || len < 7)
			return null;
		try
		{
			int end = offset + len;
			H264CodecConfigParts parts = new H264CodecConfigParts();
			// Byte 0 (configurationVersion) is skipped. Bytes 1-3 are the profile, compatibility
			// and level.
			int pos = offset + 1;
			parts.profileLevel = new byte[3];
			System.arraycopy(avcc, pos, parts.profileLevel, 0, 3);
			pos += 3;
			// The low two bits are lengthSizeMinusOne, so 0xff gives a 4-byte prefix.
			parts.nalUnitLen = (avcc[pos++] & 0x03) + 1;
			int spsCount = avcc[pos++] & 0x1f;
			for (int i = 0; i < spsCount && pos + 2 <= end; i++)
			{
				int spsLen = BufferUtils.byteArrayToInt(avcc, pos, 2);
				pos += 2;
				byte[] sps = new byte[spsLen];
				System.arraycopy(avcc, pos, sps, 0, spsLen);
				pos += spsLen;
				// Every SPS is consumed to reach the PPS list, but only the first is kept.
				if (parts.sps == null)
					parts.sps = sps;
			}
			// The PPS count is a full byte. A record that ends after the SPS list leaves ppss
			// empty.
			if (pos < end)
			{
				int ppsCount = avcc[pos++] & 0xff;
				for (int i = 0; i < ppsCount && pos + 2 <= end; i++)
				{
					int ppsLen = BufferUtils.byteArrayToInt(avcc, pos, 2);
					pos += 2;
					byte[] pps = new byte[ppsLen];
					System.arraycopy(avcc, pos, pps, 0, ppsLen);
					pos += ppsLen;
					parts.ppss.add(pps);
				}
			}
			return parts;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H264Utils.class).error("H264Utils.breakApartAVCC: ", e);
		}
		return null;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return decodeAVCC(avcc, 0, avcc.length);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		return decodeAVCC(avcc, offset, avcc.length - offset);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset, int len)
	{
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, len);
		if (parts == null)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// Profile and level come first from the avcC bytes. decodeSPS overwrites them from the SPS
		// when one is present.
		info.profileIDC = parts.profileLevel[0] & 0xff;
		info.constraintFlags = parts.profileLevel[1] & 0xff;
		info.levelIDC = parts.profileLevel[2] & 0xff;
		info.nalUnitLen = parts.nalUnitLen;
		if (parts.sps != null)
			decodeSPS(parts.sps, 0, parts.sps.length, info);
		return info;
	}

	/**
	 * Reads seq_parameter_set_rbsp() (NAL header byte included) into info: profile, level, frame and display size, frame rate.
	 */
	public static void decodeSPS(byte[] buffer, int offset, int len, H264CodecConfigInfo info)
	{
		try
		{
			// The NAL header byte is skipped and escapes are removed, so the bit reader sees raw
			// syntax.
			byte[] rbsp = removeEmulationPrevention(buffer, offset + 1, len - 1);
			BitReader br = new BitReader(rbsp, 0, rbsp.length);
			info.profileIDC = br.getInt(8);
			info.constraintFlags = br.getInt(8);
			info.levelIDC = br.getInt(8);
			br.readExpGolomb(); // seq_parameter_set_id
			int chromaFormatIDC = 1;
			int separateColourPlane = 0;
			int profile = info.profileIDC;
			// Only these profiles carry chroma format, bit depths and scaling lists. For all
			// others chroma format 1 (4:2:0) is assumed.
			if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86
					|| profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
			{
				chromaFormatIDC = br.readExpGolomb();
				if (chromaFormatIDC == 3)
					separateColourPlane = br.getInt(1);
				br.readExpGolomb(); // bit_depth_luma_minus8
				br.readExpGolomb(); // bit_depth_chroma_minus8
				br.skip(1); // qpprime_y_zero_transform_bypass_flag
				if (br.getInt(1) == 1) // seq_scaling_matrix_present_flag
				{
					// The scaling list flags are 8, or 12 for 4:4:4. The first six lists are 4x4
					// (16 entries) and the rest 8x8 (64).
					int count = (chromaFormatIDC != 3) ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (br.getInt(1) == 1)
							skipScalingList(br, i < 6 ? 16 : 64);
					}
				}
			}
			info.chromaFormatIDC = chromaFormatIDC;
			br.readExpGolomb(); // log2_max_frame_num_minus4
			int picOrderCntType = br.readExpGolomb();
			// These fields are read only to move the reader on to the picture size. Nothing from
			// them is kept.
			if (picOrderCntType == 0)
				br.readExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				br.skip(1); // delta_pic_order_always_zero_flag
				br.readExpGolomb(); // offset_for_non_ref_pic
				br.readExpGolomb(); // offset_for_top_to_bottom_field
				int cycle = br.readExpGolomb();
				for (int i = 0; i < cycle; i++)
					br.readExpGolomb();
			}
			br.readExpGolomb(); // max_num_ref_frames
			br.skip(1); // gaps_in_frame_num_value_allowed_flag
			int widthInMbs = br.readExpGolomb() + 1;
			int heightInMapUnits = br.readExpGolomb() + 1;
			int frameMbsOnly = br.getInt(1);
			info.frameMbsOnly = frameMbsOnly;
			if (frameMbsOnly == 0)
				br.skip(1); // mb_adaptive_frame_field_flag
			br.skip(1); // direct_8x8_inference_flag
			int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
			if (br.getInt(1) == 1)
			{
				cropLeft = br.readExpGolomb();
				cropRight = br.readExpGolomb();
				cropTop = br.readExpGolomb();
				cropBottom = br.readExpGolomb();
			}

			int chromaArrayType = separateColourPlane == 1 ? 0 : chromaFormatIDC;
			int cropUnitX = 1;
			// The crop step depends on chroma subsampling and on field coding. With separate
			// colour planes (array type 0) luma-only units apply.
			int cropUnitY = 2 - frameMbsOnly;
			if (chromaArrayType != 0)
			{
				cropUnitX = (chromaFormatIDC == 3) ? 1 : 2;
				cropUnitY = ((chromaFormatIDC == 1) ? 2 : 1) * (2 - frameMbsOnly);
			}
			// Example for 1080p: 120 by 68 macroblocks, frame coded, 4:2:0, frame_crop_bottom 4.
			// That gives a width of 1920 and a height of 68*16 - 2*4 = 1080.
			info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
			info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			// VUI data is read only if bits remain, so an SPS that ends at the crop fields keeps
			// the display size equal to the frame size.
			if (br.remaining() > 0 && br.getInt(1) == 1) // vui_parameters_present_flag
			{
				if (br.getInt(1) == 1) // aspect_ratio_info_present_flag
				{
					int aspectRatioIDC = br.getInt(8);
					if (aspectRatioIDC == 255)
					{
						info.sarWidth = br.getInt(16);
						info.sarHeight = br.getInt(16);
					}
					else if (aspectRatioIDC < SAR_TABLE.length)
					{
						info.sarWidth = SAR_TABLE[aspectRatioIDC][0];
						info.sarHeight = SAR_TABLE[aspectRatioIDC][1];
					}
				}
				if (br.getInt(1) == 1) // overscan_info_present_flag
					br.skip(1);
				if (br.getInt(1) == 1) // video_signal_type_present_flag
				{
					br.skip(4);
					if (br.getInt(1) == 1) // colour_description_present_flag
						br.skip(24);
				}
				if (br.getInt(1) == 1) // chroma_loc_info_present_flag
				{
					br.readExpGolomb();
					br.readExpGolomb();
				}
				if (br.getInt(1) == 1) // timing_info_present_flag
				{
					// Each 32-bit field is read as two 16-bit halves.
					info.numUnitsInTick = (br.getInt(16) << 16) | br.getInt(16);
					info.timeScale = (br.getInt(16) << 16) | br.getInt(16);
					// Example: timeScale 60000 over numUnitsInTick 1001 gives 60000*100/2002 =
					// 2997.0, rounded to 2997 and then 29.97.
					if (info.numUnitsInTick > 0 && info.timeScale > 0)
						info.frameRate = Math.round(((double)info.timeScale * 100.0) / (info.numUnitsInTick * 2.0)) / 100.0;
				}
			}
			// Only the width is scaled. For example, 1440 wide with a SAR of 4:3 shows as 1920.
			if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
				info.displayWidth = (info.width * info.sarWidth) / info.sarHeight;
		}
		catch (Exception e)
		{
			// A failure while reading leaves info with the fields set before it and is only
			// logged.
			WMSLoggerFactory.getLogger(H264Utils.class).warn("H264Utils.decodeSPS: " + e.toString());
		}
	}

	private static void skipScalingList(BitReader br, int size)
	{
		// Follows the scaling_list syntax only to move the reader. A delta that makes nextScale 0
		// stops further reads for this list.
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int deltaScale = toSigned(br.readExpGolomb());
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	private static int toSigned(int codeNum)
	{
		// se(v) from the ue(v) code number
		return (codeNum & 1) == 1 ? (codeNum + 1) / 2 : -(codeNum / 2);
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info)
	{
		return codecConfigInfoToAVCC(info, null);
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo info, byte[] profileLevel)
	{
		// Both SPS and PPS must be present. The avcC bytes are built by RTPUtils.
		if (info == null || info.sps == null || info.ppss == null)
			return null;
		return RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevel);
	}

	/**
	 * The frame's NAL units (length prefixed, nalUnitLen bytes) as byte ranges {offset, len}.
	 */
	public static List<int[]> getNALUnits(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		List<int[]> units = new ArrayList<int[]>();
		int pos = offset;
		int end = offset + len;
		// Walking stops at the first zero or overrunning length, and the units found before it are
		// returned. Each entry's offset points at the NAL header byte after the prefix.
		while (pos + nalUnitLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			units.add(new int[]{pos, nalLen});
			pos += nalLen;
		}
		return units;
	}

	/**
	 * FLV frame type of the frame: 1 key (IDR), 2 inter, 3 disposable (slices with nal_ref_idc 0), -1 no slice.
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		int frameType = -1;
		for (int[] unit : getNALUnits(buffer, offset, len, nalUnitLen))
		{
			int header = buffer[unit[0]] & 0xff;
			int nalType = header & 0x1f;
			// An IDR unit makes the frame a key frame at once.
			if (nalType == NALU_TYPE_IDR)
				return FRAMETYPE_KEY;
			if (nalType >= 1 && nalType <= 4)
			{
				// A slice with nal_ref_idc 0 (bits 5-6 of the header) is disposable. Any
				// referenced slice in the frame makes the whole frame inter.
				int type = ((header >> 5) & 0x03) == 0 ? FRAMETYPE_DISPOSABLE : FRAMETYPE_INTER;
				if (frameType == -1 || type == FRAMETYPE_INTER)
					frameType = type;
			}
		}
		return frameType;
	}

	public static void getSEINALUnits(byte[] buffer, int offset, int len, List<byte[]> seiUnits, int nalUnitLen)
	{
		for (int[] unit : getNALUnits(buffer, offset, len, nalUnitLen))
		{
			// Each SEI unit is copied with its header byte but without its length prefix.
			if ((buffer[unit[0]] & 0x1f) == NALU_TYPE_SEI)
			{
				byte[] sei = new byte[unit[1]];
				System.arraycopy(buffer, unit[0], sei, 0, unit[1]);
				seiUnits.add(sei);
			}
		}
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		return codecConfigFromUnits(buffer, getNALUnits(buffer, offset, len, nalUnitLen));
	}

	/**
	 * SPS and PPS of a frame of 4-byte length prefixed NAL units (the avcC default), as encoders hand them over.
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
			int nalType = buffer[unit[0]] & 0x1f;
			if (nalType != NALU_TYPE_SPS && nalType != NALU_TYPE_PPS)
				continue;
			byte[] bytes = new byte[unit[1]];
			System.arraycopy(buffer, unit[0], bytes, 0, unit[1]);
			// The holder is created only when a parameter set turns up. A later SPS replaces an
			// earlier one, and every PPS is kept.
			if (info == null)
			{
				info = new RTPPacketCodecConfigInfo();
				info.ppss = new ArrayList<byte[]>();
			}
			if (nalType == NALU_TYPE_SPS)
				info.sps = bytes;
			else
				info.ppss.add(bytes);
		}
		// A frame with only one kind of parameter set yields null, as does a frame with neither.
		if (info != null && (info.sps == null || info.ppss.isEmpty()))
			return null;
		return info;
	}

	public static byte[] fixNALUnitSizeLen(byte[] buffer, int offset, int len, int fromNALUnitLen, int toNALUnitLen)
	{
		List<int[]> units = getNALUnits(buffer, offset, len, fromNALUnitLen);
		// The first pass sizes the output exactly. Example: one 100-byte unit converted from
		// 4-byte to 2-byte prefixes gives 102 bytes.
		int size = 0;
		for (int[] unit : units)
			size += toNALUnitLen + unit[1];
		byte[] out = new byte[size];
		int pos = 0;
		for (int[] unit : units)
		{
			BufferUtils.intToByteArray(unit[1], out, pos, toNALUnitLen);
			pos += toNALUnitLen;
			System.arraycopy(buffer, unit[0], out, pos, unit[1]);
			pos += unit[1];
		}
		return out;
	}

	/**
	 * The frame (4 byte NAL lengths) as Annex B NAL units with start codes; key frames get SPS and PPS first.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		byte[] startCode = {0, 0, 0, 1};
		PacketFragmentList fragments = new PacketFragmentList();
		// Parameter sets from parts go first only on key frames, so a decoder can start there. Any
		// SPS or PPS inside the frame itself is skipped below.
		if (frameType == FRAMETYPE_KEY && parts != null && parts.sps != null)
		{
			fragments.addPacketFragment(new PacketFragment(startCode));
			fragments.addPacketFragment(new PacketFragment(parts.sps));
			for (byte[] pps : parts.ppss)
			{
				fragments.addPacketFragment(new PacketFragment(startCode));
				fragments.addPacketFragment(new PacketFragment(pps));
			}
		}
		for (int[] unit : getNALUnits(buffer, offset, len, 4))
		{
			int nalType = buffer[unit[0]] & 0x1f;
			if (nalType == NALU_TYPE_SPS || nalType == NALU_TYPE_PPS)
				continue;
			fragments.addPacketFragment(new PacketFragment(startCode));
			fragments.addPacketFragment(new PacketFragment(buffer, unit[0], unit[1]));
		}
		return fragments;
	}

	/**
	 * Smooth Streaming CodecPrivateData: SPS and PPS each behind a 00 00 00 01 start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		// Without an SPS there is nothing to describe, and null is returned.
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = {0, 0, 0, 1};
		out.write(startCode, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(startCode, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Splits length prefixed NAL units (4 bytes) that hold start codes inside into separate length prefixed units.
	 * startCodeLen 3 splits at 00 00 01, 4 only at 00 00 00 01. Returns the whole buffer (the offset bytes before the frame kept).
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int startCodeLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length + 16);
		// Bytes before offset, such as a tag header, are copied unchanged.
		out.write(buffer, 0, offset);
		byte[] lenBytes = new byte[4];
		for (int[] unit : getNALUnits(buffer, offset, len, 4))
		{
			// Each piece becomes its own unit with a fresh 4-byte length. Example: a unit holding
			// A 00 00 00 01 B becomes two units, A and B.
			for (int[] part : getStartCodeParts(buffer, unit[0], unit[1], startCodeLen))
			{
				BufferUtils.intToByteArray(part[1], lenBytes, 0, 4);
				out.write(lenBytes, 0, 4);
				out.write(buffer, part[0], part[1]);
			}
		}
		return out.toByteArray();
	}

	private static List<int[]> getStartCodeParts(byte[] buffer, int offset, int len, int startCodeLen)
	{
		List<int[]> parts = new ArrayList<int[]>();
		int end = offset + len;
		int start = offset;
		int i = offset;
		while (i + 2 < end)
		{
			// The four-byte code is tested first so 00 00 00 01 is consumed whole. Otherwise a
			// three-byte match would leave a stray 00 at the end of the previous piece.
			boolean four = i + 3 < end && buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 0 && buffer[i + 3] == 1;
			boolean three = startCodeLen <= 3 && buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1;
			if (four || three)
			{
				// Empty pieces, such as a start code at the very start, are not emitted.
				if (i > start)
					parts.add(new int[]{start, i - start});
				i += four ? 4 : 3;
				start = i;
			}
			else
				i++;
		}
		if (end > start)
			parts.add(new int[]{start, end - start});
		return parts;
	}

	/**
	 * Lowest level (Table A-1) whose macroblock rate, frame size and bit rate (bit/s) limits hold the stream.
	 */
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Sizes are rounded up to whole macroblocks. Example: 1280x720 at 30 fps and 3 Mbit/s
		// gives 3600 MBs and 108000 MB/s, which first fits level 31.
		int frameSizeMbs = ((width + 15) / 16) * ((height + 15) / 16);
		double mbps = frameSizeMbs * frameRate;
		for (int[] limit : LEVEL_LIMITS)
		{
			if (frameSizeMbs <= limit[2] && mbps <= limit[1] && bitrate / 1000 <= limit[3])
				return limit[0];
		}
		// A stream beyond every row gets the highest listed level.
		return LEVEL_LIMITS[LEVEL_LIMITS.length - 1][0];
	}

	public static void debugNALUntits(byte[] buffer, int offset, int len)
	{
		StringBuffer sb = new StringBuffer();
		// Expects 4-byte prefixes. Each unit is logged as its type name with its size in brackets.
		for (int[] unit : getNALUnits(buffer, offset, len, 4))
			sb.append(" " + nalUnitTypeToStr(buffer[unit[0]] & 0x1f) + "[" + unit[1] + "]");
		WMSLoggerFactory.getLogger(H264Utils.class).info("H264Utils.debugNALUntits:" + sb.toString());
	}
}
