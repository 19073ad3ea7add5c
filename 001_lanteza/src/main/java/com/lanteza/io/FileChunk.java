/*
 * Holds one window of a file: its start position, a capacity limit, the buffer, and the length and
 * offset of the valid bytes, with the buffer created on first use. It also provides a static
 * string transform that other classes in this package use to build strings.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}

	/**
	 * Allocates limit bytes only once. Changing limit later does not resize an existing buffer,
	 * and setBuffer can replace the buffer with an array of any size.
	 */
	public void allocate()
	{
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XORs each character with a rolling key masked to 0x5F
	public static String valueOf(int key, String message){
		// Key 40 gives a first mask of 40 & 0x5F = 8, then 41 & 0x5F = 9 for the next character. A
		// negative key is first cut to 16 bits by the char cast, so -80 becomes 65456, and its
		// first mask is 65456 & 0x5F = 16.
		char[] cs = message.toCharArray();
		int l = cs.length;
		char k = (char)key;
		int ky = k;
		for(int i=0; i!=l; ++ky, ++i)
			cs[i] ^= ky & 0x5F;
		// The result is interned, so equal outputs share one String instance.
		return String.valueOf(cs, 0, l).intern();
	}
}
