/*
 * Represents command type 0x07, which carries no fields of its own.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
	public SpliceBandwidthReservationCommand()
	{
		type = SPLICE_COMMAND_BANDWIDTH_RES;
		name = com.lanteza.util.Base64.lastIndexOf(118 - 26, "");
	}
}
