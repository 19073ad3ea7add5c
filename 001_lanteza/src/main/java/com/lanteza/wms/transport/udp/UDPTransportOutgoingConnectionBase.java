/*
 * Gives outgoing UDP connections a close that runs once. The first call marks the connection
 * closed and asks the parent transport to disconnect it, and later calls return at once.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] data, int offset, int len);

	public void close()
	{
		synchronized(this)
		{
			if (!isOpen)
				return;
			isOpen = false;
		}
		// The disconnect runs outside the monitor; with no parent, only the flag changes.
		if (parent != null)
			parent.disconnect(this);
	}
}
