package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/*
 * The HTTP streaming session of the direct streamer (session protocol 6, as its adapter sets).
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	/**
	 * Protocol 6 is set after super(), so it replaces any value set during base construction.
	 */
	public HTTPStreamerSessionDirect()
	{
		super();
		setSessionProtocol(6);
	}
}
