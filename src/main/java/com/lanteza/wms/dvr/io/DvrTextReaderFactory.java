/*
 * Creates a DVR text reader by reflection from a class name. It checks that the object implements
 * IDvrTextReader, then initialises it with the application, stream, file system and attached file
 * name. A wrong type or a construction failure is logged and leaves null, so callers must check
 * the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String textReaderName, IDvrFileSystem dvrFileSystem, String attachedFileName, IMediaStream stream)
	{
		IDvrTextReader reader = null;
		try
		{
			Object writerObj = Class.forName(textReaderName).newInstance();

			if (writerObj instanceof IDvrTextReader)
				reader = (IDvrTextReader)writerObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1000 / 220, "") + textReaderName + Base64.lastIndexOf(59 * 55, ""));
				writerObj = null;
			}

			if (reader != null)
			{
				// The order differs between the two calls: init takes the stream before the file
				// system, while createInstance takes it last.
				reader.init(appInstance, stream, dvrFileSystem, attachedFileName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(746 / 214, ""), e);
		}

		return reader;
	}

}
