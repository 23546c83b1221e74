/*
 * Creates an encryption info delegate from a class name by reflection. Unlike the store-bound
 * factories, it takes no store and calls no init. Failures are logged, and the method returns
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			// The test is against the base class, so any subclass of it is accepted.
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
				delegate = (DvrBaseEncryptionInfoDelegate)obj;
			else
				WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class "+className+" does not extend DvrBaseEncryptionInfoDelegate");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoDelegateFactory.createInstance["+className+"]: "+e.toString(), e);
		}
		return delegate;
	}
}
