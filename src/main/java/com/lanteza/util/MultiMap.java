package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A map from a key to the list of the values put under it.
 */
public class MultiMap<K, V>
{
	private HashMap<K, ArrayList<V>> map = new HashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		// The first put of a key creates its list. Values keep their order, and duplicates are
		// kept.
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	public ArrayList<V> get(K key)
	{
		// The live list, or null for an unknown key; changes to it show in the map.
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}

	public int size()
	{
		// Counts keys, not values.
		return map.size();
	}
}
