/*
 * Starts a vhost from a temporary folder that has a live application, then drives that application
 * instance's connection counter. It checks that the server-wide counter and the per-type counter
 * move with it. Values are read first and compared as changes, since totals on the Server
 * singleton carry over from other tests. @After stops and removes the vhost and clears the shared
 * sinfo map.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.math.BigInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerConnectionCountTest
{
	private static final String VHOST = "_countTestVHost_";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@After
	public void clear()
	{
		Server.getInstance().stopVHost(VHOST);
		// Stopping alone leaves the item in the map, so it is also removed.
		Server.getInstance().getVHostList().getVHostMap().remove(VHOST);
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void applicationConnectionsReachTheServerCounters() throws Exception
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		home.newFolder("live");
		Server server = Server.getInstance();
		VHostItem vhostItem = new VHostItem();
		vhostItem.setName(VHOST);
		// an application's folder is the vhost home joined to its name by a hidden (empty) separator
		vhostItem.setConfigDir(home.getRoot().getPath() + File.separator);
		server.getVHostList().getVHostMap().put(VHOST, vhostItem);
		server.startVHost(VHOST);

		IApplicationInstance appInstance = VHostSingleton.getInstance(VHOST).getApplication("live").getAppInstance("_definst_");
		// One holder is accepted and then disconnected; the rejection uses a fresh holder.
		ConnectionHolder holder = new ConnectionHolder(null);
		ConnectionCounter counter = server.getConnectionCounter();
		ConnectionCounterSimple typeCounter = server.getConnectionCounter(holder.getConnectionType());
		// Baselines read before any step, so only this test's changes are asserted.
		long accepted = counter.getTotalAccepted();
		long rejected = counter.getTotalRejected();
		long current = counter.getCurrent();
		long typeAccepted = typeCounter.getTotalAccepted();

		appInstance.getConnectionCounter().acceptConnection(holder, new byte[0]);
		assertEquals(accepted + 1, counter.getTotalAccepted());
		assertEquals(current + 1, counter.getCurrent());
		assertEquals(typeAccepted + 1, typeCounter.getTotalAccepted());

		appInstance.getConnectionCounter().disconnect(holder, new byte[0]);
		// Only the current count is checked after disconnect; it drops back to its baseline.
		assertEquals(current, counter.getCurrent());

		appInstance.getConnectionCounter().rejectConnection(new ConnectionHolder(null), 0, new byte[0]);
		assertEquals(rejected + 1, counter.getTotalRejected());
	}
}
