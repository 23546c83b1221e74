package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, with the object version it was last sent.
 */
public class SharedObjectClient
{
	private IClient client = null;
	/**
	 * Stays 0 until setVersion is called. The client is fixed at construction.
	 */
	private int version = 0;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
