/*
 * Checks RTSPRequestAdapter.service on a session that already holds a pending request when an
 * interleaved packet arrives. The packet must reach the RTP handler for its channel exactly once.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPRequestAdapterTest
{
	/**
	 * Each call wraps its own byte array, so the pending request and the arriving data never share
	 * a body buffer.
	 */
	private static RtmpRequestMessage request(RtmpSessionInfo rsi, byte[] body)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(rsi, "v6rtsp", 34, false);
		req.setType(2);
		req.setVHost(VHostSingleton.getInstance("v6rtsp", true));
		req.setBody(ByteBuffer.wrap(body));
		return req;
	}

	@Test
	public void dataArrivingForAPendingRequestIsDecodedOnceWhenTheRequestCompletes() throws Exception
	{
		// A one-element array lets the anonymous handler increment a count that the test can read
		// afterwards.
		final int[] packets = new int[1];
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "");
		// Channel 0 is the channel byte that follows the '$' marker in the arriving packet, so the
		// data is routed to this handler.
		rsi.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress sockAddr, byte[] packet, int offset, int len)
			{
				packets[0]++;
			}
		});
		// The pending request is set before service is called, so the arriving data is handled
		// while that request is still outstanding.
		rsi.setPendingRequest(request(rsi, "OPTIONS rtsp://a/b RTSP/1.0\r\n\r\n".getBytes("UTF-8")));

		// an interleaved packet arrives and the pending request completes (its handling ends at a hidden header name)
		RTSPRequestAdapter.service(null, request(rsi, new byte[] { '$', 0, 0, 2, 1, 2 }), new RtmpResponseMessage("v6rtsp"));

		// A count of 0 means the packet was lost, and a count of 2 means it was decoded a second
		// time.
		assertEquals(1, packets[0]);
	}
}
