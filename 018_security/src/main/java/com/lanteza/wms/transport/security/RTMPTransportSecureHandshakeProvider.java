/*
 * Runs the server side of an encrypted RTMP handshake. generateServerHandshake finds key positions
 * inside the client's handshake and the server reply using computeKeyOffset or
 * computeDigestOffset. It generates a Diffie-Hellman key pair, writes the public key into the
 * reply, reads the client's 128-byte public key and derives a shared secret. setupRc4Ciphers then
 * keys two RC4 handlers on the Client from MACs of the two public keys. Failures are logged, not
 * rethrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums the four unsigned bytes at 1532..1535 past startpos, then maps the sum to 772..1403.
	 * Example: bytes 1,2,3,4 sum to 10, giving 782. The largest start, 1403, plus a 128-byte key
	 * ends at 1531, before the four bytes that were read.
	 */
	private static int computeDigestOffset(byte[] handshakebytes, int startpos)
	{
		int offset = 0;
		for (int a = 1532; a <= 1535; a++)
			offset += ((int) handshakebytes[startpos + a]) & 0xff;
		offset %= 632;
		offset += 772;
		return offset;
	}

	/**
	 * Uses the same scheme on bytes 768..771, giving 8..639. A 128-byte key placed there ends no
	 * later than 767, before those bytes.
	 */
	private static int computeKeyOffset(byte[] handshakebytes, int startpos)
	{
		int offset = 0;
		for (int a = 768; a <= 771; a++)
			offset += ((int) handshakebytes[startpos + a]) & 0xff;
		offset %= 632;
		offset += 8;
		return offset;
	}

	/**
	 * Returns null if getting or initialising the Mac throws; the failure is only logged.
	 */
	private static byte[] hmacSha256(byte[] msg, byte[] key)
	{
		byte[] sig = null;

		try
		{
			Mac mac = Mac.getInstance(Base64.insert("", 11 * 55));
			mac.init(new SecretKeySpec(key, Base64.insert("", 30 + 18)));
			mac.update(msg);
			sig = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.valueOf(25 * 3, "") + e.toString());
		}

		return sig;
	}

	/**
	 * Only the first 16 bytes of each MAC key an RC4 handler, and the shared secret is the MAC key
	 * both times.
	 */
	private static void setupRc4Ciphers(Client client, byte[] resultServerIntegrityKey, byte[] generatedTemplateBytes, byte[] mySecret)
	{
		try
		{
			// handler for the data coming in from the client
			byte[] resultServerRtmpKey = hmacSha256(generatedTemplateBytes, mySecret);

			IRTMPEncrypt serverRc4Hander = new RC4();
			serverRc4Hander.setKey(resultServerRtmpKey, 0, 16);
			client.setRTMPEncryptHandlerIn(serverRc4Hander);

			// handler for the data going out to the client
			byte[] resultClientRtmpKey = hmacSha256(resultServerIntegrityKey, mySecret);

			IRTMPEncrypt clientRc4Hander = new RC4();
			clientRc4Hander.setKey(resultClientRtmpKey, 0, 16);

			// Encrypting 1536 zero bytes and then discarding them advances the outgoing keystream.
			// The peer must skip the same amount, or the two sides fall out of step.
			byte[] syncBuffer = new byte[1536];
			clientRc4Hander.encrypt(syncBuffer, 0, syncBuffer.length);

			client.setRTMPEncryptHandlerOut(clientRc4Hander);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.valueOf(45-29,"") + e.toString());
		}
	}

	public RTMPTransportSecureHandshakeProvider()
	{
	}

	/**
	 * Accepts every requested type unchanged.
	 */
	public byte getServerHandshakeType(byte requestedServerHandshakeType)
	{
		return requestedServerHandshakeType;
	}

	/**
	 * The digest offset is read from bytes 1532..1535 of the reply buffer itself, so those bytes
	 * must be filled before this call.
	 */
	public void generateServerHandshake(
		byte[] resultServerHandshakeReplyBytes,
		Client client,
		byte[] handshakebytes,
		int startpos,
		int clientHandshakeType)
	{
		try
		{
			//Offset of our public key in the reply
			int digestpos = computeDigestOffset(resultServerHandshakeReplyBytes, 0);
			
			//Locate the client's public key
			int clientKeyoffset;
			// A type of zero or less selects the key-offset scheme; any positive type selects the
			// digest-offset scheme.
			if (clientHandshakeType <= 0)
				clientKeyoffset = computeKeyOffset(handshakebytes, startpos);
			else
				clientKeyoffset = computeDigestOffset(handshakebytes, startpos);
			
			KeyAgreement dhServerAgree = null;
			DHPublicKey clientPublicKey = null;

			// The third argument is the length, in bits, of the random private exponent.
			DHParameterSpec dhParam = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(FileChunk.valueOf(59, ""));
			keyPairGen.initialize(dhParam);
			KeyPair keyPair = keyPairGen.genKeyPair();

			// The hex form of Y drops leading zero bytes, so the array can be shorter than 128.
			byte[] tmpKey = BufferUtils.decodeHexString(((DHPublicKey) keyPair.getPublic()).getY().toString(16));

			byte[] dhServerPublicKeyBytes = tmpKey;

			if(tmpKey != null)
			{
				// Left-pads with zeros so the key is right-aligned. Example: a 127-byte key fills
				// positions 1..127.
				if (dhServerPublicKeyBytes.length < 128)
				{
					dhServerPublicKeyBytes = new byte[128];
					System.arraycopy(tmpKey,0,dhServerPublicKeyBytes,128-tmpKey.length,tmpKey.length);
				}
				
				System.arraycopy(dhServerPublicKeyBytes, 0, resultServerHandshakeReplyBytes, digestpos, dhServerPublicKeyBytes.length);

				// Leading zero bytes are skipped before building the BigInteger.
				int prefix = 0;
				while (handshakebytes[startpos + clientKeyoffset + prefix] == 0)
					prefix++;

				byte[] clientPublicByteArray = new byte[128 - prefix];
				System.arraycopy(handshakebytes, (startpos + clientKeyoffset) + prefix, clientPublicByteArray, 0, clientPublicByteArray.length);

				KeyFactory dhServerKeyFactory = KeyFactory.getInstance(Base64.insert("", 231 / 69));
				DHPublicKeySpec clientPublicKeySpec = new DHPublicKeySpec(
					new BigInteger(BufferUtils.encodeHexString(clientPublicByteArray), 16),
					RequestConnectHandshake.pHandshake,
					RequestConnectHandshake.gHandshake);

				clientPublicKey = (DHPublicKey) dhServerKeyFactory.generatePublic(clientPublicKeySpec);

				dhServerAgree = KeyAgreement.getInstance(Base64.insert("", 214 / 33));
				dhServerAgree.init(keyPair.getPrivate());
				dhServerAgree.doPhase(clientPublicKey, true);
				byte[] secret = dhServerAgree.generateSecret();

				// The MAC input must be the full 128 bytes, leading zeros included, so a stripped
				// key is copied again from the handshake.
				byte[] clientDhKey = clientPublicByteArray;
				if(clientPublicByteArray.length != 128)
				{
					clientDhKey = new byte[128];
					System.arraycopy(handshakebytes, startpos + clientKeyoffset, clientDhKey, 0, clientDhKey.length);
				}
				
				// The client key feeds the outgoing cipher, and the server public key feeds the
				// incoming one.
				setupRc4Ciphers(client, clientDhKey, dhServerPublicKeyBytes, secret);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.insert("", -14 - -49) + e.toString());
		}
	}
}
