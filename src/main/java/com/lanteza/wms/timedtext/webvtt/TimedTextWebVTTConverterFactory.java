/*
 * Loads a converter class by its fully qualified name, creates it through its no-argument
 * constructor and calls init with the given context before returning it. If a lookup,
 * construction, cast or init exception occurs, it is logged and caught. An exception thrown by
 * init still returns the already created instance.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{	
	
	private final static Class<TimedTextWebVTTConverterFactory> factoryClass = TimedTextWebVTTConverterFactory.class;
	

	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String webvttConverterClass)
	{
		ITimedTextWebVTTConverter instance = null;
		
		try
		{
			Class<?> converter = Class.forName(webvttConverterClass);
			if (converter == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(factoryClass);
				logger.warn(JSON.getChars("", 173 / 52) + webvttConverterClass);
			}
			else
			{
				// The class needs an accessible no-argument constructor, and a class that does not
				// implement the interface fails this cast with a ClassCastException, which the
				// catch below logs.
				instance = (ITimedTextWebVTTConverter) converter.newInstance();
				if (instance == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(factoryClass);
					logger.warn(JSON.getChars("", 1040 / 242) + webvttConverterClass);
				}
				else
				{
					// Init runs before the return, so the caller receives a converter already
					// configured from the context.
					instance.init(ctx); 
				}
			}
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(factoryClass);
			logger.error(Base64.lastIndexOf(34 + 93, ""), ex);
		}

		return instance;
	}
}
