package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of the RTMP handshake (C0/C1 in, S0/S1/S2 out).
 * 
 * A 1536-byte handshake block may carry a 32-byte HMAC-SHA256 digest. Its place follows one of
 * two layouts: the digest in the first half (offset from bytes 8..11) with the Diffie-Hellman
 * key in the second half (offset from bytes 1532..1535), or the digest in the second half
 * (offset from bytes 772..775) with the key in the first half (offset from bytes 768..771).
 * getClientHandshakeLocation gives the client's digest offset: positive for the first layout,
 * negated for the second. The server's own block (S1) always uses the first layout.
 * 
 * Handshake type 6 (encrypted) hands on to the secure handshake provider, loaded by class name.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	/** Diffie-Hellman group of the encrypted handshake: the 1024-bit MODP group (RFC 2409, group 2) */
	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22" +
		"514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6" +
		"F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
		"FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	public static final String SECURE_HANDSHAKE_PROVIDER = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	private static final String HMAC = "HmacSHA256";

	// the common tail of both handshake keys
	private static final byte[] KEY_TAIL = {
		(byte) 0xF0, (byte) 0xEE, (byte) 0xC2, (byte) 0x4A, (byte) 0x80, (byte) 0x68, (byte) 0xBE, (byte) 0xE8,
		(byte) 0x2E, (byte) 0x00, (byte) 0xD0, (byte) 0xD1, (byte) 0x02, (byte) 0x9E, (byte) 0x7E, (byte) 0x57,
		(byte) 0x6E, (byte) 0xEC, (byte) 0x5D, (byte) 0x2D, (byte) 0x29, (byte) 0x80, (byte) 0x6F, (byte) 0xAB,
		(byte) 0x93, (byte) 0xB8, (byte) 0xE6, (byte) 0x36, (byte) 0xCF, (byte) 0xEB, (byte) 0x31, (byte) 0xAE };

	/** the server key: a 36-byte text part (signs S1) followed by KEY_TAIL (signs S2) */
	static final byte[] SERVER_KEY = joinKey("Genuine Adobe Flash Media Server 001");
	/** the client key: a 30-byte text part (signs C1) followed by KEY_TAIL (signs C2) */
	static final byte[] CLIENT_KEY = joinKey("Genuine Adobe Flash Player 001");
	static final int SERVER_KEY_TEXT_SIZE = 36;
	static final int CLIENT_KEY_TEXT_SIZE = 30;

	private static final SecureRandom random = new SecureRandom();

	/** S1 of the plain handshake: server version 3.x with its digest in the first layout */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerBlock(null, null, null, 0, 1);

	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	private static boolean secureProviderLoaded = false;

	private static byte[] joinKey(String text)
	{
		byte[] t = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		byte[] key = new byte[t.length + KEY_TAIL.length];
		System.arraycopy(t, 0, key, 0, t.length);
		System.arraycopy(KEY_TAIL, 0, key, t.length, KEY_TAIL.length);
		return key;
	}

	static byte[] hmacSha256(byte[] key, int keyLen, byte[] data, int offset, int len, int skipOffset, int skipLen)
	{
		try
		{
			Mac mac = Mac.getInstance(HMAC);
			mac.init(new SecretKeySpec(key, 0, keyLen, HMAC));
			if (skipLen > 0)
			{
				mac.update(data, offset, skipOffset - offset);
				mac.update(data, skipOffset + skipLen, offset + len - (skipOffset + skipLen));
			}
			else
				mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmacSha256: " + e.toString());
		}
		return null;
	}

	private static int sum4(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) + (b[pos + 1] & 0xFF) + (b[pos + 2] & 0xFF) + (b[pos + 3] & 0xFF);
	}

	/** digest offset of the first layout (digest in the first half) */
	public static int getDigestOffset1(byte[] b, int start)
	{
		return (sum4(b, start + 8) % 728) + 12;
	}

	/** digest offset of the second layout (digest in the second half) */
	public static int getDigestOffset2(byte[] b, int start)
	{
		return (sum4(b, start + 772) % 728) + 776;
	}

	private static boolean verifyDigest(byte[] b, int start, int digestOffset, byte[] key, int keyLen)
	{
		byte[] digest = hmacSha256(key, keyLen, b, start, HANDSHAKE_SIZE, start + digestOffset, DIGEST_SIZE);
		if (digest == null)
			return false;
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != b[start + digestOffset + i])
				return false;
		}
		return true;
	}

	/**
	 * Finds the digest of the client's block (C1, starting at start).
	 * @return its offset in the block: positive for the first layout, negated for the second;
	 * the first layout's offset when neither digest verifies
	 */
	public static int getClientHandshakeLocation(byte[] b, int start)
	{
		int offset1 = getDigestOffset1(b, start);
		if (verifyDigest(b, start, offset1, CLIENT_KEY, CLIENT_KEY_TEXT_SIZE))
			return offset1;
		int offset2 = getDigestOffset2(b, start);
		if (verifyDigest(b, start, offset2, CLIENT_KEY, CLIENT_KEY_TEXT_SIZE))
			return -offset2;
		return offset1;
	}

	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			secureProviderLoaded = true;
			try
			{
				secureProvider = (IRTMPTransportSecureHandshakeProvider) Class.forName(SECURE_HANDSHAKE_PROVIDER).getDeclaredConstructor().newInstance();
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn("RequestConnectHandshake: no secure handshake provider: " + e.toString());
			}
		}
		return secureProvider;
	}

	/**
	 * The handshake type the server answers (S0): the provider's answer for an encrypted
	 * handshake (6), 3 (plain RTMP) otherwise.
	 */
	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		if (clientHandshakeType == 0x06)
		{
			IRTMPTransportSecureHandshakeProvider provider = getSecureProvider();
			if (provider != null)
				return provider.getServerHandshakeType(clientHandshakeType);
		}
		return 0x03;
	}

	/**
	 * S2: random bytes signed with a key derived from the client's digest, so that the
	 * client can verify that the server read its block; C1 echoed when it carries no valid digest.
	 */
	public static byte[] generateServerHandshake(byte[] b, int start, int clientHandshakeLocation, boolean encrypted)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		int digestOffset = Math.abs(clientHandshakeLocation);
		if (!verifyDigest(b, start, digestOffset, CLIENT_KEY, CLIENT_KEY_TEXT_SIZE))
		{
			System.arraycopy(b, start, ret, 0, HANDSHAKE_SIZE);
			return ret;
		}

		random.nextBytes(ret);
		byte[] clientDigest = new byte[DIGEST_SIZE];
		System.arraycopy(b, start + digestOffset, clientDigest, 0, DIGEST_SIZE);

		byte[] tempKey = hmacSha256(SERVER_KEY, SERVER_KEY.length, clientDigest, 0, DIGEST_SIZE, 0, 0);
		if (tempKey != null)
		{
			byte[] signature = hmacSha256(tempKey, tempKey.length, ret, 0, HANDSHAKE_SIZE - DIGEST_SIZE, 0, 0);
			if (signature != null)
				System.arraycopy(signature, 0, ret, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		}
		return ret;
	}

	/**
	 * S1 of the encrypted handshake: the secure handshake provider puts the server's
	 * Diffie-Hellman key into it and sets the client's ciphers; then it is signed.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] b, int start, int clientHandshakeLocation, boolean encrypted)
	{
		IRTMPTransportSecureHandshakeProvider provider = encrypted ? getSecureProvider() : null;
		if (provider == null)
			return clientHandshakeRTMPFMS3.clone();
		return createServerBlock(provider, client, b, start, clientHandshakeLocation);
	}

	private static byte[] createServerBlock(IRTMPTransportSecureHandshakeProvider provider, Client client, byte[] b, int start, int clientHandshakeLocation)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		random.nextBytes(ret);
		// time 0, server version 3.5.1.1
		ret[0] = 0;
		ret[1] = 0;
		ret[2] = 0;
		ret[3] = 0;
		ret[4] = 3;
		ret[5] = 5;
		ret[6] = 1;
		ret[7] = 1;

		if (provider != null)
			provider.generateServerHandshake(ret, client, b, start, clientHandshakeLocation);

		int digestOffset = getDigestOffset1(ret, 0);
		byte[] digest = hmacSha256(SERVER_KEY, SERVER_KEY_TEXT_SIZE, ret, 0, HANDSHAKE_SIZE, digestOffset, DIGEST_SIZE);
		if (digest != null)
			System.arraycopy(digest, 0, ret, digestOffset, DIGEST_SIZE);
		return ret;
	}
}
