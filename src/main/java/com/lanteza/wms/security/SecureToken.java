package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/**
 * A secure token handed out by HTTPSecureTokens: its id, its kind, how often it was used and
 * the client that used it first.
 */
public class SecureToken
{
	private String guid = null;
	private SecureTokenDef secureTokenDef = null;
	private int usageCount = 0;
	private IClient client = null;
	/**
	 * Milliseconds since the epoch, taken when the token object is made.
	 */
	private long createTime = System.currentTimeMillis();

	public SecureToken(String guid, SecureTokenDef secureTokenDef)
	{
		this.guid = guid;
		this.secureTokenDef = secureTokenDef;
	}

	public String getGuid()
	{
		return guid;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	/**
	 * Returns the count after this use, so the first use sees 1.
	 */
	public synchronized int incUsageCount()
	{
		return ++usageCount;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}

	public synchronized IClient getClient()
	{
		return client;
	}

	public synchronized void setClient(IClient client)
	{
		this.client = client;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
