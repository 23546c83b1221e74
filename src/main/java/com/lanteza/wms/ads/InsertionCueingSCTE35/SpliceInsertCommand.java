/*
 * Represents command type 0x05. Its payload is a single splice event, decoded with the flag true.
 * The schedule command uses false.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent event = null;

	public SpliceInsertCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_INSERT;
		name = com.lanteza.util.JSON.getChars("", 91 - 79);
		event = new SpliceEvent(bb, true);
	}
	
	public String toString()
	{
		// Calls event.toString directly, so event must not be null here.
		return String.format(com.lanteza.util.JSON.getChars("", 5*37), name, event.toString());
	}
}
