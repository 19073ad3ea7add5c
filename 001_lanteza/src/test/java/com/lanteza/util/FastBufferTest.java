/*
 * Checks the fixed-entry integer tables in two forms: FastIntDirect over an in-memory array, and
 * FastLongBuffer, which pages entries in from an IRandomAccessReader. It also defines ArrayReader,
 * the in-memory reader that ScheduledRandomAccessReaderWrapperTest uses as well.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import org.junit.Test;

public class FastBufferTest
{
	// entries of two 4-byte big-endian fields: (i * 10, i + 1000)
	private static byte[] table(int entries)
	{
		// Each entry takes 8 bytes. Entry i starts at offset i * 8 and holds i * 10, then i +
		// 1000, so table(3) is 24 bytes.
		byte[] data = new byte[entries * 8];
		for (int i = 0; i < entries; i++)
		{
			BufferUtils.intToByteArray(i * 10, data, i * 8, 4);
			BufferUtils.intToByteArray(i + 1000, data, i * 8 + 4, 4);
		}
		return data;
	}

	@Test
	public void directTableFields()
	{
		IFastIntBuffer stts = new FastIntDirect();
		stts.setEntrySize(8);
		stts.setDataSize(4);
		stts.setData(table(3));
		// The 24 bytes of 8-byte entries give 3 entries.
		assertEquals(3, stts.getEntryCount());
		assertEquals(20, stts.get(2, 0));
		// Field 1 of entry 1 is the 4 bytes at offset 8 + 4 = 12, which hold 1 + 1000.
		assertEquals(1001, stts.get(1, 1));
	}

	@Test
	public void pagedTableReadsThroughReader()
	{
		// The table sits behind 16 leading bytes, so the reader's start position has to skip them.
		final byte[] file = new byte[16 + 100 * 8];
		System.arraycopy(table(100), 0, file, 16, 100 * 8);
		IFastLongBuffer stss = new FastLongBuffer();
		stss.setEntrySize(8);
		stss.setDataSize(4);
		stss.setBufferSize(64); // 8 entries a page
		stss.setRandomAccessReader(new ArrayReader(file));
		stss.setRandomAccessReaderStartPos(16);
		// The total size of 800 bytes over 8-byte entries gives the 100 entries asserted below.
		stss.setTotalSize(100 * 8);
		stss.allocateBuffer();
		assertEquals(100, stss.getEntryCount());
		// Entry 99 lies on page 99 / 8 = 12, so this read pages from near the end of the file. The
		// value is 99 * 10.
		assertEquals(990, stss.get(99, 0));
		// Entry 5 is back on page 0, so the buffer has to move to an earlier page after the read
		// above.
		assertEquals(1005, stss.get(5, 1));
	}

	/**
	 * An IRandomAccessReader over a byte array. Only seek, read, getFilePointer, length and the
	 * open flag do real work, and the rest return fixed values.
	 */
	public static class ArrayReader implements IRandomAccessReader
	{
		private final byte[] data;
		private long pos = 0;

		public ArrayReader(byte[] data)
		{
			this.data = data;
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String streamName, String streamExt) {}
		public long getFilePointer() { return pos; }
		public void seek(long pos) { this.pos = pos; }
		public int read(byte[] buf, int offset, int len)
		{
			// Copies whatever is left from pos, up to len. At the end of the data the count is 0,
			// not -1.
			int count = (int) Math.min(len, data.length - pos);
			System.arraycopy(data, (int) pos, buf, offset, count);
			pos += count;
			return count;
		}
		public void open() {}
		/**
		 * Only close changes the flag; open does not set it back. The wrapper test relies on the
		 * flag to see whether close reached the reader.
		 */
		public void close() { open = false; }
		boolean open = true;
		public boolean isOpen() { return open; }
		public int getDirecton() { return 1; }
		public void setDirecton(int direction) {}
		public String getBasePath() { return null; }
		public String getMediaName() { return null; }
		public String getMediaExtension() { return null; }
		public boolean exists() { return true; }
		public long lastModified() { return 0; }
		public long length() { return data.length; }
		public String getPath() { return null; }
	}
}
