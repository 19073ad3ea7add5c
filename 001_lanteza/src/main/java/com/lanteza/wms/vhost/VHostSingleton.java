/*
 * Keeps a process-wide, name-keyed registry of virtual hosts and reports their lifecycle to
 * registered IVHostNotify listeners. getInstance with create builds and stores a VHost, tells the
 * server if one was set, and then fires the create event. init configures an existing vhost,
 * starts its context logging and fires the init event. shutdown fires the start event, shuts the
 * vhost down, removes it and fires the complete event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * Returns null for an unknown name unless create is set. An existing vhost is returned
	 * unchanged whatever create is.
	 */
	public static IVHost getInstance(String vhostName, boolean create)
	{
		if (vhosts.get(vhostName) == null)
		{
			if (create)
			{
				VHost vhost = new VHost(vhostName);
				vhosts.put(vhostName, vhost);
				// Vhosts created before setServer is called are never passed to the server's
				// onNewVHost.
				if (server != null)
					((Server) server).onNewVHost(vhost);

				notifyVHostCreate(vhost);
			}
		}
		return (IVHost) vhosts.get(vhostName);
	}

	/**
	 * Does nothing for a name that is not registered, so getInstance with create must run first.
	 */
	public static void init(String vhostName, String vhostCfgDir)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null)
		{
			vhost.init(vhostCfgDir);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("", 87 - 45), "vhost-start", 200, vhostName);

			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		// Logs through the vhost's own logger when the vhost exists, and otherwise through this
		// class's logger.
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("uljus", 330 / 105), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.insert("", 53 + 104), "vhost-stop", 200, vhostName);

		// Listeners get the start event before the vhost shuts down and the complete event after
		// it is removed. For an unknown name, both events still fire, with a null vhost.
		notifyVHostShutdownStart(vhost);

		if (vhost != null)
			vhost.shutdown();

		vhosts.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the vhost from the registry without shutting it down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}

	/**
	 * Adds a VHost listener to receive vhost events
	 * 
	 * @param vhostListener the listener to add.
	 * @see com.lanteza.wms.vhost.IVHostNotify
	 */
	public static void addVHostListener(IVHostNotify vhostListener)
	{
		synchronized (listeners)
		{
			listeners.add(vhostListener);
		}
	}

	/**
	 * Removes a VHost listener
	 * 
	 * @param vhostListener the listener to remove.
	 * @see com.lanteza.wms.vhost.IVHostNotify
	 */
	public static void removeApplicationListener(IVHostNotify vhostListener)
	{
		synchronized (listeners)
		{
			listeners.remove(vhostListener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{
		List keys = null;
		synchronized (listeners)
		{
			// Listeners are called on a copy taken outside the lock, so a listener can add or
			// remove listeners during a callback without disturbing this loop.
			keys = new ArrayList(listeners);
		}
		if (keys != null)
		{
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				IVHostNotify listener = (IVHostNotify) i.next();
				listener.onVHostClientConnect(vhost, client, function, parameters);
			}
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		List keys = null;
		synchronized (listeners)
		{
			keys = new ArrayList(listeners);
		}
		if (keys != null)
		{
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				IVHostNotify listener = (IVHostNotify) i.next();
				listener.onVHostCreate(vhost);
			}
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		List keys = null;
		synchronized (listeners)
		{
			keys = new ArrayList(listeners);
		}
		if (keys != null)
		{
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				IVHostNotify listener = (IVHostNotify) i.next();
				listener.onVHostInit(vhost);
			}
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List keys = null;
		synchronized (listeners)
		{
			keys = new ArrayList(listeners);
		}
		if (keys != null)
		{
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				IVHostNotify listener = (IVHostNotify) i.next();
				listener.onVHostShutdownStart(vhost);
			}
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List keys = null;
		synchronized (listeners)
		{
			keys = new ArrayList(listeners);
		}
		if (keys != null)
		{
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				IVHostNotify listener = (IVHostNotify) i.next();
				listener.onVHostShutdownComplete(vhost);
			}
		}
	}

}
