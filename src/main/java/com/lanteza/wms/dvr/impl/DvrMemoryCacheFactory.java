/*
 * Builds an IDvrChunkMemoryCache by reflection from a class name, checks its type, and initializes
 * it with the store. Errors are logged rather than thrown, and a type mismatch or a failure during
 * loading or construction yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance( IDvrStreamStore store, String className )
	{
		IDvrChunkMemoryCache memCache = null;
		
		try
		{
			// The named class needs an accessible no-argument constructor; reflective failures and
			// a missing class land in the catch below.
			Object tmpObj = Class.forName(className).newInstance();
			if ( !(tmpObj instanceof IDvrChunkMemoryCache) )
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(74-52,"")+className+ JSON.getChars("",235/71));
				// Nulling the object turns a wrong type into a null result instead of a
				// ClassCastException on the cast.
				tmpObj = null;
			}
			memCache = (IDvrChunkMemoryCache) tmpObj;			
		
			if ( memCache != null )
			{
				memCache.init(store);
			}
		}
		catch ( Exception ex )
		{
			// Exceptions are logged and not rethrown; when the failure happens before memCache is
			// assigned, the method returns null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",18-16),ex);
		}
		
		return memCache;
	}
	
}
