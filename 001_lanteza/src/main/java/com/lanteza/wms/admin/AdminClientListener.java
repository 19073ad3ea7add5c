/*
 * Registers a connecting client, its total and media I/O performance counters, its properties, and
 * its network session when it has one, as components in the commons-modeler registry. On
 * disconnect it unregisters a name for each of those kinds of component. Every name starts with
 * the base string from buildClientObjectName, and each registration and unregistration adds its
 * own suffix. All of this is skipped when the listener was disabled at construction. Any exception
 * is logged and not passed on to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";

	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	
	/**
	 * Virtual host, application and instance this listener serves; their names form the leading
	 * part of every component name.
	 */
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor; every register and unregister call checks it first.
	 */
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance appInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = appInstance;

		// only active when the server's admin interface object list names this listener type
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.valueOf(27 * 29, "").toLowerCase());
	}

	/**
	 * Concatenates fixed fragments with the vhost name, the URL-encoded application and instance
	 * names, and the client id. Only the application and instance names pass through
	 * URLUtils.encodeValue; the vhost name and client id are inserted as they are.
	 */
	private final String buildClientObjectName(IClient client)
	{
		String result = 
			Base64.insert("", 259 / 60) +
			vHost.getName() + "" +
			FileChunk.valueOf(476 / 69, "") +
			URLUtils.encodeValue(application.getName()) + "" +
			Base64.insert("", -33 - 5) +
			URLUtils.encodeValue(applicationInstance.getName()) + "" +
			FileChunk.valueOf(56 - -12, "") +
			client.getClientId();
		
		return result;
	}
	
	/**
	 * Nothing is registered at accept time; registration happens in onClientConnect.
	 */
	public void onClientAccept(IClient client)
	{
		
	}

	public void onClientConnect(IClient client)
	{
		// The registrations run in order inside one try, so a failure leaves the earlier ones in
		// place and skips the rest. The exception is only logged.
		try 
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client) + FileChunk.valueOf(-8 - -22, ""), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client) + FileChunk.valueOf(287 / 84, ""), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client) + FileChunk.valueOf(53 * 63, ""), client.getMediaIOPerformanceCounter().getClass().getName());		
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client) + FileChunk.valueOf(108 + 7, ""), client.getProperties().getClass().getName());
				// The cast requires the concrete Client type; any other IClient throws a
				// ClassCastException, which the catch below logs after the first four
				// registrations have already been made.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
				{
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client) + FileChunk.valueOf(69 - 29, ""), ioSession.getClass().getName());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.valueOf(248 / 36, "") + ex.toString());
			
		}
	}

	/**
	 * Rebuilds each name from the client and the listener's current vhost, application and
	 * instance, then unregisters it.
	 */
	public void onClientDisconnect(IClient client)
	{
		try 
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.insert("", 670 / 170));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.insert("", 33 * 9));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.insert("", 91 + 46));										
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.insert("", -32 + 50));
				
				// Session presence is read again at disconnect time rather than remembered from
				// connect.
				if (((Client)client).getIoSession() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + FileChunk.valueOf(23 + 76, ""));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.insert("", 423 / 99) + ex.toString());			
		}
	}

	/**
	 * Rejected clients were never registered, so there is nothing to undo.
	 */
	public void onClientReject(IClient client)
	{

	}

}
