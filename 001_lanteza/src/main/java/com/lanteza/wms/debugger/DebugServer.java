/*
 * Holds the debug server's settings in one properties object that is created with the server and
 * never replaced.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the debug server (DebuggerUtils.loadConfigFile fills its properties).
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
