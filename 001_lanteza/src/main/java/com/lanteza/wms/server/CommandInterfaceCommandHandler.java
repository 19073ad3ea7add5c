/*
 * Keeps per-alias lists of command objects behind one lock, for CommandInterface to query on each
 * request. Commands are registered either as instances or by class name, in which case they are
 * created reflectively. Several commands may share an alias; they stay in registration order
 * unless an insert index is given. getCommand returns the first command in the list whose
 * canHandle accepts the request, so list position decides precedence. Readers receive copies and
 * never hold the live lists.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{	
	}	
	
	/**
	 * An order of -1 always appends.
	 */
	public void addCommand(String alias, String className)
	{
		addCommand(alias, className, -1);
	}

	public void addCommand(String alias, ICommandInterfaceCommand command)
	{
		addCommand(alias, command, -1);			
	}
	
	/**
	 * The class needs an accessible no-argument constructor. Load, instantiation or cast failures
	 * are logged and nothing is registered.
	 */
	public void addCommand(String alias, String className, int order)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				command = (ICommandInterfaceCommand)cls.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.valueOf(759 / 164, "") + className);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.valueOf(25 * 19, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.insert("", 574 / 94) + e.toString());
		}	
		
		if (command != null)
		{
			addCommand(alias, command, order);
		}
	}
	
	public void addCommand(String alias, ICommandInterfaceCommand command, int order)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandsList = commandsByName.get(alias);
			if (commandsList == null)
			{
				commandsList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(alias, commandsList);
			}
			
			// Out-of-range orders append. With two commands listed, order 5 appends at index 2,
			// while order 0 inserts first, so that command is tried before the earlier ones.
			if (order < 0 || order >= commandsList.size())
				commandsList.add(command);
			else
				commandsList.add(order, command);
		}		
	}
	
	public Set<String> getCommandNames()
	{
		// A copy is returned, so callers can iterate without the lock.
		Set<String> names = new HashSet<String>();		
		synchronized(lock)
		{
			names.addAll(commandsByName.keySet());			
		}
		return names;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String alias)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandsList = commandsByName.get(alias);
			if (commandsList != null)
			{
				commands.addAll(commandsList);
			}
		}
		return commands;
	}
	
	/**
	 * canHandle runs while the lock is held, so registrations wait for the search to finish. A
	 * canHandle that throws counts as false and the search moves on. The result is null when the
	 * alias is unknown or no command accepts.
	 */
	public ICommandInterfaceCommand getCommand(String alias, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand command = null;
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandsList = commandsByName.get(alias);
			if (commandsList != null)
			{				
				Iterator<ICommandInterfaceCommand> i = commandsList.iterator();
				while(i.hasNext())
				{					
					ICommandInterfaceCommand cmd = i.next();
					
					boolean canHandle = false;
					try
					{
						canHandle = cmd.canHandle(request);
					}
					catch (Exception e)
					{
					}
					if (canHandle)
					{
						command = cmd;
						break;
					}
				}
			}
		}
		
		return command;
	}
	
}
