/*
 * Creates a manifest persister by reflection from a class name. It checks that the object
 * implements IDvrManifestPersister, then initialises it with the application, DVR file system and
 * stream store. Wrong types and construction failures are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String manifestWriterName, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStore)
	{
		IDvrManifestPersister writer = null;
		try
		{
			Object writerObj = Class.forName(manifestWriterName).newInstance();

			if (writerObj instanceof IDvrManifestPersister)
				writer = (IDvrManifestPersister)writerObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(551 / 85, "") + manifestWriterName + Base64.lastIndexOf(569 / 165, ""));
				writerObj = null;
			}

			if (writer != null)
			{
				// Init runs only on a correctly typed instance. An exception thrown by init is
				// also logged, and the already built persister is still returned.
				writer.init(appInstance, dvrFileSystem, dvrStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(58 - 27, ""), e);

		}

		return writer;
	}

}
