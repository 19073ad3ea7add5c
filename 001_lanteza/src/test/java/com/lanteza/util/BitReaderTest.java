/*
 * Decodes a hand-built bit string with BitReader: one bit, a signed 4-bit field and two Exp-Golomb
 * codes, while tracking the bits read and left. Then it checks that fields packed by BitWriter
 * come back with the same widths and order.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void signedAndExpGolomb()
	{
		// 1 | 1110 | 00100 | 011 ...: bit, signed 4 bits (-2), ue(v) 00100 = 3, ue(v) 011 = 2
		BitReader reader = new BitReader(new byte[]{(byte) 0xF1, 0x18}, 2);
		assertEquals(1, reader.getBit());
		assertEquals(-2, reader.getIntSigned(4));
		assertEquals(3, reader.readExpGolomb());
		assertEquals(2, reader.readExpGolomb());
		// 1 + 4 + 5 + 3 = 13 bits have been consumed, which leaves 16 - 13 = 3 of the two bytes.
		assertEquals(13, reader.count());
		assertEquals(3, reader.remaining());
		assertEquals(0, reader.getInt(8)); // only the 3 bits left come back
		assertEquals(0, reader.remaining());
	}

	@Test
	public void writerMatchesReader()
	{
		byte[] buf = new byte[2];
		BitWriter writer = new BitWriter(buf);
		// 3 + 9 = 12 bits fit in the 2-byte buffer, and the reader must take them in the same
		// order and widths.
		writer.putInt(3, 5);
		writer.putInt(9, 0x1AB);
		BitReader reader = new BitReader(buf);
		assertEquals(5, reader.getInt(3));
		assertEquals(0x1AB, reader.getInt(9));
	}
}
