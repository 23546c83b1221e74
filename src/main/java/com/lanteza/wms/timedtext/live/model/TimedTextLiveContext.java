package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * The application instance and live stream a live timed text provider serves.
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	/**
	 * Public and mutable; any holder of the context can change the instance or the stream name.
	 */
	public IApplicationInstance appInstance;
	public String streamName;

	/**
	 * Both values are stored as given; null is not checked.
	 */
	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	/**
	 * Providers read timed text properties through this instance.
	 */
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
