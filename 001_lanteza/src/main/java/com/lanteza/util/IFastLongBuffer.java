/*
 * Declares the long-table API. A caller either passes the whole table to setData, or calls the
 * reader, start position, total size and buffer size setters followed by allocateBuffer.
 * generateIndex prepares lookups, and get reads a field by entry index and field index.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries of big-endian fields (MP4 sample tables)
 */
public interface IFastLongBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long pos);

	public void setTotalSize(long totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);

	public void generateIndex();

	/**
	 * Number of entries
	 */
	public int getEntryCount();

	/**
	 * A field (0 based) of an entry (0 based)
	 */
	public long get(int entry, int field);
}
