package com.lanteza.wms.transport.udp;

/**
 * A connection that a UDPSender sends for on its own thread.
 */
public interface IUDPSender
{
	/**
	 * Called on the executor thread, one message at a time, with a private copy of the queued
	 * bytes.
	 */
	public void handleSendMessage(byte[] buffer, int offset, int len);
}
