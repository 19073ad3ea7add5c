/*
 * Checks that the wrapper returns a 1000-byte file unchanged when it is read in small pieces. It
 * also checks the file pointer, a large read after a seek, and that closing the wrapper leaves the
 * underlying reader open.
 */
package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.util.FastBufferTest;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	@Test
	public void readsThroughReadAheadAndLeavesReaderOpen() throws Exception
	{
		byte[] file = new byte[1000];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i * 7);
		FastBufferTest.ArrayReader reader = new FastBufferTest.ArrayReader(file);
		ScheduledRandomAccessReaderWrapper wrapper = new ScheduledRandomAccessReaderWrapper(null, reader, 64, 16);
		wrapper.open();

		byte[] out = new byte[1000];
		int pos = 0;
		while (pos < out.length)
		{
			// Each call asks for at most 10 bytes, so about 100 calls cover the file. Every call
			// must return at least one byte, or the loop could never finish.
			int count = wrapper.read(out, pos, Math.min(10, out.length - pos));
			assertTrue(count > 0);
			pos += count;
		}
		assertArrayEquals(file, out);
		assertEquals(1000, wrapper.getFilePointer());

		wrapper.seek(500);
		byte[] big = new byte[100]; // larger than the read-ahead block: read directly
		assertEquals(100, wrapper.read(big, 0, 100));
		// big[99] is file byte 500 + 99 = 599, which shows the seek moved the position.
		assertEquals(file[599], big[99]);

		wrapper.close();
		// The wrapper's close does not close the reader it wraps.
		assertTrue(reader.isOpen());
	}
}
