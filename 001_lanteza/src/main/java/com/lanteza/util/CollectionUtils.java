/*
 * Null-tolerant helpers in which a null collection or map counts as empty or as size 0.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <K, V> K floorKey(SortedMap<K, V> map, K key)
	{
		if (map == null || map.isEmpty())
			return null;
		// The exact-match check comes first because headMap holds only the keys strictly below
		// key. With keys 10 and 20, key 15 gives 10 and key 5 gives null.
		if (map.containsKey(key))
			return key;
		SortedMap<K, V> head = map.headMap(key);
		return head.isEmpty() ? null : head.lastKey();
	}

	public static <K, V> V floorValue(SortedMap<K, V> map, K key)
	{
		K floor = floorKey(map, key);
		// Null when there is no floor key, and also when that key is mapped to null.
		return floor == null ? null : map.get(floor);
	}
}
