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

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestConnectHandshakeTest
{
	private static final String VHOST = "v6handshake";

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	// digest over the block without its 32 digest bytes
	private static byte[] blockDigest(byte[] key, int keyLen, byte[] block, int digestOffset) throws Exception
	{
		byte[] rest = new byte[1536 - 32];
		System.arraycopy(block, 0, rest, 0, digestOffset);
		System.arraycopy(block, digestOffset + 32, rest, digestOffset, 1536 - digestOffset - 32);
		return hmac(key, keyLen, rest, 0, rest.length);
	}

	// C0 (type) + C1 of a Flash Player 9 client, digest in the given layout
	private static byte[] clientHello(byte type, boolean firstLayout) throws Exception
	{
		byte[] c1 = new byte[1536];
		new Random(7).nextBytes(c1);
		c1[4] = 9;
		c1[5] = 0;
		c1[6] = 124;
		c1[7] = 2;
		int offset = firstLayout ? RequestConnectHandshake.getDigestOffset1(c1, 0) : RequestConnectHandshake.getDigestOffset2(c1, 0);
		System.arraycopy(blockDigest(RequestConnectHandshake.CLIENT_KEY, 30, c1, offset), 0, c1, offset, 32);
		byte[] b = new byte[1537];
		b[0] = type;
		System.arraycopy(c1, 0, b, 1, 1536);
		return b;
	}

	private static void assertServerBlockSigned(byte[] s1) throws Exception
	{
		int offset = RequestConnectHandshake.getDigestOffset1(s1, 0);
		assertArrayEquals(blockDigest(RequestConnectHandshake.SERVER_KEY, 36, s1, offset), Arrays.copyOfRange(s1, offset, offset + 32));
	}

	// a new RTMP session on the server side answers the client's C0 + C1
	private static byte[] serve(byte[] hello, Client[] client) throws Exception
	{
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		RtmpResponseMessage opened = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request(VHOST, -1, RtmpRequestMessage.REQTYPE_OPEN, null), opened);
		client[0] = (Client) vhost.getClient(opened.getClientId());
		RtmpResponseMessage res = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request(VHOST, opened.getClientId(), RtmpRequestMessage.REQTYPE_SEND, hello), res);
		ByteBuffer body = res.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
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
		byte[] b = clientHello((byte) 3, true);
		byte[] answer = serve(b, new Client[1]);
		assertEquals(3, answer[0]);

		// S1: signed with the server key
		byte[] s1 = Arrays.copyOfRange(answer, 1, 1537);
		assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, s1);
		assertServerBlockSigned(s1);

		// S2: signed with a key derived from the client's digest
		int location = RequestConnectHandshake.getDigestOffset1(b, 1);
		byte[] s2 = Arrays.copyOfRange(answer, 1537, answer.length);
		byte[] clientDigest = Arrays.copyOfRange(b, 1 + location, 1 + location + 32);
		byte[] key = hmac(RequestConnectHandshake.SERVER_KEY, 68, clientDigest, 0, 32);
		assertArrayEquals(hmac(key, 32, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
	}

	@Test
	public void digestInTheSecondHalfIsFoundAsNegativeLocation() throws Exception
	{
		byte[] b = clientHello((byte) 3, false);
		assertEquals(-RequestConnectHandshake.getDigestOffset2(b, 1), RequestConnectHandshake.getClientHandshakeLocation(b, 1));
	}

	@Test
	public void blockWithoutDigestIsEchoed() throws Exception
	{
		byte[] b = clientHello((byte) 3, true);
		b[20] ^= 1; // no longer matches its digest
		int location = RequestConnectHandshake.getClientHandshakeLocation(b, 1);
		assertArrayEquals(Arrays.copyOfRange(b, 1, 1537), RequestConnectHandshake.generateServerHandshake(b, 1, location, false));
	}

	@Test
	public void encryptedHandshakeHandsOnToTheSecureProvider() throws Exception
	{
		// the secure provider (018_security, loaded by name) answers type 6; S1 is signed
		Client[] client = new Client[1];
		byte[] answer = serve(clientHello((byte) 6, true), client);
		assertEquals(6, answer[0]);
		assertServerBlockSigned(Arrays.copyOfRange(answer, 1, 1537));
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
		rc4.encrypt(data, 0, data.length);
		assertArrayEquals(new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3 }, data);
	}
}
