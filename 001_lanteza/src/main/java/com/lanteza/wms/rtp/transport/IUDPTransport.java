/*
 * A UDP transport that binds local sockets for a server and client address pair, each with a
 * message handler and a datagram config. bind returns the bound address, which is then used to
 * unbind or to query packet counts. It also carries the RTP context, the multicast TTL, the
 * multicast interface and a logging string.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String serverAddressStr, int serverPort, String clientAddressStr, int clientPort, int direction);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
	public long getReceivedPacketCount(InetSocketAddress address);
	public long getSentPacketCount(InetSocketAddress address);
	public void copyContext(IUDPTransport transport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public int getTimeToLive();
	public void setTimeToLive(int timeToLive);
	public InetAddress getMulticastInterfaceAddress();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
}
