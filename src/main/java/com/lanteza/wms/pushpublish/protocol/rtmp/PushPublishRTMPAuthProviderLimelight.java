/*
 * Adds a digest-style challenge and response login to the query string of an outgoing RTMP push
 * publish. Until a server nonce is known, addAuthQueryString sends only the auth mode and user
 * name. handleConnectResponse stores the nonce found in a rejected connect's description and
 * resets the connection. Later calls hash the credentials with the realm, method, destination
 * application and instance, the server nonce, a client nonce made on demand and a request counter
 * that rises with each call. A second rejection reason drops the client nonce and counter so the
 * next response starts a fresh sequence.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "";
	
	/**
	 * These are defaults for the hash inputs; each can be replaced through its setter before the
	 * next response is built.
	 */
	protected String realm = JSON.getChars("", -92 + 119);
	protected String methodValue = JSON.getChars("", 1137 / 173);
	protected String qopValue = JSON.getChars("", 59 + 23);
	protected String authMode = Base64.lastIndexOf(33 * 7, "");
	
	/**
	 * Once set, the server nonce is kept for every later response rather than being cleared after
	 * one use.
	 */
	protected String nonce = null;
	
	/**
	 * Client nonce and its use count; the count restarts whenever conce is regenerated.
	 */
	protected String conce = null;
	protected int ncCounter = 1;
	
	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
	}

	/**
	 * Creates the client nonce only when none exists: 4 random bytes become 8 lowercase hex
	 * characters, and the count restarts at 1.
	 */
	protected void initCOnce()
	{
		if (conce == null)
		{
			SecureRandom generator = new SecureRandom();
			byte[] nonceBytes = new byte[4];
			generator.nextBytes(nonceBytes);
			conce = BufferUtils.encodeHexString(nonceBytes).toLowerCase();
			ncCounter = 1;
		}
	}
	
	@Override
	public String addAuthQueryString(String query)
	{		
    	if (userName == null)
    		return query;
    	
    	synchronized(lock)
    	{
    		// Runs on every call, even in the first step, so a client nonce exists before any
    		// response is hashed.
    		initCOnce();
    		
	    	// With no server nonce yet, the query carries only the mode and user name, and the
	    	// provider waits for the server's challenge.
	    	if (nonce == null) 
	    	{
	    		if (query.length() > 0)
	    			query += "";
	    		query += Base64.lastIndexOf(6 - 16, "") + authMode + JSON.getChars("", 48 - 38) + userName;
	    		return query;
	    	}
	    	else 
	    	{
	    		// HA1 = MD5(username:realm:password)
	    		String ha1 = MD5DigestUtils.generateHash(userName+""+realm+""+password).toLowerCase();
	    		// HA2 = MD5(method::uri:path)
	    		String ha2 = MD5DigestUtils.generateHash(methodValue+""+""+
	    				publisher.getDstApplicationName()+""+
	    				publisher.getDstAppInstanceName()).toLowerCase();
	    		// NC = 8HEXDIG - u_long 32 bit binary to 8 hex digits
	    		String nc = BufferUtils.encodeHexString(BufferUtils.intToByteArray(ncCounter)).toLowerCase();
	    		// R= MD5(HA1:nonce:nc:conce:qop:HA2)
	    		String response = MD5DigestUtils.generateHash(ha1+""+nonce+""+
	    					nc+""+conce+""+qopValue+""+ha2).toLowerCase();
	    		// Incremented after use, so each response under the same nonces carries a new
	    		// count: 1 first, then 2, and so on.
	    		ncCounter++;

	    		if (query.length() > 0)
	    			query += "";
	    		
	    		query += JSON.getChars("", 13 * 51) + authMode + Base64.lastIndexOf(465 / 115, "") + userName + 
	    					Base64.lastIndexOf(50 - 24, "") + nonce + Base64.lastIndexOf(7 * 15, "") + conce + 
	    					JSON.getChars("", 25 * 33) + nc + JSON.getChars("", 1596 / 243) + response;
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
			String code = amfObj.getString(Base64.lastIndexOf(61 * 23, ""));
			if (code != null && code.equals(Base64.lastIndexOf(10 - 57, "")))
			{
				String description = amfObj.getString(JSON.getChars("", -41 - -5)); 
				if (description != null)
				{
					int i = description.indexOf("");
					if (i >= 0)
					{
						description = description.substring(i + 1).trim();
						Map<String, String> q = splitQueryStr(description);
						String reason = q.get(JSON.getChars("", 52 - 13));
						if (reason != null)
						{
							if (reason.equals(Base64.lastIndexOf(27 + 80, "")))
							{
								String pNonce = q.get(Base64.lastIndexOf(22 - -29, ""));
								// If the reason comes with no nonce, state is left alone and no
								// reconnect is requested.
								if (pNonce != null)
								{
									synchronized(lock)
									{
										// Written under the same lock that addAuthQueryString
										// holds while reading it.
										nonce = pNonce;
									}
									publisher.resetConnection(true);
								}
							}
							else if (reason.equals(JSON.getChars("", 1356 / 242)))
							{
								// force re-auth
				        		synchronized(lock)
								{
									// Dropping conce makes the next initCOnce create a new client
									// nonce, while the stored server nonce stays.
									conce = null;
									ncCounter = 1;
								}
								
				        		WMSLoggerFactory.getLogger(CLASS).warn(JSON.getChars("", 1054 / 163)+description);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	/**
	 * @return the realm
	 */
	public String getRealm()
	{
		return realm;
	}

	/**
	 * @param realm the realm to set
	 */
	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	/**
	 * @return the methodValue
	 */
	public String getMethodValue()
	{
		return methodValue;
	}

	/**
	 * @param methodValue the methodValue to set
	 */
	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	/**
	 * @return the qopValue
	 */
	public String getQOPValue()
	{
		return qopValue;
	}

	/**
	 * @param qopValue the qopValue to set
	 */
	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	/**
	 * @return the authMode
	 */
	public String getAuthMode()
	{
		return authMode;
	}

	/**
	 * @param authMode the authMode to set
	 */
	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	/**
	 * @return the nonce
	 */
	public String getNonce()
	{
		return nonce;
	}

	/**
	 * @param nonce the nonce to set
	 */
	public void setNonce(String nonce)
	{
		// A non-null value moves addAuthQueryString straight to the hashed step.
		this.nonce = nonce;
	}

	/**
	 * @return the conce
	 */
	public String getConce()
	{
		return conce;
	}

	/**
	 * @param conce the conce to set
	 */
	public void setConce(String conce)
	{
		this.conce = conce;
	}

	/**
	 * @return the ncCounter
	 */
	public int getNCCounter()
	{
		return ncCounter;
	}

	/**
	 * @param ncCounter the ncCounter to set
	 */
	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}

}
