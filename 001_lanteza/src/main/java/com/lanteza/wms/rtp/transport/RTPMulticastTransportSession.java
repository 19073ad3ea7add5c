/*
 * Passes every write to the listener given in init. Writes made before init, or with a null
 * listener, are dropped without any error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a multicast listener: writes are queued to its listener
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress destination)
	{
		if (listener != null)
			listener.write(data, offset, length, destination);
	}
}
