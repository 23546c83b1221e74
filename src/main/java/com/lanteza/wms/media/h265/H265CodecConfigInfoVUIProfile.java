package com.lanteza.wms.media.h265;

/**
 * The fields of vui_parameters() of an H.265 SPS that the codec info uses.
 */
public class H265CodecConfigInfoVUIProfile
{
	/**
	 * sar_width and sar_height carry values only when aspect_ratio_idc is the extended value 255.
	 */
	public int aspect_ratio_info_present_flag = 0;
	public int aspect_ratio_idc = 0;
	public int sar_width = 0;
	public int sar_height = 0;
	public int vui_timing_info_present_flag = 0;
	public int vui_num_units_in_tick = 0;
	public int vui_time_scale = 0;

	public H265CodecConfigInfoVUIProfile()
	{
	}
}
