/*
 * Checks SIPRequestAdapter.service when a pending SIP request is finished by a call that carries
 * an interleaved packet. The packet must be handed to the channel 0 RTP handler once.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	/**
	 * Builds a request on the "v6sip" vhost over a freshly wrapped body.
	 */
	private static RtmpRequestMessage request(RtmpSessionInfo rsi, byte[] body)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(rsi, "v6sip", 40, false);
		req.setType(2);
		req.setVHost(VHostSingleton.getInstance("v6sip", true));
		req.setBody(ByteBuffer.wrap(body));
		return req;
	}

	@Test
	public void dataArrivingForAPendingRequestIsDecodedOnceWhenTheRequestCompletes() throws Exception
	{
		// The counter is held in an array so the anonymous handler can change it.
		final int[] packets = new int[1];
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "");
		rsi.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sockAddr, byte[] packet, int offset, int len)
			{
				packets[0]++;
			}
		});
		// The session holds this request before the packet arrives.
		rsi.setPendingRequest(request(rsi, "OPTIONS sip:a@b SIP/2.0\r\n\r\n".getBytes("UTF-8")));

		// an interleaved packet arrives and the pending request completes (its handling ends at a hidden header name)
		SIPRequestAdapter.service(null, request(rsi, new byte[] { '$', 0, 0, 2, 1, 2 }), new RtmpResponseMessage("v6sip"));

		// Exactly one call: any other count means the packet was dropped or decoded twice.
		assertEquals(1, packets[0]);
	}
}
