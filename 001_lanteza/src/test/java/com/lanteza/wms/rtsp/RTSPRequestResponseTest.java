package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

/**
 * The RTSP request header is found and the answers are collected for the MINA response. The header text itself
 * is decoded with a charset name that is a hidden string (empty), so the method, headers and Content-Length are
 * not read and RTSPResponseMessage.serialize writes nothing: that is where an RTSP exchange stops today.
 */
public class RTSPRequestResponseTest
{
	private static final String OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\nContent-Length: 4\r\n\r\nbody";

	@Test
	public void findsRequestHeaderAndCollectsResponses() throws Exception
	{
		byte[] data = OPTIONS.getBytes("UTF-8");
		int headerLength = OPTIONS.indexOf("\r\n\r\n") + 4;

		int[] parsed = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		assertEquals(headerLength, parsed[0]);
		assertNull(RTSPRequestMessage.quickParseHeader(data, 0, headerLength - 2));

		RTSPRequestMessage request = new RTSPRequestMessage(null, data, 0, data.length);
		assertEquals(RTSPRequestMessage.METHOD_UNKNOWN, request.getMethod());

		RtmpResponseMessage responseMessage = new RtmpResponseMessage("_defaultVHost_");
		RTSPResponseMessages messages = new RTSPResponseMessages(responseMessage);
		RTSPResponseMessage response = new RTSPResponseMessage();
		response.setCSeq(2);
		messages.addMessage(response);
		assertEquals(1, messages.getMessageCount());
		messages.serialize();
		assertEquals(0, responseMessage.getBodyLength());
	}
}
