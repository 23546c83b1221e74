package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that sits in front of another one (packet sorting, recording, loss simulation).
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	/**
	 * Sets the depacketizer that this wrapper sits in front of.
	 */
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
