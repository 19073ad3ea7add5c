/*
 * An outgoing UDP connection that sends a slice of a byte array and can be closed.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int offset, int len);
	public void close();
}
