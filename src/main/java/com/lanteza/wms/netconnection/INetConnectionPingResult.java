package com.lanteza.wms.netconnection;


/**
 * Receives the outcome of a ping on an outgoing connection.
 */
public interface INetConnectionPingResult
{
	/**
	 * pingId is the id ping() returned, counted in milliseconds since connect.
	 */
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean success);
}
