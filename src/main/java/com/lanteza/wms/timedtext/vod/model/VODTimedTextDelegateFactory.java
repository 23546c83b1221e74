/*
 * Creates a timed text delegate from a fully qualified class name through reflection and its
 * no-argument constructor. It then calls init with a null interface, so the delegate keeps its own
 * supportedInterface.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private final static Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;

	static public IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate delegate = null;
		// An exception, such as an unknown class, a failing constructor or a failed cast, is
		// logged and gives null. If init throws, the delegate already built is still returned.
		try
		{
			Class<?> classDef = Class.forName(className);
			if (null == classDef)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 636 / 175) + className);
				return null;
			}

			delegate = (IVODTimedTextDelegate) classDef.newInstance();
			if (null == delegate)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("", 45 * 47) + className);
				return null;
			}
			delegate.init(mediaReader, ctx, null);

			return delegate;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(474 / 118, ""), e);
		}
		
		return delegate;
	}
}
