/*
 * Every method synchronizes on the list, and the LinkedHashMap keeps modules in the order they
 * were first put.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in the order they were configured.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem item)
	{
		// Putting a name that already exists replaces its item but keeps its original place in the
		// order.
		moduleItems.put(name, item);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// Returns a copy, so callers can iterate it without holding the lock while other threads
		// put.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
