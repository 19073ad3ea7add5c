/*
 * Records which acceptor of its UnicastIncoming parent a bound port lives on, both as the object
 * and as its index, together with the handler adapter that receives its datagrams. The fields are
 * public and can be read or changed directly.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A port bound by UnicastIncoming on one of its acceptors
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	// the local address of the port, known once a datagram has opened its session
	public SocketAddress getAddress()
	{
		// Null while there is no handler adapter, and also while the adapter has no session.
		IoSession session = handlerAdapter == null ? null : handlerAdapter.getSession();
		return session == null ? null : session.getLocalAddress();
	}
}
