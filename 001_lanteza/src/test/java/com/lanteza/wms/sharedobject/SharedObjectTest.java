/*
 * Checks that a SharedObject made with no parent adds a client, reports it in getClients, and
 * drops it again on removeClient, taking the count from one to zero.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.Test;

public class SharedObjectTest
{
	@Test
	public void sharedObjectWithoutParentAddsListsAndRemovesClients()
	{
		SharedObject so = new SharedObject("chat", false, null);
		Client client = new Client(VHostSingleton.getInstance("v6sharedobject", true), 7);

		so.addClient(client);
		assertEquals(1, so.getClients().size());
		so.removeClient(client);
		assertEquals(0, so.getClients().size());
	}
}
