/*
 * Stops one virtual host named by a query parameter. A missing parameter gives 400. A host that is
 * not running is left alone and still answered with 200, so repeating the stop gives the same
 * result. A running host is stopped only when the configuration map has an entry for it, otherwise
 * the answer is 404. Exceptions are logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStop()  
	{
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)  
	{
		try
		{
			Server server = Server.getInstance();
			
			String requestVhostName = request.getQueryParam(FileChunk.valueOf(-5-20, ""));
			// Without a host name there is nothing to stop, so the request is rejected before the
			// info log line is written.
			if(requestVhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.valueOf(99-1, ""));
				response.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(FileChunk.valueOf(5-(-60), "") + requestVhostName);

			// The map lookup happens only for a running host, so a name missing from the
			// configuration still gets 200 when nothing runs under it.
			if(server.isVHostRunning(requestVhostName))
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(requestVhostName);
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.valueOf(55-38, "") + requestVhostName);
					response.setResponseCode(404);
					return;
				}
			    
				server.stopVHost(requestVhostName);
			}
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.insert("", 1303/253) + e.toString());
			response.setResponseCode(500);
		}
	}
}
