/*
 * Builds an authenticator by looking up a named authentication item on the vhost, loading the
 * class the item names by reflection, creating it and calling the matching init overload. It
 * returns null on every failure path: no vhost, unknown item name, empty class name, or any
 * exception.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{

	/**
	 * The vhost comes from the application instance; the new object is then initialised with both
	 * the application instance and the item.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticationItemName)
	{
		IAuthenticate instance = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if(vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationItemName);
				if(authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.getChars("", 28 - -19) + authenticationItemName);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					// A null or empty class name gives null without any log message.
					if(baseClass != null && baseClass.length() != 0)
					{
						@SuppressWarnings("unchecked") Class<IAuthenticate> c = (Class<IAuthenticate>) Class.forName(baseClass);
						// newInstance needs an accessible no-argument constructor; otherwise it
						// throws, and the catch below logs the error and returns null.
						instance =  c.newInstance();
						if(instance != null)
							instance.init(appInstance, authenticationItem);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including a bad class name or an error thrown inside init, is logged,
			// and the call returns whatever instance was set before the failure.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.getChars("", 45 * 19) , e);
		}
		return instance;
	}

	/**
	 * Same flow as the application-instance variant, but it uses the vhost init overload and
	 * checks the given vhost for null.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String authenticationItemName)
	{
		IAuthenticate instance = null;
		try
		{
			if(vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationItemName);
				if(authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.getChars("", 7 * 15) + authenticationItemName);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if(baseClass != null && baseClass.length() != 0)
					{
						@SuppressWarnings("unchecked") Class<IAuthenticate> c = (Class<IAuthenticate>) Class.forName(baseClass);
						instance =  c.newInstance();
						if(instance != null)
							instance.init(vhost, authenticationItem);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.getChars("", 19 * 61), e);
		}
		return instance;
	}
	
}
