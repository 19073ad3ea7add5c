/*
 * Exercises UDPPortSharingManager's SharedPort, which lets several handlers listen on one UDP
 * port. Each incoming datagram object is passed to every added handler. Replies go out through the
 * transport session given by sessionOpened and are dropped when no session is open. A second test
 * reserves an address in the server's UDP port manager, then binds a shared transport to that
 * address and expects no session to open.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.Server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UDPPortSharingTest
{
	/**
	 * The session is cleared on close, so a null session means no session is currently open.
	 */
	static class RecordingHandler implements IUDPMessageHandler
	{
		List<Object> messages = new ArrayList<Object>();
		IUDPTransportSession session = null;

		public void sessionOpened(IUDPTransportSession session)
		{
			this.session = session;
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			this.session = null;
		}

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			messages.add(message);
		}
	}

	/**
	 * Records only the destination of each write.
	 */
	static class RecordingSession implements IUDPTransportSession
	{
		List<SocketAddress> destinations = new ArrayList<SocketAddress>();

		public void write(byte[] data, int offset, int length, SocketAddress destination)
		{
			destinations.add(destination);
		}
	}

	@Test
	public void sharedPortFansOutDatagramsAndWritesReplies()
	{
		UDPPortSharingManager manager = new UDPPortSharingManager();
		// SharedPort is an inner class, so it must be created through a manager instance.
		UDPPortSharingManager.SharedPort sharedPort = manager.new SharedPort();
		RecordingHandler first = new RecordingHandler();
		RecordingHandler second = new RecordingHandler();
		// Each handler is given its own UDPTransportShared.
		sharedPort.addHandler(new UDPTransportShared(), first, null);
		sharedPort.addHandler(new UDPTransportShared(), second, null);

		Object datagram = new Object();
		SocketAddress peer = new InetSocketAddress("127.0.0.1", 5004);
		sharedPort.handleMessage(peer, datagram);
		assertEquals(1, first.messages.size());
		// assertSame shows that the handlers receive the same datagram object, not a copy.
		assertSame(datagram, second.messages.get(0));

		// replies (e.g. RTCP receiver reports) go out through the session of the underlying transport
		RecordingSession transportSession = new RecordingSession();
		sharedPort.write(new byte[4], 0, 4, peer); // no session yet: dropped
		sharedPort.sessionOpened(transportSession);
		sharedPort.write(new byte[4], 0, 4, peer);
		// The write made before sessionOpened left no record, so there is exactly one.
		assertEquals(1, transportSession.destinations.size());
		assertSame(peer, transportSession.destinations.get(0));

		// After close, writes are dropped again, so the count stays at 1.
		sharedPort.sessionClosed(transportSession);
		sharedPort.write(new byte[4], 0, 4, peer);
		assertEquals(1, transportSession.destinations.size());
	}

	@Test
	public void portHeldElsewhereIsNotOpenedAsShared()
	{
		// another transport of the server holds the address: the shared bind fails
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 5008);
		// The server's port manager now holds the address.
		Server.getInstance().getUDPPortManager().acquireSocketAddress(address);
		UDPPortSharingManager manager = new UDPPortSharingManager();
		manager.init(Server.getInstance());
		// The cast relies on getTransport returning a UDPTransportShared.
		UDPTransportShared transport = (UDPTransportShared) manager.getTransport(false);
		transport.setRTPContext(new RTPContext(null));
		RecordingHandler handler = new RecordingHandler();
		// The bind targets the address that is held.
		transport.bind(null, handler, "127.0.0.1", 5008, null, -1, 1);
		// The address is released before the assertion, so a failing check does not leave it held
		// for later tests.
		Server.getInstance().getUDPPortManager().releaseSocketAddress(address);
		assertNull(handler.session);
	}
}
