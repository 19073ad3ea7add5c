/*
 * Tests the command interface's two entry points: how CommandInterfaceCommandHandler picks a
 * command registered under a name, and how the codec's decoder splits one read buffer into
 * separate requests.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

public class CommandInterfaceTest
{
	/**
	 * The canHandle answer is fixed at construction and invoke does nothing, so only the selection
	 * logic is exercised.
	 */
	static class Command implements ICommandInterfaceCommand
	{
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
		// The refusing command is registered first, so the lookup has to pass over it to reach the
		// accepting one.
		handler.addCommand("status", refusing);
		handler.addCommand("status", accepting);
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		assertSame(accepting, handler.getCommand("status", request));

		Command first = new Command(true);
		// Index 0 places this command ahead of the others under "status", so it wins even though
		// the earlier accepting command could also handle the request.
		handler.addCommand("status", first, 0);
		assertSame(first, handler.getCommand("status", request));
		// A name with no registered commands yields null.
		assertNull(handler.getCommand("stop", request));
	}

	@Test
	public void decoderReadsTwoRequestsThatArriveInOneRead() throws Exception
	{
		final List<Object> decoded = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		};
		// Two complete requests, each ended by a blank line, sit back to back in one buffer.
		ByteBuffer in = ByteBuffer.wrap("GET /a HTTP/1.0\r\n\r\nGET /status HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
		new CommandInterfaceProtocolCodecFactory().getDecoder().decode(TestSessions.newSession(), in, out);
		assertEquals(2, decoded.size());
		// Zero remaining bytes shows that the decoder consumed both requests rather than stopping
		// after the first.
		assertEquals(0, in.remaining());
	}
}
