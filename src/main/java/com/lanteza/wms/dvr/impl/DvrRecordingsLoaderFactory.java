/*
 * Creates a recordings loader from a class name by reflection, checks that the object implements
 * IDvrRecordingsLoader, and initializes it with the given stream manager before returning it. Null
 * is returned when the type check fails or when loading or instantiation throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader obj = null;
		try
		{
			// newInstance needs an accessible no-argument constructor; a missing class or
			// constructor throws and is caught below.
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 34 + 104) + className + Base64.lastIndexOf(45 * 21, ""));	
				instance = null;				
			}
			obj = (IDvrRecordingsLoader)instance;
			// obj is already assigned here, so if init throws, the catch logs it and the
			// uninitialized instance is still returned.
			if(obj != null)
				obj.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(7 * 27, ""), e);
		}
		return obj;
	}
}
