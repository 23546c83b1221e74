/*
 * Reads the profile_tier_level() syntax of an H.265 VPS or SPS from a BitReader into public
 * fields, in the standard's field order: the general part first, then the per-sub-layer part.
 * getCompatibilityFlags folds the 32 general compatibility flags into one int. The sub_layer
 * arrays stay null until parse runs, and each call to parse replaces them.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.BitReader;

/**
 * profile_tier_level() of an H.265 VPS or SPS.
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public int general_level_idc = 0;

	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public int[] sub_layer_level_idc = null;

	public H265CodecConfigInfoProfileTierLevel()
	{
	}

	/**
	 * The 32 compatibility flags as one value: reverse puts flag 0 in the lowest bit (the order of the codecs string).
	 */
	public int getCompatibilityFlags(boolean reverse)
	{
		// With reverse, flag j becomes bit j; without it, flag j becomes bit 31-j. With flags 1
		// and 2 set, reverse gives 6 and no reverse gives 0x60000000. Flag 0 set without reverse
		// makes the result negative.
		int value = 0;
		for (int j = 0; j < 32; j++)
		{
			if (general_profile_compatibility_flag[j] != 0)
				value |= reverse ? (1 << j) : (1 << (31 - j));
		}
		return value;
	}

	public void parse(BitReader br, int maxSubLayersMinus1)
	{
		general_profile_space = br.getInt(2);
		general_tier_flag = br.getInt(1);
		general_profile_idc = br.getInt(5);
		for (int j = 0; j < 32; j++)
			general_profile_compatibility_flag[j] = br.getInt(1);
		general_progressive_source_flag = br.getInt(1);
		general_interlaced_source_flag = br.getInt(1);
		general_non_packed_constraint_flag = br.getInt(1);
		general_frame_only_constraint_flag = br.getInt(1);
		// The 44 bits between the four named constraint flags and general_level_idc are read past
		// and not kept.
		br.skip(44);
		general_level_idc = br.getInt(8);

		// Each array holds maxSubLayersMinus1 entries, one per sub-layer below the highest. With 0
		// the arrays are empty and no sub-layer bits are read.
		sub_layer_profile_present_flag = new int[maxSubLayersMinus1];
		sub_layer_level_present_flag = new int[maxSubLayersMinus1];
		sub_layer_profile_space = new int[maxSubLayersMinus1];
		sub_layer_tier_flag = new int[maxSubLayersMinus1];
		sub_layer_profile_idc = new int[maxSubLayersMinus1];
		sub_layer_profile_compatibility_flag = new int[maxSubLayersMinus1][32];
		sub_layer_progressive_source_flag = new int[maxSubLayersMinus1];
		sub_layer_interlaced_source_flag = new int[maxSubLayersMinus1];
		sub_layer_non_packed_constraint_flag = new int[maxSubLayersMinus1];
		sub_layer_frame_only_constraint_flag = new int[maxSubLayersMinus1];
		sub_layer_level_idc = new int[maxSubLayersMinus1];

		for (int i = 0; i < maxSubLayersMinus1; i++)
		{
			sub_layer_profile_present_flag[i] = br.getInt(1);
			sub_layer_level_present_flag[i] = br.getInt(1);
		}
		// When sub-layer flags were read, each unused slot up to eight takes two filler bits. For
		// example, 2 sub-layers leave 6 slots, which is 12 bits skipped.
		if (maxSubLayersMinus1 > 0)
		{
			for (int i = maxSubLayersMinus1; i < 8; i++)
				br.skip(2);
		}
		for (int i = 0; i < maxSubLayersMinus1; i++)
		{
			// An entry whose present flag is 0 keeps 0 in every field. Each present sub-layer uses
			// the same 88-bit layout as the general fields before level_idc.
			if (sub_layer_profile_present_flag[i] == 1)
			{
				sub_layer_profile_space[i] = br.getInt(2);
				sub_layer_tier_flag[i] = br.getInt(1);
				sub_layer_profile_idc[i] = br.getInt(5);
				for (int j = 0; j < 32; j++)
					sub_layer_profile_compatibility_flag[i][j] = br.getInt(1);
				sub_layer_progressive_source_flag[i] = br.getInt(1);
				sub_layer_interlaced_source_flag[i] = br.getInt(1);
				sub_layer_non_packed_constraint_flag[i] = br.getInt(1);
				sub_layer_frame_only_constraint_flag[i] = br.getInt(1);
				br.skip(44);
			}
			if (sub_layer_level_present_flag[i] == 1)
				sub_layer_level_idc[i] = br.getInt(8);
		}
	}
}
