/*
 * Holds one test's name, class name and properties. Only the properties are exposed; they start as
 * an empty WMSProperties that callers fill through getProperties.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test named in the configuration: its name, the class that runs it and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
