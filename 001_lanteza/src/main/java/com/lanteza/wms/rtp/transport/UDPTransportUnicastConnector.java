/*
 * Builds a MINA DatagramConnector that runs on the vhost's transport thread pool executor when one
 * exists, else through the no-argument constructor, and pairs it with a UDPSessionRecycler that
 * keeps sessions until they are removed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * A MINA datagram connector (one I/O processor) that outgoing unicast RTP ports connect through
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * Each instance makes its own recycler, so sessions are not shared between connectors.
	 */
	private IoSessionRecycler recycler = new UDPSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		if (vhost != null && vhost.getTransportThreadPool() != null)
			ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		else
			ret.connector = new DatagramConnector();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
