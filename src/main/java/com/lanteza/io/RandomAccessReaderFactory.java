/*
 * Builds readers and read optimizers by reflection from a class name through the public
 * no-argument constructor. createInstance initializes the reader with the application, stream and
 * location. When the reader tracks performance and a stream is given, it also connects the reader
 * to the stream's and the client's I/O counters. If loading or construction fails, the error is
 * logged and null is returned. If a later step throws, the object already built is still returned.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String protocol, String domain, String path, IMediaStream stream)
	{
		IRandomAccessReader randomAccessReader = null;
        
		try
		{
			Class<?> readerClass = Class.forName(readerClassName);
			
			// Needs an accessible no-argument constructor; a class that does not implement the
			// interface fails this cast, and the exception is caught below.
			randomAccessReader = (IRandomAccessReader)readerClass.newInstance();
			
			if (randomAccessReader!=null)
			{
				randomAccessReader.init(appInstance, stream, protocol, domain, path);

				if (randomAccessReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)randomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					// The client counter is attached only when the stream has a client.
					if (client!=null)
						((ITrackRandomAccessReaderPerformance)randomAccessReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.lastIndexOf(53-35,""), ex);
		}
		return randomAccessReader;
	}


	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String optimizerClassName, IRandomAccessReader reader)
	{
        IRandomAccessReadOptimizer ret = null;
        
		try
		{
			Class<?> readerClass = Class.forName(optimizerClassName);
			
            ret = (IRandomAccessReadOptimizer)readerClass.newInstance();
			
			// Only the reader is set; context string, buffer size and debug flag keep the
			// optimizer's own defaults.
			if (ret!=null)
			    ret.setReader(reader);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.getChars("",-15-21), ex);
		}
		return ret;
	}


}
