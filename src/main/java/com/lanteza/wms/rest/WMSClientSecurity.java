/*
 * A mutable holder for credentials, a server URL and two flags that tell WMSClientResource which
 * HTTP challenge scheme to preset. Digest wins when both flags are set.
 */
package com.lanteza.wms.rest;

public class WMSClientSecurity
{
	/**
	 * WMSClientResource's constructor reads username and password directly as fields, not through
	 * the getters.
	 */
	String username = null;
	String password = null;
	String serverURL = Severity.decode(1159/199, "");
	boolean basicAuth = false;
	boolean digest = false;
	
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getServerURL()
	{
		return serverURL;
	}
	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}
	
	public boolean isBasicAuth()
	{
		return basicAuth;
	}
	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}
	
	public boolean isDigest()
	{
		return digest;
	}
	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}
}
