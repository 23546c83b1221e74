/*
 * At connect time, records whether the client's first argument has type code 1 and stores the
 * result as a Boolean client property. On acceptance, a Boolean client property that is present
 * and true makes the server call a method on the client. checkBandwidth makes a client call each
 * time the client invokes it.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBWCheck = false;

		try
		{
			if (getParamCount(params) >= 1)
			{
				// bandwidth check flag
				if (getParamType(params, PARAM1) == 1)
				{
					doBWCheck = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(-56 - 29, ""), e);
		}

		client.getProperties().put(JSON.getChars("", 5 + 126), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		try
		{
			Boolean bval = (Boolean)client.getProperties().get(JSON.getChars("", 9 * 19));
			if (bval != null)
				doBWCheck = bval;
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(-17 - 42, ""), e);
		}

		if (doBWCheck)
		{
			client.call(Base64.lastIndexOf(734 / 133, ""));
		}
	}

	public void onConnectReject(IClient client)
	{
	}

	/** @remark invoked from the client side */
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.lastIndexOf(23 - 32, ""));
	}

}
