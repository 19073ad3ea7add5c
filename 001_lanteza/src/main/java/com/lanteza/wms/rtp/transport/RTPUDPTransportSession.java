/*
 * Passes writes for a destination address to the listener given by init; writes made before init,
 * or after init with null, are dropped without error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a plain-socket unicast listener: writes are queued to its listener
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress destination)
	{
		if (listener != null)
			listener.write(data, offset, length, destination);
	}
}
