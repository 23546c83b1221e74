package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * An authentication method (AuthenticationList item), set up for an application instance or a
 * virtual host.
 */
public interface IAuthenticate
{
	/**
	 * The item is set up for either an application instance or a virtual host, each through its
	 * own init.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);
	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
