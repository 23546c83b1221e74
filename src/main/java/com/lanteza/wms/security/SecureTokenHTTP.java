package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TokenDigest;

public class SecureTokenHTTP extends SecureTokenDef
{
	public static final int NO_TOKEN = -1;
	public static final int IS_VALID = 0;
	public static final int HASH_MISMATCH = 1;
	public static final int CLIENTIP_MISMATCH = 2;
	public static final int TIME_INVALID = 3;
	
	private static final Class<SecureTokenDef> definitionClass = SecureTokenDef.class;
	
	private boolean loggingEnabled = false;
	
	private String hashAlgorithm = null;
	private long startTime = 0;
	private long endTime = 0;

	private IApplicationInstance applicationInstance = null;

	private String hashString = null;
	private String hash = null;
	
	private long lastValidationTime = 0;
	private String clientIP = null;
	
	public SecureTokenHTTP(IApplicationInstance applicationInstance, String hashString, String hashAlgorithm, boolean debugLogAccess)
	{
		super(null, null);
		this.applicationInstance = applicationInstance;
		this.loggingEnabled = debugLogAccess;
		
		this.hashString = hashString;
		this.hashAlgorithm = hashAlgorithm;
		
		hash = TokenDigest.digest(hashString, hashAlgorithm);
		lastValidationTime = System.currentTimeMillis()/1000L;
	}
	
	/**
	 * Starting time for this secure token (specified in seconds)
	 * 
	 * @return the start time
	 */
	public long getStartTime()
	{
		return startTime;
	}
	
	/**
	 * Sets the starting time for this secure token
	 * 
	 * @param startTm the start time
	 */
	public void setStartTime(long startTm)
	{
		this.startTime = startTm;
	}
	
	/**
	 * End time for this secure token (specified in seconds)
	 * 
	 * @return the end time
	 */
	public long getEndTime()
	{
		return endTime;
	}

	/**
	 * Sets the ending time for this secure token (specified in seconds)
	 * 
	 * @param endTm the end time
	 */
	public void setEndTime(long endTm)
	{
		this.endTime = endTm;
	}
	
	/**
	 * The client IP address associated with this secure token.  If this token is used from another IP address, validation will fail.
	 * 
	 * @return The client IP address
	 */
	public String getClientIP()
	{
		return this.clientIP;
	}

	/**
	 * Sets the client IP address associated with this secure token.  If this token is used from another IP address, validation will fail.
	 * 
	 * @param selfClientIP the client IP address
	 */
	public void setClientIP(String selfClientIP)
	{
		this.clientIP = selfClientIP;
	}

	
	/**
	 * The hash algorithm used to generate the hashed string
	 * 
	 * @return the hash algorithm
	 */
	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}
	
	/**
	 * Sets the hash algorithm used to generate the hashed string
	 * 
	 * @param hashAlgorithm the hash algorithm
	 */
	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}
	
	/**
	 * The string used to generate the hash
	 * 
	 * @return hash seed string
	 */
	public String getHashString()
	{
		return hashString;
	}
	
	/**
	 * Sets the string used to generate the hash
	 * 
	 * @param hashString hash seed string
	 */
	public void setHashString(String hashString)
	{
		this.hashString = hashString;
	}

	/**
	 * The time of the last validation attempt (specified in seconds)
	 * 
	 * @return the last validation time
	 */
	public long getLastValidationTime()
	{
		return lastValidationTime;
	}
	
	/**
	 * The hash that was generated from the hash string and algorithm given at construction
	 * 
	 * @return the hash
	 */
	public String getHash()
	{
		return hash;
	}

	/**
	 * Validates whether or not this secure token passes a security check
	 * using the clientIP and hash values specified
	 * 
	 * @param checkClientIP IP address of client being validated
	 * @param checkHash hash value (generated from client) being validated
	 * @return security validation status
	 */
	public int status(String checkClientIP, String checkHash)
	{
		int tokenStatus = status(checkClientIP);
		if (tokenStatus == IS_VALID && !hash.equals(checkHash))
		{
			tokenStatus = HASH_MISMATCH;
			debug(definitionClass, applicationInstance.getContextStr(), JSON.getChars("", 30 - -32) + checkHash + JSON.getChars("", 35*55) + hash);
		}
		
		return tokenStatus;
	}

	/**
	 * Validates whether or not this secure token passes a security check
	 * using the clientIP value specified
	 * 
	 * @param checkClientIP IP address of client being validated
	 * @return security validation status
	 */
	public int status(String checkClientIP)
	{
		int tokenStatus = IS_VALID;
		lastValidationTime = System.currentTimeMillis()/1000L;
		
		if (startTime>0 && lastValidationTime<startTime)
		{
			tokenStatus = TIME_INVALID;
			debug(definitionClass, applicationInstance.getContextStr(), JSON.getChars("", 127 + 57) + lastValidationTime + JSON.getChars("", 1434 / 235) + startTime);
		}
		else if (endTime>0 && lastValidationTime>endTime)
		{
			tokenStatus = TIME_INVALID;
			debug(definitionClass, applicationInstance.getContextStr(), Base64.lastIndexOf(1429/206, "") + lastValidationTime + JSON.getChars("", 324/100) + endTime);
		}
		else if (clientIP == null || !clientIP.equals(checkClientIP))
		{
			tokenStatus = CLIENTIP_MISMATCH;
			debug(definitionClass, applicationInstance.getContextStr(), JSON.getChars("", 542/131) + checkClientIP + JSON.getChars("", 49*21) + clientIP);
		}
		
		return tokenStatus;
	}
	
	protected void debug(Class calledFrom, String contextStr, String message)
	{
		if (loggingEnabled)
			WMSLoggerFactory.getLogger(calledFrom).info("" + contextStr + "" + calledFrom.getSimpleName() + "" + message);
	}

}
