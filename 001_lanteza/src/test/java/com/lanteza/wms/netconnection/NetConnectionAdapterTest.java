/*
 * Drives a client-side NetConnection through the RTMP handshake against the server's
 * RTMPRequestAdapter in the same process. Each side's output is read from a response body and fed
 * to the other side as a request. NetConnectionAdapter first emits C0 + C1. Given the server's S0
 * + S1 + S2 split across two requests, it answers with C2 and calls the handshake result callback
 * exactly once. The server client's handshake state is checked last.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshakeTest;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionAdapterTest
{
	private static final String VHOST = "v6netconnection";

	/**
	 * Copies the bytes from the body's position up to its limit. This advances the buffer's
	 * position, so each body can be read only once.
	 */
	private static byte[] bodyOf(RtmpResponseMessage res)
	{
		ByteBuffer body = res.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return bytes;
	}

	@Test
	public void handshakeAgainstTheServerSide() throws Exception
	{
		// the server side: a vhost and its client for a new RTMP session
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		RtmpResponseMessage opened = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(RequestConnectHandshakeTest.request(VHOST, -1, RtmpRequestMessage.REQTYPE_OPEN, null), opened);
		int clientId = opened.getClientId();
		Client client = (Client) vhost.getClient(clientId);

		final List<INetConnection> told = new ArrayList<INetConnection>();
		NetConnection netConnection = new NetConnection(null, 100);
		// The callback records the connection it is handed, so the test sees when the handshake
		// completes and for which connection.
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
			{
				told.add(connection);
			}
		});

		// session opened: C0 + C1
		RtmpResponseMessage res = new RtmpResponseMessage(VHOST);
		// With a null request the adapter produces its opening bytes: C0 with version 3, then the
		// 1536-byte C1.
		NetConnectionAdapter.service(netConnection, null, res);
		byte[] hello = bodyOf(res);
		assertEquals(1537, hello.length);
		assertEquals(3, hello[0]);

		// the server answers S0 + S1 + S2
		RtmpResponseMessage answer = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(RequestConnectHandshakeTest.request(VHOST, clientId, RtmpRequestMessage.REQTYPE_SEND, hello), answer);
		byte[] bytes = bodyOf(answer);

		// it reaches the NetConnection in two parts; C2 echoes S1 and the handshake result is told
		RtmpResponseMessage res2 = new RtmpResponseMessage(VHOST);
		// The first 1000 bytes hold S0 and only part of S1, so the adapter buffers them: no reply
		// body and no callback yet.
		NetConnectionAdapter.service(netConnection, RequestConnectHandshakeTest.request(VHOST, clientId, RtmpRequestMessage.REQTYPE_SEND, Arrays.copyOfRange(bytes, 0, 1000)), res2);
		assertEquals(0, res2.getContentLength());
		assertEquals(0, told.size());
		RtmpResponseMessage res3 = new RtmpResponseMessage(VHOST);
		NetConnectionAdapter.service(netConnection, RequestConnectHandshakeTest.request(VHOST, clientId, RtmpRequestMessage.REQTYPE_SEND, Arrays.copyOfRange(bytes, 1000, bytes.length)), res3);
		byte[] c2 = bodyOf(res3);
		// C2 must equal S1, which sits at bytes 1 to 1536 of the server's answer, right after the
		// one-byte S0.
		assertArrayEquals(Arrays.copyOfRange(bytes, 1, 1537), c2);
		assertEquals(1, told.size());
		assertSame(netConnection, told.get(0));

		// the server takes C2 and waits for the first chunk
		RTMPRequestAdapter.service(RequestConnectHandshakeTest.request(VHOST, clientId, RtmpRequestMessage.REQTYPE_SEND, c2), new RtmpResponseMessage(VHOST));
		// Once the server has taken C2 it reports handshake state 1 and keeps 1536 bytes, the size
		// of C2, as left-over data.
		assertEquals(1, client.getHandshake());
		assertEquals(1536, client.getLeftOverData().length);
	}
}
