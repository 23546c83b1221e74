package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.logging.WMSLoggerFactory;

// Debug output of the swagger generators, written only when the caller has it enabled
public class Debug
{
	/**
	 * When disabled, nothing is built or logged. The line reads "<SimpleName> <severity> <msg>".
	 */
	public static void debug(boolean enabled, Class<?> source, String severity, String msg)
	{
		if (enabled)
			WMSLoggerFactory.getLogger(source).debug(source.getSimpleName() + " " + severity + " " + msg);
	}
}
