/*
 * Checks BufferUtils' integer packing in both byte orders, its unsigned long reads and its hex and
 * prefix helpers. It also checks that Base64 output with and without line breaks decodes to the
 * same bytes.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void endiannessFlag()
	{
		byte[] buf = new byte[4];
		// With the flag set to true, the least significant byte is written first: 0x01020304
		// becomes 4, 3, 2, 1.
		BufferUtils.intToByteArray(0x01020304, buf, 0, 4, true);
		assertArrayEquals(new byte[]{4, 3, 2, 1}, buf);
		assertEquals(0x01020304, BufferUtils.byteArrayToInt(buf, 0, 4, true));
		// The same four bytes read with the flag false are taken most significant first, which
		// gives 0x04030201.
		assertEquals(0x04030201, BufferUtils.byteArrayToInt(buf, 0, 4, false));
		// The two-argument form writes big-endian and pads on the left to the requested width:
		// 0x1234 in 3 bytes is 0, 0x12, 0x34.
		assertArrayEquals(new byte[]{0, 0x12, 0x34}, BufferUtils.intToByteArray(0x1234, 3));
		// Reading into a long keeps the four 0xFF bytes unsigned, so the result is 4294967295, not
		// -1.
		assertEquals(0xFFFFFFFFL, BufferUtils.byteArrayToLong(new byte[]{-1, -1, -1, -1}, 0, 4));
	}

	@Test
	public void hexRoundTrip()
	{
		byte[] data = {0, 15, -1, 0x7f};
		assertEquals("000fff7f", BufferUtils.encodeHexString(data));
		// Encoding gives lower-case hex, and decoding accepts upper case.
		assertArrayEquals(data, BufferUtils.decodeHexString("000FFF7F"));
		assertTrue(BufferUtils.startsWith(data, new byte[]{0, 15}));
		// A prefix longer than the data is never a match.
		assertFalse(BufferUtils.startsWith(new byte[]{0}, data));
	}

	@Test
	public void base64LineBreaks()
	{
		byte[] data = new byte[100];
		String broken = Base64.encodeBytes(data);
		// The two-argument call puts the output on one line. decode accepts both forms.
		String single = Base64.encodeBytes(data, 8);
		assertTrue(broken.indexOf('\n') > 0);
		assertEquals(-1, single.indexOf('\n'));
		assertArrayEquals(data, Base64.decode(broken));
		assertArrayEquals(data, Base64.decode(single));
	}
}
