package com.lanteza.wms.plugin.security.encryption;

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
		if (hexData == null || passPhrase == null)
			return null;
		String hex = hexData.trim();
		if (hex.length() == 0 || hex.length() % 16 != 0)
			throw new IllegalArgumentException("TEA.decrypt: cipher text is not a whole number of 8 byte blocks");

		int[] key = toKey(passPhrase);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);

		int[] v = new int[2];
		for (int pos = 0; pos < data.length; pos += 8)
		{
			v[0] = getInt(data, pos);
			v[1] = getInt(data, pos + 4);
			decryptBlock(v, key);
			putInt(data, pos, v[0]);
			putInt(data, pos + 4, v[1]);
		}

		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static void decryptBlock(int[] v, int[] k)
	{
		int v0 = v[0];
		int v1 = v[1];
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}

	private static int[] toKey(String passPhrase)
	{
		byte[] keyBytes = new byte[16];
		byte[] phrase = passPhrase.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(phrase, 0, keyBytes, 0, Math.min(phrase.length, keyBytes.length));
		int[] key = new int[4];
		for (int i = 0; i < 4; i++)
			key[i] = getInt(keyBytes, i * 4);
		return key;
	}

	private static int getInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	private static void putInt(byte[] b, int pos, int value)
	{
		b[pos] = (byte)(value >>> 24);
		b[pos + 1] = (byte)(value >>> 16);
		b[pos + 2] = (byte)(value >>> 8);
		b[pos + 3] = (byte)value;
	}
}
