package com.lanteza.wms.rtp.module;

/**
 * Told of each session announcement (SAP) received.
 */
public interface IRTPSAPEvent
{
	/**
	 * Called for each received announcement, with the event built from it.
	 */
	public void onRTPSAPEvent(RTPSAPEvent event);
}
