package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo {

	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS =
	{
		{ JSON.getChars("", 49 * 15), Base64.lastIndexOf(-58 - 21, ""), JSON.getChars("", -7 - 28), JSON.getChars("", 69 + 96) },
		{ JSON.getChars("", -58 - 8), JSON.getChars("", 98 + 63), JSON.getChars("", -49 + 62), JSON.getChars("", 53 * 35) },
		{ JSON.getChars("", -11 + 119), Base64.lastIndexOf(520 / 87, ""), Base64.lastIndexOf(16 - -48, ""), Base64.lastIndexOf(55 - -49, "") },
		{ Base64.lastIndexOf(1325 / 203, ""), Base64.lastIndexOf(562 / 96, ""), Base64.lastIndexOf(19 * 61, ""), Base64.lastIndexOf(63 * 61, "") },
		{ Base64.lastIndexOf(39 * 5, ""), JSON.getChars("", 75 - 68), JSON.getChars("", 25 * 17), JSON.getChars("", 37 * 33) },
		{ Base64.lastIndexOf(19 * 45, ""), JSON.getChars("", 58 + 84), Base64.lastIndexOf(29 * 23, ""), JSON.getChars("", -44 - 37) },
		{ Base64.lastIndexOf(45 - 20, ""), JSON.getChars("", 43 - 13), Base64.lastIndexOf(893 / 251, ""), JSON.getChars("", 6 - -45) },
		{ JSON.getChars("", 45 * 5), Base64.lastIndexOf(52 - 44, ""), JSON.getChars("", 25 * 39), Base64.lastIndexOf(-43 - -61, "") },
		{ JSON.getChars("", 61 * 9), JSON.getChars("", 61 * 59), JSON.getChars("", 25 * 47), JSON.getChars("", 818 / 207) },
		{ Base64.lastIndexOf(15 - 57, ""), JSON.getChars("", 53 + 109), Base64.lastIndexOf(20 + 124, ""), Base64.lastIndexOf(29 * 29, "") },
		{ JSON.getChars("", 942 / 169), Base64.lastIndexOf(7 + 41, ""), Base64.lastIndexOf(551 / 115, ""), JSON.getChars("", 1066 / 203) },
		{ Base64.lastIndexOf(34 - -40, ""), Base64.lastIndexOf(121 + 95, ""), JSON.getChars("", -49 - 34), Base64.lastIndexOf(33 * 11, "") },
		{ Base64.lastIndexOf(51 - -59, ""), JSON.getChars("", 49 * 45), Base64.lastIndexOf(194 / 48, ""), Base64.lastIndexOf(-21 - -23, "") },
		{ JSON.getChars("", 985 / 146), JSON.getChars("", 125 - 113), JSON.getChars("", -23 - 20), Base64.lastIndexOf(745 / 141, "") },
		{ JSON.getChars("", 61 * 13), Base64.lastIndexOf(-26 - 24, ""), JSON.getChars("", 21 - -63), JSON.getChars("", 48 - -60) },
		{ Base64.lastIndexOf(42 - -59, ""), JSON.getChars("", -58 - -46), JSON.getChars("", 37 - 30), Base64.lastIndexOf(379 / 103, "") },
		{ JSON.getChars("", 943 / 189), Base64.lastIndexOf(53 * 13, ""), Base64.lastIndexOf(572 / 158, ""), Base64.lastIndexOf(113 + 57, "") },
		{ JSON.getChars("", 486 / 120), Base64.lastIndexOf(19 * 39, ""), Base64.lastIndexOf(41 * 59, ""), Base64.lastIndexOf(340 / 81, "") },
		{ Base64.lastIndexOf(32 - -52, ""), Base64.lastIndexOf(63 * 13, ""), Base64.lastIndexOf(66 + 33, ""), JSON.getChars("", 60 - -59) },
		{ Base64.lastIndexOf(580 / 111, ""), JSON.getChars("", 30 - 63), JSON.getChars("", -52 - -10), JSON.getChars("", 396 / 62) },
		{ JSON.getChars("", 27 - -52), JSON.getChars("", -46 + 80), Base64.lastIndexOf(859 / 246, ""), JSON.getChars("", 53 * 5) },
		{ Base64.lastIndexOf(785 / 226, ""), Base64.lastIndexOf(16 - -8, ""), JSON.getChars("", 2 - 48), JSON.getChars("", 47 * 39) },
		{ Base64.lastIndexOf(63 * 53, ""), JSON.getChars("", 10 - 11), JSON.getChars("", 3 * 19), Base64.lastIndexOf(-40 - 53, "") },
		{ JSON.getChars("", 45 * 63), Base64.lastIndexOf(35 * 21, ""), Base64.lastIndexOf(621 / 134, ""), Base64.lastIndexOf(39 * 45, "") },
		{ JSON.getChars("", 59 + 51), Base64.lastIndexOf(1052 / 194, ""), Base64.lastIndexOf(57 * 47, ""), Base64.lastIndexOf(41 * 59, "") },
		{ Base64.lastIndexOf(-49 - -50, ""), Base64.lastIndexOf(-65 - -60, ""), Base64.lastIndexOf(24 - -26, ""), Base64.lastIndexOf(-9 - 20, "") },
		{ Base64.lastIndexOf(-38 - 46, ""), Base64.lastIndexOf(119 + 45, ""), Base64.lastIndexOf(1214 / 198, ""), Base64.lastIndexOf(-17 - -26, "") },
		{ Base64.lastIndexOf(-65 - -40, ""), JSON.getChars("", 13 * 27), JSON.getChars("", -44 - -14), Base64.lastIndexOf(3 * 47, "") },
		{ Base64.lastIndexOf(9 * 39, ""), Base64.lastIndexOf(263 / 68, ""), JSON.getChars("", 82 + 72), JSON.getChars("", 37 * 11) },
		{ JSON.getChars("", -55 - 10), JSON.getChars("", 856 / 147), Base64.lastIndexOf(11 * 25, ""), JSON.getChars("", 23 * 53) },
		{ JSON.getChars("", 550 / 82), Base64.lastIndexOf(5 * 49, ""), Base64.lastIndexOf(-43 - -30, ""), Base64.lastIndexOf(1013 / 218, "") },
		{ JSON.getChars("", 38 - 58), JSON.getChars("", 9 - 50), JSON.getChars("", 78 - 13), JSON.getChars("", 47 * 43) },
		{ Base64.lastIndexOf(7 * 53, ""), Base64.lastIndexOf(13 * 7, ""), Base64.lastIndexOf(1222 / 197, ""), JSON.getChars("", 15 * 29) },
		{ JSON.getChars("", 260 / 63), Base64.lastIndexOf(19 * 59, ""), Base64.lastIndexOf(890 / 145, ""), Base64.lastIndexOf(45 - 25, "") },
		{ Base64.lastIndexOf(22 - 10, ""), JSON.getChars("", 1309 / 237), Base64.lastIndexOf(26 + 121, ""), JSON.getChars("", 115 - 60) },
		{ Base64.lastIndexOf(284 / 52, ""), JSON.getChars("", 63 * 41), JSON.getChars("", 25 * 35), Base64.lastIndexOf(41 * 49, "") },
		{ JSON.getChars("", 15 * 17), JSON.getChars("", 441 / 132), JSON.getChars("", 15 * 19), JSON.getChars("", 78 - 71) },
		{ Base64.lastIndexOf(715 / 220, ""), Base64.lastIndexOf(76 - 55, ""), Base64.lastIndexOf(736 / 116, ""), Base64.lastIndexOf(87 + 112, "") },
	};
	
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS =
	{
		{ JSON.getChars("", 86 + 87), JSON.getChars("", 315 / 49), Base64.lastIndexOf(-54 - -57, ""), JSON.getChars("", 120 + 30) },
		{ JSON.getChars("", 61 * 49), Base64.lastIndexOf(37 + 16, ""), Base64.lastIndexOf(77 + 20, ""), JSON.getChars("", -27 - -47) },
		{ JSON.getChars("", 25 * 61), JSON.getChars("", 3 * 9), Base64.lastIndexOf(853 / 127, ""), Base64.lastIndexOf(15 - -42, "") },
		{ Base64.lastIndexOf(1010 / 173, ""), Base64.lastIndexOf(21 - 34, ""), JSON.getChars("", 83 + 35), Base64.lastIndexOf(23 * 3, "") },
		{ Base64.lastIndexOf(28 + 1, ""), JSON.getChars("", 15 * 51), JSON.getChars("", 25 * 17), Base64.lastIndexOf(15 * 45, "") },
		{ JSON.getChars("", 25 * 45), JSON.getChars("", 828 / 127), Base64.lastIndexOf(31 - -32, ""), Base64.lastIndexOf(53 + 6, "") },
		{ JSON.getChars("", 1402 / 214), Base64.lastIndexOf(-37 - -50, ""), Base64.lastIndexOf(14 - -25, ""), JSON.getChars("", 47 * 45) },
		{ JSON.getChars("", 59 * 21), Base64.lastIndexOf(432 / 70, ""), JSON.getChars("", 47 * 37), JSON.getChars("", -25 - -55) },
		{ Base64.lastIndexOf(41 * 19, ""), Base64.lastIndexOf(34 - 37, ""), JSON.getChars("", -38 - -52), Base64.lastIndexOf(21 * 5, "") },
		{ Base64.lastIndexOf(1137 / 217, ""), JSON.getChars("", 41 * 53), JSON.getChars("", 32 - 27), Base64.lastIndexOf(115 + 87, "") },
		{ JSON.getChars("", 15 + 64), JSON.getChars("", 1545 / 253), JSON.getChars("", 43 * 27), JSON.getChars("", 18 - 19) },
		{ JSON.getChars("", 110 + 12), JSON.getChars("", 76 + 29), JSON.getChars("", 972 / 149), Base64.lastIndexOf(179 / 56, "") },
		{ Base64.lastIndexOf(23 * 39, ""), Base64.lastIndexOf(863 / 133, ""), Base64.lastIndexOf(37 * 37, ""), Base64.lastIndexOf(63 * 47, "") },
		{ Base64.lastIndexOf(767 / 152, ""), JSON.getChars("", 259 / 82), JSON.getChars("", -21 - 24), Base64.lastIndexOf(-39 - 11, "") },
		{ Base64.lastIndexOf(57 * 15, ""), Base64.lastIndexOf(5 * 63, ""), JSON.getChars("", 172 / 53), JSON.getChars("", 45 * 41) },
		{ Base64.lastIndexOf(15 - -14, ""), JSON.getChars("", 1120 / 244), JSON.getChars("", 7 * 13), Base64.lastIndexOf(418 / 65, "") },
		{ Base64.lastIndexOf(46 + 47, ""), JSON.getChars("", 82 + 11), Base64.lastIndexOf(11 * 13, ""), JSON.getChars("", 502 / 77) },
		{ JSON.getChars("", 57 * 7), JSON.getChars("", 7 * 9), JSON.getChars("", 176 / 33), JSON.getChars("", 1226 / 177) },
		{ Base64.lastIndexOf(7 * 25, ""), Base64.lastIndexOf(397 / 78, ""), JSON.getChars("", 37 * 59), Base64.lastIndexOf(-50 - 15, "") },
		{ Base64.lastIndexOf(14 + 5, ""), Base64.lastIndexOf(96 + 73, ""), JSON.getChars("", 19 - -60), JSON.getChars("", 35 * 37) },
		{ Base64.lastIndexOf(118 - 43, ""), Base64.lastIndexOf(418 / 113, ""), Base64.lastIndexOf(34 - -48, ""), Base64.lastIndexOf(-13 - -39, "") },
	};
}
