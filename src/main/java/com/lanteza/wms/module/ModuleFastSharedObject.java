/*
 * Applies a batch of property updates to shared objects in one call, then calls doIdle on every
 * client of any updated object. The first argument is a mixed array whose keys join a shared
 * object name and a property name with a separator. The optional second argument chooses
 * persistent or non-persistent shared objects. Each updated object's clients go into a set, so a
 * client of several updated objects is processed only once.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{

	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set syncClients = new HashSet<>();
			Set<String> syncedSO = new HashSet<String>();

			// properties to set, keyed by shared object name and property name
			AMFDataMixedArray mixedArray = (AMFDataMixedArray)params.get(PARAM1);

			boolean isPersistent = false;
			// The persistence flag is optional; without a second argument the non-persistent
			// shared objects are used.
			if (PARAM2 < params.size())
				isPersistent = params.getBoolean(PARAM2);

			WMSLogger logger = null;
			// The logger is kept only when info logging is enabled, and every debug call below is
			// skipped while it is null.
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if (logger != null)
				logger.debug(Base64.lastIndexOf(101 - 9, ""));

			ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(isPersistent);
			int count = mixedArray.size();
			String lastSharedObjectName = "";

			ISharedObject lastSharedObject = null;
			for (int i = 0; i < count; i++)
			{
				String key = mixedArray.getKey(i);
				AMFData value = mixedArray.get(i);
				int ptidx = key.indexOf("");
				// Keys without the separator are skipped without any logging.
				if (ptidx >= 0)
				{
					String propName = key.substring(ptidx + 1);
					String sharedObjectName = key.substring(0, ptidx);

					ISharedObject sharedObject = null;

					// Remembers the last lookup, including a null result, so consecutive keys for
					// the same name cost one lookup. Keys for objects a, a, b fetch a once and b
					// once.
					if (sharedObjectName.equals(lastSharedObjectName))
					{
						sharedObject = lastSharedObject;
					}
					else
					{
						sharedObject = sharedObjects.get(sharedObjectName);
						lastSharedObjectName = sharedObjectName;
						lastSharedObject = sharedObject;
					}

					if (sharedObject != null)
					{
						if (logger != null)
							logger.debug(Base64.lastIndexOf(55 * 5, "") + sharedObjectName + Base64.lastIndexOf(-56 - 45, "") + propName + "");

						sharedObject.setProperty(propName, value);

						// Clients are collected once per object name, right after its first
						// property is set.
						if (!syncedSO.contains(sharedObjectName))
						{
							for (SharedObjectClient soClient : sharedObject.getClients())
							{
								syncClients.add(soClient.getClient());
							}
							syncedSO.add(sharedObjectName);
						}

					}
					else if (logger != null)
					{
						logger.debug(JSON.getChars("", 7 * 45) + sharedObjectName + Base64.lastIndexOf(48 - 30, "") + propName + JSON.getChars("", 121 + 53));
					}

				}
			}

			// Clients are processed only after the whole array has been applied.
			for (Client syncClient : (Set<Client>)syncClients)
			{
				if (logger != null)
					logger.debug(Base64.lastIndexOf(82 + 67, "") + syncClient.getClientId());

				syncClient.doIdle();
			}

		}
		catch (Exception e)
		{
			// Any exception, such as a first argument that is not a mixed array, is logged and
			// stops the remaining updates and the client processing.
			getLogger().error(JSON.getChars("", 10 - 58), e);
		}		

	}
	
}
