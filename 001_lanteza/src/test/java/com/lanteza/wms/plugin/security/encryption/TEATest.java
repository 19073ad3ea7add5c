/*
 * Checks TEA.decrypt against a block enciphered by the reference TEA routine in this class. The
 * cipher text is 16 hex digits, and the 16-character pass phrase is read as four big-endian key
 * words.
 */
package com.lanteza.wms.plugin.security.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TEATest
{
	// reference TEA encryption of one block (Wheeler/Needham)
	private static long[] encryptBlock(int v0, int v1, int[] k)
	{
		// Runs 32 rounds, with sum growing by the TEA constant each round. The halves are masked
		// to unsigned 32-bit values so each formats as exactly eight hex digits.
		int sum = 0;
		for (int i = 0; i < 32; i++)
		{
			sum += 0x9E3779B9;
			v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
		}
		return new long[]{v0 & 0xffffffffL, v1 & 0xffffffffL};
	}

	@Test
	public void decryptsHexCipherTextWithPassPhraseKey() throws Exception
	{
		// key "0123456789abcdef", plain text "secret" zero padded to one block
		byte[] keyBytes = "0123456789abcdef".getBytes("UTF-8");
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = ((keyBytes[i * 4] & 0xff) << 24) | ((keyBytes[i * 4 + 1] & 0xff) << 16) | ((keyBytes[i * 4 + 2] & 0xff) << 8) | (keyBytes[i * 4 + 3] & 0xff);
		int v0 = ('s' << 24) | ('e' << 16) | ('c' << 8) | 'r';
		// "secr" fills v0 and "et" fills the top two bytes of v1, leaving two zero padding bytes
		// that decrypt must drop to return "secret".
		int v1 = ('e' << 24) | ('t' << 16);
		long[] c = encryptBlock(v0, v1, k);
		String hex = String.format("%08x%08x", c[0], c[1]);

		assertEquals("secret", TEA.decrypt(hex, "0123456789abcdef"));
		// Upper-case hex decrypts the same way, and null cipher text gives null.
		assertEquals("secret", TEA.decrypt(hex.toUpperCase(), "0123456789abcdef"));
		assertNull(TEA.decrypt(null, "key"));
	}
}
