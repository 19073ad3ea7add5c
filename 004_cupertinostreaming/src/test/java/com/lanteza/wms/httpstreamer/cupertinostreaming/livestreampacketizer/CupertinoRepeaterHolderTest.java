/*
 * Checks that CupertinoRepeaterHolder.deserialize returns null instead of a holder in three cases.
 * These are a serialized record cut short by one byte, a three-byte zero buffer, and a full record
 * with byte 4 changed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CupertinoRepeaterHolderTest
{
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
