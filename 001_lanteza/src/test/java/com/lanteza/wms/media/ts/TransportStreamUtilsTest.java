/*
 * Checks transport stream table packets: the program association table, and program map tables
 * built from codec ids, with their section length, stream entries and CRC. Each table is written
 * into a 188-byte packet starting at a given offset.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	@Test
	public void patIsTheStandardSingleProgramTable()
	{
		// The 12 spare bytes before the 188-byte packet show that fillPAT writes at the offset it
		// is given.
		byte[] block = new byte[12 + 188];
		TransportStreamUtils.fillPAT(block, 12, 5);
		byte[] expected = {0x47, 0x40, 0x00, 0x15, 0x00,
			0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)0xF0, 0x00,
			0x2A, (byte)0xB1, 0x04, (byte)0xB2};
		assertArrayEquals(expected, Arrays.copyOfRange(block, 12, 12 + expected.length));
		// After the table, the rest of the packet is filled with 0xFF up to its last byte.
		assertEquals((byte)0xFF, block[12 + 187]);
	}

	@Test
	public void pmtListsStreamsWithValidCrc()
	{
		int videoType = TransportStreamUtils.videoCodecToStreamType(7);
		int audioType = TransportStreamUtils.audioCodecToStreamType(10, 2);
		byte[] block = new byte[188];
		TransportStreamUtils.fillPMT(block, 0, 0, 256, 257, videoType, audioType);

		// The PID is the low 5 bits of byte 1 followed by all of byte 2.
		assertEquals(TransportStreamUtils.PMT_PID, ((block[1] & 0x1F) << 8) | (block[2] & 0xFF));
		int sectionLength = ((block[6] & 0x0F) << 8) | (block[7] & 0xFF);
		// The section has 9 fixed bytes after the length field, two 5-byte stream entries and a
		// 4-byte CRC.
		assertEquals(9 + 10 + 4, sectionLength);
		// The first entry's stream type sits at 17: 4 bytes of packet header, the pointer byte, 3
		// bytes of section header and the 9 fixed bytes. The second entry's type is 5 bytes later,
		// at 22.
		assertEquals(0x1B, block[17]);
		assertEquals(0x0F, block[22]);
		// The pointer byte is at 4, so the section begins at 5 and spans its 3 header bytes plus
		// sectionLength.
		assertEquals(0, TransportStreamUtils.crc32(block, 5, 3 + sectionLength)); // a section with its CRC checks to 0
	}

	@Test
	public void unknownCodecIsLeftOut()
	{
		// A codec with no stream type gives -1, and passing -1 to fillPMT leaves that entry out.
		assertEquals(-1, TransportStreamUtils.videoCodecToStreamType(2));
		byte[] block = new byte[188];
		TransportStreamUtils.fillPMT(block, 0, 0, 256, 257, -1, TransportStreamUtils.audioCodecToStreamType(2, 0));
		// With one entry the length is 9 + 5 + 4 = 18, which fits in the low byte of the length
		// field.
		assertEquals(9 + 5 + 4, block[7]);
		assertEquals(0x01, block[13] & 0x1F); // PCR on the audio PID 0x101
		// The audio entry is now the first, so its type is at 17.
		assertEquals(0x03, block[17]);
	}
}
