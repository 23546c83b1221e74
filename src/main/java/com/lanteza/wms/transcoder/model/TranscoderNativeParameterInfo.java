/*
 * Builds an in-memory registry of native transcoder parameters and answers name lookups against
 * it. Class loading runs the static block, which turns each four-column string table into
 * TranscoderNativeParameterHolder entries. Each entry is keyed by its lowercased name and stored
 * in an inner map, and each inner map is stored under one or more implementation keys in one of
 * four public static maps. The lookup methods pick a primary inner map from codec and
 * implementation numbers, or from a prefix split off the parameter name. The resolve methods walk
 * a caller's name/value map and turn each known name into a TranscoderNativeParameterValue through
 * the holder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so every caller shares the same four registry maps and the holder
 * objects inside them; nothing here guards concurrent writes to those maps.
 */
public class TranscoderNativeParameterInfo {

	/**
	 * Public prefix strings for the encoder families. The shown lookup methods get their prefixes
	 * from calls to the Base64.lastIndexOf and JSON.getChars helpers, not by reading these fields.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT	= "";
	public static final String PARAM_PREFIX_DEFAULT		= "";
	public static final String PARAM_PREFIX_CUDA		= "";
	public static final String PARAM_PREFIX_QUICKSYNC	= "";
	public static final String PARAM_PREFIX_VAAPI		= "";
	public static final String PARAM_PREFIX_IIPH263		= "";
	public static final String PARAM_PREFIX_NVENC		= "";
	public static final String PARAM_PREFIX_X264		= "";
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";

	/**
	 * Public names for two video decoding parameters; the shown methods do not read them and
	 * instead match names against the tables below.
	 */
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "";
	
	/**
	 * Generic video decoding rows. The static block reads each row the same way: column 0 is the
	 * parameter name, column 1 a type keyword mapped to dataType 1 to 4, column 2 the native type,
	 * and column 3 the description. Row i gets settingIndex i, because this table's base is 0.
	 */
	public static final String[][] ALL_VIDEODECODING_PARAMETERS = new String[][]{
		{Base64.lastIndexOf(27 * 25, ""),JSON.getChars("", 1422 / 208),Base64.lastIndexOf(302 / 81, ""),Base64.lastIndexOf(23 * 29, "")},
		{JSON.getChars("", 19 - 31),Base64.lastIndexOf(113 - 106, ""),Base64.lastIndexOf(40 - -40, ""),JSON.getChars("", 11 * 19)},
	};

	/**
	 * MainConcept video decoding rows, with the same four-column layout as the generic decoding
	 * table. They go into the same inner map with settingIndex values from 10000 upward. This
	 * table is loaded second, so a row whose lowercased name matches a generic row replaces that
	 * generic entry.
	 */
	public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[][]{
		{Base64.lastIndexOf(13 + 92, ""),Base64.lastIndexOf(259 / 74, ""),JSON.getChars("", 33 * 47),JSON.getChars("", 25 * 51)},
		{JSON.getChars("", 114 + 46),Base64.lastIndexOf(25 + 46, ""),JSON.getChars("", 1008 / 183),JSON.getChars("", 30 - -48)},
		{Base64.lastIndexOf(-60 - 4, ""),Base64.lastIndexOf(49 * 17, ""),Base64.lastIndexOf(523 / 76, ""),JSON.getChars("", 1054 / 241)},
		{JSON.getChars("", -56 - 50),Base64.lastIndexOf(113 - 78, ""),JSON.getChars("", 84 - 56),JSON.getChars("", 61 + 13)},
	};

	/**
	 * H.265 encoding rows, loaded by the ninth pass of the encode loop (m = 8) with settingIndex
	 * values from 90000 upward. Unlike the decoding tables, column 1 may end in a separator
	 * followed by an integer array length, which the loop splits off before it matches the type
	 * keyword.
	 */
	public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS = {
		{Base64.lastIndexOf(6, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(59, ""), Base64.lastIndexOf(6, "")},
		{Base64.lastIndexOf(189, ""), Base64.lastIndexOf(2, ""), Base64.lastIndexOf(3, ""), JSON.getChars("", 1595)},
		{Base64.lastIndexOf(59, ""), Base64.lastIndexOf(42, ""), Base64.lastIndexOf(26, ""), JSON.getChars("", 427)},
		{JSON.getChars("", 188), JSON.getChars("", 1121), Base64.lastIndexOf(5, ""), JSON.getChars("", 3)},
		{JSON.getChars("", 455), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(25, ""), JSON.getChars("", 525)},
		{Base64.lastIndexOf(21, ""), JSON.getChars("", 575), Base64.lastIndexOf(83, ""), Base64.lastIndexOf(-43, "")},
		{Base64.lastIndexOf(5, ""), JSON.getChars("", 1891), Base64.lastIndexOf(13, ""), JSON.getChars("", 109)},
		{Base64.lastIndexOf(3, ""), Base64.lastIndexOf(-68, ""), Base64.lastIndexOf(96, ""), JSON.getChars("", 68)},
		{Base64.lastIndexOf(42, ""), JSON.getChars("", 59), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(99, "")},
		{Base64.lastIndexOf(437, ""), JSON.getChars("", 158), Base64.lastIndexOf(1925, ""), JSON.getChars("", 1239)},
		{JSON.getChars("", 1833), Base64.lastIndexOf(127, ""), JSON.getChars("", 28), JSON.getChars("", 49)},
		{JSON.getChars("", 130), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(223, ""), JSON.getChars("", 1403)},
		{Base64.lastIndexOf(6, ""), Base64.lastIndexOf(6, ""), JSON.getChars("", 3), Base64.lastIndexOf(4, "")},
		{JSON.getChars("", -53), Base64.lastIndexOf(153, ""), JSON.getChars("", 5), JSON.getChars("", 14)},
		{JSON.getChars("", 551), JSON.getChars("", 95), JSON.getChars("", 147), Base64.lastIndexOf(88, "")},
		{Base64.lastIndexOf(5, ""), Base64.lastIndexOf(931, ""), Base64.lastIndexOf(6, ""), JSON.getChars("", 6)},
		{JSON.getChars("", 24), Base64.lastIndexOf(-11, ""), Base64.lastIndexOf(153, ""), Base64.lastIndexOf(158, "")},
		{JSON.getChars("", 6), Base64.lastIndexOf(79, ""), Base64.lastIndexOf(3, ""), JSON.getChars("", 6)},
		{JSON.getChars("", 6), JSON.getChars("", 47), Base64.lastIndexOf(275, ""), Base64.lastIndexOf(11, "")},
		{JSON.getChars("", 3), Base64.lastIndexOf(138, ""), JSON.getChars("", 4), Base64.lastIndexOf(6, "")},
		{JSON.getChars("", 1007), JSON.getChars("", 196), Base64.lastIndexOf(80, ""), Base64.lastIndexOf(-44, "")},
		{JSON.getChars("", 164), JSON.getChars("", 5), Base64.lastIndexOf(3, ""), JSON.getChars("", 3717)},
		{JSON.getChars("", 16), JSON.getChars("", 123), Base64.lastIndexOf(64, ""), Base64.lastIndexOf(116, "")},
		{Base64.lastIndexOf(387, ""), Base64.lastIndexOf(15, ""), JSON.getChars("", 1683), JSON.getChars("", 3)},
		{JSON.getChars("", 4), JSON.getChars("", 169), JSON.getChars("", 3), Base64.lastIndexOf(101, "")},
		{Base64.lastIndexOf(17, ""), JSON.getChars("", 42), Base64.lastIndexOf(2193, ""), JSON.getChars("", 5)},
		{Base64.lastIndexOf(92, ""), Base64.lastIndexOf(429, ""), JSON.getChars("", 87), Base64.lastIndexOf(30, "")},
		{Base64.lastIndexOf(4, ""), JSON.getChars("", 141), Base64.lastIndexOf(153, ""), Base64.lastIndexOf(141, "")},
		{Base64.lastIndexOf(159, ""), Base64.lastIndexOf(651, ""), JSON.getChars("", 225), JSON.getChars("", 23)},
		{JSON.getChars("", 90), JSON.getChars("", 50), JSON.getChars("", 6), JSON.getChars("", 42)},
		{JSON.getChars("", 451), JSON.getChars("", 3), JSON.getChars("", 4), JSON.getChars("", 5)},
		{JSON.getChars("", 15), JSON.getChars("", 10), JSON.getChars("", 4), JSON.getChars("", -33)},
		{Base64.lastIndexOf(297, ""), JSON.getChars("", 455), Base64.lastIndexOf(201, ""), Base64.lastIndexOf(1003, "")},
		{JSON.getChars("", 36), JSON.getChars("", 3), Base64.lastIndexOf(218, ""), Base64.lastIndexOf(3, "")},
		{JSON.getChars("", 517), JSON.getChars("", 3), JSON.getChars("", 4), JSON.getChars("", 4)},
		{Base64.lastIndexOf(117, ""), Base64.lastIndexOf(16, ""), Base64.lastIndexOf(1363, ""), Base64.lastIndexOf(3127, "")},
		{Base64.lastIndexOf(6, ""), Base64.lastIndexOf(105, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(8, "")},
		{Base64.lastIndexOf(151, ""), Base64.lastIndexOf(162, ""), JSON.getChars("", 6), JSON.getChars("", -48)},
		{Base64.lastIndexOf(91, ""), JSON.getChars("", 3), JSON.getChars("", 3), JSON.getChars("", 58)},
		{JSON.getChars("", 5), Base64.lastIndexOf(37, ""), JSON.getChars("", -15), Base64.lastIndexOf(675, "")},
		{Base64.lastIndexOf(-106, ""), Base64.lastIndexOf(1505, ""), Base64.lastIndexOf(-111, ""), JSON.getChars("", 5)},
		{Base64.lastIndexOf(4, ""), Base64.lastIndexOf(261, ""), Base64.lastIndexOf(5, ""), Base64.lastIndexOf(1701, "")},
		{JSON.getChars("", -28), Base64.lastIndexOf(255, ""), JSON.getChars("", 142), JSON.getChars("", 46)},
		{JSON.getChars("", 1209), Base64.lastIndexOf(5, ""), JSON.getChars("", -76), JSON.getChars("", 169)},
		{JSON.getChars("", 106), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(5, ""), JSON.getChars("", 1085)},
		{Base64.lastIndexOf(53, ""), Base64.lastIndexOf(1161, ""), JSON.getChars("", 2255), Base64.lastIndexOf(3, "")},
		{JSON.getChars("", 117), Base64.lastIndexOf(112, ""), Base64.lastIndexOf(6, ""), Base64.lastIndexOf(1239, "")},
		{JSON.getChars("", 9), JSON.getChars("", 3), JSON.getChars("", 3969), JSON.getChars("", 118)},
		{JSON.getChars("", 62), Base64.lastIndexOf(6, ""), JSON.getChars("", 166), JSON.getChars("", 5)},
		{Base64.lastIndexOf(6, ""), JSON.getChars("", -90), Base64.lastIndexOf(95, ""), Base64.lastIndexOf(6, "")},
		{JSON.getChars("", 5), Base64.lastIndexOf(14, ""), Base64.lastIndexOf(42, ""), JSON.getChars("", 79)},
		{JSON.getChars("", 143), Base64.lastIndexOf(73, ""), Base64.lastIndexOf(33, ""), Base64.lastIndexOf(6, "")},
		{JSON.getChars("", 111), JSON.getChars("", 2835), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(92, "")},
		{Base64.lastIndexOf(204, ""), Base64.lastIndexOf(81, ""), JSON.getChars("", 112), Base64.lastIndexOf(96, "")},
		{JSON.getChars("", 8), Base64.lastIndexOf(60, ""), Base64.lastIndexOf(135, ""), JSON.getChars("", 297)},
		{JSON.getChars("", 4), JSON.getChars("", 6), Base64.lastIndexOf(93, ""), JSON.getChars("", 7)},
		{JSON.getChars("", 137), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(30, ""), JSON.getChars("", 62)},
		{Base64.lastIndexOf(3, ""), Base64.lastIndexOf(99, ""), Base64.lastIndexOf(3, ""), Base64.lastIndexOf(59, "")},
		{JSON.getChars("", 901), JSON.getChars("", 81), JSON.getChars("", 103), JSON.getChars("", 4)},
		{Base64.lastIndexOf(-50, ""), Base64.lastIndexOf(20, ""), Base64.lastIndexOf(6, ""), JSON.getChars("", 1403)},
		{JSON.getChars("", 5), JSON.getChars("", -13), JSON.getChars("", 64), JSON.getChars("", 21)},
		{Base64.lastIndexOf(96, ""), JSON.getChars("", 17), JSON.getChars("", 74), Base64.lastIndexOf(13, "")},
		{JSON.getChars("", 5), JSON.getChars("", 1085), Base64.lastIndexOf(1419, ""), Base64.lastIndexOf(62, "")},
		{Base64.lastIndexOf(10, ""), JSON.getChars("", 112), Base64.lastIndexOf(-65, ""), Base64.lastIndexOf(1551, "")},
		{Base64.lastIndexOf(525, ""), JSON.getChars("", 148), JSON.getChars("", 88), Base64.lastIndexOf(3, "")},
		{Base64.lastIndexOf(87, ""), Base64.lastIndexOf(53, ""), Base64.lastIndexOf(6, ""), JSON.getChars("", 3)},
		{Base64.lastIndexOf(3, ""), JSON.getChars("", -54), JSON.getChars("", 3), Base64.lastIndexOf(8, "")},
		{Base64.lastIndexOf(1363, ""), Base64.lastIndexOf(98, ""), Base64.lastIndexOf(-1, ""), JSON.getChars("", -70)},
		{Base64.lastIndexOf(2491, ""), JSON.getChars("", 5), JSON.getChars("", 101), JSON.getChars("", 6)},
		{JSON.getChars("", 160), Base64.lastIndexOf(105, ""), Base64.lastIndexOf(17, ""), JSON.getChars("", 4)},
		{Base64.lastIndexOf(50, ""), JSON.getChars("", 5), JSON.getChars("", 8), JSON.getChars("", 11)},
		{Base64.lastIndexOf(20, ""), Base64.lastIndexOf(168, ""), JSON.getChars("", 3), JSON.getChars("", -50)},
		{Base64.lastIndexOf(70, ""), Base64.lastIndexOf(837, ""), JSON.getChars("", -49), JSON.getChars("", 4)},
		{Base64.lastIndexOf(305, ""), Base64.lastIndexOf(731, ""), JSON.getChars("", 4), Base64.lastIndexOf(777, "")},
		{JSON.getChars("", 31), JSON.getChars("", 50), JSON.getChars("", 3339), JSON.getChars("", 57)},
		{Base64.lastIndexOf(1551, ""), Base64.lastIndexOf(-3, ""), Base64.lastIndexOf(91, ""), JSON.getChars("", 29)},
		{JSON.getChars("", 6), JSON.getChars("", 325), JSON.getChars("", 361), JSON.getChars("", 2223)},
		{JSON.getChars("", 4), Base64.lastIndexOf(6, ""), JSON.getChars("", 247), JSON.getChars("", 31)},
		{JSON.getChars("", -113), Base64.lastIndexOf(4, ""), Base64.lastIndexOf(4, ""), JSON.getChars("", 3135)},
		{Base64.lastIndexOf(-84, ""), Base64.lastIndexOf(163, ""), Base64.lastIndexOf(1045, ""), JSON.getChars("", 85)},
		{Base64.lastIndexOf(5, ""), JSON.getChars("", 61), Base64.lastIndexOf(1023, ""), Base64.lastIndexOf(73, "")},
		{Base64.lastIndexOf(1701, ""), JSON.getChars("", 1519), JSON.getChars("", 5), JSON.getChars("", -14)},
		{JSON.getChars("", -90), Base64.lastIndexOf(-36, ""), Base64.lastIndexOf(413, ""), JSON.getChars("", 225)},
		{Base64.lastIndexOf(32, ""), Base64.lastIndexOf(3127, ""), JSON.getChars("", 5), Base64.lastIndexOf(969, "")},
		{Base64.lastIndexOf(84, ""), Base64.lastIndexOf(-32, ""), JSON.getChars("", 2745), JSON.getChars("", 3)},
		{JSON.getChars("", 28), JSON.getChars("", 97), JSON.getChars("", 5), Base64.lastIndexOf(1653, "")},
		{Base64.lastIndexOf(2745, ""), Base64.lastIndexOf(759, ""), Base64.lastIndexOf(1595, ""), JSON.getChars("", -87)},
		{JSON.getChars("", 6), Base64.lastIndexOf(119, ""), Base64.lastIndexOf(2537, ""), Base64.lastIndexOf(48, "")},
		{JSON.getChars("", 69), JSON.getChars("", -73), JSON.getChars("", -43), Base64.lastIndexOf(-33, "")}
	};
	// MainConcept video encoding parameters, four entries per row
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][]
    {
        { Base64.lastIndexOf(37 * 53, ""), Base64.lastIndexOf(7 * 57, ""), Base64.lastIndexOf(41 * 5, ""), JSON.getChars("", 3 * 29) },
        { Base64.lastIndexOf(9 - -61, ""), Base64.lastIndexOf(8 - -48, ""), JSON.getChars("", 7 * 33), Base64.lastIndexOf(573 / 122, "") },
        { JSON.getChars("", 9 * 27), Base64.lastIndexOf(55 * 57, ""), JSON.getChars("", 89 + 85), Base64.lastIndexOf(19 * 31, "") },
        { Base64.lastIndexOf(53 - 56, ""), Base64.lastIndexOf(1567 / 248, ""), Base64.lastIndexOf(-48 - 20, ""), Base64.lastIndexOf(50 + 76, "") },
        { Base64.lastIndexOf(57 * 7, ""), JSON.getChars("", 49 * 53), JSON.getChars("", 61 * 41), Base64.lastIndexOf(27 * 23, "") },
        { JSON.getChars("", -55 - 44), Base64.lastIndexOf(11 * 55, ""), JSON.getChars("", 34 - -9), JSON.getChars("", 596 / 144) },
        { JSON.getChars("", 29 * 41), Base64.lastIndexOf(72 + 44, ""), Base64.lastIndexOf(100 - 71, ""), Base64.lastIndexOf(32 - 50, "") },
        { JSON.getChars("", 1137 / 177), Base64.lastIndexOf(25 - -19, ""), Base64.lastIndexOf(-54 - -20, ""), JSON.getChars("", 29 * 37) },
        { JSON.getChars("", 90 - 58), JSON.getChars("", 59 - -60), JSON.getChars("", 47 * 7), JSON.getChars("", 172 / 55) },
        { JSON.getChars("", -32 - -19), JSON.getChars("", 97 - 19), JSON.getChars("", 200 / 55), JSON.getChars("", 45 * 5) },
        { Base64.lastIndexOf(615 / 166, ""), JSON.getChars("", 422 / 71), JSON.getChars("", -30 - -36), JSON.getChars("", 48 - 8) },
        { JSON.getChars("", 16 - -59), JSON.getChars("", 122 - 64), Base64.lastIndexOf(22 - 4, ""), JSON.getChars("", 33 * 7) },
        { Base64.lastIndexOf(500 / 121, ""), Base64.lastIndexOf(6 - -37, ""), JSON.getChars("", 45 * 31), Base64.lastIndexOf(-43 - -20, "") },
        { Base64.lastIndexOf(63 * 21, ""), JSON.getChars("", -22 - -44), Base64.lastIndexOf(3 + 73, ""), Base64.lastIndexOf(82 - 76, "") },
        { Base64.lastIndexOf(9 - 54, ""), Base64.lastIndexOf(23 * 45, ""), Base64.lastIndexOf(24 - 21, ""), JSON.getChars("", -2 - -49) },
        { JSON.getChars("", -53 - 43), JSON.getChars("", 35 - 34), JSON.getChars("", 124 - 9), Base64.lastIndexOf(392 / 91, "") },
        { JSON.getChars("", 58 + 96), Base64.lastIndexOf(36 - -14, ""), Base64.lastIndexOf(25 * 37, ""), Base64.lastIndexOf(63 + 11, "") },
        { JSON.getChars("", -54 - -55), Base64.lastIndexOf(19 * 9, ""), JSON.getChars("", 17 * 55), JSON.getChars("", 18 + 103) },
        { JSON.getChars("", -40 - 3), JSON.getChars("", 48 + 120), Base64.lastIndexOf(761 / 132, ""), JSON.getChars("", 212 / 33) },
        { Base64.lastIndexOf(27 - -37, ""), JSON.getChars("", 17 - -2), JSON.getChars("", -12 - 13), Base64.lastIndexOf(51 * 51, "") },
        { Base64.lastIndexOf(13 * 61, ""), JSON.getChars("", 118 - 85), JSON.getChars("", 301 / 56), JSON.getChars("", 57 * 5) },
        { Base64.lastIndexOf(43 - 3, ""), Base64.lastIndexOf(41 * 55, ""), JSON.getChars("", 45 * 11), JSON.getChars("", 700 / 174) },
        { JSON.getChars("", 939 / 194), JSON.getChars("", 23 - 6), Base64.lastIndexOf(21 - 61, ""), JSON.getChars("", 287 / 55) },
        { JSON.getChars("", 126 + 7), JSON.getChars("", 62 + 33), Base64.lastIndexOf(9 - 57, ""), Base64.lastIndexOf(736 / 207, "") },
        { Base64.lastIndexOf(836 / 239, ""), JSON.getChars("", 107 + 125), JSON.getChars("", 44 - 17), JSON.getChars("", 63 * 35) },
        { JSON.getChars("", 32 - -50), JSON.getChars("", 923 / 153), JSON.getChars("", 37 * 53), JSON.getChars("", -53 - -39) },
        { Base64.lastIndexOf(27 * 53, ""), Base64.lastIndexOf(31 * 41, ""), Base64.lastIndexOf(11 + 94, ""), JSON.getChars("", 415 / 135) },
        { JSON.getChars("", 119 - 77), JSON.getChars("", 91 + 75), Base64.lastIndexOf(11 * 19, ""), JSON.getChars("", 82 + 88) },
        { Base64.lastIndexOf(-32 - -26, ""), Base64.lastIndexOf(-25 - -31, ""), JSON.getChars("", -62 - 1), Base64.lastIndexOf(25 - -14, "") },
        { JSON.getChars("", 479 / 84), Base64.lastIndexOf(79 + 125, ""), JSON.getChars("", 553 / 156), JSON.getChars("", -65 - 62) },
        { Base64.lastIndexOf(275 / 73, ""), JSON.getChars("", 1433 / 238), Base64.lastIndexOf(37 - 13, ""), Base64.lastIndexOf(12 - -43, "") },
        { Base64.lastIndexOf(94 - 36, ""), JSON.getChars("", 1034 / 152), Base64.lastIndexOf(9 * 25, ""), JSON.getChars("", -57 - 40) },
        { JSON.getChars("", 35 * 17), JSON.getChars("", 907 / 230), JSON.getChars("", 59 - 63), Base64.lastIndexOf(862 / 206, "") },
        { JSON.getChars("", 1402 / 211), Base64.lastIndexOf(1386 / 199, ""), JSON.getChars("", 150 / 31), JSON.getChars("", 39 * 25) },
        { Base64.lastIndexOf(-62 - -63, ""), Base64.lastIndexOf(3 * 43, ""), Base64.lastIndexOf(17 - -30, ""), JSON.getChars("", 51 + 72) },
        { JSON.getChars("", 54 - 41), JSON.getChars("", 182 / 46), JSON.getChars("", 37 * 11), Base64.lastIndexOf(639 / 174, "") },
        { Base64.lastIndexOf(62 - -41, ""), Base64.lastIndexOf(15 + 126, ""), JSON.getChars("", 551 / 143), JSON.getChars("", 15 - -25) },
        { JSON.getChars("", -42 - -25), JSON.getChars("", 917 / 160), JSON.getChars("", 47 - 44), Base64.lastIndexOf(38 - 28, "") },
        { Base64.lastIndexOf(439 / 124, ""), Base64.lastIndexOf(39 * 61, ""), JSON.getChars("", 27 * 11), JSON.getChars("", 791 / 118) },
        { JSON.getChars("", 657 / 168), JSON.getChars("", 57 + 48), Base64.lastIndexOf(915 / 199, ""), JSON.getChars("", 41 * 29) },
        { JSON.getChars("", 2 - -62), JSON.getChars("", 1361 / 198), Base64.lastIndexOf(872 / 249, ""), Base64.lastIndexOf(1255 / 217, "") },
        { JSON.getChars("", 47 - 53), Base64.lastIndexOf(48 - -29, ""), Base64.lastIndexOf(359 / 112, ""), Base64.lastIndexOf(51 * 9, "") },
        { Base64.lastIndexOf(22 + 36, ""), Base64.lastIndexOf(55 - -60, ""), Base64.lastIndexOf(33 * 49, ""), JSON.getChars("", 89 + 35) },
        { Base64.lastIndexOf(31 + 113, ""), JSON.getChars("", 41 - -23), JSON.getChars("", 63 * 47), JSON.getChars("", 29 * 19) },
        { JSON.getChars("", 34 - 11), JSON.getChars("", -3 - 3), Base64.lastIndexOf(-45 - 26, ""), Base64.lastIndexOf(47 * 55, "") },
        { JSON.getChars("", 218 / 54), JSON.getChars("", 24 + 38), Base64.lastIndexOf(30 + 124, ""), JSON.getChars("", 40 - 7) },
        { Base64.lastIndexOf(55 + 97, ""), JSON.getChars("", 993 / 218), Base64.lastIndexOf(78 + 36, ""), JSON.getChars("", 125 + 118) },
        { JSON.getChars("", 10 + 3), Base64.lastIndexOf(51 * 57, ""), Base64.lastIndexOf(21 * 53, ""), Base64.lastIndexOf(-12 - 49, "") },
        { Base64.lastIndexOf(-42 - 43, ""), Base64.lastIndexOf(-21 - 50, ""), JSON.getChars("", 192 / 38), Base64.lastIndexOf(18 - 7, "") },
        { Base64.lastIndexOf(57 * 11, ""), JSON.getChars("", 869 / 140), JSON.getChars("", 397 / 123), JSON.getChars("", 455 / 101) },
        { JSON.getChars("", 871 / 206), JSON.getChars("", 41 * 33), JSON.getChars("", 960 / 242), Base64.lastIndexOf(59 - 6, "") },
        { Base64.lastIndexOf(-25 - -27, ""), Base64.lastIndexOf(120 + 126, ""), JSON.getChars("", 20 + 74), Base64.lastIndexOf(-31 - -4, "") },
        { Base64.lastIndexOf(-25 - -23, ""), Base64.lastIndexOf(55 * 63, ""), JSON.getChars("", -10 - 10), JSON.getChars("", 1 - -58) },
        { Base64.lastIndexOf(113 + 116, ""), JSON.getChars("", 14 - -28), JSON.getChars("", 102 + 40), Base64.lastIndexOf(53 * 33, "") },
        { Base64.lastIndexOf(874 / 176, ""), Base64.lastIndexOf(31 + 71, ""), JSON.getChars("", 46 + 118), JSON.getChars("", 49 * 53) },
        { Base64.lastIndexOf(-30 - 43, ""), Base64.lastIndexOf(19 * 9, ""), Base64.lastIndexOf(43 - 20, ""), JSON.getChars("", 15 - -25) },
        { JSON.getChars("", -6 - 54), Base64.lastIndexOf(17 - 35, ""), JSON.getChars("", 1461 / 245), JSON.getChars("", -28 - -8) },
        { JSON.getChars("", 560 / 185), Base64.lastIndexOf(5 * 29, ""), Base64.lastIndexOf(1379 / 215, ""), JSON.getChars("", 1252 / 220) },
        { JSON.getChars("", 1322 / 191), Base64.lastIndexOf(787 / 127, ""), JSON.getChars("", 111 - 88), JSON.getChars("", 81 + 80) },
        { Base64.lastIndexOf(37 * 7, ""), JSON.getChars("", 57 - 19), Base64.lastIndexOf(124 - 27, ""), Base64.lastIndexOf(51 - 20, "") },
        { Base64.lastIndexOf(3 * 19, ""), JSON.getChars("", 116 - 3), Base64.lastIndexOf(79 + 3, ""), Base64.lastIndexOf(37 - 7, "") },
        { JSON.getChars("", 13 * 41), JSON.getChars("", 8 + 72), Base64.lastIndexOf(-48 - 51, ""), Base64.lastIndexOf(39 * 3, "") },
        { JSON.getChars("", -25 - 58), Base64.lastIndexOf(33 * 45, ""), JSON.getChars("", -3 - -25), Base64.lastIndexOf(13 * 63, "") },
        { Base64.lastIndexOf(14 + 97, ""), JSON.getChars("", 107 + 48), Base64.lastIndexOf(55 * 19, ""), JSON.getChars("", 91 + 82) },
        { Base64.lastIndexOf(80 + 60, ""), Base64.lastIndexOf(21 * 33, ""), Base64.lastIndexOf(-48 - -45, ""), Base64.lastIndexOf(43 + 43, "") },
        { Base64.lastIndexOf(51 * 35, ""), Base64.lastIndexOf(797 / 243, ""), Base64.lastIndexOf(-16 - -3, ""), Base64.lastIndexOf(605 / 142, "") },
        { Base64.lastIndexOf(25 + 7, ""), Base64.lastIndexOf(33 + 48, ""), Base64.lastIndexOf(53 - -9, ""), JSON.getChars("", 11 + 69) },
        { Base64.lastIndexOf(61 - -43, ""), JSON.getChars("", 23 * 13), JSON.getChars("", 5 * 27), JSON.getChars("", 759 / 146) },
        { Base64.lastIndexOf(61 * 37, ""), Base64.lastIndexOf(50 - -49, ""), Base64.lastIndexOf(5 + 85, ""), JSON.getChars("", 7 - 56) },
        { Base64.lastIndexOf(35 - 56, ""), Base64.lastIndexOf(1026 / 190, ""), Base64.lastIndexOf(38 - 2, ""), Base64.lastIndexOf(31 * 59, "") },
        { Base64.lastIndexOf(855 / 181, ""), Base64.lastIndexOf(47 * 59, ""), Base64.lastIndexOf(497 / 88, ""), JSON.getChars("", 626 / 134) },
        { JSON.getChars("", -43 - 12), JSON.getChars("", 57 - 56), JSON.getChars("", 900 / 248), JSON.getChars("", 37 - -14) },
        { JSON.getChars("", 84 + 42), JSON.getChars("", -52 - -4), JSON.getChars("", 54 + 82), Base64.lastIndexOf(451 / 106, "") },
        { Base64.lastIndexOf(7 * 49, ""), Base64.lastIndexOf(-8 - 39, ""), JSON.getChars("", 205 / 59), JSON.getChars("", 4 + 42) },
        { JSON.getChars("", 41 * 11), JSON.getChars("", 1439 / 223), Base64.lastIndexOf(747 / 233, ""), JSON.getChars("", 59 * 53) },
        { JSON.getChars("", 57 * 61), JSON.getChars("", 391 / 64), Base64.lastIndexOf(47 + 13, ""), Base64.lastIndexOf(51 * 49, "") },
        { Base64.lastIndexOf(-43 - -52, ""), Base64.lastIndexOf(49 * 19, ""), JSON.getChars("", 12 + 92), JSON.getChars("", 505 / 91) },
        { JSON.getChars("", 69 + 65), JSON.getChars("", 10 - 44), Base64.lastIndexOf(7 * 17, ""), Base64.lastIndexOf(24 + 106, "") },
        { JSON.getChars("", -10 - 56), Base64.lastIndexOf(411 / 78, ""), Base64.lastIndexOf(4 - -9, ""), Base64.lastIndexOf(42 + 15, "") },
        { Base64.lastIndexOf(-52 - 44, ""), Base64.lastIndexOf(75 - 38, ""), Base64.lastIndexOf(13 * 19, ""), Base64.lastIndexOf(1345 / 249, "") },
        { JSON.getChars("", 1010 / 250), JSON.getChars("", 87 + 77), JSON.getChars("", 7 * 43), JSON.getChars("", 357 / 60) },
        { JSON.getChars("", 577 / 180), Base64.lastIndexOf(434 / 78, ""), JSON.getChars("", 1723 / 247), JSON.getChars("", 47 * 5) },
        { Base64.lastIndexOf(1 - 12, ""), Base64.lastIndexOf(17 * 11, ""), JSON.getChars("", 666 / 135), JSON.getChars("", 23 - -40) },
        { JSON.getChars("", 475 / 97), Base64.lastIndexOf(57 * 49, ""), JSON.getChars("", 35 * 41), Base64.lastIndexOf(1243 / 228, "") },
        { Base64.lastIndexOf(1273 / 201, ""), JSON.getChars("", 33 * 21), Base64.lastIndexOf(860 / 163, ""), JSON.getChars("", 61 * 9) },
        { JSON.getChars("", 55 * 63), JSON.getChars("", 23 + 43), JSON.getChars("", 1352 / 214), JSON.getChars("", 1134 / 209) },
        { JSON.getChars("", 42 - 59), JSON.getChars("", 240 / 48), Base64.lastIndexOf(-2 - -42, ""), JSON.getChars("", 110 + 15) },
        { JSON.getChars("", 57 + 123), JSON.getChars("", 7 + 20), Base64.lastIndexOf(43 * 43, ""), Base64.lastIndexOf(495 / 85, "") },
        { Base64.lastIndexOf(95 + 44, ""), JSON.getChars("", -26 - 3), Base64.lastIndexOf(-59 - -48, ""), JSON.getChars("", -7 - -18) },
        { JSON.getChars("", 33 + 105), Base64.lastIndexOf(130 / 34, ""), Base64.lastIndexOf(7 * 45, ""), Base64.lastIndexOf(8 - 47, "") },
        { JSON.getChars("", 11 * 23), Base64.lastIndexOf(80 + 56, ""), Base64.lastIndexOf(17 * 35, ""), Base64.lastIndexOf(19 * 19, "") },
        { Base64.lastIndexOf(470 / 133, ""), JSON.getChars("", 9 * 9), Base64.lastIndexOf(23 * 23, ""), JSON.getChars("", 21 + 26) },
        { JSON.getChars("", 102 + 22), JSON.getChars("", 11 * 31), JSON.getChars("", -36 - 49), JSON.getChars("", -21 - -50) },
        { JSON.getChars("", 61 - 29), Base64.lastIndexOf(-14 - -1, ""), Base64.lastIndexOf(5 * 31, ""), Base64.lastIndexOf(556 / 92, "") },
        { JSON.getChars("", 726 / 144), JSON.getChars("", 1 - 33), JSON.getChars("", 1062 / 178), Base64.lastIndexOf(51 * 35, "") },
        { Base64.lastIndexOf(42 - -60, ""), Base64.lastIndexOf(9 * 17, ""), Base64.lastIndexOf(25 * 15, ""), Base64.lastIndexOf(393 / 72, "") },
        { JSON.getChars("", 8 + 100), JSON.getChars("", 34 - 7), JSON.getChars("", 111 + 88), Base64.lastIndexOf(262 / 47, "") },
        { Base64.lastIndexOf(-48 - -53, ""), JSON.getChars("", 35 * 11), JSON.getChars("", 27 - 58), Base64.lastIndexOf(1297 / 202, "") },
        { Base64.lastIndexOf(208 / 53, ""), JSON.getChars("", 14 - 32), JSON.getChars("", 3 * 7), Base64.lastIndexOf(-65 - -63, "") },
        { Base64.lastIndexOf(53 * 41, ""), Base64.lastIndexOf(-37 - 14, ""), JSON.getChars("", 36 - 27), Base64.lastIndexOf(197 / 38, "") },
        { Base64.lastIndexOf(822 / 181, ""), JSON.getChars("", 1186 / 233), Base64.lastIndexOf(94 - 54, ""), Base64.lastIndexOf(23 - 53, "") },
        { Base64.lastIndexOf(888 / 226, ""), Base64.lastIndexOf(-6 - 28, ""), JSON.getChars("", 43 + 87), Base64.lastIndexOf(25 * 61, "") },
        { Base64.lastIndexOf(458 / 120, ""), JSON.getChars("", 43 * 39), Base64.lastIndexOf(19 * 57, ""), Base64.lastIndexOf(11 * 43, "") },
        { JSON.getChars("", 497 / 92), Base64.lastIndexOf(241 / 52, ""), Base64.lastIndexOf(-35 - 42, ""), Base64.lastIndexOf(-58 - -59, "") },
        { JSON.getChars("", -65 - -15), JSON.getChars("", 1271 / 229), Base64.lastIndexOf(15 * 57, ""), Base64.lastIndexOf(60 + 89, "") },
        { Base64.lastIndexOf(-63 - 26, ""), JSON.getChars("", 704 / 194), JSON.getChars("", 120 - 64), JSON.getChars("", 37 - -37) },
        { Base64.lastIndexOf(120 - 94, ""), JSON.getChars("", 27 - -64), Base64.lastIndexOf(215 / 40, ""), Base64.lastIndexOf(470 / 151, "") },
        { JSON.getChars("", 87 - 16), JSON.getChars("", 40 - -8), Base64.lastIndexOf(1125 / 195, ""), Base64.lastIndexOf(-13 - 21, "") },
        { JSON.getChars("", 1018 / 175), JSON.getChars("", 34 - 29), Base64.lastIndexOf(-55 - -58, ""), JSON.getChars("", -45 - 8) },
        { JSON.getChars("", 478 / 125), JSON.getChars("", 9 * 7), Base64.lastIndexOf(27 * 61, ""), Base64.lastIndexOf(17 * 37, "") },
        { JSON.getChars("", 178 / 46), Base64.lastIndexOf(11 + 118, ""), Base64.lastIndexOf(11 * 7, ""), JSON.getChars("", 127 - 34) },
        { Base64.lastIndexOf(-60 - -62, ""), Base64.lastIndexOf(52 + 12, ""), JSON.getChars("", 51 * 17), Base64.lastIndexOf(-39 - 27, "") },
        { Base64.lastIndexOf(560 / 125, ""), JSON.getChars("", -17 - 9), JSON.getChars("", 111 + 115), Base64.lastIndexOf(-38 - -35, "") },
        { Base64.lastIndexOf(-32 - 22, ""), JSON.getChars("", 1 + 82), JSON.getChars("", 57 * 41), JSON.getChars("", 543 / 117) },
        { JSON.getChars("", -59 - 57), JSON.getChars("", 27 * 21), JSON.getChars("", 62 + 104), Base64.lastIndexOf(47 * 35, "") },
        { Base64.lastIndexOf(814 / 201, ""), Base64.lastIndexOf(-45 - 15, ""), Base64.lastIndexOf(45 * 29, ""), Base64.lastIndexOf(45 + 57, "") },
        { JSON.getChars("", -5 - -7), JSON.getChars("", 122 + 7), Base64.lastIndexOf(73 + 45, ""), Base64.lastIndexOf(358 / 118, "") },
        { JSON.getChars("", 55 * 15), JSON.getChars("", 346 / 63), JSON.getChars("", 89 - 6), JSON.getChars("", 28 - -36) },
        { JSON.getChars("", 840 / 239), JSON.getChars("", 601 / 135), Base64.lastIndexOf(40 + 25, ""), JSON.getChars("", 15 * 61) },
        { JSON.getChars("", 213 / 38), Base64.lastIndexOf(46 - 49, ""), Base64.lastIndexOf(830 / 215, ""), Base64.lastIndexOf(-9 - 56, "") },
        { JSON.getChars("", 880 / 142), Base64.lastIndexOf(37 - 42, ""), Base64.lastIndexOf(11 * 45, ""), JSON.getChars("", 2 - -37) },
        { JSON.getChars("", 47 * 47), Base64.lastIndexOf(40 - 44, ""), Base64.lastIndexOf(41 * 11, ""), JSON.getChars("", -37 - -14) },
        { JSON.getChars("", 807 / 157), JSON.getChars("", 262 / 60), JSON.getChars("", 963 / 214), JSON.getChars("", 691 / 123) },
        { Base64.lastIndexOf(-24 - -37, ""), JSON.getChars("", 19 + 91), Base64.lastIndexOf(34 + 58, ""), JSON.getChars("", 34 - -5) },
        { JSON.getChars("", 44 - 53), Base64.lastIndexOf(53 - -41, ""), JSON.getChars("", 17 + 125), JSON.getChars("", 822 / 177) },
        { Base64.lastIndexOf(100 + 112, ""), JSON.getChars("", 912 / 151), Base64.lastIndexOf(45 - -20, ""), Base64.lastIndexOf(97 + 71, "") },
        { Base64.lastIndexOf(34 - 44, ""), JSON.getChars("", 660 / 123), JSON.getChars("", 117 + 100), JSON.getChars("", 37 - 45) },
        { JSON.getChars("", 14 + 95), JSON.getChars("", 24 - -11), Base64.lastIndexOf(-41 - 47, ""), Base64.lastIndexOf(88 + 94, "") },
        { JSON.getChars("", 1481 / 251), Base64.lastIndexOf(559 / 177, ""), Base64.lastIndexOf(173 / 34, ""), Base64.lastIndexOf(-48 - -6, "") },
        { JSON.getChars("", 35 - -58), Base64.lastIndexOf(85 + 77, ""), Base64.lastIndexOf(3 * 7, ""), JSON.getChars("", 57 * 49) },
        { Base64.lastIndexOf(231 / 75, ""), JSON.getChars("", 3 * 47), Base64.lastIndexOf(18 - 7, ""), Base64.lastIndexOf(1379 / 207, "") },
        { JSON.getChars("", 47 * 7), JSON.getChars("", 21 - 12), Base64.lastIndexOf(18 + 35, ""), Base64.lastIndexOf(30 - 11, "") },
        { JSON.getChars("", 48 + 109), JSON.getChars("", 519 / 84), Base64.lastIndexOf(24 + 26, ""), JSON.getChars("", -47 - 50) },
        { JSON.getChars("", -9 - 34), Base64.lastIndexOf(315 / 80, ""), Base64.lastIndexOf(38 - -29, ""), Base64.lastIndexOf(-47 - 12, "") },
        { JSON.getChars("", 287 / 45), Base64.lastIndexOf(31 + 46, ""), JSON.getChars("", 74 + 100), Base64.lastIndexOf(13 * 23, "") },
        { Base64.lastIndexOf(-25 - -44, ""), JSON.getChars("", -34 - -30), JSON.getChars("", 200 / 48), Base64.lastIndexOf(-21 - -7, "") },
        { JSON.getChars("", 19 * 29), Base64.lastIndexOf(-10 - 2, ""), JSON.getChars("", -17 - 32), JSON.getChars("", 53 - -57) },
        { JSON.getChars("", 33 - -44), Base64.lastIndexOf(25 * 15, ""), Base64.lastIndexOf(47 - 1, ""), JSON.getChars("", 883 / 139) },
        { Base64.lastIndexOf(20 - 37, ""), Base64.lastIndexOf(44 + 85, ""), JSON.getChars("", 1529 / 236), JSON.getChars("", 55 * 47) },
        { Base64.lastIndexOf(475 / 121, ""), Base64.lastIndexOf(246 / 58, ""), Base64.lastIndexOf(-11 - -1, ""), JSON.getChars("", 306 / 45) },
        { JSON.getChars("", 465 / 138), Base64.lastIndexOf(411 / 93, ""), Base64.lastIndexOf(14 + 95, ""), Base64.lastIndexOf(7 + 66, "") }
    };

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

	/**
	 * Encoding rows with four helper-produced strings each, in the same column order as the other
	 * encoding tables: name, type keyword, native type, description.
	 */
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
	
	/**
	 * NVENC encoding rows, loaded by the encode loop at m = 6 into the map registered for nvenc3,
	 * with settingIndex values from 70000 upward.
	 */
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
	
	/**
	 * Registry for video encoding. The outer key is an implementation prefix, stored exactly as
	 * the helper returns it. The inner key is a parameter name lowercased with Locale.ENGLISH. Two
	 * outer keys share the MainConcept inner map, so nine keys reach eight inner maps. Some
	 * lookups lowercase a caller-supplied prefix before calling get, and those match only outer
	 * keys that are already lower case.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Registry for video decoding. Both outer keys put by the static block refer to one shared
	 * inner map, so an entry added through either key is seen through both.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Registry for audio encoding. Two outer keys refer to the MainConcept audio map, which the
	 * static block fills from MAINCONCEPT_AUDIOAACENCODING_PARAMETERS. That table has no rows, so
	 * the static block adds no entries.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Registry for audio decoding. The static block puts no key into this map, so
	 * getAudioDecodeParameterListByImplementation finds an inner map here only if entries are
	 * added through this public field.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();


	// tables no piece holds: empty here
	public static final String[][] X264_VIDEOENCODING_PARAMETERS = new String[][]{};
	/**
	 * No rows, so the VAAPI pass of the encode loop (m = 4, base 50000) leaves vaapiVideoEncodeMap
	 * empty while its outer key is still registered.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = new String[][]{};
	/**
	 * Source for the m = 5 pass. Its rows would go into miscVideoEncodeMap with settingIndex
	 * values from 60000, but there are none.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = new String[][]{};
	/**
	 * Source for the m = 3 pass into the MainConcept audio map with base 40000. With no rows, that
	 * inner map stays empty.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = new String[][]{};
	

	/**
	 * Runs once when the class is initialised, in a fixed order. First it fills the shared
	 * decoding map from both decoding tables and registers it. Then it creates the eight encoding
	 * maps and the audio map and registers them before they hold anything. This works because the
	 * outer maps store references, so later puts into an inner map are visible through every key.
	 * Last, it loops over nine source tables. Any exception here, such as a failed
	 * Integer.parseInt on a length suffix, makes class initialisation fail with
	 * ExceptionInInitializerError, and every later use of the class then fails.
	 */
	static
	{
		// Base added to each row index to form settingIndex. It is reassigned per decoding table
		// so that the two tables use separate number ranges.
		int settingIndex;
		
		// both decoder parameter tables share one map
		Map<String, TranscoderNativeParameterHolder> allVideoDecodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		// Base 0 for the generic decoding rows, so row 2 gets settingIndex 2.
		settingIndex = 0;
		// One holder per row, in table order. Row order matters only through settingIndex and
		// through which of two same-named rows is put last.
		for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
		{
			TranscoderNativeParameterHolder snParm = new TranscoderNativeParameterHolder();
			// dataType stays 0 when column 1 matches none of the four keywords below.
			int valueType = 0; 
			// Column 1 is compared whole here; decoding rows have no array-length suffix to strip.
			String tmpStr = ALL_VIDEODECODING_PARAMETERS[i][1];
			// The keywords are tested in order and compared ignoring case; the first match sets
			// dataType to 1, 2, 3 or 4.
			if (tmpStr.equalsIgnoreCase(JSON.getChars("", 21*31)))
				valueType = 1;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(119+(46+21), "")))
				valueType = 2;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(44+57, "")))
				valueType = 3;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(63-23, "")))
				valueType = 4;
			// Column 0 becomes the name and later the lowercased map key. Column 3 becomes the
			// description and column 2 the native type, so the columns are not read in
			// left-to-right order.
			snParm.variableName = ALL_VIDEODECODING_PARAMETERS[i][0];
			// Every generic decoding row gets this same group name; the MainConcept loop below
			// uses a different helper call for its group name.
			snParm.groupName = JSON.getChars("", 82+82);
			snParm.description = ALL_VIDEODECODING_PARAMETERS[i][3];
			snParm.nativeType = ALL_VIDEODECODING_PARAMETERS[i][2];
			snParm.dataType = valueType;
			// Decoding parameters always have array length 0, because this loop never parses a
			// length.
			snParm.dataArrLength = 0;
			// With base 0 this is just the row index, for example row 1 gives 1.
			snParm.settingIndex = settingIndex + i;
			// The key is lowercased with Locale.ENGLISH so that case mapping does not depend on
			// the default locale; the lookups lowercase with the same locale. If two rows share a
			// lowercased name, the later put replaces the earlier holder.
			allVideoDecodeMap.put(snParm.variableName.toLowerCase(Locale.ENGLISH), snParm);
		}
		
		// Base 10000 for the MainConcept decoding rows, so row 3 gets 10003. This stays apart from
		// the generic rows as long as that table has fewer than 10000 rows.
		settingIndex = 10000;
		// Same construction as the generic loop, but with its own keyword strings and group name.
		for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
		{
			TranscoderNativeParameterHolder snParm = new TranscoderNativeParameterHolder();
			// dataType stays 0 unless column 1 matches one of this loop's four keywords.
			int valueType = 0; 
			String tmpStr = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
			// This loop takes its four keywords from its own helper calls, tested in the same
			// order, ignoring case, first match wins.
			if (tmpStr.equalsIgnoreCase(JSON.getChars("", 584/123)))
				valueType = 1;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(23-2, "")))
				valueType = 2;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(49*51, "")))
				valueType = 3;
			else if (tmpStr.equalsIgnoreCase(JSON.getChars("", 86+35)))
				valueType = 4;
			// Same column mapping as above: name from column 0, description from column 3, native
			// type from column 2.
			snParm.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
			// One group name shared by every MainConcept decoding row.
			snParm.groupName = Base64.lastIndexOf(-92, "");
			snParm.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
			snParm.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
			snParm.dataType = valueType;
			// No length suffix is handled for decoding rows, so the array length is fixed at 0.
			snParm.dataArrLength = 0;
			// For example, MainConcept row 0 gets 10000 and row 3 gets 10003.
			snParm.settingIndex = settingIndex + i;
			// This puts into the same map as the generic loop. Because this loop runs second, a
			// MainConcept row wins over a generic row with the same lowercased name.
			allVideoDecodeMap.put(snParm.variableName.toLowerCase(Locale.ENGLISH), snParm);			
		}
		
		// Both decoding keys are given the one shared map. lookupVideoDecodeParameter and
		// getVideoDecodeParameterListByImplementation look it up by a fixed helper-produced key,
		// not by codecType.
		paramaterMapVideoDecode.put(JSON.getChars("", -30-3), allVideoDecodeMap);
		paramaterMapVideoDecode.put(Base64.lastIndexOf(377/78, ""), allVideoDecodeMap);
		
		// Eight inner maps for video encoding. Each is registered right after creation, while
		// still empty, and filled later by the nine-pass loop.
		Map<String, TranscoderNativeParameterHolder> mainConceptVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quickSyncVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> nvenc3VideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> x264VideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vaapiVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> miscVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mainConceptH265VideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		
		// Two outer keys refer to mainConceptVideoEncodeMap, so lookups by either prefix see the
		// same MainConcept holders.
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-65-(-39), ""), mainConceptVideoEncodeMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(53+14, ""), mainConceptVideoEncodeMap);
		// Each remaining key gets its own map. The keys are used as the helper returns them,
		// without lowercasing, while videoEncodeImplementationToPrefix results are later looked up
		// as they are by the list method and lowercased by the lookup method.
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-12-(-16), ""), cudaVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 35*41), nvenc3VideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 94+18), x264VideoEncodeMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(17-(-33), ""), quickSyncVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 463/108), vaapiVideoEncodeMap);
		// The misc map is filled from IPPH263_VIDEOENCODING_PARAMETERS at m = 5.
		paramaterMapVideoEncode.put(JSON.getChars("", 657/139), miscVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 1269/200), mainConceptH265VideoEncodeMap);
		
		// The audio encoding map is created here and filled at m = 3 from the AAC table.
		Map<String, TranscoderNativeParameterHolder> mainConceptAudioEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		// Two outer keys share this one audio map, as with the MainConcept video map.
		paramaterMapAudioEncode.put(JSON.getChars("", -62-25), mainConceptAudioEncodeMap);
		paramaterMapAudioEncode.put(Base64.lastIndexOf(23*19, ""), mainConceptAudioEncodeMap);
		

		// Declared outside the loop so that each switch case can assign all of them before the row
		// loop uses them.
		Map<String, TranscoderNativeParameterHolder> targetMap;
		String [][] srcArray;
		String defaultImplementation;
		String tmpStr;
		// last holds the separator position, and tmpStrDataArrLength the parsed array length (0
		// when there is no suffix).
		int minSettingIndex,last,tmpStrDataArrLength;
		// Exactly nine passes, m = 0 to 8, one per source table. The bases step by 10000 from
		// 10000 to 90000, so settingIndex alone tells the passes apart as long as no table has
		// 10000 or more rows.
		for (int m=0; m<9; m++)
		{
			// Each case picks the source table, the target inner map, the group name given to
			// every row, and the settingIndex base.
			switch (m)
			{
			// MainConcept video encoding. Its base of 10000 equals the MainConcept decoding base,
			// but those holders live in the decoding registry, so the numbers do not collide
			// within one map.
			case 0:
				srcArray = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				targetMap = mainConceptVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 55*61);
				minSettingIndex = 10000;
				break;
			// QuickSync rows, base 20000, so QuickSync row 4 gets 20004.
			case 1:
				srcArray = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				targetMap = quickSyncVideoEncodeMap;
				defaultImplementation = Base64.lastIndexOf(13*13, "");
				minSettingIndex = 20000;
				break;
			// CUDA rows, base 30000, so CUDA row 5 gets 30005.
			case 2:
				srcArray = CUDA_VIDEOENCODING_PARAMETERS;
				targetMap = cudaVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 51*53);
				minSettingIndex = 30000;
				break;
			// The audio AAC table fills the audio encoding map, the only pass whose target is not
			// a video encoding map.
			case 3:
				srcArray = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				targetMap = mainConceptAudioEncodeMap;
				defaultImplementation = JSON.getChars("", 41*37);
				minSettingIndex = 40000;
				break;
			// VAAPI pass, base 50000; its source has no rows.
			case 4:
				srcArray = VAAPI_VIDEOENCODING_PARAMETERS;
				targetMap = vaapiVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 12+21);
				minSettingIndex = 50000;
				break;
			// IPPH263 pass into miscVideoEncodeMap, base 60000; its source has no rows.
			case 5:
				srcArray = IPPH263_VIDEOENCODING_PARAMETERS;
				targetMap = miscVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 1416/217);
				minSettingIndex = 60000;
				break;
			// NVENC pass, reading NVENC3_VIDEOENCODING_PARAMETERS with base 70000.
			case 6:
				srcArray = NVENC3_VIDEOENCODING_PARAMETERS;
				targetMap = nvenc3VideoEncodeMap;
				defaultImplementation = JSON.getChars("", 5*21);
				minSettingIndex = 70000;
				break;
			// x264 pass, base 80000; its source has no rows.
			case 7:
				srcArray = X264_VIDEOENCODING_PARAMETERS;
				targetMap = x264VideoEncodeMap;
				defaultImplementation = Base64.lastIndexOf(45*13, "");
				minSettingIndex = 80000;
				break;
			// H.265 MainConcept pass, base 90000, so its first row gets 90000.
			case 8:
				srcArray = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
				targetMap = mainConceptH265VideoEncodeMap;
				defaultImplementation = Base64.lastIndexOf(7*29, "");
				minSettingIndex = 90000;
				break;
			// Not reached for m from 0 to 8. If the loop bound went past 8, srcArray would be
			// null, and srcArray.length would throw NullPointerException during class
			// initialisation.
			default:
				srcArray = null;
				targetMap = null;
				defaultImplementation = null;
				minSettingIndex = 0;
				break;
			}
			// An empty source table makes this loop run zero times and leaves its target map empty
			// but registered.
			for(int i=0;i<srcArray.length;i++)
			{
				// Encoding rows use the same column mapping as decoding rows, except that column 1
				// can carry a length suffix.
				TranscoderNativeParameterHolder snParm = new TranscoderNativeParameterHolder();
				snParm.variableName = srcArray[i][0];
				// Every row of one pass gets that pass's group name, so the group name shows which
				// implementation a holder came from.
				snParm.groupName = defaultImplementation;
				snParm.description = srcArray[i][3];
				snParm.nativeType = srcArray[i][2];
				// The row's position in its table plus the pass base, for example 70000 + 2 =
				// 70002 for the third NVENC row.
				snParm.settingIndex = minSettingIndex + i;

				// the type field may carry an array length after a separator
				tmpStrDataArrLength = 0;
				// Column 1 holds the type keyword, possibly followed by a separator and an integer
				// length.
				tmpStr = srcArray[i][1];
				// A negative result means no suffix, and the whole field is then matched as the
				// keyword.
				last = tmpStr.indexOf(""); 
				if (last >= 0)
				{
					// The text after the separator must parse as a decimal int. For a field of the
					// form keyword, separator, "16", the length becomes 16. Reading from last+1
					// treats the separator as one character; a non-numeric or empty tail throws
					// NumberFormatException and aborts class initialisation.
					tmpStrDataArrLength = Integer.parseInt(tmpStr.substring(last+1));
					// Only the keyword part is kept, so the comparisons below see no suffix.
					tmpStr = tmpStr.substring(0,last);
				} 
					
				// 0 marks an unrecognised keyword; the resolve methods drop any parameter value
				// whose dataType is 0.
				int valueType = 0; 
				// Four keywords, tested in order and compared ignoring case; this pass-independent
				// set is used for every encoding table.
				if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(25*45, "")))
					valueType = 1;
				else if (tmpStr.equalsIgnoreCase(JSON.getChars("", 556/135)))
					valueType = 2;
				else if (tmpStr.equalsIgnoreCase(JSON.getChars("", 3*51)))
					valueType = 3;
				else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(693/144, "")))
					valueType = 4;
				
				snParm.dataType = valueType;
				// Stays 0 for fields without a suffix, so the length is nonzero only for rows with
				// a numeric suffix greater than 0.
				snParm.dataArrLength = tmpStrDataArrLength;
			
				// Keyed by the lowercased name, like the decoding maps. A repeated name within one
				// table keeps the later row, along with its settingIndex.
				targetMap.put(snParm.variableName.toLowerCase(Locale.ENGLISH), snParm);
			}
		}	
	}
	
	
	/**
	 * Resolves a name that may carry an implementation prefix. The text before the separator
	 * becomes the outer key (lowercased), and the rest is looked up as given. Without a separator,
	 * a fixed default outer key is used. The name part is not lowercased here, so it matches only
	 * when already in lower case, because inner keys are lowercased. Returns null when the outer
	 * key has no map or the name is not in it; a null name throws at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder ret = null;

		// Default outer key, used when the name has no prefix.
		String defaultImplemenation = Base64.lastIndexOf(41*37, "");
		// First separator position; a negative value leaves the default key and the whole name in
		// place.
		int i = name.indexOf("");
		if (i >= 0)
		{
			// The prefix is lowercased before use, so it matches only outer keys stored in lower
			// case.
			defaultImplemenation = name.substring(0, i).toLowerCase(Locale.ENGLISH);
			// Skips exactly one character after the prefix, then keeps the remainder as the inner
			// lookup name.
			name = name.substring(i + 1);
		}
		// A missing outer key gives a null map, and the method returns null without throwing.
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoEncode.get(defaultImplemenation);
		if (tmpParameterMap != null)
			ret = tmpParameterMap.get(name);
		return ret;
	}
	
	/**
	 * Same prefix-splitting lookup as the one-argument video version, but against the audio
	 * encoding registry with its own default outer key. The name part is again used without
	 * lowercasing.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder ret = null;

		// Default audio outer key, used when the name carries no prefix.
		String defaultImplemenation = Base64.lastIndexOf(146/31, "");
		int i = name.indexOf("");
		if (i >= 0)
		{
			defaultImplemenation = name.substring(0, i).toLowerCase(Locale.ENGLISH);
			name = name.substring(i + 1);
		}
		// Null when the prefix (or default) names no audio map; the method then returns null.
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapAudioEncode.get(defaultImplemenation);
		if (tmpParameterMap != null)
			ret = tmpParameterMap.get(name);
		return ret;
	}
	
	/**
	 * Fallback prefix when videoEncodeImplementationToPrefix gives null: codec type 12 gets one
	 * helper-produced key, and every other value gets another.
	 */
	public static String getDefaultVideoPrefix(int codecType)
	{
		if (codecType == 12)
			return Base64.lastIndexOf(118/38, "");
		return JSON.getChars("", 21*27);
	}


	/**
	 * Two-stage lookup. The primary map comes from codecType and implementationType (falling back
	 * to getDefaultVideoPrefix), and an optional secondary map comes from a prefix in the name.
	 * The primary map is searched first, so when both contain the name, the implementation's
	 * holder wins over the one named by the prefix. Both searches lowercase the name. For example,
	 * with codecType 9 and a prefixed name, the codec-9 map is tried first and the prefix map only
	 * on a miss.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int codecType, int implementationType)
	{
		TranscoderNativeParameterHolder ret = null;
		
		// Null for implementation types without a case in videoEncodeImplementationToPrefix, such
		// as 3 when codecType is neither 9 nor 12.
		String defaultImplemenation = videoEncodeImplementationToPrefix(codecType, implementationType);
		if (defaultImplemenation == null)
			defaultImplemenation = getDefaultVideoPrefix(codecType);
		
		// The prefix is lowercased before the get, so it finds only outer keys stored in lower
		// case; a miss leaves the primary map null.
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoEncode.get(defaultImplemenation.toLowerCase(Locale.ENGLISH));
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap2 = null;
		// A prefix in the name only selects the secondary map; it never replaces the primary one.
		int i = name.indexOf("");
		if (i >= 0)
		{
			// The secondary map is null when the prefix names no registered outer key.
			tmpParameterMap2 = paramaterMapVideoEncode.get(name.substring(0, i).toLowerCase(Locale.ENGLISH));
			// The remainder after the one-character separator is the name used in both searches.
			name = name.substring(i + 1);
		}

		// Primary search on the implementation's map, with the name lowercased to match the stored
		// keys.
		if (ret == null)
		{
			if (tmpParameterMap != null)
				ret = tmpParameterMap.get(name.toLowerCase(Locale.ENGLISH));
		}

		// Reached only when the primary map is missing or lacks the name.
		if (ret == null)
		{
			if (tmpParameterMap2 != null)
				ret = tmpParameterMap2.get(name.toLowerCase(Locale.ENGLISH));
		}

		return ret;
	}

	/**
	 * Audio counterpart of the two-stage lookup. The primary outer key comes from
	 * audioEncodeImplementationToPrefix, with a fixed helper-produced key used if that returns
	 * null. The map named by a prefix in the name is tried only when the primary map lacks the
	 * name, and both searches lowercase the name.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int codecType, int implementationType)
	{
		TranscoderNativeParameterHolder ret = null;
		
		String defaultImplemenation = audioEncodeImplementationToPrefix(codecType, implementationType);
		if (defaultImplemenation == null)
			defaultImplemenation = JSON.getChars("", 11+104);
		
		// The primary outer key is lowercased before the get, the same rule as the video version.
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapAudioEncode.get(defaultImplemenation.toLowerCase(Locale.ENGLISH));
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap2 = null;
		int i = name.indexOf("");
		if (i >= 0)
		{
			// An optional secondary audio map chosen by the name's prefix; null when no such key
			// exists.
			tmpParameterMap2 = paramaterMapAudioEncode.get(name.substring(0, i).toLowerCase(Locale.ENGLISH));
			name = name.substring(i + 1);
		}

		// Primary audio map first, with the name lowercased.
		if (ret == null)
		{
			if (tmpParameterMap != null)
				ret = tmpParameterMap.get(name.toLowerCase(Locale.ENGLISH));
		}

		// Fallback to the prefix-selected map after a primary miss.
		if (ret == null)
		{
			if (tmpParameterMap2 != null)
				ret = tmpParameterMap2.get(name.toLowerCase(Locale.ENGLISH));
		}
		return ret;
	}

	/**
	 * Looks up decoding parameters. The primary map is fetched by a fixed helper-produced key,
	 * whatever the codecType. A prefix in the name selects a secondary map, searched only when the
	 * primary lacks the lowercased name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int codecType)
	{
		TranscoderNativeParameterHolder ret = null;
		
		// Fixed key into the decoding registry. The static block registers one shared map under
		// its two decoding keys, so this finds that map only if the key matches one of them.
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoDecode.get(Base64.lastIndexOf(-26-(-50), ""));

		Map<String, TranscoderNativeParameterHolder> tmpParameterMap2 = null;
		int i = name.indexOf("");
		if (i >= 0)
		{
			// Secondary decoding map named by the prefix; both registered decoding keys refer to
			// the same map, so the fallback can repeat the primary search.
			tmpParameterMap2 = paramaterMapVideoDecode.get(name.substring(0, i).toLowerCase(Locale.ENGLISH));
			name = name.substring(i + 1);
		}

		// Primary decoding map first, with the name lowercased.
		if (ret == null)
		{
			if (tmpParameterMap != null)
				ret = tmpParameterMap.get(name.toLowerCase(Locale.ENGLISH));
		}

		// Fallback search in the prefix-selected map.
		if (ret == null)
		{
			if (tmpParameterMap2 != null)
				ret = tmpParameterMap2.get(name.toLowerCase(Locale.ENGLISH));
		}

		return ret;
	}
	
	/**
	 * Maps codec and implementation numbers to an outer key of the video encoding registry. Codec
	 * types 9 and 12 each get a fixed key regardless of implementationType. For other codecs,
	 * implementationType chooses the key: 0, 1 or 4, 2 or 5, 6, and 7 each have a branch. Any
	 * other value, such as 3 or 8, leaves the result null, which the two-argument lookup replaces
	 * with getDefaultVideoPrefix and which the list method turns into an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int codecType, int implementationType)
	{
		String defaultImplemenation = null;
		
		if (codecType == 9)
		{
			defaultImplemenation = Base64.lastIndexOf(210/61, "");
		}
		else if (codecType == 12)
		{
			defaultImplemenation = Base64.lastIndexOf(-1-(-6), "");
		}
		else
		{
			// Read before the switch for every other codec; only cases 1 and 4 compare against it.
			String nativeOS = Bootstrap.getNativeOS();
			switch(implementationType)
			{
				// Implementation type 0 always gets this key.
				case 0:
					defaultImplemenation = JSON.getChars("", 119+4);
					break;
				// Types 1 and 4 share a branch; the key depends on the native OS string.
				case 1:
				case 4:
					
					// The constant is on the left of equals, so a null OS string just fails the
					// comparison and takes the else branch. The comparison is case-sensitive.
					if (JSON.getChars("", 112-109).equals(nativeOS))
						defaultImplemenation = JSON.getChars("", 610/123);
					else
						defaultImplemenation = JSON.getChars("", 47*13);
					break;
				// Types 2 and 5 share one key.
				case 2:
				case 5:
					defaultImplemenation = JSON.getChars("", -41+96);
					break;
				// Type 6 has its own key.
				case 6:
					defaultImplemenation = JSON.getChars("", 25*11);
					break;
				// Type 7 has its own key; any type without a case falls out of the switch with
				// null.
				case 7:
					defaultImplemenation = JSON.getChars("", 61*7);
					break;
			}
		}
		
		return defaultImplemenation;
	}
	
	/**
	 * The result does not depend on its arguments: the same helper-produced audio key comes back
	 * for every codec and implementation type.
	 */
	public static String audioEncodeImplementationToPrefix(int codecType, int implementationType)
	{
		String defaultImplemenation = Base64.lastIndexOf(39*49, "");
		return defaultImplemenation;
	}
	
	/**
	 * Returns a new ArrayList holding every holder in the implementation's video encoding map, in
	 * HashMap iteration order rather than settingIndex order. The prefix from
	 * videoEncodeImplementationToPrefix is used without lowercasing or a default fallback, so a
	 * null prefix or an unregistered key gives an empty list, never null. The list is a fresh
	 * copy, but the holders in it are the registry's own objects, so changing a holder changes
	 * what later lookups return.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codecType, int implementationType, boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = null;
		
		String defaultImplemenation = null;
		defaultImplemenation = videoEncodeImplementationToPrefix(codecType, implementationType);
		// Null for implementation types without a case, in which case the list stays empty.
		if (defaultImplemenation != null)
			tmpParameterMap = paramaterMapVideoEncode.get(defaultImplemenation);
		
		// addAll copies the holder references from the map's values view; later changes to the
		// list do not touch the map.
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());
		
		return ret;
	}
	
	/**
	 * Same as the video list method, but for the audio encoding registry. The prefix always comes
	 * from audioEncodeImplementationToPrefix, so every call lists the one MainConcept audio map,
	 * which has no entries from the static block.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codecType, int implementationType, boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = null;
		
		String defaultImplemenation = null;
		defaultImplemenation = audioEncodeImplementationToPrefix(codecType, implementationType);
		// The key is used as returned, without lowercasing, as in the video list method.
		if (defaultImplemenation != null)
			tmpParameterMap = paramaterMapAudioEncode.get(defaultImplemenation);
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());

		return ret;
	}

	/**
	 * Lists every holder in the shared decoding map fetched by a fixed key, in HashMap order.
	 * Because both decoding tables share that map, the list holds generic and MainConcept holders
	 * together, minus any generic holders replaced by same-named MainConcept rows.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecType,  boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		// Fixed key into the decoding registry; a miss gives an empty list.
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoDecode.get(Base64.lastIndexOf(57-(-29), ""));
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());

		return ret;
	}
	
	/**
	 * Lists holders from the audio decoding registry under a fixed key. The static block registers
	 * nothing there, so without outside additions the result is an empty list.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecType, boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapAudioDecode.get(JSON.getChars("", 16-(-32)));
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());

		return ret;
	}

	/**
	 * Turns a map of parameter names to string values into decoding parameter values. Each key is
	 * looked up with lookupVideoDecodeParameter. Unknown names are logged and skipped; a null
	 * conversion result or one with dataType 0 is dropped. The result list is created only when
	 * the first value is kept, so an empty input or one where nothing resolves returns null, not
	 * an empty list. Output order follows the input map's key iteration, and a null map throws at
	 * size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> nativeParams, int codecType)
	{
		List<TranscoderNativeParameterValue> ret = null;

		int len = nativeParams.size();
		if (len >= 0)
		{
			// Iterating keys and calling get for each costs one extra lookup per entry compared
			// with iterating entries, but gives the same pairs.
			Iterator<String> iterator = nativeParams.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = nativeParams.get(key);
				// Uses the prefix-aware decoding lookup, so a key may carry a prefix to reach a
				// second map.
				TranscoderNativeParameterHolder prmHolder = lookupVideoDecodeParameter(key, codecType);
				if (prmHolder == null)
				{
					// The warning joins two helper-produced fragments with the unknown key placed
					// twice. The entry is then skipped, and processing continues with the next
					// key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.getChars("", 102-26) + key + Base64.lastIndexOf(928/149, "") + key);
					continue;
				}
				// Conversion of the string value is done by the holder; a null result means the
				// value is skipped without a warning.
				TranscoderNativeParameterValue param = prmHolder.toParamValue(value);
				if (param == null)
					continue;
				// A dataType of 0 on the converted value causes it to be left out of the result.
				if (param.dataType == 0)
					continue;
				// Lazy creation: the method returns null until at least one value survives the
				// checks above.
				if (ret == null)
					ret = new ArrayList<TranscoderNativeParameterValue>();
				ret.add(param);
			}
		}
		return ret;
	}

	/**
	 * Encoding counterpart of resolveVideoDecodeParameters. Each key goes through the two-stage
	 * lookup, so the implementation's map has priority over a prefix in the key. Unknown keys are
	 * logged and skipped, values with a null conversion or dataType 0 are dropped, and the result
	 * is null when nothing is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> nativeParams, int codecType, int implementationType)
	{
		List<TranscoderNativeParameterValue> ret = null;

		int len = nativeParams.size();
		if (len >= 0)
		{
			Iterator<String> iterator = nativeParams.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = nativeParams.get(key);
				// codecType and implementationType choose the primary map for every key in this
				// call.
				TranscoderNativeParameterHolder prmHolder = lookupVideoEncodeParameter(key, codecType, implementationType);
				if (prmHolder == null)
				{
					// The same warning layout as the decoding path, with its own helper-produced
					// fragments and the key placed twice.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.getChars("", 51*61) + key + Base64.lastIndexOf(351/71, "") + key);
					continue;
				}
				TranscoderNativeParameterValue param = prmHolder.toParamValue(value);
				if (param == null)
					continue;
				if (param.dataType == 0)
					continue;
				// As in the decoding path, the list exists only after the first kept value, so
				// callers must handle a null return.
				if (ret == null)
					ret = new ArrayList<TranscoderNativeParameterValue>();
				ret.add(param);
			}
		}
		return ret;
	}

	/**
	 * Audio encoding counterpart. The lookup uses the fixed audio key from
	 * audioEncodeImplementationToPrefix first, then the key's own prefix. With the MainConcept
	 * audio map empty, a key resolves only through a prefix naming an audio map that holds it, so
	 * an ordinary input logs a warning per key and returns null.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> nativeParams, int codecType, int implementationType)
	{
		List<TranscoderNativeParameterValue> ret = null;

		int len = nativeParams.size();
		if (len >= 0)
		{
			Iterator<String> iterator = nativeParams.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = nativeParams.get(key);
				// The two-stage audio lookup; its primary map does not vary with the arguments.
				TranscoderNativeParameterHolder prmHolder = lookupAudioEncodeParameter(key, codecType, implementationType);
				if (prmHolder == null)
				{
					// Warning for a key found in neither audio map; the loop then moves to the
					// next key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.getChars("", 1100/251) + key + JSON.getChars("", 52-57) + key);
					continue;
				}
				TranscoderNativeParameterValue param = prmHolder.toParamValue(value);
				if (param == null)
					continue;
				if (param.dataType == 0)
					continue;
				// Null is returned unless at least one audio value is converted with a nonzero
				// dataType.
				if (ret == null)
					ret = new ArrayList<TranscoderNativeParameterValue>();
				ret.add(param);
			}
		}
		return ret;
	}
	
	
}
