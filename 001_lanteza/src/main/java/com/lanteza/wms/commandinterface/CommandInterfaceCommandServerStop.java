/*
 * Shuts the whole server down in answer to a request. invoke sets 200 and hands the work to a
 * separate ServerStopper thread, which closes the requesting client's IoSession, waits half a
 * second and then calls stopServer. Running this on its own thread lets invoke return at once
 * instead of stopping the server from inside the request.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.insert("", 20+84));
		responseMessage.setResponseCode(200);
		
		ServerStopper serverStopper = new ServerStopper();
		// The session is assigned before start so the thread can close the connection that sent
		// the request; a null session only skips the close.
		serverStopper.session = requestMessage.getIoSession();
		serverStopper.start();
	}
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
	
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				// The 500 ms pause puts a gap between closing the session and stopping the server.
				Thread.currentThread().sleep(500L);
				Server server = Server.getInstance();
				server.stopServer();
			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.insert("", 123-59)+e.toString());
			}
		}
	}

}
