/*
 * A name-keyed map of depacketizer items. Every method is synchronized on the list, so calls from
 * different threads don't interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers of a vhost by name, in the order they were configured.
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	/**
	 * A name already present gets the new item but keeps its original place in the order.
	 */
	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized RTPDePacketizerItem remove(String name)
	{
		return items.remove(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy of the names, so the caller can iterate over them while the list changes.
		return new ArrayList<String>(items.keySet());
	}
}
