package com.lanteza.util;

import java.util.TreeMap;

/**
 * TreeMap helpers that hand back copies, safe to use after the source map changes.
 */
public class TreeMapUtils
{
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// subMap is a view; the copy holds the entries on its own.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// null when no key is at or above key.
		return map.ceilingKey(key);
	}
}
