package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	/**
	 * Adds a config-loaded callback to the lifecycle callbacks of IServerNotify.
	 */
	public void onServerConfigLoaded(IServer server);
}
