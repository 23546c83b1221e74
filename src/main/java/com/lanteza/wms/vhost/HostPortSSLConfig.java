/*
 * Holds the SSL settings of a host port and derives a key string from them in getUniqueId. The key
 * is cached and rebuilt only after a setter has called markDirty. Every setter marks the cache
 * dirty, including setKeyStorePass, although the password is not part of the key.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = Base64.lastIndexOf(36 + 75, "");
	private String sslProtocol = Base64.lastIndexOf(-23 - 4, "");
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String []cipherSuites = null;
	private String []protocols = null;
	/**
	 * dirty and uniqueId form the cache used by getUniqueId.
	 */
	private boolean dirty = false;
	private String uniqueId = null;
	
	private final void markDirty()
	{
		dirty = true;
	}
	
	/**
	 * Joins the key store path, key store type, SSL protocol and algorithm, each followed by "|",
	 * then the comma-joined cipher suites, then the comma-joined protocols. For example, suites
	 * {"A","B"} contribute "A,B". A null array appends a fixed text instead.
	 */
	public String getUniqueId()
	{
		if(!dirty && uniqueId != null)
			return uniqueId;
		
		StringBuffer result = new StringBuffer();
		result.append(keyStorePath+"|");
		result.append(keyStoreType+"|");
		result.append(sslProtocol+"|");
		result.append(algorithm+"|");
		
		if(cipherSuites != null)
		{
			for(int i=0;i<cipherSuites.length;i++)
			{
				result.append(cipherSuites[i]+",");
			}
			// Removes the last comma; an empty array appended nothing, so there is nothing to
			// remove.
			if(cipherSuites.length > 0)
				result.setLength(result.length()-1);
		}
		else
			result.append(JSON.getChars("#*8=37", 5 + 97));

		if(protocols != null)
		{
			for(int i=0;i<protocols.length;i++)
			{
				result.append(protocols[i]+",");
			}
			if(protocols.length > 0)
				result.setLength(result.length()-1);
		}
		else
			result.append(JSON.getChars("", 401/66));

		if(protocols == null)
			result.setLength(result.length()-1);

		uniqueId = result.toString();

		dirty = false;
		
		return uniqueId;
	}
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}
	
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	
	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}
	
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	
	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}
	
	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}
}
