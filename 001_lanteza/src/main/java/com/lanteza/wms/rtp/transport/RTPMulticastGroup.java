/*
 * Routes the datagrams of one joined group to its handler through a runner that belongs to the
 * group. Packets are counted atomically, without taking a lock.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One joined multicast group of a shared multicast socket and the handler of its datagrams
 */
public class RTPMulticastGroup
{
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String groupAddress, int port, IUDPMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, Object message)
	{
		// The executor is set again on every message, so the most recent one given is the one
		// used.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
