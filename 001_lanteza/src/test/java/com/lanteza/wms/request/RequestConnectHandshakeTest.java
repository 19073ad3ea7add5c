/*
 * Checks how RTMPRequestAdapter answers a client's C0 + C1 on a fresh session, and checks the RC4
 * key stream. serve opens a session with an open request, looks up its Client on the vhost, sends
 * the hello and returns the reply body. request builds those requests and is reused by the other
 * RTMP tests. The plain test checks the full answer layout; the encrypted test only checks that
 * type 6 marks the client encrypted.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestConnectHandshakeTest
{
	private static final String VHOST = "v6handshake";

	// C0 (type) + C1 with its version bytes set
	private static byte[] clientHello(byte type)
	{
		// A fixed seed makes the block identical on every run. Bytes 5 to 8, the second four bytes
		// of C1, are then set to fixed non-zero values.
		byte[] b = new byte[1537];
		new Random(7).nextBytes(b);
		b[0] = type;
		b[5] = 9;
		b[6] = 0;
		b[7] = 124;
		b[8] = 2;
		return b;
	}

	// a new RTMP session on the server side answers the client's C0 + C1
	private static byte[] serve(byte[] hello, Client[] client) throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		RtmpResponseMessage opened = new RtmpResponseMessage(VHOST);
		// Client id -1 with REQTYPE_OPEN asks for a new session; the id it was given is read back
		// from the response.
		RTMPRequestAdapter.service(request(VHOST, -1, RtmpRequestMessage.REQTYPE_OPEN, null), opened);
		client[0] = (Client) vhost.getClient(opened.getClientId());
		RtmpResponseMessage res = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request(VHOST, opened.getClientId(), RtmpRequestMessage.REQTYPE_SEND, hello), res);
		ByteBuffer body = res.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		// S0 is one byte and S1 and S2 are 1536 each, 3073 in all.
		assertEquals(1 + 2 * 1536, bytes.length);
		return bytes;
	}

	// a request of an RTMPT-style session on the vhost, as the server handler makes it
	public static RtmpRequestMessage request(String vhost, int clientId, int type, byte[] bytes)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost, 1, false);
		req.setType(type);
		req.setClientId(clientId);
		req.setHeaderLength(0);
		// The open request carries no bytes, so it gets neither a body nor a content length.
		if (bytes != null)
		{
			req.setBody(ByteBuffer.wrap(bytes));
			req.setContentLength(bytes.length);
		}
		return req;
	}

	@Test
	public void plainHandshakeAnswer() throws Exception
	{
		// C1 with its version bytes set, then with them zero: S1 is the server's block, S2 echoes C1
		byte[] b = clientHello((byte) 3);
		// Round 0 sends the version bytes; the end of round 0 clears bytes 5 to 8 for round 1.
		// Both rounds must give the same layout: S1 is the fixed clientHandshakeRTMPFMS3 block and
		// S2 echoes C1.
		for (int round = 0; round < 2; round++)
		{
			// Each round opens a new session, so the second answer does not depend on the first.
			byte[] answer = serve(b, new Client[1]);
			assertEquals(3, answer[0]);
			assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(answer, 1, 1537));
			assertArrayEquals(Arrays.copyOfRange(b, 1, 1537), Arrays.copyOfRange(answer, 1537, answer.length));
			Arrays.fill(b, 5, 9, (byte) 0);
		}
	}

	@Test
	public void encryptedHandshakeHandsOnToTheSecureProvider() throws Exception
	{
		// the secure provider (018_security, loaded by name) answers type 6
		Client[] client = new Client[1];
		byte[] answer = serve(clientHello((byte) 6), client);
		assertEquals(6, answer[0]);
		assertTrue(client[0].isEncrypted());

		// stop: the provider's algorithm names are hidden strings, so no Diffie-Hellman key is
		// agreed and no RC4 handlers are set
		assertNull(client[0].getRTMPEncryptHandlerIn());
		assertNull(client[0].getRTMPEncryptHandlerOut());
	}

	@Test
	public void rc4KeyStream()
	{
		byte[] data = "Plaintext".getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(), 0, 3);
		// encrypt XORs the key stream into data in place, so data then holds the cipher text.
		rc4.encrypt(data, 0, data.length);
		assertArrayEquals(new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3 }, data);
	}
}
