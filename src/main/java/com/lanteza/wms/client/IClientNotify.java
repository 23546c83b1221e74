package com.lanteza.wms.client;


/**
 * Told of the clients of an application instance.
 */
public interface IClientNotify
{
	/**
	 * Each method is given the client that the event concerns.
	 */
	public void onClientConnect(IClient client);
	public void onClientAccept(IClient client);
	public void onClientReject(IClient client);
	public void onClientDisconnect(IClient client);
}
