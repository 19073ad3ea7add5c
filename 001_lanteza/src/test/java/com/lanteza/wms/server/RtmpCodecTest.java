/*
 * Runs RtmpRequestDecoder and RtmpResponseEncoder on a TestSessions session that keeps only
 * attributes, with an RtmpSessionInfo stored under ServerHandler.WMSSESSIONINFO. The first test
 * decodes a short handshake read and encodes an HTTP response. The second checks that a
 * content-length header set by the caller replaces the computed one. The third feeds a chunked
 * body in two reads and checks that the session stays in the chunked state until the zero-size
 * chunk.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

public class RtmpCodecTest
{
	/**
	 * Drains each buffer from its position to its limit and joins the bytes as UTF-8; the buffers
	 * are used up.
	 */
	private static String text(List<ByteBuffer> buffers) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		for (ByteBuffer b : buffers)
		{
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);
			sb.append(new String(bytes, "UTF-8"));
		}
		return sb.toString();
	}

	@Test
	public void decodesRequestAndEncodesResponse() throws Exception
	{
		IoSession session = TestSessions.newSession();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, null);
		// The decoder finds its session state through this attribute, so it has to be set before
		// decodable.
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);

		// RTMP handshake bytes: not an HTTP signature, so the session becomes an RTMP session
		byte[] request = new byte[] { 3, 0, 0, 0, 0, 1, 2, 3 };
		ByteBuffer in = ByteBuffer.wrap(request);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
		// decodable also sets the session's protocol, as this check shows.
		assertEquals(1, sessionInfo.getProtocol());

		final List<Object> decoded = new ArrayList<Object>();
		decoder.decode(session, in, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		});
		assertEquals(1, decoded.size());
		RtmpRequestMessage message = (RtmpRequestMessage) decoded.get(0);
		assertEquals(1, message.getProtocol());
		// All 8 bytes become one message, and the buffer is fully read.
		assertEquals(request.length, message.getContentLength());
		assertEquals(request.length, in.position());

		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		response.setProtocolStr("HTTP/1.1");
		response.setResponseCode(200);
		response.getOutputStream().write("hello".getBytes("UTF-8"));

		final List<ByteBuffer> encoded = new ArrayList<ByteBuffer>();
		new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				encoded.add(buf);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		String out = text(encoded);
		assertTrue(out, out.startsWith("HTTP/1.1 200"));
		assertTrue(out, out.contains("\r\nContent-Length: 5\r\n\r\nhello"));
		// Given a null output, outputHeader only returns the header length: the whole text less
		// the 5 body bytes.
		assertEquals(out.length() - 5, RtmpResponseEncoder.outputHeader(response, null));
	}

	@Test
	public void headerOfTheCallerReplacesTheComputedContentLength() throws Exception
	{
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		response.setResponseCode(404);
		// The header is lowercase, so the check below can tell it apart from the computed
		// Content-Length.
		response.setHeader("content-length", "0");
		ByteBuffer out = ByteBuffer.allocate(256);
		// Auto-expand lets the header grow past the 256 bytes first allocated.
		out.setAutoExpand(true);
		RtmpResponseEncoder.outputHeader(response, out);
		// flip sets position and limit so that text reads what was written.
		out.flip();
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		list.add(out);
		String header = text(list);
		assertTrue(header, header.startsWith("HTTP/1.1 404"));
		assertTrue(header, header.endsWith("content-length: 0\r\n\r\n"));
		// The case-sensitive search shows the computed header was left out, not just written in a
		// different case.
		assertEquals(-1, header.indexOf("Content-Length"));
	}

	private static void decode(RtmpRequestDecoder decoder, IoSession session, String data) throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap(data.getBytes("UTF-8"));
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
		decoder.decode(session, in, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
			}

			public void flush()
			{
			}
		});
	}

	@Test
	public void chunkedBodyStaysOpenUntilItsLastChunk() throws Exception
	{
		IoSession session = TestSessions.newSession();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, null);
		sessionInfo.setProtocol(32);
		sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();

		// The chunk size is 5 but only 3 of its bytes are here, so the message stays open.
		decode(decoder, session, "5\r\nhel");
		assertTrue(sessionInfo.inChunkedMessage());

		// This holds the chunk's last 2 bytes, its CRLF, then the zero-size last chunk and the
		// blank line that end the body.
		decode(decoder, session, "lo\r\n0\r\n\r\n");
		assertFalse(sessionInfo.inChunkedMessage());
	}
}
