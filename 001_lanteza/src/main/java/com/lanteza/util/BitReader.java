/*
 * Tracks a bit position inside a window that starts at offset. Every read stops at the window end
 * and returns only the bits it managed to get.
 */
package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first, from a byte array window
 */
public class BitReader implements IBitReader
{
	private byte data[] = null;
	private int offset = 0;
	private int bitPos = 0;
	private int bitLimit = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.data = buffer;
		this.offset = offset;
		// The limit is counted in bits, so a length of 3 gives 24.
		this.bitLimit = length << 3;
	}

	public int remaining()
	{
		int r = bitLimit - bitPos;
		return r < 0 ? 0 : r;
	}

	/**
	 * Number of bits read (or skipped) so far
	 */
	public int count()
	{
		return bitPos;
	}

	public void skip(int n)
	{
		bitPos += n;
		// Skipping past the end clamps at the limit, after which remaining() reports 0.
		if (bitPos > bitLimit)
			bitPos = bitLimit;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public int getInt(int n)
	{
		return (int) getLong(n, false);
	}

	public int peekInt(int n)
	{
		return (int) getLong(n, true);
	}

	/**
	 * Reads n bits as a two's complement value
	 */
	public int getIntSigned(int n)
	{
		int value = getInt(n);
		// Sign-extends when the top of the n bits is set: with n=4, the bits 1110 (14) become -2.
		if (n > 0 && n < 32 && (value & (1 << (n - 1))) != 0)
			value |= (-1 << n);
		return value;
	}

	public long getLong(int n, boolean peek)
	{
		long result = 0;
		int pos = bitPos;
		for (int i = 0; i < n && bitPos < bitLimit; i++)
		{
			int b = offset + (bitPos >> 3);
			// Takes bit 7 of each byte first: bitPos 10 reads byte offset+1, shifted right by 5.
			result = (result << 1) | ((data[b] >> (7 - (bitPos & 0x07))) & 1);
			bitPos++;
		}
		if (peek)
			bitPos = pos;
		return result;
	}

	/**
	 * Reads an unsigned Exp-Golomb code ue(v)
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// Counts zeros up to the first 1, which is consumed, then reads that many bits: 00101 has
		// 2 zeros, then bits 01 = 1, giving 3 + 1 = 4. A leading 1 gives 0.
		while (remaining() > 0 && getBit() == 0)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		return (int) ((1L << leadingZeros) - 1 + getLong(leadingZeros, false));
	}

}
