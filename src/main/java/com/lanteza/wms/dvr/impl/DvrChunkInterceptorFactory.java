/*
 * Creates a chunk interceptor delegate from a class name by reflection and binds it to a stream
 * store. It logs and returns null when the class cannot be loaded or created, or does not
 * implement the interceptor interface.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate delegate = null;
		try
		{
			// newInstance needs an accessible no-argument constructor. An unknown class, a missing
			// constructor or a constructor that throws goes to the catch below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkInterceptorDelegate)
				delegate = (IDvrChunkInterceptorDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance: class "+className+" does not implement IDvrChunkInterceptorDelegate");

			// init is reached only after the cast succeeded. If init itself throws, the error is
			// logged but the already-assigned delegate is still returned.
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkInterceptorFactory.createInstance["+className+"]: "+e.toString(), e);
		}
		return delegate;
	}
}
