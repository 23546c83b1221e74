/*
 * Maps CEA-608 extended data service (XDS) command codes and program type codes to strings through
 * two static lookups. The command codes are 16-bit values: the high byte selects a group (current
 * program, future program, channel, miscellaneous, public service) and the low byte selects the
 * item within it. The program type codes are single values from 0x20 to 0x7f. getXDSCommandString
 * masks its code before matching, while getProgamTypeAsString matches its argument as given.
 * Neither keeps state, and every branch, fallbacks included, gets its string by calling
 * JSON.getChars or Base64.lastIndexOf with a fixed int.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static constants and static methods, so there is no instance state and no required
 * order between calls to the two lookups.
 */
public class CEA608XDSUtils
{
	/**
	 * Current-program codes use high byte 0x01 and the low byte picks the item, so 0x0103 is the
	 * program name. The future block below repeats these low bytes under 0x03, and the lookup
	 * relies on each full value being distinct.
	 */
	public static final short CMD_CURRENT_PROGRAM_ID = 0x0101;
	public static final short CMD_CURRENT_SHOW_LENGTH = 0x0102;
	public static final short CMD_CURRENT_PROGRAM_NAME = 0x0103;
	public static final short CMD_CURRENT_PROGRAM_TYPE = 0x0104;
	public static final short CMD_CURRENT_CONTENT_ADVISORY = 0x0105;
	public static final short CMD_CURRENT_AUDIO_SERVICES = 0x0106;
	public static final short CMD_CURRENT_CAPTION_SERVICES = 0x0107;
	public static final short CMD_CURRENT_COPY_CONTROL = 0x0108;
	public static final short CMD_CURRENT_RESERVED = 0x0109;
	/**
	 * Low bytes 0x0a and 0x0b are skipped here, as are 0x0e and 0x0f after the composite packets;
	 * getXDSCommandString has no case for them, so a masked 0x010a reaches its default branch.
	 */
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x010c;
	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x010d;
	/**
	 * The eight description rows use consecutive low bytes, with row n at 0x0f + n, so row 1 is
	 * 0x0110 and row 8 is 0x0117.
	 */
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x0110;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x0111;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x0112;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x0113;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x0114;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x0115;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x0116;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x0117;
	
	/**
	 * Each future-program code equals the matching current-program code plus 0x0200, e.g.
	 * CMD_CURRENT_PROGRAM_TYPE 0x0104 and CMD_FUTURE_PROGRAM_TYPE 0x0304, with the same gaps at
	 * low bytes 0x0a, 0x0b, 0x0e and 0x0f.
	 */
	public static final short CMD_FUTURE_PROGRAM_ID = 0x0301;
	public static final short CMD_FUTURE_SHOW_LENGTH = 0x0302;
	public static final short CMD_FUTURE_PROGRAM_NAME = 0x0303;
	public static final short CMD_FUTURE_PROGRAM_TYPE = 0x0304;
	public static final short CMD_FUTURE_CONTENT_ADVISORY = 0x0305;
	public static final short CMD_FUTURE_AUDIO_SERVICES = 0x0306;
	public static final short CMD_FUTURE_CAPTION_SERVICES = 0x0307;
	public static final short CMD_FUTURE_COPY_CONTROL = 0x0308;
	public static final short CMD_FUTURE_RESERVED = 0x0309;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x030c;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x030d;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x0310;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x0311;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x0312;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x0313;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x0314;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x0315;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x0316;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x0317;
	
	/**
	 * Channel codes sit under high byte 0x05 with low bytes 0x01 through 0x04.
	 */
	public static final short CMD_CHANNEL_NETWORK_NAME = 0x0501;
	public static final short CMD_CHANNEL_CALL_LETTERS = 0x0502;
	public static final short CMD_CHANNEL_TAPE_DELAY = 0x0503;
	public static final short CMD_CHANNEL_TSID = 0x0504;
	
	/**
	 * Miscellaneous codes use high byte 0x07; the low bytes run 0x01 to 0x04 and then jump to 0x40
	 * to 0x43 for the four entries starting at CMD_MISC_OOB_CHANNEL_INFO.
	 */
	public static final short CMD_MISC_TIME_OF_DAY = 0x0701;
	public static final short CMD_MISC_IMPULSE_CAPTURE_ID = 0x0702;
	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703;
	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x0704;
	public static final short CMD_MISC_OOB_CHANNEL_INFO = 0x0740;
	public static final short CMD_MISC_CHANNEL_MAP_POINTER = 0x0741;
	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x0742;
	public static final short CMD_MISC_CHANNEL_MAP_PACKET = 0x0743;
	
	/**
	 * Public service codes use high byte 0x09, so the group high bytes in this class are all odd:
	 * 0x01, 0x03, 0x05, 0x07 and 0x09.
	 */
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;
	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x0902;

	/**
	 * Program type codes are single values, not group-and-item pairs, and each value from 0x20
	 * through 0x7f appears exactly once, 96 in all, leaving no spare value inside the range.
	 * getProgamTypeAsString has one case per constant and matches them without masking.
	 */
	public static final short PROGRAM_TYPE_EDUCATION = 0x20;
	public static final short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public static final short PROGRAM_TYPE_MOVIE = 0x22;
	public static final short PROGRAM_TYPE_NEWS = 0x23;
	public static final short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public static final short PROGRAM_TYPE_SPORTS = 0x25;
	public static final short PROGRAM_TYPE_OTHER = 0x26;
	public static final short PROGRAM_TYPE_ACTION = 0x27;
	public static final short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public static final short PROGRAM_TYPE_ANIMATED = 0x29;
	public static final short PROGRAM_TYPE_ANTHOLOGY = 0x2a;
	public static final short PROGRAM_TYPE_AUTOMOBILE = 0x2b;
	public static final short PROGRAM_TYPE_AWARDS = 0x2c;
	public static final short PROGRAM_TYPE_BASEBALL = 0x2d;
	public static final short PROGRAM_TYPE_BASKETBALL = 0x2e;
	public static final short PROGRAM_TYPE_BULLETIN = 0x2f;
	public static final short PROGRAM_TYPE_BUSINESS = 0x30;
	public static final short PROGRAM_TYPE_CLASSICAL = 0x31;
	public static final short PROGRAM_TYPE_COLLEGE = 0x32;
	public static final short PROGRAM_TYPE_COMBAT = 0x33;
	public static final short PROGRAM_TYPE_COMEDY = 0x34;
	public static final short PROGRAM_TYPE_COMMENTARY = 0x35;
	public static final short PROGRAM_TYPE_CONCERT = 0x36;
	public static final short PROGRAM_TYPE_CONSUMER = 0x37;
	public static final short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public static final short PROGRAM_TYPE_CRIME = 0x39;
	public static final short PROGRAM_TYPE_DANCE = 0x3a;
	public static final short PROGRAM_TYPE_DOCUMENTARY = 0x3b;
	public static final short PROGRAM_TYPE_DRAMA = 0x3c;
	public static final short PROGRAM_TYPE_ELEMENTARY = 0x3d;
	public static final short PROGRAM_TYPE_EROTICA = 0x3e;
	public static final short PROGRAM_TYPE_EXERCISE = 0x3f;
	public static final short PROGRAM_TYPE_FANTASY = 0x40;
	public static final short PROGRAM_TYPE_FARM = 0x41;
	public static final short PROGRAM_TYPE_FASHION = 0x42;
	public static final short PROGRAM_TYPE_FICTION = 0x43;
	public static final short PROGRAM_TYPE_FOOD = 0x44;
	public static final short PROGRAM_TYPE_FOOTBALL = 0x45;
	public static final short PROGRAM_TYPE_FOREIGN = 0x46;
	public static final short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public static final short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public static final short PROGRAM_TYPE_GARDEN = 0x49;
	public static final short PROGRAM_TYPE_GOLF = 0x4a;
	public static final short PROGRAM_TYPE_GOVERNMENT = 0x4b;
	public static final short PROGRAM_TYPE_HEALTH = 0x4c;
	public static final short PROGRAM_TYPE_HIGH_SCHOOL = 0x4d;
	public static final short PROGRAM_TYPE_HISTORY = 0x4e;
	public static final short PROGRAM_TYPE_HOBBY = 0x4f;
	public static final short PROGRAM_TYPE_HOCKEY = 0x50;
	public static final short PROGRAM_TYPE_HOME = 0x51;
	public static final short PROGRAM_TYPE_HORROR = 0x52;
	public static final short PROGRAM_TYPE_INFORMATION = 0x53;
	public static final short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public static final short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public static final short PROGRAM_TYPE_INTERVIEW = 0x56;
	public static final short PROGRAM_TYPE_LANGUAGE = 0x57;
	public static final short PROGRAM_TYPE_LEGAL = 0x58;
	public static final short PROGRAM_TYPE_LIVE = 0x59;
	public static final short PROGRAM_TYPE_LOCAL = 0x5a;
	public static final short PROGRAM_TYPE_MATH = 0x5b;
	public static final short PROGRAM_TYPE_MEDICAL = 0x5c;
	public static final short PROGRAM_TYPE_MEETING = 0x5d;
	public static final short PROGRAM_TYPE_MILITARY = 0x5e;
	public static final short PROGRAM_TYPE_MINISERIES = 0x5f;
	public static final short PROGRAM_TYPE_MUSIC = 0x60;
	public static final short PROGRAM_TYPE_MYSTERY = 0x61;
	public static final short PROGRAM_TYPE_NATIONAL = 0x62;
	public static final short PROGRAM_TYPE_NATURE = 0x63;
	public static final short PROGRAM_TYPE_POLICE = 0x64;
	public static final short PROGRAM_TYPE_POLITICS = 0x65;
	public static final short PROGRAM_TYPE_PREMIER = 0x66;
	public static final short PROGRAM_TYPE_PRERECORDED = 0x67;
	public static final short PROGRAM_TYPE_PRODUCT = 0x68;
	public static final short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public static final short PROGRAM_TYPE_PUBLIC = 0x6a;
	public static final short PROGRAM_TYPE_RACING = 0x6b;
	public static final short PROGRAM_TYPE_READING = 0x6c;
	public static final short PROGRAM_TYPE_REPAIR = 0x6d;
	public static final short PROGRAM_TYPE_REPEAT = 0x6e;
	public static final short PROGRAM_TYPE_REVIEW = 0x6f;
	public static final short PROGRAM_TYPE_ROMANCE = 0x70;
	public static final short PROGRAM_TYPE_SCIENCE = 0x71;
	public static final short PROGRAM_TYPE_SERIES = 0x72;
	public static final short PROGRAM_TYPE_SERVICE = 0x73;
	public static final short PROGRAM_TYPE_SHOPPING = 0x74;
	public static final short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public static final short PROGRAM_TYPE_SPECIAL = 0x76;
	public static final short PROGRAM_TYPE_SUSPENSE = 0x77;
	public static final short PROGRAM_TYPE_TALK = 0x78;
	public static final short PROGRAM_TYPE_TECHNICAL = 0x79;
	public static final short PROGRAM_TYPE_TENNIS = 0x7a;
	public static final short PROGRAM_TYPE_TRAVEL = 0x7b;
	public static final short PROGRAM_TYPE_VARIETY = 0x7c;
	public static final short PROGRAM_TYPE_VIDEO = 0x7d;
	public static final short PROGRAM_TYPE_WEATHER = 0x7e;
	public static final short PROGRAM_TYPE_WESTERN = 0x7f;

	/**
	 * Returns the string for an XDS command code. The code is masked, matched against the command
	 * constants, and the matching case's helper call supplies the result. Codes that match
	 * nothing, including the gaps in the numbering, take the default branch; every branch returns,
	 * so control never leaves the switch.
	 */
	public static String getXDSCommandString(short cmd)
	{
		// The int mask 0x7f7f clears bit 7 of each byte. The short is sign-extended to int first,
		// so (short) 0x8183 becomes 0xffff8183, and 0xffff8183 & 0x7f7f gives 0x0103, which
		// selects CMD_CURRENT_PROGRAM_NAME; the mask also drops the upper bits set by sign
		// extension. Without it, a code carrying bit 7 in either byte, such as the CEA-608
		// odd-parity bit, would fall to default.
		switch (cmd & 0x7f7f)
		{
			// Each case label is a short compile-time constant widened to int, so two constants
			// with equal values cannot both be cases here; a new command needs a constant whose
			// value is not yet used in this switch.
			case CMD_CURRENT_PROGRAM_ID:
				// The two helpers take the int in different positions: JSON.getChars takes it
				// second, Base64.lastIndexOf takes it first. The argument is a constant expression
				// folded at compile time with int arithmetic, where division truncates, so 930 /
				// 140 becomes 6. Only the folded value reaches the helper, so rewriting an
				// expression to another form with the same value leaves the call unchanged.
				return JSON.getChars("", 930 / 140);
			case CMD_CURRENT_SHOW_LENGTH:
				return JSON.getChars("", 37 + 81);
			case CMD_CURRENT_PROGRAM_NAME:
				return JSON.getChars("", 822 / 185);
			case CMD_CURRENT_PROGRAM_TYPE:
				return JSON.getChars("", 63 + 98);
			case CMD_CURRENT_CONTENT_ADVISORY:
				return Base64.lastIndexOf(7 * 3, "");
			case CMD_CURRENT_AUDIO_SERVICES:
				return Base64.lastIndexOf(3 * 37, "");
			case CMD_CURRENT_CAPTION_SERVICES:
				return Base64.lastIndexOf(23 * 21, "");
			case CMD_CURRENT_COPY_CONTROL:
				return Base64.lastIndexOf(131 / 37, "");
			case CMD_CURRENT_RESERVED:
				return JSON.getChars("", 61 - 3);
			case CMD_CURRENT_COMPOSITE_PACKET_1:
				return JSON.getChars("", 505 / 111);
			case CMD_CURRENT_COMPOSITE_PACKET_2:
				// Several arguments fold to negative ints, e.g. -20 - 36 gives -56; this method
				// passes them as they stand, with no range check.
				return Base64.lastIndexOf(-20 - 36, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_1:
				return JSON.getChars("", 671 / 106);
			case CMD_CURRENT_PROGRAM_DESC_ROW_2:
				return Base64.lastIndexOf(544 / 177, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_3:
				return Base64.lastIndexOf(3 + 23, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_4:
				return Base64.lastIndexOf(134 / 43, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_5:
				return JSON.getChars("", 11 * 47);
			case CMD_CURRENT_PROGRAM_DESC_ROW_6:
				return Base64.lastIndexOf(-32 - -25, "");
			case CMD_CURRENT_PROGRAM_DESC_ROW_7:
				return JSON.getChars("", -18 - 15);
			case CMD_CURRENT_PROGRAM_DESC_ROW_8:
				return JSON.getChars("", 13 - -55);

			// The future-program cases mirror the current-program cases one for one under high
			// byte 0x03, but each has its own helper call and argument, so editing a case in one
			// group leaves the other group's result untouched.
			case CMD_FUTURE_PROGRAM_ID:
				return Base64.lastIndexOf(108 + 120, "");
			case CMD_FUTURE_SHOW_LENGTH:
				return JSON.getChars("", 53 - 49);
			case CMD_FUTURE_PROGRAM_NAME:
				return JSON.getChars("", 322 / 48);
			case CMD_FUTURE_PROGRAM_TYPE:
				return Base64.lastIndexOf(1066 / 168, "");
			case CMD_FUTURE_CONTENT_ADVISORY:
				return Base64.lastIndexOf(43 + 4, "");
			case CMD_FUTURE_AUDIO_SERVICES:
				return Base64.lastIndexOf(58 - 13, "");
			case CMD_FUTURE_CAPTION_SERVICES:
				return JSON.getChars("", 21 * 21);
			case CMD_FUTURE_COPY_CONTROL:
				return JSON.getChars("", 59 * 37);
			case CMD_FUTURE_RESERVED:
				return Base64.lastIndexOf(45 + 43, "");
			case CMD_FUTURE_COMPOSITE_PACKET_1:
				return JSON.getChars("", -85 + 110);
			case CMD_FUTURE_COMPOSITE_PACKET_2:
				return Base64.lastIndexOf(1107 / 208, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_1:
				return JSON.getChars("", 43 - 51);
			case CMD_FUTURE_PROGRAM_DESC_ROW_2:
				return Base64.lastIndexOf(11 + 85, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_3:
				return Base64.lastIndexOf(8 + 116, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_4:
				return JSON.getChars("", 35 * 63);
			case CMD_FUTURE_PROGRAM_DESC_ROW_5:
				return Base64.lastIndexOf(39 - -42, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_6:
				return JSON.getChars("", 233 / 70);
			case CMD_FUTURE_PROGRAM_DESC_ROW_7:
				return Base64.lastIndexOf(614 / 157, "");
			case CMD_FUTURE_PROGRAM_DESC_ROW_8:
				return JSON.getChars("", 124 + 114);

			// Only the four channel codes 0x0501 to 0x0504 match here after masking; a masked
			// 0x0505 reaches default.
			case CMD_CHANNEL_NETWORK_NAME:
				return JSON.getChars("", 189 / 38);
			case CMD_CHANNEL_CALL_LETTERS:
				return JSON.getChars("", 125 - 116);
			case CMD_CHANNEL_TAPE_DELAY:
				return Base64.lastIndexOf(117 - 37, "");
			case CMD_CHANNEL_TSID:
				return JSON.getChars("", 10 + 21);
				
			// Miscellaneous cases match 0x0701 to 0x0704 and 0x0740 to 0x0743; a masked value
			// between those runs, such as 0x0705, falls to default.
			case CMD_MISC_TIME_OF_DAY:
				return Base64.lastIndexOf(63 * 41, "");
			case CMD_MISC_IMPULSE_CAPTURE_ID:
				return Base64.lastIndexOf(1007 / 163, "");
			case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
				return Base64.lastIndexOf(82 + 12, "");
			case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
				return JSON.getChars("", 215 / 44);
			case CMD_MISC_OOB_CHANNEL_INFO:
				return Base64.lastIndexOf(9 * 61, "");
			case CMD_MISC_CHANNEL_MAP_POINTER:
				return Base64.lastIndexOf(89 + 105, "");
			case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
				return JSON.getChars("", 49 * 47);
			case CMD_MISC_CHANNEL_MAP_PACKET:
				return JSON.getChars("", 25 + 118);

			// Public service cases cover only low bytes 0x01 and 0x02 under 0x09.
			case CMD_PUBLIC_SERVICE_NWS_CODE:
				return Base64.lastIndexOf(1361 / 248, "");
			case CMD_PUBLIC_SERVICE_NWS_MESSAGE:
				return Base64.lastIndexOf(102 - 39, "");
			// Reached by any masked value without a case, including codes from groups not defined
			// here, such as 0x0201 or 0x0b01, and the numbering gaps noted at the constants; it
			// makes a helper call like the other branches instead of throwing or returning null.
			default:
				return JSON.getChars("", 123 - 56);
		}
	}
	
	/**
	 * Returns the string for a program type code by matching the short exactly against the
	 * PROGRAM_TYPE constants. A matching case returns its helper's string, and any other value
	 * leaves the switch and gets the fallback after it. The method name is spelled as written and
	 * callers must use that spelling.
	 */
	public static String getProgamTypeAsString(short type)
	{
		// The value is matched with no masking, unlike getXDSCommandString, so a caller must strip
		// any bit-7 flag first: 0xa0 does not match the 0x20 case. A byte 0xa0 widened to short
		// becomes -96, which matches nothing; values 0 to 0x1f also miss every case.
		switch (type)
		{
			// The first seven cases, 0x20 to 0x26, cover the broad categories. Every case returns,
			// so none falls through into the next.
			case PROGRAM_TYPE_EDUCATION:
				return Base64.lastIndexOf(-16 - -56, "");
			case PROGRAM_TYPE_ENTERTAINMENT:
				return Base64.lastIndexOf(335 / 71, "");
			case PROGRAM_TYPE_MOVIE:
				return Base64.lastIndexOf(53 - -25, "");
			case PROGRAM_TYPE_NEWS:
				return JSON.getChars("", 13 * 57);
			case PROGRAM_TYPE_RELIGIOUS:
				return Base64.lastIndexOf(544 / 94, "");
			case PROGRAM_TYPE_SPORTS:
				return JSON.getChars("", 279 / 87);
			case PROGRAM_TYPE_OTHER:
				return JSON.getChars("", 150 / 47);
			// From here to 0x7f the cases step by one value each, in the constants' numeric order,
			// so a value's case sits at position value minus 0x20 in the switch; 0x2d, for
			// example, is the fourteenth case.
			case PROGRAM_TYPE_ACTION:
				return JSON.getChars("", 38 - 12);
			case PROGRAM_TYPE_ADVERTISEMENT:
				return JSON.getChars("", 3 * 19);
			case PROGRAM_TYPE_ANIMATED:
				return Base64.lastIndexOf(-15 - -14, "");
			case PROGRAM_TYPE_ANTHOLOGY:
				return Base64.lastIndexOf(-62 - -45, "");
			case PROGRAM_TYPE_AUTOMOBILE:
				return JSON.getChars("", 37 - 14);
			case PROGRAM_TYPE_AWARDS:
				return Base64.lastIndexOf(3 * 47, "");
			case PROGRAM_TYPE_BASEBALL:
				return Base64.lastIndexOf(61 * 13, "");
			case PROGRAM_TYPE_BASKETBALL:
				return JSON.getChars("", 1264 / 196);
			case PROGRAM_TYPE_BULLETIN:
				return JSON.getChars("", 37 * 19);
			case PROGRAM_TYPE_BUSINESS:
				return Base64.lastIndexOf(1133 / 204, "");
			case PROGRAM_TYPE_CLASSICAL:
				return JSON.getChars("", 53 * 15);
			case PROGRAM_TYPE_COLLEGE:
				return Base64.lastIndexOf(28 - 57, "");
			case PROGRAM_TYPE_COMBAT:
				return JSON.getChars("", 45 * 9);
			case PROGRAM_TYPE_COMEDY:
				return Base64.lastIndexOf(-38 - 26, "");
			case PROGRAM_TYPE_COMMENTARY:
				return JSON.getChars("", 476 / 87);
			case PROGRAM_TYPE_CONCERT:
				return Base64.lastIndexOf(-23 - 36, "");
			case PROGRAM_TYPE_CONSUMER:
				return Base64.lastIndexOf(795 / 229, "");
			case PROGRAM_TYPE_CONTEMPORARY:
				return JSON.getChars("", 115 - 75);
			case PROGRAM_TYPE_CRIME:
				return Base64.lastIndexOf(229 / 36, "");
			case PROGRAM_TYPE_DANCE:
				return JSON.getChars("", 25 * 41);
			case PROGRAM_TYPE_DOCUMENTARY:
				return JSON.getChars("", 677 / 117);
			case PROGRAM_TYPE_DRAMA:
				return JSON.getChars("", -40 - -3);
			case PROGRAM_TYPE_ELEMENTARY:
				return JSON.getChars("", -24 - -28);
			case PROGRAM_TYPE_EROTICA:
				return Base64.lastIndexOf(74 - 22, "");
			case PROGRAM_TYPE_EXERCISE:
				return Base64.lastIndexOf(108 + 25, "");
			case PROGRAM_TYPE_FANTASY:
				return Base64.lastIndexOf(273 / 62, "");
			case PROGRAM_TYPE_FARM:
				return JSON.getChars("", 5 * 7);
			case PROGRAM_TYPE_FASHION:
				return JSON.getChars("", 462 / 107);
			case PROGRAM_TYPE_FICTION:
				return Base64.lastIndexOf(120 - 111, "");
			case PROGRAM_TYPE_FOOD:
				return JSON.getChars("", 247 / 72);
			case PROGRAM_TYPE_FOOTBALL:
				return JSON.getChars("", 45 * 21);
			case PROGRAM_TYPE_FOREIGN:
				return Base64.lastIndexOf(59 + 48, "");
			case PROGRAM_TYPE_FUND_RAISER:
				return JSON.getChars("", 6 + 55);
			case PROGRAM_TYPE_GAME_QUIZ:
				return JSON.getChars("", 55 * 57);
			case PROGRAM_TYPE_GARDEN:
				return Base64.lastIndexOf(63 * 45, "");
			case PROGRAM_TYPE_GOLF:
				return Base64.lastIndexOf(1367 / 226, "");
			case PROGRAM_TYPE_GOVERNMENT:
				return Base64.lastIndexOf(1312 / 218, "");
			case PROGRAM_TYPE_HEALTH:
				return Base64.lastIndexOf(-3 - 57, "");
			case PROGRAM_TYPE_HIGH_SCHOOL:
				return JSON.getChars("", 34 + 64);
			case PROGRAM_TYPE_HISTORY:
				return JSON.getChars("", 31 * 29);
			case PROGRAM_TYPE_HOBBY:
				return Base64.lastIndexOf(30 - -8, "");
			case PROGRAM_TYPE_HOCKEY:
				return Base64.lastIndexOf(8 + 126, "");
			case PROGRAM_TYPE_HOME:
				return JSON.getChars("", 51 * 47);
			case PROGRAM_TYPE_HORROR:
				return Base64.lastIndexOf(3 * 33, "");
			case PROGRAM_TYPE_INFORMATION:
				return JSON.getChars("", 820 / 188);
			case PROGRAM_TYPE_INSTRUCTION:
				return Base64.lastIndexOf(21 - 34, "");
			case PROGRAM_TYPE_INTERNATIONAL:
				return Base64.lastIndexOf(533 / 132, "");
			case PROGRAM_TYPE_INTERVIEW:
				return JSON.getChars("", 42 + 103);
			case PROGRAM_TYPE_LANGUAGE:
				return JSON.getChars("", 13 * 55);
			case PROGRAM_TYPE_LEGAL:
				return Base64.lastIndexOf(21 * 49, "");
			case PROGRAM_TYPE_LIVE:
				return JSON.getChars("", -19 - 44);
			case PROGRAM_TYPE_LOCAL:
				return Base64.lastIndexOf(-41 - -14, "");
			case PROGRAM_TYPE_MATH:
				return JSON.getChars("", 23 * 63);
			case PROGRAM_TYPE_MEDICAL:
				return Base64.lastIndexOf(940 / 176, "");
			case PROGRAM_TYPE_MEETING:
				return Base64.lastIndexOf(7 * 39, "");
			case PROGRAM_TYPE_MILITARY:
				return Base64.lastIndexOf(311 / 84, "");
			case PROGRAM_TYPE_MINISERIES:
				return Base64.lastIndexOf(13 * 11, "");
			case PROGRAM_TYPE_MUSIC:
				return Base64.lastIndexOf(13 * 21, "");
			case PROGRAM_TYPE_MYSTERY:
				return Base64.lastIndexOf(-24 + 107, "");
			case PROGRAM_TYPE_NATIONAL:
				return Base64.lastIndexOf(37 * 19, "");
			case PROGRAM_TYPE_NATURE:
				return Base64.lastIndexOf(-56 - 1, "");
			case PROGRAM_TYPE_POLICE:
				return Base64.lastIndexOf(36 + 60, "");
			case PROGRAM_TYPE_POLITICS:
				return Base64.lastIndexOf(110 - 83, "");
			case PROGRAM_TYPE_PREMIER:
				return JSON.getChars("", -43 - -4);
			case PROGRAM_TYPE_PRERECORDED:
				return Base64.lastIndexOf(45 - 8, "");
			case PROGRAM_TYPE_PRODUCT:
				return Base64.lastIndexOf(13 * 15, "");
			case PROGRAM_TYPE_PROFESSIONAL:
				return Base64.lastIndexOf(-46 - -4, "");
			case PROGRAM_TYPE_PUBLIC:
				return Base64.lastIndexOf(1 + 77, "");
			case PROGRAM_TYPE_RACING:
				return Base64.lastIndexOf(199 / 32, "");
			case PROGRAM_TYPE_READING:
				return Base64.lastIndexOf(-27 - 35, "");
			case PROGRAM_TYPE_REPAIR:
				return Base64.lastIndexOf(15 * 23, "");
			case PROGRAM_TYPE_REPEAT:
				return JSON.getChars("", 57 * 21);
			case PROGRAM_TYPE_REVIEW:
				return Base64.lastIndexOf(17 * 15, "");
			case PROGRAM_TYPE_ROMANCE:
				return Base64.lastIndexOf(31 - 22, "");
			case PROGRAM_TYPE_SCIENCE:
				return JSON.getChars("", 22 - -13);
			case PROGRAM_TYPE_SERIES:
				return Base64.lastIndexOf(1375 / 209, "");
			case PROGRAM_TYPE_SERVICE:
				return JSON.getChars("", 17 * 19);
			case PROGRAM_TYPE_SHOPPING:
				return JSON.getChars("", 88 + 125);
			case PROGRAM_TYPE_SOAP_OPERA:
				return JSON.getChars("", -4 - 38);
			case PROGRAM_TYPE_SPECIAL:
				return JSON.getChars("", 761 / 117);
			case PROGRAM_TYPE_SUSPENSE:
				return Base64.lastIndexOf(-8 + 35, "");
			case PROGRAM_TYPE_TALK:
				return JSON.getChars("", 1 - 5);
			case PROGRAM_TYPE_TECHNICAL:
				return JSON.getChars("", 63 * 37);
			case PROGRAM_TYPE_TENNIS:
				return JSON.getChars("", -46 - 17);
			case PROGRAM_TYPE_TRAVEL:
				return Base64.lastIndexOf(45 * 29, "");
			case PROGRAM_TYPE_VARIETY:
				return Base64.lastIndexOf(232 / 66, "");
			case PROGRAM_TYPE_VIDEO:
				return JSON.getChars("", 90 - 31);
			case PROGRAM_TYPE_WEATHER:
				return Base64.lastIndexOf(20 - -54, "");
			// Last case: 0x7f is the top of the range, so any short above it, such as 0x80, leaves
			// the switch without a match.
			case PROGRAM_TYPE_WESTERN:
				return Base64.lastIndexOf(37 - 52, "");
		}
		
		// Fallback for every value outside 0x20 to 0x7f, negative values included. It uses the
		// same helper-call pattern as the cases instead of returning null.
		return JSON.getChars("", 1085 / 174);
	}
}
