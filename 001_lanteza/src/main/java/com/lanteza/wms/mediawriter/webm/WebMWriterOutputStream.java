/*
 * length is the furthest byte ever written and position is where the next write goes. Moving
 * position back and writing overwrites in place without shrinking length, which lets an element's
 * size be filled in after its data.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * A growing byte buffer that EBML elements are written to, with a write position that can be moved back to fill in a size.
 */
public class WebMWriterOutputStream
{
	private byte[] buffer;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
		{
			// Grows to at least double, so repeated appends stay amortised linear; only the first
			// length bytes are carried over and the rest start as zeros.
			byte[] newBuffer = new byte[Math.max(size, buffer.length*2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public int getPosition()
	{
		return position;
	}

	/**
	 * Moves the write position; bytes skipped over at the end count as written (zeros).
	 */
	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		if (position > length)
			length = position;
	}

	public void write(int b)
	{
		ensure(position+1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] b, int offset, int len)
	{
		ensure(position+len);
		System.arraycopy(b, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	/**
	 * The bytes written: a copy of exactly those when trim is true, else the whole internal buffer.
	 */
	public byte[] getBuffer(boolean trim)
	{
		if (!trim)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
