/*
 * Reads bit fields, most significant bit first, from a byte range. bitPos counts the bits consumed
 * from offset, and bitLimit caps it at length*8. The get methods advance bitPos; the peek methods
 * read the same bits and then restore it.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
	private byte data[] = null;
	private int offset = 0;
	private int length = 0;
	private int bitPos = 0;	
	private int bitLimit = 0;

	public BitReaderFast(byte[] buffer)
	{
	    setBuffer(buffer, 0, buffer.length);
	}
	
	public BitReaderFast(byte[] buffer, int length)
	{
	    setBuffer(buffer, 0, length);
	}

	public BitReaderFast(byte[] buffer, int offset, int length)
	{
	    setBuffer(buffer, offset, length);
	}

	private final void setBuffer(byte[] buf, int offset, int count)
	{
		this.data = buf;
		this.offset = offset;
		this.length = count;
		// For example, offset 2 and length 3 give a bitLimit of 24, and bits are read from data[2]
		// through data[4].
		this.bitLimit = length<<3;
	}

	public int remaining()	{
		int r = bitLimit - bitPos;
		if (r < 0)
			r = 0;
		return r;
	}
	
	public void skip(int n)
	{
		bitPos += n;
		// skip clamps at bitLimit, so later reads return 0 rather than running past the range.
		if (bitPos > bitLimit)
			bitPos = bitLimit;
	}
	
	public int getInt(int n)
	{
		return getInt(n,false);
	}
	
	public int peekInt(int n)
	{
		return getInt(n,true);
	}
	
	public int getInt(int n, boolean peek)
	{
	    int result = 0;
	    int pos = bitPos;
	    
	    // For a byte 0xB4 (1011 0100), getInt(3) gives 5 and a following getInt(5) gives 20. The
	    // loop stops at bitLimit, so a read past the end returns only the bits that were left.
	    // Asking getInt for more than 32 bits shifts the earliest bits out of the int.
	    for(int i=0;i<n && bitPos < bitLimit;i++) {
	    	int b = offset+bitPos/8;
	    	result = (result << 1) | ((data[b] >> (7 - (bitPos % 8))) & 1);
	    	bitPos++;
	    }
	    
	    if (peek)
	    	bitPos = pos;
	    
 	    return result;
	}
	
	public long getLong(int n)
	{
		return getLong(n,false);
	}
	
	public long peekLong(int n)
	{
		return getLong(n,true);
	}

	public long getLong(int n, boolean peek)
	{
	    long result = 0;
	    int pos = bitPos;
	    
	    for(int i=0;i<n && bitPos < bitLimit;i++) {
	    	int b = offset+bitPos/8;
	    	result = (result << 1) | ((data[b] >> (7 - (bitPos % 8))) & 1);
	    	bitPos++;
	    }
	    
	    if (peek)
	    	bitPos = pos;
	    
 	    return result;
	}
}
