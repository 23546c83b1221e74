package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// The settings of the debug server, as DebuggerUtils.loadConfigFile reads them.
public class DebugServer
{
	/**
	 * Created once; getProperties returns this same object, never a copy.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
