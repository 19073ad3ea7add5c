/*
 * Parses just enough of an AC-3 or E-AC-3 sync frame header to fill an AC3Frame with sample rate,
 * channel count and samples per frame. Bits after the sync word are read with BitReaderFast, and
 * fields that aren't needed are skipped.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReaderFast;

/**
 * AC-3 and E-AC-3 sync frame headers (ATSC A/52, and annex E).
 */
public class AC3Utils
{
	private static final int[] SAMPLERATES = {48000, 44100, 32000};
	// full bandwidth channels of each audio coding mode (acmod)
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	private static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	/**
	 * Decodes the header of the frame at offset; null when the bytes don't start with an AC-3 sync word (0x0B77).
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		if (data == null || len < 7 || (data[offset] & 0xFF) != 0x0B || (data[offset+1] & 0xFF) != 0x77)
			return null;
		// bsid sits in the top five bits of byte 5 in both layouts, so it is read before choosing
		// one: 10 or less is AC-3, 11 to 16 E-AC-3, anything else gives null.
		int bsid = (data[offset+5] >> 3) & 0x1F;
		BitReaderFast br = new BitReaderFast(data, offset+2, len-2);
		AC3Frame frame = new AC3Frame();
		int acmod;
		int lfeon;
		if (bsid <= 10)
		{
			br.skip(16); // crc1
			int fscod = br.getInt(2);
			// fscod 3 has no AC-3 rate and gives null.
			if (fscod >= SAMPLERATES.length)
				return null;
			br.skip(6); // frmsizecod
			br.skip(5+3); // bsid, bsmod
			acmod = br.getInt(3);
			// cmixlev is present only when acmod is odd and not 1; e.g. acmod 7 reads cmixlev and
			// surmixlev, acmod 2 reads only dsurmod.
			if ((acmod & 0x01) != 0 && acmod != 1)
				br.skip(2); // cmixlev
			if ((acmod & 0x04) != 0)
				br.skip(2); // surmixlev
			if (acmod == 2)
				br.skip(2); // dsurmod
			lfeon = br.getInt(1);
			frame.setSampleRate(SAMPLERATES[fscod]);
		}
		else if (bsid <= 16)
		{
			br.skip(2+3+11); // strmtyp, substreamid, frmsiz
			int fscod = br.getInt(2);
			int blocks = 6;
			// fscod 3 takes the rate from fscod2 and halves it, e.g. fscod2 1 gives 22050, and
			// keeps six blocks.
			if (fscod == 3)
			{
				int fscod2 = br.getInt(2);
				if (fscod2 >= SAMPLERATES.length)
					return null;
				frame.setSampleRate(SAMPLERATES[fscod2]/2);
			}
			else
			{
				// numblkscod 0 to 3 gives 1, 2, 3 or 6 blocks of 256 samples; e.g. 2 gives 768
				// samples per frame.
				blocks = EAC3_BLOCKS[br.getInt(2)];
				frame.setSampleRate(SAMPLERATES[fscod]);
			}
			acmod = br.getInt(3);
			lfeon = br.getInt(1);
			frame.setSamplesPerFrame(256*blocks);
		}
		else
			return null;
		// acmod 7 with lfeon 1 gives 5+1 = 6 channels; acmod 0 counts its two mono channels as 2.
		frame.setChannels(ACMOD_CHANNELS[acmod]+lfeon);
		return frame;
	}
}
