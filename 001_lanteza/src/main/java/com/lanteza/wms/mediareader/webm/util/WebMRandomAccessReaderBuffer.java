/*
 * Positions count from 0 at data[start], and reads, seeks and lengths all work in that relative
 * form, so a parser can treat a slice of a larger array as a whole file.
 */
package com.lanteza.wms.mediareader.webm.util;

/**
 * Reads WebM (EBML) bytes from data[start..end) with a position that can be moved.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data;
	private int start;
	private int end;
	private int position;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		// end is cut to the array's length, so an end past the data only shortens the range.
		this.end = Math.min(end, data.length);
		this.position = start;
	}

	/**
	 * Position relative to start.
	 */
	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		// A negative target goes to the start and one past the data goes to the end, so seeking
		// never leaves the range.
		position = (int)Math.min(end, start + Math.max(0, pos));
	}

	public long length()
	{
		return end - start;
	}

	public long remaining()
	{
		return end - position;
	}

	/**
	 * The next byte (0-255), or -1 at the end.
	 */
	public int read()
	{
		if (position >= end)
			return -1;
		return data[position++] & 0xFF;
	}

	public int read(byte[] buf, int offset, int len)
	{
		int n = Math.min(len, end - position);
		// Returns -1, not 0, when nothing is left or len is 0 or less.
		if (n <= 0)
			return -1;
		System.arraycopy(data, position, buf, offset, n);
		position += n;
		return n;
	}
}
