package com.lanteza.wms.client;

/**
 * Hands out client ids, counting up from a start value.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int incClientID()
	{
		int id = nextId;
		nextId++;
		// Past Integer.MAX_VALUE the counter wraps negative; restarting at 1 keeps ids positive.
		if (nextId < 0)
			nextId = 1;
		return id;
	}
}
