/*
 * Mutable slice of a byte array backed by plain fields. The offset and len are stored as given and
 * are never checked against the buffer.
 */
package com.lanteza.util;

/**
 * A slice (buffer, offset, len) of a byte array
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// A null buffer gives a zero-length slice instead of a NullPointerException.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

}
