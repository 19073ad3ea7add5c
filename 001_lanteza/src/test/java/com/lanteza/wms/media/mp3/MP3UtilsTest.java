/*
 * Tests MPEG audio frame-header helpers: finding the first frame in a byte stream, and turning a
 * header into a WAVEFORMATEX-style structure. stream builds synthetic streams of header-only
 * frames, so the sync search can be checked against known offsets.
 */
package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MP3UtilsTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes a frame (no padding)
	private static final byte[] HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, 0x44};

	/**
	 * Writes junk zero bytes, then copies of HEADER spaced frameSize apart, with frame bodies left
	 * as zeros. With frameSize 417, each next header sits where a frame of 144 × 128000 / 44100 =
	 * 417 bytes would end.
	 */
	private static byte[] stream(int junk, int frames, int frameSize)
	{
		byte[] b = new byte[junk + frames*frameSize];
		for(int f=0;f<frames;f++)
			System.arraycopy(HEADER, 0, b, junk + f*frameSize, 4);
		return b;
	}

	@Test
	public void firstFrameFoundAfterJunk()
	{
		byte[] b = stream(3, 4, 417);
		// After three junk bytes the first header starts at offset 3, and that offset is returned.
		assertEquals(3, MP3Utils.decodeFirstChunkMP3(b, 0, b.length, b.length));
	}

	@Test
	public void frameHeaderToWaveFormat()
	{
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(HEADER);
		// The structure is little-endian: the format tag's low byte comes first, the channel count
		// is at 2 and the sample rate starts at 4.
		assertEquals(85, wfx[0]); // layer III
		assertEquals(2, wfx[2]); // joint stereo
		// The rate is rebuilt from three little-endian bytes: 44100 is 0xAC44.
		assertEquals(44100, (wfx[4] & 0xFF) | ((wfx[5] & 0xFF) << 8) | ((wfx[6] & 0xFF) << 16));

		// MPEG-2 layer II, 22.05 kHz, mono
		wfx = MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xFF, (byte)0xF5, (byte)0x80, (byte)0xC4});
		assertEquals(80, wfx[0]);
		assertEquals(1, wfx[2]);
		assertEquals(22050, (wfx[4] & 0xFF) | ((wfx[5] & 0xFF) << 8) | ((wfx[6] & 0xFF) << 16));
	}

	@Test
	public void badHeadersAreNoSync()
	{
		// Header fields holding reserved values give null rather than a partial structure.
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xFF, (byte)0xFB, (byte)0xF0, 0})); // bit rate index 15
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x9C, 0})); // sample rate index 3
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xFF, (byte)0xF9, (byte)0x90, 0})); // layer 0
	}
}
