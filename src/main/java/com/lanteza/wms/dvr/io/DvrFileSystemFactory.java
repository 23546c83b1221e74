/*
 * Builds a DVR file system provider by reflection from a class name. It checks that the object
 * implements IDvrFileSystem, then initialises it with the application, root directory and prefix.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String providerName, String rootDir, String prefix)
	{
		IDvrFileSystem provider = null;
		try
		{
			// The class needs a public no-argument constructor. Any reflection failure is logged
			// and the method returns null, as it does for an object of the wrong type.
			Object writerObj = Class.forName(providerName).newInstance();

			if (writerObj instanceof IDvrFileSystem)
				provider = (IDvrFileSystem)writerObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(14 + 40, "") + providerName + Base64.lastIndexOf(24 + 119, ""));
				writerObj = null;
			}

			if (provider != null)
			{
				// If init throws, the exception is logged and the provider, already assigned, is
				// still returned.
				provider.init(appInstance, rootDir, prefix);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(50 - 61, ""), e);

		}

		return provider;
	}

}
