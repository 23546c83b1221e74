/*
 * Keeps authentication items in a map keyed by name. Every method is synchronized on the list, so
 * callers on several threads see each update whole.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host, by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem remove(String name)
	{
		return items.remove(name);
	}

	public synchronized Map<String, AuthenticationItem> getAuthenticationItems()
	{
		// Returns a copy, so callers can iterate it while the list changes.
		return new HashMap<String, AuthenticationItem>(items);
	}
}
