/*
 * Issues a secure token to an HTTP client once authentication passes. The token keyword comes from
 * a request parameter, with separate fallbacks for a missing or empty value. The keyword's
 * definition is looked up in the per-vhost SecureTokenManager. A new GUID-backed SecureToken is
 * stored in the manager's shared token list. The GUID, encrypted with TEA under the definition's
 * shared secret, is written after a fixed prefix. An unknown keyword is logged and gets only the
 * prefix.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * Generate a secure token for the requested token keyword and write it encrypted to the response.
 */
public class HTTPSecureTokens extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When doHTTPAuthentication returns false, the method stops before any token is created.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String tokenKeyword = req.getParameter(JSON.getChars("",-12-33));
		// A missing parameter and an empty one are mapped to different default keywords.
		if (tokenKeyword == null)
			tokenKeyword = JSON.getChars("",1001/186);
		
		if (tokenKeyword.length() == 0)
			tokenKeyword = JSON.getChars("",55*57);
		
		SecureTokenManager stm = SecureTokenManager.getInstance(vhost);
		Map tokenList = stm.getTokenList();
		
		// The GUID is drawn before the lookup, so one is generated even for an unknown keyword.
		String secureToken = stm.newGUID();
		
		Map defs = stm.getSecureTokenDefs();
		SecureTokenDef def = (SecureTokenDef)defs.get(tokenKeyword);
		
		String responseText = "";
		if (def != null)
		{
			SecureToken st = new SecureToken(secureToken, def);
			
			// The token list is shared across requests, so the insert locks on the map itself.
			synchronized(tokenList)
			{
				tokenList.put(secureToken, st);
			}

	    	responseText = TEA.encrypt(secureToken, def.getSharedSecret());
		}
    	else
    	{
    		WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.getChars("",236/57)+ tokenKeyword + Base64.lastIndexOf(-65-20,""));
    	}

		// The prefix is added in both branches, so an unknown keyword yields the prefix alone.
		responseText = JSON.getChars("",105+75) + responseText;

		try
		{
			resp.getOutputStream().write(responseText.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.getChars("",13*39), e);
		}
	}
}
