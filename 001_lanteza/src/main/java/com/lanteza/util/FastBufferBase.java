/*
 * Serves fields of fixed-size entries from a single byte array. The array holds either the whole
 * table, or one page of entriesPerPage entries that is reloaded from the reader whenever a
 * different page is asked for. In file mode the setters must be called before allocateBuffer,
 * which sizes the page from bufferSize and entrySize. getValue is synchronized because all lookups
 * share that one page buffer.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A table of fixed size entries of big-endian fields (the sample tables of an MP4 file), held in memory (setData)
 * or read page by page from a file (setRandomAccessReader, setRandomAccessReaderStartPos, setTotalSize, setBufferSize, allocateBuffer)
 */
public abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 16 * 1024;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected long totalSize = 0;

	protected byte[] data = null;
	protected int pageIndex = -1;
	protected int entriesPerPage = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * Holds the whole table in memory
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		this.reader = null;
		// Dropping the reader switches getValue to in-memory mode, and totalSize becomes the array
		// length.
		this.totalSize = data == null ? 0 : data.length;
	}

	/**
	 * Allocates the page buffer of a table read from a file
	 */
	public void allocateBuffer()
	{
		// A page holds whole entries only: bufferSize 16384 with entrySize 12 gives 1365 entries
		// in 16380 bytes, and an entry bigger than the buffer still gets one entry per page.
		entriesPerPage = Math.max(1, bufferSize / entrySize);
		data = new byte[entriesPerPage * entrySize];
		// -1 forces the first getValue call to load a page.
		pageIndex = -1;
	}

	/**
	 * Number of entries
	 */
	public int getEntryCount()
	{
		// A partial trailing entry is not counted: 25 bytes of 12-byte entries give 2 entries.
		return entrySize <= 0 ? 0 : (int) (totalSize / entrySize);
	}

	private void loadPage(int page)
	{
		int pageBytes = entriesPerPage * entrySize;
		long pagePos = (long) page * pageBytes;
		// The last page may be partial: with totalSize 20000 and 16380-byte pages, page 1 gets
		// 3620 bytes.
		int len = (int) Math.min(pageBytes, totalSize - pagePos);
		// Goes through readDirect, which locks the reader, so a reader shared with other tables
		// keeps each seek and its read together.
		int total = ScheduledRandomAccessReaderWrapper.readDirect(reader, readerStartPos + pagePos, data, 0, len);
		if (total < len)
			WMSLoggerFactory.getLogger(FastBufferBase.class).error("FastBufferBase.loadPage[" + name + "]: short read: " + total + "/" + len);
		pageIndex = page;
	}

	/**
	 * The field (0 based) of an entry (0 based) as an unsigned value of dataSize bytes
	 */
	protected synchronized long getValue(int entry, int field)
	{
		if (entry < 0 || entry >= getEntryCount())
			throw new ArrayIndexOutOfBoundsException(name + ": entry " + entry + " of " + getEntryCount());
		int pos;
		if (reader == null)
		{
			pos = entry * entrySize;
		}
		else
		{
			// With 1365 entries per page, entry 1400 is on page 1, at byte (1400 - 1365) * 12 =
			// 420 of the buffer.
			int page = entry / entriesPerPage;
			if (page != pageIndex)
				loadPage(page);
			pos = (entry - page * entriesPerPage) * entrySize;
		}
		// Fields are unsigned and big-endian, dataSize bytes each, placed one after another within
		// the entry.
		return BufferUtils.byteArrayToLong(data, pos + field * dataSize, dataSize);
	}

	/**
	 * Pages are read when an entry of them is asked for: there is no index to build ahead
	 */
	public void generateIndex()
	{
	}
}
