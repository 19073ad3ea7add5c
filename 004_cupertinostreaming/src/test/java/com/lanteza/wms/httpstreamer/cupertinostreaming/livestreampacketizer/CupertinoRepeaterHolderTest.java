package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupertinoRepeaterHolderTest
{
	@Test
	public void chunkRecordsSurviveTheTrip()
	{
		byte[] iv = { 1, 2, 3, 4 };
		CupertinoRepeaterHolder start = new CupertinoRepeaterHolder(7, 3, 1, 7, 10, 12345, 1, "key.m3u8key", null, iv, null, "1", null);
		byte[] record = start.serialize();
		CupertinoRepeaterHolder read = CupertinoRepeaterHolder.deserialize(record, 0, record.length);

		assertEquals(1, read.getRepeaterType());
		assertEquals(7, read.getSequence());
		assertEquals(3, read.getChunkId());
		assertEquals(12345, read.getTimecode());
		assertEquals("key.m3u8key", read.getEncUrl());
		assertArrayEquals(iv, read.getEncIVBytes());
		assertNull(read.getEncRepeaterBytes());
		assertNull(read.getEncKeyFormat());
		assertEquals("1", read.getEncKeyFormatVersion());

		byte[] ts = new byte[2 * 188];
		ts[0] = 0x47;
		ts[188] = 0x47;
		CupertinoTSHolder tsHolder = new CupertinoTSHolder(9, 7, ts, 0, ts.length, 1000, 90000);
		tsHolder.setKey(true);
		tsHolder.setDataLen(300);
		record = new CupertinoRepeaterHolder(8, 3, tsHolder).serialize();
		read = CupertinoRepeaterHolder.deserialize(record, 0, record.length);

		assertEquals(3, read.getRepeaterType());
		CupertinoTSHolder readTS = read.getHolder();
		assertEquals(9, readTS.getType());
		assertEquals(90000, readTS.getTimecode90());
		assertEquals(300, readTS.getDataLen());
		assertTrue(readTS.isKey());
		assertArrayEquals(ts, readTS.getBlock());
	}

	@Test
	public void shortOrForeignRecordsAreRefused()
	{
		byte[] record = new CupertinoRepeaterHolder(8, 3, 5000).serialize();
		assertNull(CupertinoRepeaterHolder.deserialize(record, 0, record.length - 1));
		assertNull(CupertinoRepeaterHolder.deserialize(new byte[3], 0, 3));

		byte[] foreign = record.clone();
		foreign[4] = 9;
		assertNull(CupertinoRepeaterHolder.deserialize(foreign, 0, foreign.length));
	}
}
