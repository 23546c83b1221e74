package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media an outgoing connection publishes; returns the media bytes written.
 */
public interface INetConnectionPublisher
{
	/**
	 * status is an array owned by the caller; the handler may read or update its entries.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] status);
}
