/*
 * Listener told when a host port's acceptor is created or destroyed, with a map of details.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map acceptorInfo);
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorInfo);
}
