package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.SocketAddress;

import org.junit.Test;

/**
 * A multicast listener bound for sending only (bind mode 2) stops when it is unbound. The group is the all-hosts
 * group, which every host has joined, so joining and leaving it sends nothing.
 */
public class RTPMulticastListenerTest
{
	@Test
	public void sendOnlyListenerStopsOnUnbind() throws Exception
	{
		final boolean[] closed = new boolean[1];
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
				closed[0] = true;
			}

			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
			}
		};

		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, handler, "224.0.0.1", 5004, 2);
		listener.setDaemon(true);
		listener.start();
		Thread.sleep(200);

		listener.unbind();
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
		assertTrue(closed[0]);
	}
}
