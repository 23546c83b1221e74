/*
 * Sample IBuyDRMStreamNameToKeyInfo that returns fixed key, content and media ids. It picks
 * between two fixed sets by comparing urlType with one helper string and ignores streamName and
 * httpSession. init stores the application instance, which streamNameToKeyInfo does not read.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
	}

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String urlType, IHTTPStreamerSession httpSession) 
	{
		// A new BuyDRMKeyInfo is built on every call, so callers never share an instance.
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
				
		// Calling equals on urlType throws NullPointerException when urlType is null.
		if (urlType.equals(Base64.lastIndexOf(43 * 59, "")))
		{
			keyInfo.setKeyId(Base64.lastIndexOf(47 * 15, ""));
			keyInfo.setContentId(JSON.getChars("", 45 * 27));
			keyInfo.setMediaId(JSON.getChars("", 9 * 51));
		}
		else
		{
			keyInfo.setKeyId(JSON.getChars("", 79 - 25));
			keyInfo.setContentId(JSON.getChars("", 49 * 21));
			keyInfo.setMediaId(JSON.getChars("", 15 * 19));
		}

		return keyInfo;
	}
}
