/*
 * Creates a WebVTT converter from a class name by reflection, using its no-argument constructor,
 * then calls init with the given timed-text context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory 
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> logClass = LiveTimedTextWebVTTConverterFactory.class;
	
	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext context, String className)
	{
		ITimedTextWebVTTConverter converter = null;
		try
		{
			Class<?> retc = Class.forName(className);
			if (retc == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 1053 / 210) + className);
			}
			else
			{
				converter = (ITimedTextWebVTTConverter)retc.newInstance();
				
				if (converter == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(821 / 128, "") + className);
				}
				else
				{
					converter.init(context);
				}
			}
		}
		catch (Exception e)
		{
    		// Loading, instantiation, cast and init failures are logged here and the method
    		// returns null, so callers must check the result.
    		WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 38 - -19), e);
        }
		
		return converter;
	}
}
