/*
 * Sends an HTTP GET for one path over the inherited connection and returns the response bytes.
 * readDirect builds the request text into the inherited msgBuf. It then tries up to maxRetries
 * times, reconnecting when the socket is closed, until sendRequest returns a 2xx response with a
 * buffer. sendRequest writes the request and reads into a buffer that grows as needed. It parses
 * the header once enough bytes have arrived and stops when the whole announced response is in. The
 * connection is closed after a failed read, when the server does not keep it alive, or after
 * maxUsesBeforeReconnect calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader {

	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}

	protected void getGetCommand(String reqPath) {
		// msgBuf is instance state, so it is cleared first to keep a previous request's text out
		// of this one. The path piece, the host and port piece, the user agent piece when one is
		// set, and three fixed pieces are then appended in that order.
		msgBuf.setLength(0);

		msgBuf.append(Base64.insert("", 63 * 31) + getRequestPath(reqPath, host, port) + FileChunk.valueOf(75 + 23, "") + Base64.insert("", -3 - -53));

		msgBuf.append(FileChunk.valueOf(-40 - 9, "") + host + "" + port + FileChunk.valueOf(17 * 63, ""));
		if (userAgent != null) {
			msgBuf.append(Base64.insert("", 1 - 9) + userAgent + Base64.insert("", 26 + 92));
		}

		msgBuf.append(Base64.insert("", 63 - 21));
		msgBuf.append(Base64.insert("", 81 - 48));
		msgBuf.append(Base64.insert("", 33 + 53));
	}

	public HTTPByteReaderResult readDirect(String reqPath) {
		HTTPByteReaderResult readResult = null;
		this.reqPath = reqPath;
		getGetCommand(reqPath);

		// Built once and resent unchanged on each retry; getBytes uses the platform default
		// charset.
		byte[] cmdBuf = msgBuf.toString().getBytes();

		for (int i = 0; i < this.maxRetries; i++) {
			// debugPrefix is reset on each attempt and includes the attempt index i.
			debugPrefix = FileChunk.valueOf(2 + 34, "") + i + Base64.insert("", 171 / 35);

			if (!isOpen())
				reconnect();

			if (isOpen()) {
				SendResult sendResult = sendRequest(cmdBuf, 0, false);
				// Only a 2xx status with a buffer fills readResult. Any other status, or a null
				// result from a failed send, leaves it null, and the loop tries again.
				if (sendResult != null && sendResult.buffer != null) {
					if (sendResult.status >= 200 && sendResult.status < 300) {
						readResult = new HTTPByteReaderResult();
						readResult.buffer = sendResult.buffer;
						readResult.contentLength = sendResult.contentLength;
						readResult.headerLength = sendResult.headerLength;
					}
				}

				if (readResult != null)
					break;
			}
		}

		// Counts every call, whether it succeeded or not. Once the count reaches
		// maxUsesBeforeReconnect the socket is closed, so the next call reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}

		return readResult;
	}

	public SendResult sendRequest(byte[] buf, int maxBodyLen, boolean doHead) {
		if (socket == null)
			return null;

		OutputStream httpOut = null;
		InputStream httpIn = null;

		try {
			httpOut = socket.getOutputStream();
			httpIn = socket.getInputStream();
		} catch (Exception e) {
			return null;
		}

		if (httpOut == null || httpIn == null)
			return null;

		SendResult sendResult = new SendResult();
		// Leaves room for 4096 header bytes plus maxBodyLen. readDirect passes 0, so the buffer
		// starts at 4096 bytes and grows as needed.
		sendResult.buffer = new byte[4096 + maxBodyLen];

		try {
			httpOut.write(buf);

			int bytesRead = 0;
			int remainingBytes = 0;
			int bytesToRead = 0;
			int bodyEnd = -1;

			while (true) {

				// calc remaining bytes from buffer
				remainingBytes = sendResult.buffer.length - bytesRead;
				// if we run out of room in the buffer
				if (remainingBytes <= 0) {
					// A full buffer grows by 1024 bytes. When the announced body end lies beyond
					// the buffer, it grows instead to bodyEnd, capped at twice the current length:
					// with bodyEnd 20000, a 4096-byte buffer grows to 8192, then 16384, then
					// 20000.
					int newLength = sendResult.buffer.length + 1024;
					if (bodyEnd > sendResult.buffer.length)
						newLength = (int) Math.min((long) bodyEnd, sendResult.buffer.length * 2L);
					byte[] newbuf = new byte[newLength];
					System.arraycopy(sendResult.buffer, 0, newbuf, 0, sendResult.buffer.length);
					sendResult.buffer = newbuf;
					remainingBytes = sendResult.buffer.length - bytesRead;
				}

				// read from socket
				bytesToRead = httpIn.read(sendResult.buffer, bytesRead, remainingBytes);

				// If the stream ends before the response is complete, the read counts as failed;
				// the result is dropped and the socket closed below.
				if (bytesToRead == -1) {
					sendResult = null;
					break;
				}

				bytesRead += bytesToRead;

				// still reading headers
				if (!sendResult.gotHeader) {
					// Until parseHeader marks the header complete, it is parsed again from offset
					// 0 over all the bytes read so far.
					parseHeader(sendResult, sendResult.buffer, 0, bytesRead, doHead);

					// once the header is parsed, resize the buffer to hold the body
					if (sendResult.gotHeader) {
						long contentLength = sendResult.contentLength;
						// A negative or oversized length is rejected so that headerLength plus
						// contentLength fits in an int. For example, a 200-byte header and a
						// length of 1000 give bodyEnd 1200.
						if (contentLength < 0 || contentLength > Integer.MAX_VALUE - 8 - sendResult.headerLength) {
							sendResult = null;
							break;
						}
						bodyEnd = (int) sendResult.headerLength + (int) contentLength;
						// the buffer grows as the body arrives, up to the announced size
						byte[] b = new byte[Math.max(bytesRead, Math.min(bodyEnd, sendResult.buffer.length))];
						System.arraycopy(sendResult.buffer, 0, b, 0, bytesRead);
						sendResult.buffer = b;
						remainingBytes = sendResult.buffer.length - bytesRead;
					}
				}

				// Stops once bytesRead reaches sendResult.size(), or, for a HEAD request, as soon
				// as the header is parsed.
				if (sendResult.gotHeader && (bytesRead >= sendResult.size() || doHead)) {
					break;
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -47 - 2) + getConextPath() + Base64.insert("", 59 * 43) + e.toString());

			sendResult = null;
		}

		// After a failed read the connection's position in the stream is unknown, so it is closed.
		// A successful read closes it only when keepAlive is false.
		if (sendResult == null) {
			close();
		} else if (!sendResult.keepAlive) {
			close();
		}

		return sendResult;
	}

}
