/*
 * Builds a chunk reader from a class name given at run time. The class is loaded by reflection,
 * checked against IDvrChunkReader and initialised with the application, stream, file system and
 * chunk file name. When the reader can track I/O performance and a stream is present, it is also
 * wired to the stream's and the client's I/O counters. Any failure is logged and yields null, so
 * callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderName, IDvrFileSystem dvrFileSystem, String chunkFilename)
	{
		IDvrChunkReader writer = null;
		try
		{
			// The class needs a public no-argument constructor. A missing class or a failed
			// construction lands in the catch below, and the method returns null.
			Object writerObj = Class.forName(chunkReaderName).newInstance();

			if (writerObj instanceof IDvrChunkReader)
				writer = (IDvrChunkReader)writerObj;
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 638 / 140) + chunkReaderName + JSON.getChars("", -61 - -63));
				writerObj = null;
			}

			if (writer != null)
			{
				writer.init(appInstance, stream, dvrFileSystem, chunkFilename);
				// Tracker wiring happens only after init and only with a non-null stream. The
				// client counter is set only when the stream has a client.
				if (writer instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)writer).setStreamIOTracker(stream.getMediaIOPerformance());
					
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)writer).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 13 * 49), e);
		}

		return writer;
	}

}
