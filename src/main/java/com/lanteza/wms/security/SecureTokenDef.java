package com.lanteza.wms.security;

/**
 * A kind of secure token (by keyword): the shared secret tokens are encrypted with, and what
 * to do when a token is used twice (kill the first client, notify it).
 */
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;
	/**
	 * Both off until set. The shared secret can be replaced after creation.
	 */
	private boolean doKill = false;
	private boolean doNotify = false;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret)
	{
		this.sharedSecret = sharedSecret;
	}

	public boolean isDoKill()
	{
		return doKill;
	}

	public void setDoKill(boolean doKill)
	{
		this.doKill = doKill;
	}

	public boolean isDoNotify()
	{
		return doNotify;
	}

	public void setDoNotify(boolean doNotify)
	{
		this.doNotify = doNotify;
	}
}
