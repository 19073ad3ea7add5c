/*
 * Maps each local/remote address pair to its datagram session with no expiry, so a session stays
 * until remove is called for it; every method locks the instance.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionRecycler;

/**
 * Keeps the datagram session of each local/remote address pair until the session is closed
 * (RTP peers may stay silent longer than an expiring recycler would wait)
 */
public class UDPSessionRecycler implements IoSessionRecycler
{
	private Map<String, IoSession> sessions = new HashMap<String, IoSession>();

	private static String key(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		// String.valueOf turns a null address into "null", so pairs with a null address still form
		// a key.
		return String.valueOf(localAddress) + "|" + String.valueOf(remoteAddress);
	}

	public synchronized void put(IoSession session)
	{
		sessions.put(key(session.getLocalAddress(), session.getRemoteAddress()), session);
	}

	public synchronized IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		// Returns null when no session is stored for the pair; put with a known pair replaces the
		// older session.
		return sessions.get(key(localAddress, remoteAddress));
	}

	public synchronized void remove(IoSession session)
	{
		sessions.remove(key(session.getLocalAddress(), session.getRemoteAddress()));
	}
}
