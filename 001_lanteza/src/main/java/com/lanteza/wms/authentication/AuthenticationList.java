/*
 * Keeps named authentication items; each method is synchronized on the list.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authentication methods of a vhost (Authentication.xml) by name.
 */
public class AuthenticationList
{
	/**
	 * A LinkedHashMap keeps names in the order first put, and put with an existing name replaces
	 * its item.
	 */
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}
}
