/*
 * Creates a chunk writer by reflection from a configured class name. It checks that the object
 * implements IDvrChunkWriter, then initialises it with the application, stream, file system and
 * chunk file name. A class of the wrong type, or any exception, is logged and null is returned, so
 * callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkWriterName, IDvrFileSystem dvrFileSystem, String chunkFilename)
	{
		IDvrChunkWriter writer = null;
		try
		{
			Object writerObj = Class.forName(chunkWriterName).newInstance();

			if (writerObj instanceof IDvrChunkWriter)
				writer = (IDvrChunkWriter)writerObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", -13 - -10) + chunkWriterName + Base64.lastIndexOf(57 - 4, ""));
				writerObj = null;
			}

			if (writer != null)
			{
				// Only a correctly typed instance is initialised. Unlike the reader factory, this
				// one attaches no I/O tracker.
				writer.init(appInstance, stream, dvrFileSystem, chunkFilename);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(22 + 62, ""), e);

		}

		return writer;
	}

}
