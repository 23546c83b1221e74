package com.lanteza.wms.client;

/**
 * One connection (a client, an RTP or HTTP session) as the connection counters see it: taken
 * once when accepted, given back once when it ends.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	/**
	 * grabbed and current change only together, under this object's lock. connectionType is not
	 * guarded by it.
	 */
	private boolean grabbed = false;
	private boolean current = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Takes the connection; false when it was taken already.
	 */
	public synchronized boolean grabConnection(boolean isCurrent)
	{
		if (grabbed)
			return false;
		grabbed = true;
		current = isCurrent;
		return true;
	}

	/**
	 * Gives the connection back: [0] whether it was taken, [1] whether it counted as current.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The flags are read before clearing, so a second release returns [false, false] and
		// nothing is undone twice.
		boolean[] result = new boolean[]{grabbed, current};
		grabbed = false;
		current = false;
		return result;
	}
}
