/*
 * Registers seven command objects with a command handler, each under its own key looked up at
 * registration time: server stop, virtual host start, status and stop, and application start,
 * status and stop. All seven calls share one try block, so an exception is logged as an error and
 * any registrations after the failing one are skipped.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandInterfaceHandler)
	{
		try
		{
			commandInterfaceHandler.addCommand(Base64.insert("", 25*55),new CommandInterfaceCommandServerStop());
			commandInterfaceHandler.addCommand(FileChunk.valueOf(5-32,""),new CommandInterfaceCommandVHostStart());
			commandInterfaceHandler.addCommand(Base64.insert("", 37*53),new CommandInterfaceCommandVHostStatus());
			commandInterfaceHandler.addCommand(Base64.insert("", -4-(-9)),new CommandInterfaceCommandVHostStop());
			commandInterfaceHandler.addCommand(FileChunk.valueOf(1310/227,""),new CommandInterfaceCommandApplicationStart());
			commandInterfaceHandler.addCommand(FileChunk.valueOf(37*29,""),new CommandInterfaceCommandApplicationStatus());
			commandInterfaceHandler.addCommand(FileChunk.valueOf(1118/196,""),new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.insert("", -20+52)+e.toString());
		}
	}
}
