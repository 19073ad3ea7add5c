/*
 * The operations of an application within a vhost: reaching and shutting down its instances by
 * name, its paths, properties and listeners, and its connection and I/O counters, overall or per
 * connection type or instance type.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean rude);
	public void shutdownAppInstance(String instName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int appInstanceType);
	/**
	 * Returns nothing, so any usage it reports comes back in the array the caller supplies.
	 */
	public void getProtocolUsage(boolean protocolUsageFlags[]);
}

