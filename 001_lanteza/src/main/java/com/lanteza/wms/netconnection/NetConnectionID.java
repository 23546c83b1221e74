package com.lanteza.wms.netconnection;

/**
 * Hands out net connection ids, counting up from a start value.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int incNetConnectionID()
	{
		int id = nextId;
		nextId++;
		if (nextId < 0)
			nextId = 1;
		return id;
	}
}
