package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CommandInterfaceTest
{
	@Test
	public void unsignedRequestIsRefused()
	{
		List<Object> written = new ArrayList<Object>();
		CommandInterface commandInterface = new CommandInterface(Server.getInstance());

		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setMethod("GET");
		request.setPath("/");
		commandInterface.messageReceived(TestSessions.newSession(written), request);

		assertEquals(1, written.size());
		assertTrue(written.get(0) instanceof CommandInterfaceResponseMessage);
		assertEquals(404, ((CommandInterfaceResponseMessage) written.get(0)).getResponseCode());
	}
}
