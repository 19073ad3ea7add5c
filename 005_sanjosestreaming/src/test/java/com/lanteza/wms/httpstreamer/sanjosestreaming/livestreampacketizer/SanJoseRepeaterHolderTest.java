/*
 * Round-trips two records through serialize and deserialize. The first is a START record whose
 * codec slots carry 640 and 360. The second is a METADATA record built with the ADD constructor
 * and then retyped.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SanJoseRepeaterHolderTest
{
	@Test
	public void recordsSurviveTheTripToTheEdge()
	{
		byte[] repeaterKey = { 9, 8, 7 };
		SanJoseRepeaterHolder start = new SanJoseRepeaterHolder(5, 2, LiveStreamPacketizerSanJose.STREAMMODE_TS, 640, 360, "key.url", 4000, repeaterKey);
		byte[] record = start.serialize();
		SanJoseRepeaterHolder read = SanJoseRepeaterHolder.deserialize(record, 0, record.length);

		assertEquals(SanJoseRepeaterHolder.REPEATER_START, read.getRepeaterType());
		assertEquals(5, read.getSequence());
		assertEquals(2, read.getChunkId());
		assertEquals(640, read.getVideoCodec());
		assertEquals(360, read.getAudioCodec());
		assertEquals(4000, read.getTimecode());
		assertEquals("key.url", read.getEncUrl());
		assertArrayEquals(repeaterKey, read.getEncRepeaterBytes());

		byte[] tag = { 9, 0, 0, 5, 1, 2, 3, 4, 5 };
		// Offset 3 and length 6 select the bytes 5, 1, 2, 3, 4, 5, so after the round trip the
		// block starts at 0 with 5.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(9, 7, tag, 3, 6, 4040);
		tsHolder.setKey(true);
		tsHolder.setDataLen(5);
		SanJoseRepeaterHolder meta = new SanJoseRepeaterHolder(6, 0, tsHolder);
		meta.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		record = meta.serialize();
		read = SanJoseRepeaterHolder.deserialize(record, 0, record.length);

		assertEquals(SanJoseRepeaterHolder.REPEATER_METADATA, read.getRepeaterType());
		SanJoseTSHolder readTS = read.getHolder();
		assertEquals(9, readTS.getType());
		// The timecode goes from the packet into the record header and back into the rebuilt
		// packet.
		assertEquals(4040, readTS.getTimecode());
		assertEquals(5, readTS.getDataLen());
		assertTrue(readTS.isKey());
		assertEquals(6, readTS.getLen());
		assertEquals(5, readTS.getBlock()[0]);
	}
}
