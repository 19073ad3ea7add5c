/*
 * Checks that RTSPRequestMessage.quickParseHeader puts the header end just after the blank line,
 * and returns null when the blank line is not fully inside the given range.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The end of the RTSP request header is found. The header text itself is decoded with a charset name that is a
 * hidden string (empty), so the method, headers and Content-Length are not read: that is where an RTSP exchange stops.
 */
public class RTSPRequestResponseTest
{
	private static final String OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\nContent-Length: 4\r\n\r\nbody";

	@Test
	public void findsRequestHeader() throws Exception
	{
		byte[] data = OPTIONS.getBytes("UTF-8");
		// The header length runs through the four-byte CRLF CRLF, so it leaves out the 4-byte
		// body.
		int headerLength = OPTIONS.indexOf("\r\n\r\n") + 4;

		int[] parsed = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		assertEquals(headerLength, parsed[0]);
		// Two bytes short, the range ends after the first CRLF of the terminator, so no header end
		// is found.
		assertNull(RTSPRequestMessage.quickParseHeader(data, 0, headerLength - 2));
	}
}
