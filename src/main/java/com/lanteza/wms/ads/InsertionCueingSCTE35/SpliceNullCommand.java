/*
 * Represents command type 0x00 with no payload. toString returns only the name, without the type
 * number.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		type = SPLICE_COMMAND_NULL;
		name = com.lanteza.util.JSON.getChars("", 26 - -41);
	}
	
	public String toString()
	{
		return name;
	}
}
