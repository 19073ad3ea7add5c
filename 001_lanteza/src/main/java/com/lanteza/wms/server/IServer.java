/*
 * Server-wide services and settings: properties, the command-interface handler and host port, core
 * handler and transport pool sizes and the pools themselves, UDP port manager, user agents, admin
 * object list and dynamic logging properties. addServerListener registers IServerNotify callbacks.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void addServerListener(IServerNotify serverListener);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setCommandInterfaceHostPort(HostPort hostPort);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public List<String> getAdminInterfaceObjectList();

	public UDPPortManager getUDPPortManager();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * The overloads taking an int give the counter of that connection type; the forms without
	 * arguments give the overall one.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public boolean isDynamicLogContextLoaded(String contextName);
}
