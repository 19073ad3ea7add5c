/*
 * Checks the parsing of HTTP Range values into a start and a length, with -1 marking whichever
 * side the header leaves open.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HTTPStreamerRequestTest
{
	@Test
	public void byteRanges()
	{
		HTTPStreamerByteRange range = HTTPStreamerRequest.parseByteRange("bytes=100-199");
		assertEquals(100, range.getRangeStart());
		// The end is inclusive, so 100 to 199 is 100 bytes.
		assertEquals(100, range.getRangeLen());

		range = HTTPStreamerRequest.parseByteRange("bytes=500-");
		assertEquals(500, range.getRangeStart());
		// With no end given, the length is unknown.
		assertEquals(-1, range.getRangeLen());

		// the last 300 bytes
		range = HTTPStreamerRequest.parseByteRange("bytes=-300");
		assertEquals(-1, range.getRangeStart());
		assertEquals(300, range.getRangeLen());

		// A range whose end is before its start, a unit other than bytes, or a missing header each
		// give null.
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=200-100"));
		assertNull(HTTPStreamerRequest.parseByteRange("items=0-1"));
		assertNull(HTTPStreamerRequest.parseByteRange(null));
	}
}
