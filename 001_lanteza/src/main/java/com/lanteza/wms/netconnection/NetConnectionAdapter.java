/*
 * service is the single entry point. It is called with a null request when the session opens, and
 * afterwards with each read or close. Handshake bytes collect in the connection's leftover buffer
 * until S0, S1 and S2 are complete. Any bytes after them are parsed as chunks in the same call.
 * Parsing and dispatch run under the connection's monitor; the queued output and the move to state
 * 3 follow after it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The client side of an outgoing RTMP connection. The session opens: C0 and C1 go out. S0, S1
 * and S2 come in: C2 (S1 echoed) goes out and the handshake result is told. After that the
 * chunks that come in are parsed and dispatched, and what the connection has queued goes out
 * with each answer.
 * 
 * Handshake states of the NetConnection: 0 not started, 1 C0/C1 sent, 2 done (C2 queued),
 * 3 done and sent, when messages may go straight to the session.
 */
public class NetConnectionAdapter
{
	public static final int HANDSHAKE_SIZE = RequestConnectHandshake.HANDSHAKE_SIZE;

	/**
	 * Shared by all connections. It fills C1 with random bytes before the header fields overwrite
	 * the first eight.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * C1 of the plain handshake: time, a zero version (no digest) and random bytes.
	 */
	public static byte[] createClientHandshake(long time)
	{
		byte[] c1 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(c1);
		// Only the low 32 bits of time are kept, written big-endian.
		c1[0] = (byte) (time >> 24);
		c1[1] = (byte) (time >> 16);
		c1[2] = (byte) (time >> 8);
		c1[3] = (byte) time;
		c1[4] = 0;
		c1[5] = 0;
		c1[6] = 0;
		c1[7] = 0;
		return c1;
	}

	public static void service(INetConnection connection, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		NetConnection netConnection = (NetConnection) connection;
		OutputStream os = res.getOutputStream();

		try
		{
			synchronized (netConnection)
			{
				if (req == null)
				{
					// session opened
					if (netConnection.getHandshakeState() == 0)
					{
						// 0x03 is the RTMP version byte (C0), sent just before C1.
						os.write(0x03);
						os.write(createClientHandshake(0));
						netConnection.setHandshakeState(1);
					}
					return;
				}

				int reqType = req.getType();
				if (reqType == RtmpRequestMessage.REQTYPE_CLOSE)
				{
					res.setDidClose(true);
					return;
				}

				if (reqType == RtmpRequestMessage.REQTYPE_SEND)
				{
					ByteBuffer body = req.getBody();
					int len = req.getContentLength();
					// Every byte read is counted, handshake bytes included.
					netConnection.incrementTotalInBytes(len);

					if (netConnection.getHandshakeState() < 2)
					{
						byte[] extra = readHandshake(netConnection, body, req.getHeaderLength(), len, os);
						if (extra != null && extra.length > 0)
							processData(netConnection, ByteBuffer.wrap(extra), extra.length);
					}
					else
					{
						// Skips the request header; slice makes the parser's offset 0 the first
						// body byte.
						body.position(req.getHeaderLength());
						processData(netConnection, body.slice(), len);
					}
				}
			}

			if (netConnection.getHandshakeState() >= 2)
			{
				// Runs right after C2 is written, so calls queued during the handshake result go
				// out behind it. From state 3 on, flush writes directly.
				netConnection.getRespFunctions().output(os, netConnection.getSendChunkSize());
				netConnection.setHandshakeState(3);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged here and not rethrown.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service[" + netConnection.getNetConnectionId() + "]: " + e.toString());
		}
	}

	/**
	 * Collects S0, S1 and S2; when they are all there writes C2 and tells the handshake result.
	 * @return bytes that came after S2, or null
	 */
	private static byte[] readHandshake(NetConnection netConnection, ByteBuffer body, int bodyStart, int len, OutputStream os) throws Exception
	{
		byte[] left = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		int leftLen = left == null ? 0 : left.length;

		// Leftover bytes come first, then this read's body. Example: with needed N and N+10 bytes
		// in total, C2 is written and the 10 extra bytes are returned for chunk parsing. With
		// fewer than N, everything is kept as leftover and null is returned.
		byte[] b = new byte[leftLen + len];
		if (left != null)
			System.arraycopy(left, 0, b, 0, leftLen);
		body.position(bodyStart);
		body.get(b, leftLen, len);

		int needed = 1 + 2 * HANDSHAKE_SIZE;
		if (b.length < needed)
		{
			netConnection.setLeftOverData(b, 0, b.length);
			return null;
		}

		// C2: the server's S1 echoed
		os.write(b, 1, HANDSHAKE_SIZE);
		// State 2 is set before the result callback. Messages sent from the callback therefore
		// stay queued (flush needs 3) until service outputs them.
		netConnection.setHandshakeState(2);

		INetConnectionCallResult handshakeResult = netConnection.getHandshakeResult();
		if (handshakeResult != null)
			handshakeResult.onResult(netConnection, null, null);

		byte[] extra = new byte[b.length - needed];
		System.arraycopy(b, needed, extra, 0, extra.length);
		return extra;
	}

	private static void processData(NetConnection netConnection, ByteBuffer body, int len)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		NetConnectionProcessData.processNextRequest(netConnection, body, 0, len, functions);
		NetConnectionProcessFunctions.processFunctions(netConnection, functions);
	}
}
