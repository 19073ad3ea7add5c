package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean rude);
	public void shutdownAppInstance(String instName);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void removeAppInstance(IApplicationInstance appInstance);
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String name);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance);
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int appInstanceType);
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter);
	public IOPerformanceCounter addIOPerformance(int appInstanceType, IOPerformanceCounter counter);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int appInstanceType);
	public String readAppConfig(String type);
	public boolean writeAppConfig(String type,String xmlText);
	public LicenseCounter getLicenseCounter(int licenseType);
	public void getProtocolUsage(boolean protocolUsageFlags[]);
}

