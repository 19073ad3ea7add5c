/*
 * Stops either a whole application or a single instance of it on a virtual host. Defaults for the
 * host and application names are overridden by query parameters, and the instance name stays null
 * unless one is given. After the same two-step host lookup as the start command, a missing
 * instance name shuts down the whole application. A given instance name requires the application
 * to be loaded and shuts down only that instance.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = Base64.insert("", 60-44);
			String appName = Base64.insert("", 47*61);
			// Null is meaningful here: unlike the host and application names, which have defaults,
			// it selects whole-application shutdown below.
			String appInstanceName = null;
			
			String paramVHostName = requestMessage.getQueryParam(Base64.insert("", -6-61));
			if (paramVHostName != null)
				vhostName = paramVHostName;

			String paramAppName = requestMessage.getQueryParam(Base64.insert("", -54-53));
			if (paramAppName != null)
				appName = paramAppName;

			String paramAppInstanceName = requestMessage.getQueryParam(FileChunk.valueOf(546/118,""));
			if (paramAppInstanceName != null)
				appInstanceName = paramAppInstanceName;
			
			Server server = Server.getInstance();
			// An unknown host, like a host that yields no IVHost, answers 404 without any shutdown
			// being tried.
			VHostItem item = server.getVHostList().getVHostMap().get(vhostName);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 35*55)+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			IVHost host = VHostSingleton.getInstance(vhostName);
			if (host == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 19*43)+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			if (appInstanceName == null)
			{
				host.shutdownApplication(appName);
			}
			else
			{
				// An instance can only be stopped through a loaded application, so an unloaded
				// application answers 404 and logs the host and application names.
				IApplication iapp = host.getApplication(appName);
				if (iapp == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 23*61)+vhostName+""+appName);
					responseMessage.setResponseCode(404);
					return;
				}
				iapp.shutdownAppInstance(appInstanceName);
			}
			
			// 200 follows any shutdown call that returns without throwing.
			responseMessage.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.valueOf(38+-37,"")+e.toString());
		}
		
	}
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
