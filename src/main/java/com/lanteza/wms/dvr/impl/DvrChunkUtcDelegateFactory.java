/*
 * Creates a chunk UTC delegate from a class name by reflection and initializes it with the stream
 * store. Any failure is logged, and the caller then gets null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> loggerClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			// Loading and constructing the class can throw many checked and unchecked exceptions.
			// All of them end in the single catch below, so this method itself never throws.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkUtcDelegate)
				delegate = (IDvrChunkUtcDelegate)obj;
			else
				WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkUtcDelegateFactory.createInstance: class "+className+" does not implement IDvrChunkUtcDelegate");

			// The store is passed in only when the instance has the right type. An exception from
			// init is logged, yet the delegate assigned above is still returned.
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkUtcDelegateFactory.createInstance["+className+"]: "+e.toString(), e);
		}
		return delegate;
	}
}
