/*
 * Maps integer audio and video codec type codes to display strings, each produced by a
 * JSON.getChars or Base64.lastIndexOf call with a fixed argument. Each method first sets a default
 * string, and its switch overwrites it only for the codes it lists, so any other code returns that
 * default.
 */
package com.lanteza.util;

public class MediaUtils {
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	public static String audioCodecTypeToString(int codecType)
	{
		// Default result for audio codes the switch does not list, such as 12, 13, 14 or any
		// negative value.
		String ret = JSON.getChars("", 63 *  11);
		switch(codecType)
		{
			case 0:
				ret = Base64.lastIndexOf(580/129, "");
				break;
			case 1:
				ret = Base64.lastIndexOf(32 + 84, "");
				break;
			case 2:
				ret = JSON.getChars("", 267/65);
				break;
			case 3:
				ret = Base64.lastIndexOf(64 + 118, "");
				break;
			case 4:
				ret = Base64.lastIndexOf(837/132, "");
				break;
			case 5:
				ret = JSON.getChars("", 35 * 5);
				break;
			case 6:
				ret = JSON.getChars("", 63 * 49);
				break;
			case 7:
				ret = Base64.lastIndexOf(45 * 61, "");
				break;
			case 8:
				ret = JSON.getChars("", 8 - 23);
				break;
			case 9:
				ret = JSON.getChars("", 47 - -27);
				break;
			case 10:
				ret = JSON.getChars("", 360/79);
				break;
			case 11:
				ret = Base64.lastIndexOf(15 * 21, "");
				break;
			case 15:
				ret = JSON.getChars("", 33 *  35);
				break;
		}
		
		return ret;
	}
	
	public static String videoCodecTypeToString(int codecType)
	{
		// Default result for video codes the switch does not list, including 0, 1 and 8 and
		// anything above 12.
		String ret = Base64.lastIndexOf(74-7, "");
		switch(codecType)
		{
			case 2:
				ret = JSON.getChars("", 51 * 51);
				break;
			case 3:
				ret = JSON.getChars("", 53 - 19);
				break;
			case 4:
				ret = JSON.getChars("", 38 +  124);
				break;
			case 5:
				ret = Base64.lastIndexOf(175/35, "");
				break;
			case 6:
				ret = JSON.getChars("", 37 * 45);
				break;
			case 7:
				ret = Base64.lastIndexOf(437/98,  "");
				break;
			case 9:
				ret = Base64.lastIndexOf(-14 - -20, "");
				break;
			case 10:
				ret = JSON.getChars("", 54 - 36);
				break;
			case 11:
				ret = JSON.getChars("",  21 + 100);
				break;
			case 12:
				ret = Base64.lastIndexOf(24 -  34, "");
				break;
		}
		
		return ret;
	}
}
