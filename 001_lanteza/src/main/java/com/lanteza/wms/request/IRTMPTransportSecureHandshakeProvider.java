/*
 * Chooses the S0 type byte for an encrypted request and writes the server's part into the reply
 * block.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * The encrypted RTMP handshake (handshake type 6): puts the server's Diffie-Hellman public key
 * into the reply and sets the client's RC4 handlers in and out.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte requestedServerHandshakeType);
	/**
	 * RequestConnectHandshake passes a 1536-byte block that is already random, with its first
	 * eight bytes set, together with the client's bytes from startpos.
	 */
	public void generateServerHandshake(byte[] resultServerHandshakeReplyBytes, Client client, byte[] handshakebytes, int startpos, int clientHandshakeType);
}
