/*
 * Reads only as much of an H.263 picture header as decides the FLV frame type. It handles both the
 * plain PTYPE and the extended PLUSPTYPE form.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReaderFast;

/**
 * H.263 picture headers (ITU-T H.263 5.1).
 */
public class H263Utils
{
	/**
	 * Decodes the picture header at offset; null when the bytes don't start with a picture start code.
	 */
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		if (data == null || len < 5)
			return null;
		BitReaderFast br = new BitReaderFast(data, offset, len);
		if (br.getInt(22) != 0x20) // picture start code 0000 0000 0000 0000 1000 00
			return null;
		br.skip(8); // temporal reference
		// PTYPE must start with bit 1 then bit 0; any other pair gives null.
		if (br.getInt(1) != 1 || br.getInt(1) != 0)
			return null;
		br.skip(3); // split screen, document camera, freeze picture release
		H263Frame frame = new H263Frame();
		if (br.getInt(3) == 7) // source format: extended PTYPE (PLUSPTYPE)
		{
			// When OPPTYPE is present its 18 bits are skipped, so the 3 bit MPPTYPE coding type is
			// read next.
			if (br.getInt(3) == 1) // UFEP: OPPTYPE follows
				br.skip(18);
			// P and other coding types keep the default 2.
			switch(br.getInt(3)) // picture coding type
			{
			case 0: // I
			case 4: // EI
				frame.frameType = 1;
				break;
			case 3: // B
				frame.frameType = 3;
				break;
			}
		}
		else if (br.getInt(1) == 0) // picture coding type: INTRA
			frame.frameType = 1;
		return frame;
	}
}
