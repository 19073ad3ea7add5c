/*
 * Starts a one-connection loopback server that reads the request and then sends the response
 * header in two writes 200 ms apart, with the closing blank line in the second write. The test
 * checks that the header Probe gets back from sendRequest holds both writes. The server socket is
 * bound before Probe connects, so the connection waits in the backlog until accept.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The response is read through sendRequest: readDirect only hands on 2xx answers, and the status line is not
 * parsed while HTTPByteReader's header separator string is hidden.
 */
public class HTTPDvrByteReaderTest
{
	private static class Probe extends HTTPDvrByteReader
	{
		Probe(int port)
		{
			super("127.0.0.1", port);
		}

		String fetchHeader() throws Exception
		{
			reconnect();
			SendResult result = sendRequest("GET /chunk\r\n\r\n".getBytes("US-ASCII"), 0, false);
			assertNotNull(result);
			assertTrue(result.gotHeader);
			assertTrue(result.buffer.length >= result.headerLength);
			return new String(result.buffer, 0, (int)result.headerLength, "US-ASCII");
		}
	}

	@Test
	public void headerArrivingOverSeveralReadsIsKept() throws Exception
	{
		final String head = "HTTP/1.1 200 OK\r\nServer: test\r\n";
		// Port 0 takes any free port, and Probe reads it back through getLocalPort.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread origin = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					in.read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					out.write(head.getBytes("US-ASCII"));
					out.flush();
					// The pause makes the blank line arrive in a later read than the header lines.
					Thread.sleep(200);
					out.write("\r\n".getBytes("US-ASCII"));
					out.flush();
					Thread.sleep(200);
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		origin.start();

		String header = new Probe(server.getLocalPort()).fetchHeader();
		// The wait is bounded so a stuck server thread can't hang the test.
		origin.join(5000);
		server.close();

		assertEquals(head + "\r\n", header);
	}
}
