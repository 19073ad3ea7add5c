/*
 * setKey resets the 256-byte table and both indexes, then mixes in the key. encrypt carries on
 * from where the previous call stopped, so bytes must go through in stream order, and each
 * direction needs its own instance.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher (ARCFOUR). encrypt() xors the key stream into the bytes in place,
 * so it decrypts as well.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte) i;
		x = 0;
		y = 0;

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// len must be above 0, because i % len repeats a short key across all 256 rounds and a
			// len of 0 throws.
			j = (j + (state[i] & 0xFF) + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			byte swap = state[j];
			state[j] = state[i];
			state[i] = swap;
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		int end = offset + len;
		for (int i = offset; i < end; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte swap = state[y];
			state[y] = state[x];
			state[x] = swap;
			data[i] ^= state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF];
		}
	}
}
