/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the host configuration, writes fixed header pieces, then calls
 * appendVHostStatus for one named host or for every configured host. That method in turn calls
 * appendApplicationStatus for one named application or for every application folder on the host.
 * Each section records whether the host is running, whether the application is loaded, and the
 * names of its loaded instances. A single StringBuffer is passed down and only appended to, so the
 * order of calls fixes the layout of the report.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * Writes one host section with its name and running state; application entries are added only
	 * when VHostSingleton returns a host object, otherwise the section holds just those two
	 * fields.
	 */
	private final void appendVHostStatus(Server server,Map<String, VHostItem> vhostMap, StringBuffer body,String vhostName, String appName)
	{
		boolean isVHostRunning = server.isVHostRunning(vhostName);

		body.append(FileChunk.valueOf(27*27,""));

		body.append(FileChunk.valueOf(-54-(-26),"")+vhostName+FileChunk.valueOf(118+-28,""));
		
		String runningStatus = null;
		if (isVHostRunning)
			runningStatus = Base64.insert("", 59*11);
		else
			runningStatus = Base64.insert("", 6+56);
		body.append(FileChunk.valueOf(627/173,"")+runningStatus+FileChunk.valueOf(51+5,""));
		
		
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			body.append(Base64.insert("", 2+116));
			// A null appName means every application folder is reported, including folders whose
			// application is not loaded.
			if (appName == null)
			{
				List<String> appNames = (List<String>)vhost.getApplicationFolderNames();
				for(String applicationFolderName : appNames)
				{
					appendApplicationStatus(server,vhostMap, body, vhost, applicationFolderName);
				}
			}
			else
			{
				appendApplicationStatus(server,vhostMap, body, vhost, appName);
			}
			body.append(Base64.insert("", -13-17));
		}
		
		body.append(FileChunk.valueOf(27*27,""));
	}
	
	/**
	 * appLoadedStatus becomes true only when the name is among the host's loaded applications and
	 * getApplication returns non-null; otherwise it stays false and no instances are listed.
	 */
	private final void appendApplicationStatus(Server server,Map<String, VHostItem> vhostMap,StringBuffer body, IVHost vhost, String applicationName)
	{
		body.append(FileChunk.valueOf(58-(-13),""));
		body.append(FileChunk.valueOf(23-8,"")+applicationName+FileChunk.valueOf(11*13,""));
		
		boolean appLoadedStatus = false;
		String appInstances = "";
		
		if (vhost.getApplicationNames().contains(applicationName))
		{
			IApplication iapp = vhost.getApplication(applicationName);
			if (iapp != null)
			{
				appLoadedStatus = true;
				List<String> appInstanceNames = iapp.getAppInstanceNames();
				for(String appInstanceName : appInstanceNames)
				{
					// The length test keeps a separator from being placed before the first
					// instance name.
					if (appInstances.length() > 0)
						appInstances += "";
					appInstances += appInstanceName;
				}
				
			}
		}

		body.append(Base64.insert("", -36+45)+(appLoadedStatus?Base64.insert("", 747/180):Base64.insert("", 43*51))+Base64.insert("", 56+2));
		
		String appStartMessage = FileChunk.valueOf(40+35,"")+appInstances+FileChunk.valueOf(48+86,"");
		// The instance message is written only when at least one instance name was collected;
		// otherwise that field is left blank.
		body.append(FileChunk.valueOf(882/222,"")+((appInstances.length() > 0)?appStartMessage:"")+Base64.insert("", 253/41));
		
		body.append(Base64.insert("", 13+14));
	}
	
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = null;
			String appName = null;
			
			String paramVHostName = requestMessage.getQueryParam(Base64.insert("", 778/194));
			if (paramVHostName != null)
				vhostName = paramVHostName;

			String paramAppName = requestMessage.getQueryParam(FileChunk.valueOf(-63+4,""));
			if (paramAppName != null)
				appName = paramAppName;

			StringBuffer body = new StringBuffer();
			
			Server server = Server.getInstance();
			// Reloading first makes the map read next reflect the current configuration.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			
			body.append(FileChunk.valueOf(41*21,""));
			body.append(Base64.insert("", 7*29));
			body.append(Base64.insert("", 658/172));
			body.append(Base64.insert("", -44-40));
			
			// Without a vhost parameter every configured host is reported and any app parameter is
			// ignored, because null is passed as the application name.
			if (vhostName == null)
			{
				for(String vname : vhostMap.keySet())
				{
					// The map is fetched again for each name, and a name whose entry is now
					// missing is skipped.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vname);
					if (vhostItem == null)
						continue;
					appendVHostStatus(server,vhostMap,body, vname, null);
				}
			}
			else
			{
				appendVHostStatus(server,vhostMap,body, vhostName, appName);
			}
			
			body.append(FileChunk.valueOf(101+78,""));
			body.append(FileChunk.valueOf(11*19,""));
			
			// The body is encoded with a named charset before being set, and 200 follows any run
			// that reaches this point without an exception.
			if (body.length() > 0)
				responseMessage.setBody(body.toString().getBytes(Base64.insert("", 326/57)));
			responseMessage.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.valueOf(74+127,"")+e.toString());		
		}
	}
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
