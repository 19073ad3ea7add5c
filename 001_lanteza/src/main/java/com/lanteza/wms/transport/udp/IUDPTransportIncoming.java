/*
 * Binds incoming UDP ports for a vhost. init sets the connections per thread before any bind, bind
 * returns a connection for an address and port with a message handler, and unbind gives that
 * connection back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectionsPerThread, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handlerCallback, String address, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
}
