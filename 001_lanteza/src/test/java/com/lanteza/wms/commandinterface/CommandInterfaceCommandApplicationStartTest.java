/*
 * Runs the application-start command with an empty request against a vhost registered just for
 * this test. Since the application is missing, the expected response code is 500, not success.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.After;
import org.junit.Test;

public class CommandInterfaceCommandApplicationStartTest
{
	@After
	public void clear()
	{
		// The vhost entry and the singleton created by the test live in static server state, so
		// both are removed after each test.
		Server.getInstance().getVHostList().getVHostMap().remove("");
		VHostSingleton.remove("");
	}

	@Test
	public void startOfAMissingApplicationIsNotAnsweredAsSuccess()
	{
		// the request names no vhost or application, so the command uses its default names
		Server.getInstance().getVHostList().getVHostMap().put("", new VHostItem());
		VHostSingleton.getInstance("", true);
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		new CommandInterfaceCommandApplicationStart().invoke(new CommandInterfaceRequestMessage(), response);
		assertEquals(500, response.getResponseCode());
	}
}
