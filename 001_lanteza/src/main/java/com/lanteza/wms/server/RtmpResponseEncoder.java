/*
 * Turns an RtmpResponseMessage into bytes: headerText builds the status line and headers as text,
 * encoded as UTF-8, and encode writes that header buffer followed by each non-empty body buffer.
 * outputHeader also measures the header without writing it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * Writes an RtmpResponseMessage: an HTTP-style status line and headers, then the body list.
 */
public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * The demuxing codec uses this set to route only RtmpResponseMessage objects to this encoder.
	 */
	private static final Set<Class<?>> messageTypes = Collections.<Class<?>>singleton(RtmpResponseMessage.class);

	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String DEFAULT_PROTOCOL = "HTTP/1.1";
	private static final Charset charset = Charset.forName("UTF-8");

	public Set<Class<?>> getMessageTypes()
	{
		return messageTypes;
	}

	private static String headerText(RtmpResponseMessage message)
	{
		StringBuffer hdr = new StringBuffer();
		String protocolStr = message.getProtocolStr();
		// A null or empty protocol falls back to HTTP/1.1; an empty reason adds no trailing space,
		// so code 404 with reason "" gives "HTTP/1.1 404".
		if (protocolStr == null || protocolStr.length() == 0)
			protocolStr = DEFAULT_PROTOCOL;
		int code = message.getResponseCode();
		String reason = message.getResponseMessage();
		if (reason == null)
			reason = HTTPUtils.statusCodeToStr(code);

		hdr.append(protocolStr).append(' ').append(code);
		if (reason != null && reason.length() > 0)
			hdr.append(' ').append(reason);
		hdr.append("\r\n");

		boolean hasContentLength = false;
		for (Map.Entry<String, String> entry : message.getHeaders().entrySet())
		{
			String name = entry.getKey();
			// Case-insensitive, so a caller's "content-length" header is not doubled; otherwise
			// the body length is appended, e.g. code 200, reason "OK", no headers and a 5-byte
			// body give "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n".
			if (name.equalsIgnoreCase(CONTENT_LENGTH))
				hasContentLength = true;
			hdr.append(name).append(": ").append(entry.getValue()).append("\r\n");
		}
		if (!hasContentLength)
			hdr.append(CONTENT_LENGTH).append(": ").append(message.getBodyLength()).append("\r\n");
		hdr.append("\r\n");
		return hdr.toString();
	}

	// writes the header into out (when not null); returns the size of the header in bytes
	public static int outputHeader(RtmpResponseMessage message, ByteBuffer out)
	{
		byte[] bytes = headerText(message).getBytes(charset);
		if (out != null)
			out.put(bytes);
		return bytes.length;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage) message;

		// 256 bytes is only a starting size; auto-expand grows it for longer headers.
		ByteBuffer hdr = ByteBuffer.allocate(256, false);
		hdr.setAutoExpand(true);
		outputHeader(response, hdr);
		hdr.flip();
		out.write(hdr);

		List<ByteBuffer> bodyList = response.getBodyList();
		for (ByteBuffer b : bodyList)
		{
			// Writing duplicates leaves the message's own buffer positions unchanged; getBodyList
			// has already closed the open body buffer.
			if (b.hasRemaining())
				out.write(b.duplicate());
		}
	}
}
