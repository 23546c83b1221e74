package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;
import java.util.Map;

/**
 * CEA-608 byte pairs: control codes (data channel 1 at index 0, data channel 2 at index 1, without parity),
 * preamble address codes for column 0, odd parity, and the mapping between CEA-608 characters and UTF-8.
 */
public class ClosedCaptionCEA608Utils
{
	/** Start of the SEI payload (user_data_registered_itu_t_t35) that carries CEA-608 data: country code, provider code, "GA94" */
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20};	// resume caption loading
	public static final short[] CONTROLCODES_BS = {0x1421, 0x1C21};	// backspace
	public static final short[] CONTROLCODES_DER = {0x1424, 0x1C24};	// delete to end of row
	public static final short[] CONTROLCODES_RU2 = {0x1425, 0x1C25};	// roll-up 2 rows
	public static final short[] CONTROLCODES_RU3 = {0x1426, 0x1C26};	// roll-up 3 rows
	public static final short[] CONTROLCODES_RU4 = {0x1427, 0x1C27};	// roll-up 4 rows
	public static final short[] CONTROLCODES_FON = {0x1428, 0x1C28};	// flash on
	public static final short[] CONTROLCODES_RDC = {0x1429, 0x1C29};	// resume direct captioning
	public static final short[] CONTROLCODES_TR = {0x142A, 0x1C2A};	// text restart
	public static final short[] CONTROLCODES_RTD = {0x142B, 0x1C2B};	// resume text display
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C};	// erase displayed memory
	public static final short[] CONTROLCODES_CR = {0x142D, 0x1C2D};	// carriage return
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E};	// erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F};	// end of caption (flip memories)

	// background attributes (O = opaque, S = semi-transparent)
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	/**
	 * Each odd second byte is the semi-transparent form of the opaque color just before it.
	 */
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D};	// background transparent
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E};	// foreground black
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};	// foreground black underline

	/** first byte (shifted to the high byte) of the preamble address code of rows 1..15 (index 0..14), per data channel */
	public static final short[][] COL0_HIBYTE = new short[2][15];

	/** second byte of the preamble address code of rows 1..15 (index 0..14), column 0, per color (white, green, blue, cyan, red, yellow, magenta, italics) */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	/**
	 * Index is row minus one. Rows share first bytes in pairs that the 0x20 bit of the second byte
	 * tells apart, except row 11, which is 0x10 0x40.
	 */
	private static final byte[] ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	private static final byte[] ROW_LOWBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	/** basic character set codes that differ from ASCII */
	private static final char[][] BASIC_CHARS = {{0x2A, '\u00E1'}, {0x5C, '\u00E9'}, {0x5E, '\u00ED'}, {0x5F, '\u00F3'}, {0x60, '\u00FA'},
		{0x7B, '\u00E7'}, {0x7C, '\u00F7'}, {0x7D, '\u00D1'}, {0x7E, '\u00F1'}, {0x7F, '\u2588'}};

	/** special characters: 0x11 0x30..0x3F */
	private static final String SPECIAL_CHARS = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0\u00A0\u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";

	/** extended characters: 0x12 0x20..0x3F (Spanish, misc, French) */
	private static final String EXTENDED_CHARS_12 = "\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*\u2019\u2014\u00A9\u2120\u2022\u201C\u201D"
		+ "\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB";

	/** extended characters: 0x13 0x20..0x3F (Portuguese, German, Danish) */
	private static final String EXTENDED_CHARS_13 = "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~"
		+ "\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u00A6\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";

	/**
	 * Fills the preamble tables when the class loads, before any caller can read them.
	 */
	static
	{
		for (int row = 0; row < 15; row++)
		{
			COL0_HIBYTE[0][row] = (short)(ROW_HIBYTE[row] << 8);
			// The second data channel sets bit 0x08 of the first byte. For example, row 1 gives
			// 0x1100 on channel 1 and 0x1900 on channel 2.
			COL0_HIBYTE[1][row] = (short)((ROW_HIBYTE[row] | 0x08) << 8);
			// Bit 0 of the second byte is underline, so the color starts at bit 1. For example,
			// row 2 (0x60) in green (1) gives 0x62.
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)(ROW_LOWBYTE[row] | (color << 1));
		}
	}

	/**
	 * Sets the top bit of a byte so that the byte has odd parity.
	 */
	public static byte calcParity(byte b)
	{
		// The incoming top bit is dropped. Seven data bits with an even count get 0x80 added, so
		// 0x14 becomes 0x94 and 0x20 stays 0x20.
		int value = b & 0x7F;
		return (byte)(Integer.bitCount(value) % 2 == 0 ? (value | 0x80) : value);
	}

	/**
	 * True if both bytes of a command have odd parity.
	 */
	public static boolean checkParity(short command)
	{
		// Counts all eight bits of each byte, so a byte that lost its parity bit fails.
		return Integer.bitCount((command >> 8) & 0xFF) % 2 == 1 && Integer.bitCount(command & 0xFF) % 2 == 1;
	}

	/**
	 * A character of the basic character set (parity ignored); null for codes below 0x20.
	 */
	public static Character cea608CharToCharUTF8(short b)
	{
		int code = b & 0x7F;
		// Codes below 0x20 are first bytes of control codes, not printable characters.
		if (code < 0x20)
			return null;
		for (char[] pair : BASIC_CHARS)
		{
			if (pair[0] == code)
				return Character.valueOf(pair[1]);
		}
		return Character.valueOf((char)code);
	}

	/**
	 * A special (0x11/0x19 0x30..0x3F) or extended (0x12/0x1A, 0x13/0x1B 0x20..0x3F) character; null if the command is neither.
	 */
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// For example, 0x1A is read as 0x12 and 0x99 as 0x11.
		int b1 = (command >> 8) & 0x77;	// parity and channel bit removed
		int b2 = command & 0x7F;
		if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3F)
			return Character.valueOf(SPECIAL_CHARS.charAt(b2 - 0x30));
		if (b1 == 0x12 && b2 >= 0x20 && b2 <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_12.charAt(b2 - 0x20));
		if (b1 == 0x13 && b2 >= 0x20 && b2 <= 0x3F)
			return Character.valueOf(EXTENDED_CHARS_13.charAt(b2 - 0x20));
		return null;
	}

	/**
	 * Encodes the character at index j of line (after the conversion context's character mapping) as CEA-608 bytes
	 * without parity: one byte for a basic character, two bytes for a special character, and a basic stand-in byte
	 * followed by two bytes for an extended character (the decoder backspaces over the stand-in).
	 * Characters that CEA-608 can't show give no bytes.
	 */
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext conversionContext, String line, int j, String characterSet, int channel)
	{
		// The character mapping is applied before any encoding, so a replacement is encoded like
		// any other character.
		char c = line.charAt(j);
		if (conversionContext != null)
		{
			Map<Character, CEAUTF8CharacterMapping> mapping = conversionContext.getCharacterMapping();
			CEAUTF8CharacterMapping replacement = mapping == null ? null : mapping.get(Character.valueOf(c));
			if (replacement != null && replacement.getReplacement() != null)
				c = replacement.getReplacement().charValue();
		}

		// The one-byte basic code is tried first, and special or extended codes only when there is
		// none.
		int basic = toBasicCode(c);
		if (basic >= 0)
			return new byte[]{(byte)basic};

		// Channel 1 sets bit 0x08, as COL0_HIBYTE[1] does. Any other value gives the first
		// channel's codes.
		int channelBit = channel == 1 ? 0x08 : 0;
		int index = SPECIAL_CHARS.indexOf(c);
		if (index >= 0)
			return new byte[]{(byte)(0x11 | channelBit), (byte)(0x30 + index)};

		// ASCII characters whose basic code shows another character, such as '*', '{' or '~', have
		// no basic code and land here.
		int hiByte = 0x12;
		index = EXTENDED_CHARS_12.indexOf(c);
		if (index < 0)
		{
			hiByte = 0x13;
			index = EXTENDED_CHARS_13.indexOf(c);
		}
		if (index >= 0)
		{
			String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			int standIn = toBasicCode(decomposed.charAt(0));
			if (standIn < 0)
				standIn = 0x20;
			return new byte[]{(byte)standIn, (byte)(hiByte | channelBit), (byte)(0x20 + index)};
		}

		// An empty array, so the character is dropped and the caller still gets a non-null result.
		return new byte[0];
	}

	/**
	 * Returns the one-byte code of c, or -1. The table is searched first so that 'é' maps to 0x5C.
	 */
	private static int toBasicCode(char c)
	{
		for (char[] pair : BASIC_CHARS)
		{
			if (pair[1] == c)
				return pair[0];
		}
		// Also excludes 0x7F, which only the table reaches.
		if (c < 0x20 || c > 0x7E)
			return -1;
		for (char[] pair : BASIC_CHARS)
		{
			// Rejects ASCII characters whose code the table takes over. For example, '\\' (0x5C)
			// would show as 'é'.
			if (pair[0] == c)
				return -1;	// the code shows another character
		}
		return c;
	}
}
