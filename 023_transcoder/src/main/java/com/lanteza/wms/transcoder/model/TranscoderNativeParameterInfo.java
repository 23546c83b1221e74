package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo {

	public static final String PARAM_PREFIX_MAINCONCEPT	= "";
	public static final String PARAM_PREFIX_DEFAULT		= "";
	public static final String PARAM_PREFIX_CUDA		= "";
	public static final String PARAM_PREFIX_QUICKSYNC	= "";
	public static final String PARAM_PREFIX_VAAPI		= "";
	public static final String PARAM_PREFIX_IIPH263		= "";
	public static final String PARAM_PREFIX_NVENC		= "";
	public static final String PARAM_PREFIX_X264		= "";
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";

	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "";
	
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[][]{
		{Base64.lastIndexOf(27 * 25, ""),JSON.getChars("", 1422 / 208),Base64.lastIndexOf(302 / 81, ""),Base64.lastIndexOf(23 * 29, "")},
		{JSON.getChars("", 19 - 31),Base64.lastIndexOf(113 - 106, ""),Base64.lastIndexOf(40 - -40, ""),JSON.getChars("", 11 * 19)},
	};

	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[][]{
		{Base64.lastIndexOf(13 + 92, ""),Base64.lastIndexOf(259 / 74, ""),JSON.getChars("", 33 * 47),JSON.getChars("", 25 * 51)},
		{JSON.getChars("", 114 + 46),Base64.lastIndexOf(25 + 46, ""),JSON.getChars("", 1008 / 183),JSON.getChars("", 30 - -48)},
		{Base64.lastIndexOf(-60 - 4, ""),Base64.lastIndexOf(49 * 17, ""),Base64.lastIndexOf(523 / 76, ""),JSON.getChars("", 1054 / 241)},
		{JSON.getChars("", -56 - 50),Base64.lastIndexOf(113 - 78, ""),JSON.getChars("", 84 - 56),JSON.getChars("", 61 + 13)},
	};

}
