/*
 * Builds the server's handshake replies: the S0 type byte, a 1536-byte S1 and an S2 that copies
 * C1. A plain handshake gets a clone of one S1 block made at class load. An encrypted one (type 6)
 * gets a fresh random block that the secure provider fills in; the provider is loaded once by
 * reflection. When the provider class cannot be loaded, every path falls back to plain type 3 and
 * the shared block.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The server side of the RTMP handshake (C0/C1 in, S0/S1/S2 out).
 * 
 * No digest is signed or checked: S2 echoes C1, and the server's block (S1) goes out unsigned.
 * 
 * Handshake type 6 (encrypted) hands on to the secure handshake provider, loaded by class name.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;

	/** Diffie-Hellman group of the encrypted handshake: the 1024-bit MODP group (RFC 2409, group 2) */
	public static final BigInteger pHandshake = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22" +
		"514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6" +
		"F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381" +
		"FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	public static final String SECURE_HANDSHAKE_PROVIDER = "com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider";

	/**
	 * This is declared above clientHandshakeRTMPFMS3 because static fields initialize in textual
	 * order, and building that block calls createServerBlock, which needs random to be set
	 * already.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** S1 of the plain handshake: server version 3.x */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerBlock(null, null, null, 0, 1);

	private static IRTMPTransportSecureHandshakeProvider secureProvider = null;
	private static boolean secureProviderLoaded = false;

	/** the digest offset of the first layout in the client's block (C1, starting at start) */
	public static int getClientHandshakeLocation(byte[] b, int start)
	{
		// Sums the four bytes after C1's time and version, each read unsigned, so the result
		// always lies in 12..739. Example: bytes 1, 2, 3, 4 sum to 10, and 10 % 728 + 12 = 22.
		return ((b[start + 8] & 0xFF) + (b[start + 9] & 0xFF) + (b[start + 10] & 0xFF) + (b[start + 11] & 0xFF)) % 728 + 12;
	}

	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureProvider()
	{
		if (!secureProviderLoaded)
		{
			// The flag is set before the load attempt, so a failed load is never retried. Later
			// calls get the cached null and log nothing more.
			secureProviderLoaded = true;
			try
			{
				secureProvider = (IRTMPTransportSecureHandshakeProvider) Class.forName(SECURE_HANDSHAKE_PROVIDER).getDeclaredConstructor().newInstance();
			}
			catch (Throwable e)
			{
				// Any Throwable (class missing, constructor failing, wrong type) is only logged
				// and leaves the provider null.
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
		// A type 6 request with no loaded provider also lands here, so that client is answered as
		// plain RTMP.
		return 0x03;
	}

	/** S2: C1 echoed */
	public static byte[] generateServerHandshake(byte[] b, int start, int clientHandshakeLocation, boolean encrypted)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		// b must hold HANDSHAKE_SIZE bytes from start, or arraycopy throws.
		// clientHandshakeLocation and encrypted do not affect the copy.
		System.arraycopy(b, start, ret, 0, HANDSHAKE_SIZE);
		return ret;
	}

	/**
	 * S1 of the encrypted handshake: the secure handshake provider puts the server's
	 * Diffie-Hellman key into it and sets the client's ciphers.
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
		// The random fill comes first, so once the first eight bytes are overwritten, the rest of
		// the block stays random unless the provider writes over it.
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

		return ret;
	}
}
