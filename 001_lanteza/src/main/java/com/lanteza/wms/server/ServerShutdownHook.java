/*
 * Runs as a thread that logs a message and stops the server; it casts the IServer to Server, so
 * the object passed in must be a Server.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}
	
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(FileChunk.valueOf(15 + 125,""));
		((Server)server).stopServer();
	}
}
