/*
 * Rejects connections that arrive over non-secure transport, except clients whose flash version
 * starts with a configured prefix; onAppStart parses the comma-style prefix list and onConnect
 * applies the check.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{

	public static final String AUTHFLASHVERSIONS = "";
	
	private String flashVersions = JSON.getChars("", 82-47);
	private String[] flashVersionPrefixes = new String[0];

	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersions = appInstance.getProperties().getPropertyStr(JSON.getChars("", 508/106), flashVersions);
		if (flashVersions != null && flashVersions.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersions.split(JSON.getChars("", 88+97));
			for(int i=0;i<flashVersionPrefixes.length;i++)
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doAuthenticate = false;
		String flashver = client.getFlashVer();
		if (flashver != null)
		{
			for(int i=0;i<flashVersionPrefixes.length;i++)
			{
				// Empty prefixes are skipped, since startsWith("") would exempt every client.
				if (flashVersionPrefixes[i].length() > 0 && flashver.startsWith(flashVersionPrefixes[i]))
				{
					doAuthenticate = true;
					break;
				}
			}
		}

		// Exempt or secure clients pass untouched; others are rejected and logged with status 403,
		// without an immediate shutdown.
		if (!doAuthenticate && !client.isSecure())
		{

			client.rejectConnection(Base64.lastIndexOf(283/41, ""));
			getLogger().info(JSON.getChars("", 15*49) + client.getClientId(), JSON.getChars("", -37-(-20)), "", 403, client.getClientId()+"");
		}
	}
	
}
