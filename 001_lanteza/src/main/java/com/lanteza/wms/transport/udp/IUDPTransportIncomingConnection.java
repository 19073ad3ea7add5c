/*
 * An incoming UDP binding, which reports the socket address it is on.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

public interface IUDPTransportIncomingConnection
{
	public SocketAddress getAddress();
}
