/*
 * Represents command type 0x04. A count byte comes first. Then that many splice events are decoded
 * one after another from the same buffer, each moving its position forward.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer bb)
	{
		type = SPLICE_COMMAND_SCHEDULE;
		name = com.lanteza.util.JSON.getChars("", 3 - 10);
		byte eventCount = bb.get();
		for (int i=0; i<eventCount; i++)
			spliceEvents.add(new SpliceEvent(bb, false));
	}
	
	public String toString()
	{
		// Reports the name and the number of events, not what the events contain.
		return String.format(com.lanteza.util.JSON.getChars("", 646/175), name, spliceEvents.size());
	}
}
