/*
 * Decrypts a hex string with TEA and returns the UTF-8 text. Hex pairs become bytes, each 8-byte
 * block is decrypted in place with the key from toKey, and trailing zero bytes are removed before
 * decoding.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/**
 * Tiny Encryption Algorithm (Wheeler/Needham, 32 cycles) in ECB over 8 byte blocks. The cipher text is a hex string,
 * the 128 bit key is the UTF-8 bytes of the pass phrase (cut or zero padded to 16 bytes), the plain text is
 * UTF-8 with trailing zero bytes as block padding.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	public static String decrypt(String hexData, String passPhrase)
	{
		// A null input or pass phrase gives null rather than an exception.
		if (hexData == null || passPhrase == null)
			return null;
		String hex = hexData.trim();

		int[] key = toKey(passPhrase);
		// An odd trailing hex digit is dropped.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

		for (int pos = 0; pos < data.length; pos += 8)
			decryptBlock(data, pos, key);

		int len = data.length;
		// A plain text that itself ends in zero bytes loses them as well.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static void decryptBlock(byte[] data, int pos, int[] k)
	{
		int v0 = BufferUtils.byteArrayToInt(data, pos, 4);
		int v1 = BufferUtils.byteArrayToInt(data, pos + 4, 4);
		// The int product wraps modulo 2^32, giving the sum that the 32 encryption cycles end
		// with. Each loop pass undoes one cycle, in reverse order.
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		BufferUtils.intToByteArray(v0, data, pos, 4);
		BufferUtils.intToByteArray(v1, data, pos + 4, 4);
	}

	private static int[] toKey(String passPhrase)
	{
		byte[] keyBytes = new byte[16];
		byte[] phrase = passPhrase.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(phrase, 0, keyBytes, 0, Math.min(phrase.length, keyBytes.length));
		int[] key = new int[4];
		for (int i = 0; i < 4; i++)
			key[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4);
		return key;
	}
}
