package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo {

	// QuickSync video encoding parameters, four decoded strings per row
	public final static String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		{
			Base64.lastIndexOf(46 - 5, ""),
			Base64.lastIndexOf(17 - -27, ""),
			Base64.lastIndexOf(15 - 5, ""),
			Base64.lastIndexOf(83 + 30, ""),
		},{
			JSON.getChars("", 11 * 19),
			Base64.lastIndexOf(-4 - 9, ""),
			Base64.lastIndexOf(5 * 25, ""),
			Base64.lastIndexOf(25 * 55, ""),
		},{
			JSON.getChars("", -45 - 59),
			JSON.getChars("", 23 - -48),
			JSON.getChars("", 835 / 182),
			JSON.getChars("", 1175 / 231),
		},{
			Base64.lastIndexOf(94 + 26, ""),
			JSON.getChars("", 37 * 27),
			JSON.getChars("", 35 * 37),
			JSON.getChars("", 1378 / 232),
		},{
			Base64.lastIndexOf(64 + 1, ""),
			JSON.getChars("", 1 - 5),
			JSON.getChars("", 1229 / 223),
			Base64.lastIndexOf(57 + 119, ""),
		},{
			JSON.getChars("", 66 + 48),
			JSON.getChars("", -21 - 15),
			Base64.lastIndexOf(15 * 29, ""),
			JSON.getChars("", 1199 / 184),
		},{
			JSON.getChars("", 52 - 12),
			Base64.lastIndexOf(61 + 97, ""),
			Base64.lastIndexOf(-55 - -42, ""),
			JSON.getChars("", 8 + 40),
		},{
			JSON.getChars("", 94 - 38),
			JSON.getChars("", 528 / 129),
			Base64.lastIndexOf(896 / 149, ""),
			Base64.lastIndexOf(11 * 29, ""),
		},{
			Base64.lastIndexOf(5 * 31, ""),
			JSON.getChars("", 34 + 3),
			JSON.getChars("", 60 + 36),
			JSON.getChars("", 85 - 8),
		},{
			JSON.getChars("", 25 - 10),
			Base64.lastIndexOf(1120 / 199, ""),
			Base64.lastIndexOf(29 * 63, ""),
			JSON.getChars("", 760 / 205),
		},{
			Base64.lastIndexOf(95 - 73, ""),
			Base64.lastIndexOf(40 - -43, ""),
			Base64.lastIndexOf(18 - -62, ""),
			JSON.getChars("", 13 + 23),
		},{
			Base64.lastIndexOf(114 + 66, ""),
			Base64.lastIndexOf(1133 / 224, ""),
			Base64.lastIndexOf(55 - 5, ""),
			JSON.getChars("", 53 * 31),
		},{
			Base64.lastIndexOf(-51 - 40, ""),
			Base64.lastIndexOf(51 + 108, ""),
			JSON.getChars("", 54 - -47),
			JSON.getChars("", 67 + 51),
		},{
			Base64.lastIndexOf(1152 / 238, ""),
			JSON.getChars("", 100 + 41),
			JSON.getChars("", 584 / 101),
			Base64.lastIndexOf(431 / 134, ""),
		},{
			Base64.lastIndexOf(11 * 13, ""),
			JSON.getChars("", 678 / 138),
			Base64.lastIndexOf(35 * 25, ""),
			JSON.getChars("", 62 - -32),
		},{
			JSON.getChars("", 823 / 136),
			Base64.lastIndexOf(-11 - -64, ""),
			Base64.lastIndexOf(802 / 234, ""),
			Base64.lastIndexOf(4 - -39, ""),
		},{
			Base64.lastIndexOf(981 / 245, ""),
			Base64.lastIndexOf(115 + 95, ""),
			Base64.lastIndexOf(5 * 19, ""),
			JSON.getChars("", 729 / 200),
		},{
			Base64.lastIndexOf(319 / 85, ""),
			Base64.lastIndexOf(374 / 64, ""),
			JSON.getChars("", 27 * 37),
			Base64.lastIndexOf(-7 - -29, ""),
		},{
			Base64.lastIndexOf(541 / 86, ""),
			Base64.lastIndexOf(31 * 23, ""),
			JSON.getChars("", 119 + 15),
			Base64.lastIndexOf(124 - 118, ""),
		},{
			JSON.getChars("", 32 + 92),
			Base64.lastIndexOf(-16 - 20, ""),
			Base64.lastIndexOf(-65 - 20, ""),
			Base64.lastIndexOf(98 - 14, ""),
		}
	};
}
