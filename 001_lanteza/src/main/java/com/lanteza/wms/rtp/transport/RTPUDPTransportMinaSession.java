/*
 * Wraps a MINA IoSession and its RTPUDPHandler so callers can send byte arrays through the
 * IUDPTransportSession interface. init must run before write; until then session is null and write
 * sends nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] data, int byteCount, int retryCount, SocketAddress destAddr)
	{
		try
		{
			if (session != null)
			{
				// A destination other than the session's remote peer is reached by having the
				// acceptor open a new session from the same local address. Connector sessions, and
				// sends to the peer itself or with no destination, reuse the existing session.
				if (destAddr != null && !destAddr.equals(session.getRemoteAddress()) && session.getService() instanceof IoAcceptor)
				{
					IoSession rtpSession = ((IoAcceptor)session.getService()).newSession(destAddr, session.getLocalAddress());
					rtpSession.write(ByteBuffer.wrap(data, byteCount, retryCount));
				}
				else
				{
					session.write(ByteBuffer.wrap(data, byteCount, retryCount));
				}
			
				// The sent counter rises once per write call. It does not rise if the write threw,
				// since the exception skips this step.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.insert("", 72+35) + e.toString());
		}
	}
}
