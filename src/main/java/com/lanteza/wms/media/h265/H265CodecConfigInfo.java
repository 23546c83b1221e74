/*
 * Holds the values read from H.265 video and sequence parameter sets and derives frame size,
 * display size and frame rate from them. Once the public fields are filled, postParse must run
 * before the frame, display and frame-rate getters return anything but 0. Profile and level
 * lookups prefer the VPS profile-tier-level block and fall back to the SPS one. The per-sub-layer
 * accessors read only the VPS block. getCodecStr turns the chosen block into a codec string.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;

	public int vps_video_parameter_set_id = 0;

	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;

	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;

	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;

	public int vps_num_hrd_parameters = 0;

	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;

	public int sps_video_parameter_set_id = 0;

	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;

	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;

	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;

	public int sps_seq_parameter_set_id = 0;

	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;

	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;

	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;

	public H265CodecConfigInfoVUIProfile vuiProfile = null;

	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	/**
	 * postParse uses the adjusted sizes only when both are positive.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;

	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;

	public int displayWidth = 0;
	public int displayHeight = 0;

	public double frameRate = 0;

	/**
	 * Defaults to 4 and is returned unchanged by getNALUnitLen.
	 */
	public int nalUnitLen = 4;
	
	public H265CodecConfigInfo()
	{
		super();
	}

	/**
	 * Returns the VPS block when present, otherwise the SPS block, and null when neither was
	 * parsed.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		else if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		return null;
	}

	public void postParse()
	{
		// When either adjusted dimension is 0, the frame and display sizes keep their earlier
		// values, which are 0 by default.
		if (sps_adjWidth > 0 && sps_adjHeight > 0)
		{
			frameWidth = sps_adjWidth;
			frameHeight = sps_adjHeight;
			displayWidth = sps_adjWidth;
			displayHeight = sps_adjHeight;
		}
		
		// Only the display width is stretched by the sample aspect ratio, with integer division:
		// 1440 with sar_width 4 and sar_height 3 gives 1440*4/3 = 1920.
		if (vuiProfile != null && vuiProfile.aspect_ratio_info_present_flag > 0 && vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0)
			displayWidth = (displayWidth * vuiProfile.sar_width) / vuiProfile.sar_height;
		
		// Rounds to two decimals. With time_scale 60000 and num_units_in_tick 1001, 6000000/1001 =
		// 5994.005, which rounds to 5994 and gives 59.94.
		if (vuiProfile != null && vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)
			frameRate=(double)(Math.round((double)(vuiProfile.vui_time_scale * 100) / vuiProfile.vui_num_units_in_tick) / 100.0);
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		// Uses the same VPS-then-SPS preference as getProfileTier, and returns 0 when neither
		// block exists.
		if (vps_profile_tier_level != null)
		{
			return vps_profile_tier_level.general_profile_idc;
		}
		else if (sps_profile_tier_level != null)
		{
			return sps_profile_tier_level.general_profile_idc;
		}
		return 0;
	}

	@Override
	public int getLevel()
	{
		if (vps_profile_tier_level != null)
		{
			return vps_profile_tier_level.general_level_idc;
		}
		else if (sps_profile_tier_level != null)
		{
			return sps_profile_tier_level.general_level_idc;
		}
		return 0;
	}

	@Override
	public int getCodec()
	{
		// 12 is the id that CodecConfigInfoUtils routes to H265Utils.decodeHVCC.
		return 12;
	}

	public String getCodecStr()
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		// Without any profile-tier-level block, a fixed fallback string is returned and nothing
		// else is built.
		if (ptl == null)
			return Base64.lastIndexOf(-18 - -52, "");

		//  Profile
		String profileStr = "";
		// Profile spaces 1 to 3 each have a case; any other space keeps the initial profileStr.
		switch (ptl.general_profile_space)
		{
			case 1:
				profileStr = "";
				break;
			case 2:
				profileStr = "";
				break;
			case 3:
				profileStr = "";
				break;
		}

		String codecStr = Base64.lastIndexOf(-63 - -41, "");
		codecStr += profileStr + ptl.general_profile_idc;

		// Profile Constraints
		codecStr += "";
		// Integer.toHexString renders the int in lowercase hexadecimal with no leading zeros.
		codecStr += Integer.toHexString(ptl.getCompatibilityFlags(true));

		// Tier Level
		codecStr += "" + ((ptl.general_tier_flag > 0) ? "" : "") + ptl.general_level_idc;
		
		// Interop Constraints
		if (ptl.general_frame_only_constraint_flag > 0)
		{
			// The highest-ranked set flag decides how many flags follow. Frame-only appends all
			// four, non-packed appends three, interlaced appends two and progressive appends one.
			// With none set, only a final suffix is added. Each flag is appended as its decimal
			// int value.
			codecStr += Base64.lastIndexOf(469 / 103, "");
			codecStr += ptl.general_progressive_source_flag;
			codecStr += "";
			codecStr += ptl.general_interlaced_source_flag;
			codecStr += "";
			codecStr += ptl.general_non_packed_constraint_flag;
			codecStr += "";
			codecStr += ptl.general_frame_only_constraint_flag;
		}
		else if (ptl.general_non_packed_constraint_flag > 0)
		{
			codecStr += JSON.getChars("", 55 * 61);
			codecStr += ptl.general_progressive_source_flag;
			codecStr += "";
			codecStr += ptl.general_interlaced_source_flag;
			codecStr += "";
			codecStr += ptl.general_non_packed_constraint_flag;
		}
		else if (ptl.general_interlaced_source_flag > 0)
		{
			codecStr += JSON.getChars("", 500 / 75);
			codecStr += ptl.general_progressive_source_flag;
			codecStr += "";
			codecStr += ptl.general_interlaced_source_flag;
		}
		else if (ptl.general_progressive_source_flag > 0)
		{
			codecStr += Base64.lastIndexOf(562 / 122, "");
			codecStr += ptl.general_progressive_source_flag;
		}
		else
		{
			codecStr += Base64.lastIndexOf(790 / 121, "");
		}

		return codecStr;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public int getProfileSpace(int id)
	{
		// Uses the sub-layer entry when id is non-negative and inside that array, otherwise the
		// VPS general value. The SPS block is never consulted, and 0 is returned without a VPS
		// block. The next three accessors follow the same pattern.
		if (id >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > id))
			return vps_profile_tier_level.sub_layer_profile_space[id];
		else if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_space;
		return 0;
	}

	public int getProfileId(int id)
	{
		if (id >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > id))
			return vps_profile_tier_level.sub_layer_profile_idc[id];
		else if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		return 0;
	}

	public int getTierFlag(int id)
	{
		if (id >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > id))
			return vps_profile_tier_level.sub_layer_tier_flag[id];
		else if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_tier_flag;
		return 0;
	}

	public int getLevelId(int id)
	{
		if (id >= 0 && vps_profile_tier_level != null && (vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > id))
			return vps_profile_tier_level.sub_layer_level_idc[id];
		else if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		return 0;
	}

	public int[] getInteropConstraints(int id)
	{
		int[] flags = new int[6]; // progressive, interlaced, non-packed and frame-only flags; the rest stay 0

		if (vps_profile_tier_level != null)
		{
			// Sub-layer flags are read only for id below vps_max_sub_layers_minus1. With that
			// value at 2, ids 0 and 1 read sub-layer flags and id 2 reads the general flags.
			// Without a VPS block, all six entries stay 0.
			if (id >= 0 && id < vps_max_sub_layers_minus1)
			{
				flags[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[id];
				flags[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[id];
				flags[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[id];
				flags[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[id];
				flags[4] = 0;
			}
			else
			{
				flags[0] = vps_profile_tier_level.general_progressive_source_flag;
				flags[1] = vps_profile_tier_level.general_interlaced_source_flag;
				flags[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
				flags[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
				flags[4] = 0;
			}
		}

		return flags;
	}

	public int[] getProfileCompatibilityFlag(int id)
	{
		// Returns a new array, so changing it does not touch the VPS block. Without a VPS block,
		// it returns 32 zeros.
		int flags[] = null;
		
		if (vps_profile_tier_level != null)
		{
			if (id >= 0 && id < vps_max_sub_layers_minus1)
			{
				flags = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[id].length];
				System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[id], 0, flags, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[id].length);
			}
			else
			{
				flags = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
				System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, flags, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
			}
		}
		else
			flags = new int[32];
		
		return flags;
	}
}
