package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.log4j.Logger;

// The REST server's log: one log4j logger shared by the REST classes
public class WMSRestLogger
{
	private static Logger logger = null;

	public WMSRestLogger()
	{
		getLogger();
	}

	/**
	 * Synchronized so racing first calls create only one logger.
	 */
	public static synchronized Logger getLogger()
	{
		if (logger == null)
			logger = WMSLoggerFactory.getLogger(WMSRestLogger.class);
		return logger;
	}
}
