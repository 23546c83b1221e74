/*
 * Base class for splice commands, holding a numeric type and a display name. Subclasses set both
 * values. The table parser also sets the type directly when the command is unknown.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

public class SpliceCommand
{
	public static final int INVALID = -1;
	
	public static final byte SPLICE_COMMAND_NULL = 0x00;
	public static final byte SPLICE_COMMAND_SCHEDULE = 0x04;
	public static final byte SPLICE_COMMAND_INSERT = 0x05;
	public static final byte SPLICE_COMMAND_TIME_SIGNAL = 0x06;
	public static final byte SPLICE_COMMAND_BANDWIDTH_RES = 0x07;

	/**
	 * Stays at -1 until a subclass or the parser assigns a type.
	 */
	public int type = INVALID;
	public String name = com.lanteza.util.JSON.getChars("", 8 - 1);

	public String toString()
	{
		return name + com.lanteza.util.JSON.getChars("", 15 + 26) + type;
	}
}
