/*
 * Writes fields into the caller's buffer from bit 7 of byte 0 onward. Each bit is set or cleared,
 * so earlier contents are overwritten, and bits past the end are dropped.
 */
package com.lanteza.util;

/**
 * Writes bit fields, most significant bit first, into a byte array
 */
public class BitWriter
{
	private byte data[] = null;
	private int bitPos = 0;
	private int bitLimit = 0;

	public BitWriter(byte[] buffer)
	{
		this.data = buffer;
		this.bitLimit = buffer.length << 3;
	}

	/**
	 * Writes the low n bits of value
	 */
	public void putInt(int n, int value)
	{
		// Bits go from n-1 down to 0, so putInt(3, 5) writes 1, 0, 1.
		for (int i = n - 1; i >= 0 && bitPos < bitLimit; i--)
		{
			int b = bitPos >> 3;
			int shift = 7 - (bitPos & 0x07);
			if (((value >> i) & 1) != 0)
				data[b] |= (byte) (1 << shift);
			else
				data[b] &= (byte) ~(1 << shift);
			bitPos++;
		}
	}
}
