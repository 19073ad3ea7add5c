/*
 * Registers stub commands under one name on a CommandInterfaceCommandHandler. Lookup returns the
 * first command, in list order, whose canHandle agrees. An index places a command ahead of ones
 * added before it, and an unknown name gives null.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CommandInterfaceTest
{
	static class Command implements ICommandInterfaceCommand
	{
		/**
		 * canHandle always gives the answer fixed at construction, and invoke does nothing, so
		 * only the order of the commands decides the result.
		 */
		private boolean canHandle = false;

		Command(boolean canHandle)
		{
			this.canHandle = canHandle;
		}

		public boolean canHandle(CommandInterfaceRequestMessage request)
		{
			return canHandle;
		}

		public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
		{
		}
	}

	@Test
	public void handlerGivesTheRequestToTheFirstCommandThatCanHandleIt()
	{
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		Command refusing = new Command(false);
		Command accepting = new Command(true);
		handler.addCommand("status", refusing);
		handler.addCommand("status", accepting);
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		assertSame(accepting, handler.getCommand("status", request));

		Command first = new Command(true);
		// Index 0 puts it ahead of refusing, so it beats accepting as well.
		handler.addCommand("status", first, 0);
		assertSame(first, handler.getCommand("status", request));
		assertNull(handler.getCommand("stop", request));
	}
}
