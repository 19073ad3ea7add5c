/*
 * Holds the settings the UDP transports share and copy between each other, and decides which lock,
 * executor and address registry to use: those of the RTP context when one is set, otherwise
 * process-wide static ones shared by every instance that has no context.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * What the UDP transports share: the RTP context, logging context, multicast settings, the executor that
 * handles received messages and the bookkeeping of bound socket addresses
 */
public abstract class UDPTransportBase
{
	private static final Object localSocketLock = new Object();
	/**
	 * Addresses taken by transports without an RTP context; guarded by localSocketLock.
	 */
	private static final Set<SocketAddress> localSocketAddresses = new HashSet<SocketAddress>();

	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Multicast time-to-live default; copyContext and setTimeToLive overwrite it.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void copyContext(IUDPTransport transport)
	{
		this.rtpContext = transport.getRTPContext();
		this.loggingContextStr = transport.getLoggingContextStr();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
	}

	/**
	 * Returns null unless a context is set and its vhost has a transport thread pool.
	 */
	protected Executor getExecutor()
	{
		Executor executor = null;
		if (rtpContext != null)
		{
			IVHost vhost = rtpContext.getVHost();
			if (vhost != null && vhost.getTransportThreadPool() != null)
				executor = vhost.getTransportThreadPool().getExecutor();
		}
		return executor;
	}

	protected Object getSocketLock()
	{
		return rtpContext != null ? rtpContext.getLock() : localSocketLock;
	}

	/**
	 * True only when the address was not already held (Set.add), so a second acquire of the same
	 * address returns false until it is released.
	 */
	protected boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		if (rtpContext != null)
			return rtpContext.acquireSocketAddress(socketAddress);
		synchronized(localSocketLock)
		{
			return localSocketAddresses.add(socketAddress);
		}
	}

	/**
	 * True only when the address was held; releasing an address never acquired returns false.
	 */
	protected boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		if (rtpContext != null)
			return rtpContext.releaseSocketAddress(socketAddress);
		synchronized(localSocketLock)
		{
			return localSocketAddresses.remove(socketAddress);
		}
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
