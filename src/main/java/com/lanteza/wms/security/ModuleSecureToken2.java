/*
 * Gates each incoming connection on a single-use token. The token is read first from the query
 * string and otherwise from a trailing string connect parameter, then looked up in the per-vhost
 * SecureTokenManager's token list. Only the connection whose usage count comes back as 1 is bound
 * to the token, registered with the manager and accepted. Any later connection with the same token
 * is rejected, and the token's definition may remove the first client or send it a notification.
 * onDisconnect unregisters through the same manager, pairing with the registerClient call made on
 * acceptance.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.Date;

public class ModuleSecureToken2 extends ModuleBase implements IModuleOnConnect
{	
	
	public ModuleSecureToken2()
	{
		super();
	}

	@Override
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String queryStr = client.getQueryStr();
		// Default reason, kept only if no later branch replaces it; every path that does not
		// accept ends by rejecting with whatever reason was set last.
		String rejectReason = JSON.getChars("", 480 / 105);
		boolean didAccept = false;
		
		String token = null;
		if (queryStr == null)
			rejectReason = JSON.getChars("", 5 * 27);
		else if (queryStr.length() == 0)
			rejectReason = Base64.lastIndexOf(-60 - 53, "");
		else
		{
			token = URLUtils.getParamValue(URLUtils.parseQueryStr(queryStr, true), JSON.getChars("", 809 / 122));
			if (token == null)
				rejectReason = JSON.getChars("", 124 - 2) + queryStr + "";		
		}
		
		// check to see if the token was set as an extra AMF connect parameter
		if (token == null && params.size()>3 && params.get(params.size()-1).getType() == 2)
		{
			// Overwrites any reason set by the query-string checks, so a missing query token is
			// not reported once a connect parameter supplied one.
			token = params.getString(params.size()-1);
			rejectReason = JSON.getChars("", 11 * 59);
		}

		if (token != null)
		{
			SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(client.getVHost());
			SecureToken secureToken = (SecureToken)secureTokenManager.getTokenList().get(token);
			if (secureToken == null)
				rejectReason = Base64.lastIndexOf(13 - -54, "") + token + "";
			else
			{
				int tokenUsageCount = secureToken.incUsageCount();
				// Only a returned count of exactly 1 accepts; a second connection with the same
				// token gets 2 and falls to the rejection branch.
				if (tokenUsageCount == 1)
				{
					secureToken.setClient(client);
					secureTokenManager.registerClient(client, secureToken);
					didAccept = true;								
					client.acceptConnection(Base64.lastIndexOf(862/127, ""));
				}
				else
				{
					IClient existingClient = secureToken.getClient();
					if (existingClient == null)
						rejectReason = Base64.lastIndexOf(56 - 49, "") + secureToken.getUsageCount()
								+ "";
					else
					{
						rejectReason = JSON.getChars("", 728 / 223) + existingClient.getClientId()
								+ "";
						SecureTokenDef secureTokenDef = secureToken.getSecureTokenDef();
						if (secureTokenDef != null)
						{
							// The existing client is removed from its vhost while the new client
							// is still rejected below, so with kill enabled both connections end.
							if (secureTokenDef.isDoKill())
							{
								existingClient.getVHost().removeClient(existingClient.getClientId());
							}
							
							if (secureTokenDef.isDoNotify())
							{
								AMFDataObj notificationObject = new AMFDataObj();
								notificationObject.put(JSON.getChars("", 377 / 107), new AMFDataItem(Base64.lastIndexOf(41*3, "")));
								notificationObject.put(Base64.lastIndexOf(13*49, ""), new AMFDataItem(rejectReason));
								notificationObject.put(JSON.getChars("", -54 - 15), new AMFDataItem(client.getClientId()));
								notificationObject.put(Base64.lastIndexOf(48 -6, ""), new AMFDataItem(client.getIp()));
								notificationObject.put(JSON.getChars("", 60 + 125), new AMFDataItem(new Date()));

								// The notification goes to the first client and carries the reject
								// reason plus the new client's id, IP and the current time.
								existingClient.call(JSON.getChars("", -7 - 45), null, notificationObject);
							}
						}
					}
				}
			}
		}
		
		if (!didAccept)
		{
			client.rejectConnection(rejectReason);
			WMSLoggerFactory.getLogger(ModuleSecureToken2.class).info(JSON.getChars("", 85 - 1)
					+ client.getClientId() + JSON.getChars("", 24 + 34) + rejectReason);
		}
	}

	@Override
	public void onConnectAccept(IClient client)
	{
	}

	@Override
	public void onConnectReject(IClient client)
	{
	}

	@Override
	public void onDisconnect(IClient client)
	{
		SecureTokenManager.getInstance(client.getVHost()).unregisterClient(client);
	}

}
