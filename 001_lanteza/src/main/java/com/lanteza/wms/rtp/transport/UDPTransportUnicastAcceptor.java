/*
 * Builds a MINA DatagramAcceptor that runs on the vhost's transport thread pool executor when one
 * exists, else through the no-argument constructor, and pairs it with a UDPSessionRecycler that
 * keeps sessions until they are removed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A MINA datagram acceptor (one I/O processor) that unicast RTP ports are bound to
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * Each instance makes its own recycler, so sessions are not shared between acceptors.
	 */
	private IoSessionRecycler recycler = new UDPSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		if (vhost != null && vhost.getTransportThreadPool() != null)
			ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		else
			ret.acceptor = new DatagramAcceptor();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
