package com.lanteza.wms.netconnection;

import com.lanteza.wms.client.ClientID;

/**
 * Hands out net connection ids, counting up from a start value.
 */
public class NetConnectionID extends ClientID
{
	public NetConnectionID(int startId)
	{
		super(startId);
	}

	/**
	 * Returns the next id from the inherited client id counter.
	 */
	public int incNetConnectionID()
	{
		return incClientID();
	}
}
