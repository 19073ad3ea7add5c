/*
 * Handles one received packet, given as a byte range, together with its sender.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress sockAddr, byte[] packet, int offset, int len);
}
