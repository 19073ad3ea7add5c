/*
 * Opens a real MINA client session on loopback to a plain ServerSocket peer, adding the protocol
 * codec filter and then WriteListenerSupport. A Client's write listener is attached, an encoded
 * response is written, and the peer reads it back. The test then waits for the listener's tracker
 * to report no pending packets or bytes, and checks that the tracked size equals the bytes sent.
 * @Before and @After open and close the session, sockets and executor for every test.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.support.WriteListenerSupport;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// a real MINA session on loopback with the chain the Server builds for a host port
public class WriteListenerSupportTest
{
	private ExecutorService executor = Executors.newCachedThreadPool();
	private ServerSocket peerServer = null;
	private Socket peer = null;
	private IoSession session = null;

	@Before
	public void connect() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		peerServer = new ServerSocket(0, 1, loopback);
		peerServer.setSoTimeout(30000);
		SocketConnectorConfig config = new SocketConnectorConfig();
		// The manual thread model means MINA adds no executor filter, so the chain holds only the
		// two filters added here.
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		config.getFilterChain().addLast(WriteListenerSupport.NAME, new WriteListenerSupport());
		ConnectFuture future = new SocketConnector(1, executor).connect(new InetSocketAddress(loopback, peerServer.getLocalPort()), new IoHandlerAdapter(), config);
		// The peer accepts before the future is joined, because the connection is not complete
		// until it is accepted.
		peer = peerServer.accept();
		peer.setSoTimeout(30000);
		future.join();
		session = future.getSession();
	}

	@After
	public void close() throws Exception
	{
		// session stays null if connect threw, so there is nothing to close.
		if (session != null)
			session.close().join();
		peer.close();
		peerServer.close();
		executor.shutdownNow();
	}

	private String read(int len) throws Exception
	{
		InputStream in = peer.getInputStream();
		byte[] bytes = new byte[len];
		int pos = 0;
		// read may return fewer bytes than asked, so it loops. A -1 at end of stream fails the
		// assertion rather than looping forever.
		while (pos < len)
		{
			int n = in.read(bytes, pos, len - pos);
			assertTrue(n > 0);
			pos += n;
		}
		return new String(bytes, "UTF-8");
	}

	// a client's write listener tracks its response until the last byte has gone out (ServerHandler adds it)
	@Test
	public void clientWriteListenerTracksTheResponseUntilItHasGoneOut() throws Exception
	{
		Client client = new Client(new LiveTestApp().vhost, 7);
		ClientWriteListener listener = client.getWriteListener();
		WriteListenerSupport.addWriteListener(session, listener);
		ClientResponseTracker tracker = listener.getPendingTracker();

		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		// The client id matches the Client built above with id 7.
		response.setClientId(7);
		response.setProtocolStr("HTTP/1.1");
		response.setResponseCode(200);
		response.getOutputStream().write("hello".getBytes("UTF-8"));
		// The bytes expected on the wire: the header length plus the 5-byte body.
		int size = RtmpResponseEncoder.outputHeader(response, null) + 5;
		session.write(response);

		assertTrue(read(size).endsWith("\r\n\r\nhello"));
		long deadline = System.currentTimeMillis() + 30000;
		// The tracker may update after the peer has read the bytes, so this polls for up to 30 s
		// before asserting.
		while ((tracker.getPacketCount() != 0 || tracker.getRemaining() != 0) && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertEquals(size, tracker.getSize());
		assertEquals(0, tracker.getRemaining());
		assertEquals(0, tracker.getPacketCount());
	}
}
