package com.lanteza.wms.timedtext.cea608;

/**
 * A CEA-608 preamble address code: row (1..15), column, color, underline and italics of the text that follows.
 */
public class PreambleAddressCode
{
	// rows of the first byte's low three bits, for second bytes 0x40..0x5F and 0x60..0x7F
	private static final int[][] ROWS = {{11, -1}, {1, 2}, {3, 4}, {12, 13}, {14, 15}, {5, 6}, {7, 8}, {9, 10}};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public short color = 0;
	public boolean underline = false;
	public boolean italics = false;

	/**
	 * The preamble address code a command holds, or null if the command is no preamble address code.
	 */
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		byte b1 = command.getHighByteNoParity();
		byte b2 = command.getLowByteNoParity();
		// Only first bytes 0x10..0x1F with second bytes 0x40..0x7F can be preamble address codes.
		if (b1 < 0x10 || b1 > 0x1F || b2 < 0x40)
			return null;

		// For example, 0x11 0x60 gives row 2. First byte 0x10 with the 0x20 bit set has no row and
		// is rejected.
		int row = ROWS[b1 & 0x07][(b2 & 0x20) == 0 ? 0 : 1];
		if (row < 0)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((b1 & 0x08) >> 3);
		pac.row = row;
		int attributes = b2 & 0x1F;
		pac.underline = (attributes & 0x01) != 0;
		// Below 0x10 the code sets a color at column 0. From 0x10 it indents in white, and 0x14
		// gives column 8.
		if (attributes < 0x10)
		{
			pac.color = (short)(attributes >> 1);
			// Code 7 means white italics.
			pac.italics = pac.color == 7;
			if (pac.italics)
				pac.color = 0;
		}
		else
			pac.column = ((attributes & 0x0E) >> 1) * 4;
		return pac;
	}
}
