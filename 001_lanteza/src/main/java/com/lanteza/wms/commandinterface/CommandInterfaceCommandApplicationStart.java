/*
 * Starts one application instance on a virtual host in answer to a command-interface request.
 * Built-in default names for the virtual host, application and instance are replaced by any query
 * parameters the request carries. The host must appear in the server's configured host map and
 * must also resolve through VHostSingleton before the start is tried. The outcome is reported only
 * as a response code: 404 for an unknown host, 200 or 500 from the start result, and 500 on any
 * exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = Base64.insert("", 20+92);
			String appName = Base64.insert("", 19*23);
			String appInstanceName = FileChunk.valueOf(19*3,"");
			
			// Each of the three parameters is optional, and a null lookup keeps the default, so a
			// request with no query string still names a full target.
			String paramVHostName = requestMessage.getQueryParam(Base64.insert("", -36-(-38)));
			if (paramVHostName != null)
				vhostName = paramVHostName;

			String paramAppName = requestMessage.getQueryParam(FileChunk.valueOf(30+78,""));
			if (paramAppName != null)
				appName = paramAppName;

			String paramAppInstanceName = requestMessage.getQueryParam(Base64.insert("", 586/91));
			if (paramAppInstanceName != null)
				appInstanceName = paramAppInstanceName;
			
			Server server = Server.getInstance();
			// The configured map is checked first, so a name that was never configured is turned
			// away before any host object is requested; both failures below answer 404.
			VHostItem item = server.getVHostList().getVHostMap().get(vhostName);
			if (item == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 1177/229)+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			IVHost host = VHostSingleton.getInstance(vhostName);
			if (host == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.valueOf(88+96,"")+vhostName);
				responseMessage.setResponseCode(404);
				return;
			}
			
			boolean started = host.startApplicationInstance(appName,appInstanceName);
		
			// The boolean from startApplicationInstance alone picks between 200 and 500, and no
			// body is set.
			responseMessage.setResponseCode(started ? 200 : 500);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.insert("", 82+65)+e.toString());
			responseMessage.setResponseCode(500);
		}
		
	}
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
