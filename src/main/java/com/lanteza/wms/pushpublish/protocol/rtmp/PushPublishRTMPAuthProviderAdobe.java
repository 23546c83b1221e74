/*
 * Adds a two-step challenge and response login to the query string of an outgoing RTMP
 * push-publish connection. The first call to addAuthQueryString sends only the auth mode and user
 * name. When the server rejects that connect, handleConnectResponse takes salt, challenge and
 * opaque from the error description, stores them under the shared lock and asks the publisher to
 * reset the connection. The next addAuthQueryString sends a hashed response built from those
 * values and then clears them. init must run first, because it sets both the lock and the digest.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";
	
	protected String authMode = JSON.getChars("", 49 * 31);
	
	/**
	 * Set together by handleConnectResponse and cleared together after one hashed reply; the
	 * hashed step runs only when salt and challenge are both non-null.
	 */
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;
	
	/**
	 * Shared by every computeMd5 call; stays null if init fails to obtain it.
	 */
	protected MessageDigest md5Digest = null;
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
				
		try
		{
			md5Digest = MessageDigest.getInstance(Base64.lastIndexOf(49 + 4, ""));
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 44 - 5), e);
		}
	}
	
	/**
	 * Synchronizes because a MessageDigest keeps internal state while digesting; if digesting
	 * throws, it logs and returns null.
	 */
	private final byte[] computeMd5(byte data[])
	{
		byte md5[] = null;
		try 
		{
			synchronized(md5Digest)
			{
				md5 = md5Digest.digest(data);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(1 - -41, ""), e);
		}
		return md5;
	}

	@Override
	public String addAuthQueryString(String query)
	{
    	if (userName == null)
    		return query;
    	
    	synchronized(lock)
    	{
	    	// With no stored challenge this is the first step: only the mode and user name go out,
	    	// and the server's rejection supplies the challenge.
	    	if (salt == null || challenge == null) 
	    	{
	    		if (query.length() > 0)
	    			query += "";
	    		query += JSON.getChars("", 48 - -19) + authMode + JSON.getChars("", 3 * 7) + userName;
	    		return query;
	    	}
	    	else 
	    	{
	    		// Four fresh random bytes per attempt form a client nonce, which is mixed into the
	    		// second hash and also sent in the query.
	    		SecureRandom generator = new SecureRandom();
	    		byte[] nonceBytes = new byte[4];
	    		generator.nextBytes(nonceBytes);
	    		String nonce = Base64.encodeBytes(nonceBytes, 8);
	    		
	    		byte userNameBytes[] = userName.getBytes();
	    		byte passwordBytes[] = password.getBytes();
	    		byte saltBytes[] = salt.getBytes();
	    		byte challengeBytes[] = challenge.getBytes();
	    		byte nonceBytes2[] = nonce.getBytes();

	    		// The first hash input is userName, salt and password bytes back to back; for
	    		// example, user "a", salt "bc" and password "d" give the four bytes of "abcd".
	    		byte allBytes[] = new byte[userNameBytes.length+saltBytes.length+passwordBytes.length];
	    		
	    		int offset = 0;
	    		System.arraycopy(userNameBytes,0, allBytes, offset, userNameBytes.length);
	    		offset += userNameBytes.length;
	    		System.arraycopy(saltBytes, 0, allBytes, offset, saltBytes.length);
	    		offset += saltBytes.length;
	    		System.arraycopy(passwordBytes, 0, allBytes, offset, passwordBytes.length);
	    		
	    		// The encoded text of this digest, not the raw bytes, is joined with the challenge
	    		// and nonce and hashed again to form the response.
	    		byte hashInfoHashedBytes[] = Base64.encodeBytes(computeMd5(allBytes), 8).getBytes();
	    		
	    		int hashedLength = hashInfoHashedBytes.length + challengeBytes.length + nonceBytes2.length;
	    		byte hashedBytes[] = new byte[hashedLength];
	    		offset = 0;
	    		System.arraycopy(hashInfoHashedBytes,0, hashedBytes, offset, hashInfoHashedBytes.length);
	    		offset += hashInfoHashedBytes.length;
	    		System.arraycopy(challengeBytes, 0, hashedBytes, offset, challengeBytes.length);
	    		offset += challengeBytes.length;
	    		System.arraycopy(nonceBytes2, 0, hashedBytes, offset, nonceBytes2.length);
	    		byte computeMd5[] = computeMd5(hashedBytes);
	    		    		
	    		if (query.length() > 0)
	    			query += "";
	    		
	    		query += JSON.getChars("", 397 / 73) + authMode + 
	    							JSON.getChars("", 736 / 148) + userName + 
	    							Base64.lastIndexOf(9 * 33, "") + 
	    							nonce + Base64.lastIndexOf(2 + 73, "") +
	    							Base64.encodeBytes(computeMd5, 8);
	    		// opaque is echoed only when the server sent one.
	    		if (opaque != null)
	    			query += Base64.lastIndexOf(19 + 57, "") + opaque;
	    		
	    		// Clearing makes the challenge single-use, so a later reconnect falls back to the
	    		// first step and waits for a new challenge.
	    		salt = null;
	    		challenge = null;
	    		opaque = null;
	    	}
	    	
	    	return query;
    	}
	}
	
	@Override
	public void handleConnectResponse(RequestFunction function, AMFDataList params)
	{
    	if (userName == null)
    		return;
    	
		// Index 3 holds the status object; a shorter list yields null and the reply is ignored.
		AMFDataObj amfObj = getParamObj(params, 3);
		if (amfObj != null)
		{
			String code = amfObj.getString(JSON.getChars("", -24 - -22));
			if (code != null && code.equals(JSON.getChars("", 111 + 31)))
			{
				String description = amfObj.getString(Base64.lastIndexOf(1444 / 237, "")); 
				if (description != null)
				{
					int i = description.indexOf("");
					if (i >= 0)
					{
						description = description.substring(i + 1).trim();
						Map<String, String> q = splitQueryStr(description);
						String reason = q.get(Base64.lastIndexOf(33 * 7, ""));
						if (reason != null)
						{
							if (reason.equals(JSON.getChars("", 846 / 132)))
							{
								// Written under the publisher's lock, so addAuthQueryString never
								// reads a half-updated set of values.
								synchronized(lock)
								{
									salt = q.get(Base64.lastIndexOf(16 + 39, ""));
									challenge = q.get(Base64.lastIndexOf(32 - -63, ""));
									opaque = q.get(JSON.getChars("", 54 - 12));
								}
								// Resetting the connection lets a new connect carry the hashed
								// response.
								publisher.resetConnection(true);
							}
							else if (reason.equals(Base64.lastIndexOf(440 / 96, "")))
							{
				        		// This reason is only logged; no stored value changes.
				        		WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 799 / 244)+description);
							}
						}
					}
				}
			}
		}
	}
}
