package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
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
	protected int pageLen = 0;
	protected int entriesPerPage = 0;
	protected long[] pageFirstValues = null;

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
		this.totalSize = data == null ? 0 : data.length;
		this.pageIndex = 0;
		this.pageLen = (int) totalSize;
	}

	/**
	 * Allocates the page buffer of a table read from a file
	 */
	public void allocateBuffer()
	{
		entriesPerPage = Math.max(1, bufferSize / entrySize);
		data = new byte[entriesPerPage * entrySize];
		pageIndex = -1;
		pageLen = 0;
	}

	/**
	 * Number of entries
	 */
	public int getEntryCount()
	{
		return entrySize <= 0 ? 0 : (int) (totalSize / entrySize);
	}

	private void loadPage(int page)
	{
		int pageBytes = entriesPerPage * entrySize;
		long pagePos = (long) page * pageBytes;
		int len = (int) Math.min(pageBytes, totalSize - pagePos);
		int total = 0;
		synchronized (reader)
		{
			reader.seek(readerStartPos + pagePos);
			while (total < len)
			{
				int count = reader.read(data, total, len - total);
				if (count <= 0)
					break;
				total += count;
			}
		}
		if (total < len)
			WMSLoggerFactory.getLogger(FastBufferBase.class).error("FastBufferBase.loadPage[" + name + "]: short read: " + total + "/" + len);
		pageIndex = page;
		pageLen = total;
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
			int page = entry / entriesPerPage;
			if (page != pageIndex)
				loadPage(page);
			pos = (entry - page * entriesPerPage) * entrySize;
		}
		pos += field * dataSize;
		long value = 0;
		for (int i = 0; i < dataSize; i++)
			value = (value << 8) | (data[pos + i] & 0xff);
		return value;
	}

	/**
	 * Notes the first value of each page so findIndex reads only the page it needs
	 */
	public synchronized void generateIndex()
	{
		if (reader == null || entriesPerPage <= 0)
			return;
		int pages = (getEntryCount() + entriesPerPage - 1) / entriesPerPage;
		pageFirstValues = new long[pages];
		for (int page = 0; page < pages; page++)
			pageFirstValues[page] = getValue(page * entriesPerPage, 0);
	}

	/**
	 * For a table sorted on its first field: the index of the last entry whose first field is at most value, or -1
	 */
	public synchronized int findIndex(long value)
	{
		int low = 0;
		int high = getEntryCount() - 1;
		if (pageFirstValues != null && pageFirstValues.length > 0)
		{
			int page = -1;
			int pl = 0;
			int ph = pageFirstValues.length - 1;
			while (pl <= ph)
			{
				int mid = (pl + ph) >>> 1;
				if (pageFirstValues[mid] <= value)
				{
					page = mid;
					pl = mid + 1;
				}
				else
					ph = mid - 1;
			}
			if (page < 0)
				return -1;
			low = page * entriesPerPage;
			high = Math.min(high, low + entriesPerPage - 1);
		}
		int found = -1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			if (getValue(mid, 0) <= value)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return found;
	}
}
