/*
 * Keeps a vhost's host ports in the order they were added, behind one lock. getHostPorts returns a
 * fresh copy, so callers can iterate it while other threads keep adding.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports of a vhost, in the order of its configuration.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}
}
