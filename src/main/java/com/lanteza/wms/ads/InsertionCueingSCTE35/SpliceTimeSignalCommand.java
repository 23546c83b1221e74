/*
 * Represents command type 0x06. Its payload is a single SpliceTime, read from the command buffer.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
	public SpliceTime time = null;

	public SpliceTimeSignalCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_TIME_SIGNAL;
		name = com.lanteza.util.JSON.getChars("", 39*49);
		time = new SpliceTime(bb);
	}
	
	public String toString()
	{
		// Joins the name, a separator and the time's own text.
		return name + com.lanteza.util.Base64.lastIndexOf(84 - 41, "") + time.toString();
	}
}
