/*
 * Provides a growable in-memory byte buffer with a movable write position, so earlier bytes can be
 * patched after later ones are written. writeAtomSize uses this to fill in a 4-byte size field
 * once the content after it is known. Capacity grows in steps of EXTENDSIZE.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	public static int EXTENDSIZE = 5120;
	
	byte[] buffer = null;
	int pos = 0;
	
	public SanJoseRandomAccessBuffer()
	{
		buffer = new byte[EXTENDSIZE*2];
	}

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[size];
	}

	private final void ensureCapacity(int offset, int len)
	{
		if (offset + len > buffer.length)
		{
			byte[] oldBuffer = buffer;
			// Rounds up to the next multiple of EXTENDSIZE; needing 12000 bytes gives (2 + 1) ×
			// 5120 = 15360.
			int newCapacity = ((offset + len) / EXTENDSIZE + 1) * EXTENDSIZE;
			buffer = new byte[newCapacity];
			System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
		}
	}

	public void write(byte b[], int off, int len)
	{
		ensureCapacity(pos, len);
		System.arraycopy(b, off, buffer, pos, len);
		pos += len;
	}

	public void write(int b)
	{
		ensureCapacity(pos, 1);
		buffer[pos] = (byte)(b & 0xff);
		pos++;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	/**
	 * Seeking past the end is allowed; the next write grows the buffer and the skipped bytes stay
	 * zero, while seeking back makes later writes overwrite.
	 */
	public void seek(long pos)
	{
		this.pos = (int)pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void close()
	{
	}

	/**
	 * Copies only the bytes before the current position, so anything written after a backward seek
	 * is cut off; when the position equals capacity, the internal array itself is returned and
	 * shared with the caller.
	 */
	public byte[] toArray()
	{
		if (pos == buffer.length)
			return buffer;

		byte[] bytes = new byte[pos];
		System.arraycopy(buffer, 0, bytes, 0, bytes.length);

		return bytes;
	}
	
    /**
     * Writes, at atomOffset, the byte count from atomOffset to the current position, then restores
     * the position; atom at 100 with pointer 180 stores 80.
     */
    public void writeAtomSize(long atomOffset)
    {
        try
        {
        	byte[] atomSizeBytes = new byte[4];
        	BufferUtils.longToByteArray((getFilePointer()-atomOffset), atomSizeBytes, 0, 4);
            
            long lastOffset = getFilePointer();
            seek(atomOffset);
            write(atomSizeBytes);
            seek(lastOffset);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
