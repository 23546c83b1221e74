/*
 * Creates a DVR text writer by reflection from a class name. It checks that the object implements
 * IDvrTextWriter, then initialises it with the application, stream, file system and attached file
 * name. An object of any other type, or a construction failure, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String textWriterName, IDvrFileSystem dvrFileSystem, String attachedFileName)
	{
		IDvrTextWriter writer = null;
		try
		{
			// Class.forName uses this class's loader, so the writer class must be visible to it. A
			// missing class is logged in the catch below.
			Object writerObj = Class.forName(textWriterName).newInstance();

			if (writerObj instanceof IDvrTextWriter)
				writer = (IDvrTextWriter)writerObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 327/98) + textWriterName + Base64.lastIndexOf(27 + 52, ""));
				writerObj = null;
			}

			if (writer != null)
			{
				// If init throws, the exception is logged and the writer, already assigned, is
				// still returned uninitialised.
				writer.init(appInstance, stream, dvrFileSystem, attachedFileName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 861 / 245), e);

		}

		return writer;
	}

}
