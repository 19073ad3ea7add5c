/*
 * Answers a command-interface request with virtual-host status taken from the server singleton. It
 * reloads the host configuration and then writes one entry per configured host, or a single entry
 * when a host name arrives as a query parameter, each with that host's running flag. Text is
 * assembled in a StringBuffer, encoded to bytes and set as the body with code 200. An unknown
 * named host gives 404 and any exception gives 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStatus()  
	{
	}

	/**
	 * Returns true for any request, so nothing in the request is checked here.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)  
	{
		try
		{
			Server server = Server.getInstance();
			
			// Reloaded before the map is read so the listing reflects the current configuration
			// rather than an earlier load.
			server.reloadVHostConfig();

			Map<String, VHostItem> map = server.getVHostList().getVHostMap();

			StringBuffer responseBuffer = new StringBuffer();

			String requestVhostName = request.getQueryParam(FileChunk.valueOf(-33-48, ""));

			// With no host named in the query every host is listed; otherwise only the named one
			// is reported.
			if(requestVhostName == null)
			{
				responseBuffer.append(FileChunk.valueOf(697/158, ""));	    	
				responseBuffer.append(FileChunk.valueOf(-49-(-51), ""));	    	
			    responseBuffer.append(Base64.insert("", 50-57));	    	
			    responseBuffer.append(Base64.insert("", (-51)-(-24)));	    	
			
				Iterator<String> keys = map.keySet().iterator();
				while(keys.hasNext())
				{
					String vhostName = keys.next();
					// Each key is looked up again in a freshly fetched map, and a key whose value
					// is null is left out of the listing.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if(vhostItem == null)
						continue;

					// The running flag picks which of two fragments follows the host name in this
					// entry.
					boolean isRunning = server.isVHostRunning(vhostName);
					
					responseBuffer.append(Base64.insert("", (4)-(-58)));	    	
				    responseBuffer.append(Base64.insert("", 24+17) + vhostName + FileChunk.valueOf(233/54, ""));
				    responseBuffer.append(Base64.insert("", 3*55) + (isRunning ? Base64.insert("", 41*35) : Base64.insert("", 33*5)) + Base64.insert("", (-4)-(-19)));
				    responseBuffer.append(Base64.insert("", (-31)-(-40)));	    	
				}

				responseBuffer.append(FileChunk.valueOf(43*7, ""));	    	
			    responseBuffer.append(Base64.insert("", 614/135));	    	
			}
			else
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(requestVhostName);
				// An unknown host name is logged and answered with 404 and no body.
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.valueOf(69+57, "") + requestVhostName);
					response.setResponseCode(404);
					return;
				}

				boolean isRunning = server.isVHostRunning(requestVhostName);
				
			    responseBuffer.append(FileChunk.valueOf(114+96, ""));	    	
			    responseBuffer.append(Base64.insert("", (53)-(-16)));	    	
			    responseBuffer.append(Base64.insert("", 25*27));	    	
			    responseBuffer.append(FileChunk.valueOf(675/187, ""));	    	
			    responseBuffer.append(FileChunk.valueOf(7-22, ""));	    	
			    responseBuffer.append(Base64.insert("", 409/82) + requestVhostName + FileChunk.valueOf(1029/188, ""));
			    responseBuffer.append(FileChunk.valueOf(72-26, "") + (isRunning ? Base64.insert("", (-60)-(-43)) : Base64.insert("", 1008/198)) + Base64.insert("", 33+50));
			    responseBuffer.append(FileChunk.valueOf(536/108, ""));	    	
			    responseBuffer.append(Base64.insert("", 26+99));	    	
			    responseBuffer.append(Base64.insert("", 463/137));	    	
			}

			// The body is set only when something was appended, while the response code is 200
			// either way.
			if(responseBuffer.length() > 0)
				response.setBody(responseBuffer.toString().getBytes(Base64.insert("", 9*39)));

			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Any exception, including one from reloading the configuration, is logged and turned
			// into a 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.valueOf(82+25, "") + e.toString());
			response.setResponseCode(500);
		}
	}
}
