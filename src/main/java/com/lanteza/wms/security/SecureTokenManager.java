package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The secure tokens of a virtual host: the tokens handed out (by id), their kinds (by
 * keyword), the tokens in use by clients and the HTTP/RTP session tokens (by session id).
 */
public class SecureTokenManager
{
	/**
	 * One manager per vhost, made on first request and never removed here.
	 */
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	/**
	 * Returned as a live map; code that changes it locks on the map itself, as unregisterClient
	 * does.
	 */
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	/**
	 * Keyed by client id. Registering a client again replaces its earlier token.
	 */
	private Map<Integer, SecureToken> clientTokens = new HashMap<Integer, SecureToken>();
	private Map<String, SecureTokenHTTP> sessions = new HashMap<String, SecureTokenHTTP>();

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			SecureTokenManager manager = instances.get(vhost);
			if (manager == null)
			{
				manager = new SecureTokenManager();
				instances.put(vhost, manager);
			}
			return manager;
		}
	}

	/**
	 * A random UUID string, 36 characters with hyphens.
	 */
	public String newGUID()
	{
		return UUID.randomUUID().toString();
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public void addSecureTokenDef(String keyword, SecureTokenDef def)
	{
		synchronized (secureTokenDefs)
		{
			secureTokenDefs.put(keyword, def);
		}
	}

	public void registerClient(IClient client, SecureToken secureToken)
	{
		synchronized (clientTokens)
		{
			clientTokens.put(Integer.valueOf(client.getClientId()), secureToken);
		}
	}

	/**
	 * The client is gone: its token goes out of the token list.
	 */
	public void unregisterClient(IClient client)
	{
		// The two maps are locked one after the other, never nested, so their locks cannot be
		// taken in opposite orders.
		SecureToken token = null;
		synchronized (clientTokens)
		{
			token = clientTokens.remove(Integer.valueOf(client.getClientId()));
		}
		if (token != null)
		{
			synchronized (tokenList)
			{
				tokenList.remove(token.getGuid());
			}
		}
	}

	public void addSession(String sessionId, SecureTokenHTTP token)
	{
		synchronized (sessions)
		{
			sessions.put(sessionId, token);
		}
	}

	public SecureTokenHTTP getSecureToken(String sessionId)
	{
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void removeSession(String sessionId)
	{
		synchronized (sessions)
		{
			sessions.remove(sessionId);
		}
	}
}
