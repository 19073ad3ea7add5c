/*
 * Registry from name to item in which every method takes the list's lock. put replaces any item
 * with the same name, and the names come back as a copy in the order they were first added,
 * because a LinkedHashMap keeps insertion order when an entry is replaced.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		items.put(name, dePacketizerItem);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
