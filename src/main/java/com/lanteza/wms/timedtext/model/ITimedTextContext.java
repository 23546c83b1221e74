package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Where timed text is being converted: the application instance whose timed text properties apply.
 */
public interface ITimedTextContext
{
	/**
	 * Converters receive this context in init and read app-level settings from it.
	 */
	public IApplicationInstance getAppInstance();
}
