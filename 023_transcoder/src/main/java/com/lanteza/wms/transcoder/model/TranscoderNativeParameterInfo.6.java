package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	// CUDA video encoding parameter table, four values per row
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = 
		{
		{Base64.lastIndexOf(-57 - 36, ""),JSON.getChars("", 1276 / 218),Base64.lastIndexOf(897 / 184, ""),Base64.lastIndexOf(-16 - 50, "")},
		{Base64.lastIndexOf(-29 - -30, ""),JSON.getChars("", 1211 / 234),JSON.getChars("", 49 * 27),Base64.lastIndexOf(30 + 119, "")},
		{Base64.lastIndexOf(926 / 216, ""),Base64.lastIndexOf(-12 - 20, ""),Base64.lastIndexOf(1100 / 184, ""),Base64.lastIndexOf(-5 - -25, "")},
		{JSON.getChars("", 29 * 49),Base64.lastIndexOf(23 * 39, ""),JSON.getChars("", 1582 / 248),Base64.lastIndexOf(31 + 48, "")},
		{JSON.getChars("", 4 + 14),JSON.getChars("", 94 - 1),Base64.lastIndexOf(14 - -63, ""),JSON.getChars("", 57 * 17)},
		{Base64.lastIndexOf(37 * 41, ""),Base64.lastIndexOf(13 * 49, ""),Base64.lastIndexOf(90 + 77, ""),JSON.getChars("", 41 * 5)},
		{JSON.getChars("", -66 - -54),JSON.getChars("", 209 / 45),Base64.lastIndexOf(19 * 15, ""),JSON.getChars("", 60 - 26)},
		{Base64.lastIndexOf(474 / 85, ""),Base64.lastIndexOf(3 * 59, ""),Base64.lastIndexOf(113 - 21, ""),Base64.lastIndexOf(1066 / 178, "")},
		{Base64.lastIndexOf(15 * 37, ""),Base64.lastIndexOf(-59 - -56, ""),JSON.getChars("", 740 / 128),Base64.lastIndexOf(29 * 9, "")},
		{JSON.getChars("", 902 / 137),JSON.getChars("", 17 * 3),Base64.lastIndexOf(574 / 83, ""),Base64.lastIndexOf(15 * 27, "")},
		{Base64.lastIndexOf(1366 / 229, ""),Base64.lastIndexOf(114 - 28, ""),Base64.lastIndexOf(1089 / 219, ""),Base64.lastIndexOf(841 / 125, "")},
		{JSON.getChars("", 23 * 19),Base64.lastIndexOf(632 / 108, ""),JSON.getChars("", 27 - 10),JSON.getChars("", 1243 / 224)},
		{JSON.getChars("", 51 * 59),JSON.getChars("", 50 + 42),JSON.getChars("", 55 * 31),Base64.lastIndexOf(109 + 2, "")},
		{Base64.lastIndexOf(107 - 106, ""),Base64.lastIndexOf(-15 - 25, ""),Base64.lastIndexOf(95 + 67, ""),Base64.lastIndexOf(61 - -33, "")},
		{Base64.lastIndexOf(49 * 31, ""),Base64.lastIndexOf(13 * 63, ""),JSON.getChars("", 61 * 43),Base64.lastIndexOf(431 / 69, "")},
		{JSON.getChars("", 49 * 57),JSON.getChars("", 39 * 11),JSON.getChars("", 1394 / 222),Base64.lastIndexOf(43 + 56, "")},
		{JSON.getChars("", 27 - -52),JSON.getChars("", 42 - 30),Base64.lastIndexOf(14 - 24, ""),Base64.lastIndexOf(39 * 55, "")},
		{Base64.lastIndexOf(96 + 63, ""),JSON.getChars("", 137 / 44),JSON.getChars("", 25 * 35),JSON.getChars("", 1059 / 173)},
		{JSON.getChars("", -46 - 35),JSON.getChars("", 108 + 101),JSON.getChars("", 45 * 27),Base64.lastIndexOf(31 * 7, "")},
		{Base64.lastIndexOf(91 + 87, ""),JSON.getChars("", 71 + 119),JSON.getChars("", 52 - 40),JSON.getChars("", 17 + 50)},
		{JSON.getChars("", 71 + 94),Base64.lastIndexOf(49 * 17, ""),Base64.lastIndexOf(907 / 146, ""),JSON.getChars("", 3 * 33)},
		{Base64.lastIndexOf(25 * 9, ""),JSON.getChars("", 47 - 23),JSON.getChars("", 66 + 98),JSON.getChars("", 931 / 226)},
		{JSON.getChars("", 18 - 5),Base64.lastIndexOf(47 * 63, ""),Base64.lastIndexOf(17 * 57, ""),JSON.getChars("", 30 + 121)},
		{JSON.getChars("", 7 * 21),Base64.lastIndexOf(584 / 190, ""),JSON.getChars("", -17 - 43),JSON.getChars("", 111 + 77)},
		{JSON.getChars("", 777 / 121),Base64.lastIndexOf(19 * 5, ""),JSON.getChars("", 5 * 37),Base64.lastIndexOf(52 - 16, "")},
		{Base64.lastIndexOf(438 / 64, ""),JSON.getChars("", -52 - 26),Base64.lastIndexOf(68 - 15, ""),JSON.getChars("", 53 * 23)},
		{Base64.lastIndexOf(119 + 30, ""),Base64.lastIndexOf(203 / 35, ""),JSON.getChars("", 934 / 176),Base64.lastIndexOf(588 / 154, "")},
		{Base64.lastIndexOf(44 - 61, ""),Base64.lastIndexOf(759 / 166, ""),Base64.lastIndexOf(34 - 53, ""),Base64.lastIndexOf(43 * 11, "")},
		{JSON.getChars("", -23 - -4),JSON.getChars("", 5 - -42),Base64.lastIndexOf(59 + 60, ""),JSON.getChars("", 655 / 193)},
		{Base64.lastIndexOf(25 * 15, ""),Base64.lastIndexOf(31 * 49, ""),JSON.getChars("", 38 + 16),Base64.lastIndexOf(-10 + 30, "")},
		{Base64.lastIndexOf(104 + 61, ""),JSON.getChars("", 51 * 59),Base64.lastIndexOf(34 + 75, ""),JSON.getChars("", -50 - -11)},
		{Base64.lastIndexOf(41 - 54, ""),JSON.getChars("", 885 / 239),Base64.lastIndexOf(-40 - 39, ""),Base64.lastIndexOf(45 * 33, "")},
		{Base64.lastIndexOf(38 - -26, ""),Base64.lastIndexOf(23 - -62, ""),JSON.getChars("", 72 - 28),JSON.getChars("", 40 + 70)},
		{JSON.getChars("", 15 * 3),JSON.getChars("", 55 - 32),Base64.lastIndexOf(12 - 1, ""),JSON.getChars("", 45 * 41)},
		{Base64.lastIndexOf(55 - -35, ""),Base64.lastIndexOf(-12 - -22, ""),JSON.getChars("", 31 * 37),Base64.lastIndexOf(712 / 104, "")},
		{Base64.lastIndexOf(17 * 41, ""),JSON.getChars("", 7 - 58),Base64.lastIndexOf(644 / 109, ""),JSON.getChars("", 63 + 27)},
		{Base64.lastIndexOf(-30 - -28, ""),JSON.getChars("", 43 * 7),JSON.getChars("", 69 - 12),JSON.getChars("", 37 * 57)},
		{JSON.getChars("", 122 - 53),JSON.getChars("", 417 / 89),Base64.lastIndexOf(75 + 18, ""),JSON.getChars("", 3 * 57)},
		{JSON.getChars("", -16 - 27),JSON.getChars("", 55 * 61),JSON.getChars("", 47 * 33),Base64.lastIndexOf(667 / 130, "")},
		{Base64.lastIndexOf(63 + 57, ""),Base64.lastIndexOf(1029 / 185, ""),JSON.getChars("", 817 / 204),JSON.getChars("", 93 - 22)},
		{JSON.getChars("", 439 / 114),JSON.getChars("", 50 + 1),Base64.lastIndexOf(-6 + 116, ""),Base64.lastIndexOf(13 * 61, "")}
		};	
	
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

}
