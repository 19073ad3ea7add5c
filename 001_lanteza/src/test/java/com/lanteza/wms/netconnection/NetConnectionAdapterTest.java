package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class NetConnectionAdapterTest
{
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
		final List<INetConnection> told = new ArrayList<INetConnection>();
		NetConnection netConnection = new NetConnection(null, 100);
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
			{
				told.add(connection);
			}
		});

		// session opened: C0 + C1
		RtmpResponseMessage res = new RtmpResponseMessage("_defaultVHost_");
		NetConnectionAdapter.service(netConnection, null, res);
		byte[] hello = bodyOf(res);
		assertEquals(1537, hello.length);
		assertEquals(3, hello[0]);

		// the server's answer as RTMPRequestAdapter builds it: S0, S1, S2 (C1 has no digest: echoed)
		byte s0 = RequestConnectHandshake.getServerHandshakeType(hello[0]);
		byte[] s2 = Arrays.copyOfRange(hello, 1, 1537);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(s0);
		answer.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
		answer.write(s2);
		byte[] bytes = answer.toByteArray();

		// it comes in two parts
		RtmpResponseMessage res2 = new RtmpResponseMessage("_defaultVHost_");
		NetConnectionAdapter.service(netConnection, request(bytes, 0, 1000), res2);
		assertEquals(0, res2.getContentLength());
		assertEquals(0, told.size());

		RtmpResponseMessage res3 = new RtmpResponseMessage("_defaultVHost_");
		NetConnectionAdapter.service(netConnection, request(bytes, 1000, bytes.length - 1000), res3);

		// C2 echoes S1 and the handshake result is told
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, bodyOf(res3));
		assertEquals(1, told.size());
		assertSame(netConnection, told.get(0));
	}

	private static RtmpRequestMessage request(byte[] bytes, int offset, int len)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(null, "_defaultVHost_", 1, false);
		req.setType(RtmpRequestMessage.REQTYPE_SEND);
		req.setBody(ByteBuffer.wrap(Arrays.copyOfRange(bytes, offset, offset + len)));
		req.setHeaderLength(0);
		req.setContentLength(len);
		return req;
	}
}
