package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * A datagram that reaches the port of a shared multicast listener is handed to the handler of the group bound on
 * it. The group is the all-hosts group, which every host has joined, so joining it sends nothing; the datagram is
 * sent to the port on the loopback address.
 */
public class RTPMulticastListener2Test
{
	@Test
	public void datagramReachesBoundGroupHandler() throws Exception
	{
		final CountDownLatch received = new CountDownLatch(1);
		final int[] length = new int[1];
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}

			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				length[0] = ((ByteBuffer)message).remaining();
				received.countDown();
			}
		};

		DatagramSocket sender = new DatagramSocket();
		DatagramSocket probe = new DatagramSocket();
		int port = probe.getLocalPort();
		probe.close();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("224.0.0.1", handler);
		listener.setDaemon(true);
		listener.start();
		try
		{
			sender.send(new DatagramPacket(new byte[12], 12, InetAddress.getByName("127.0.0.1"), port));
			assertTrue(received.await(5, TimeUnit.SECONDS));
			assertEquals(12, length[0]);
		}
		finally
		{
			listener.unbindAll();
			listener.quit();
			sender.close();
		}
	}
}
