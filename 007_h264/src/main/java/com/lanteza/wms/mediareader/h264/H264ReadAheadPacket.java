/*
 * One sample in a read ahead request: its file offset, byte size and sample description, then,
 * once filled, the buffer holding its bytes and the offset where they start.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read ahead request: where it is in the file, its size and sample description, and, once read,
 * where it is in the request's buffer.
 */
public class H264ReadAheadPacket implements Cloneable
{
	/**
	 * -1 marks no offset, but the only constructor always replaces it.
	 */
	long foffset = -1;
	long size = 0;
	long sampleDesc = 0;
	int boffset = 0;
	byte[] buffer = null;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * Shallow copy: the clone shares the same buffer array, so writes through either are seen by
	 * both.
	 */
	public H264ReadAheadPacket clone()
	{
		try
		{
			return (H264ReadAheadPacket)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
